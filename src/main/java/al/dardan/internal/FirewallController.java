/*
 * Adds and removes inbound TCP drop rules for single IPs on the configured proxy port by running a
 * system firewall command. The backend is chosen on each call: an explicit mode from config, or
 * under auto, windows when the OS name contains win and iptables otherwise. Any mode other than
 * windows or ufw builds iptables arguments. Commands run one at a time on a daemon thread, each
 * limited to five seconds, and failures are only logged. The preview methods build the same
 * argument lists without running them.
 */
package al.dardan.internal;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public final class FirewallController implements AutoCloseable {
    private final ProtectionConfig config;
    private final Logger logger;
    /**
     * A single thread, so a block and a later unblock for the same IP run in submit order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "VeloCitySecurity-Firewall");
        thread.setDaemon(true);
        return thread;
    });

    public FirewallController(ProtectionConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    /**
     * Returns at once. The rule is built inside the task, so the backend and port are read when
     * the task runs, not when it is queued.
     */
    public void blockIp(String ip) {
        if (!config.isIptableFirewallEnabled()) {
            return;
        }

        if (!isValidIp(ip)) {
            return;
        }

        executor.execute(() -> runFirewall(buildBlockRules(ip), "block", ip));
    }

    public void unblockIp(String ip) {
        if (!config.isIptableFirewallEnabled()) {
            return;
        }

        if (!isValidIp(ip)) {
            return;
        }

        executor.execute(() -> runFirewall(buildUnblockRules(ip), "unblock", ip));
    }

    /**
     * Unlike blockIp, this ignores the firewall switch. An invalid IP yields the single entry
     * invalid-ip instead of a command.
     */
    public List<String> blockCommand(String ip) {
        if (!isValidIp(ip)) {
            return List.of("invalid-ip");
        }
        return buildBlockRules(ip);
    }

    public List<String> unblockCommand(String ip) {
        if (!isValidIp(ip)) {
            return List.of("invalid-ip");
        }
        return buildUnblockRules(ip);
    }

    public String getBackend() {
        return detectBackend();
    }

    @Override
    public void close() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    private List<String> buildBlockRules(String ip) {
        String backend = detectBackend();
        int port = config.getIptableProxyPort();

        if ("windows".equals(backend)) {
            return List.of(
                    "netsh",
                    "advfirewall",
                    "firewall",
                    "add",
                    "rule",
                    "name=VeloCitySecurity-" + ip,
                    "dir=in",
                    "action=block",
                    "remoteip=" + ip,
                    "protocol=TCP",
                    "localport=" + port
            );
        }

        if ("ufw".equals(backend)) {
            return List.of(
                    "ufw",
                    "insert",
                    "1",
                    "deny",
                    "from",
                    ip,
                    "to",
                    "any",
                    "port",
                    String.valueOf(port),
                    "proto",
                    "tcp"
            );
        }

        return List.of(
                "iptables",
                "-I",
                "INPUT",
                "-s",
                ip,
                "-p",
                "tcp",
                "--dport",
                String.valueOf(port),
                "-j",
                "DROP"
        );
    }

    /**
     * Each delete repeats the fields of its add: iptables -D matches the same rule spec, ufw
     * delete names the same deny rule, and netsh deletes by the same name. The --force flag skips
     * ufw's confirmation prompt.
     */
    private List<String> buildUnblockRules(String ip) {
        String backend = detectBackend();
        int port = config.getIptableProxyPort();

        if ("windows".equals(backend)) {
            return List.of(
                    "netsh",
                    "advfirewall",
                    "firewall",
                    "delete",
                    "rule",
                    "name=VeloCitySecurity-" + ip,
                    "dir=in"
            );
        }

        if ("ufw".equals(backend)) {
            return List.of(
                    "ufw",
                    "--force",
                    "delete",
                    "deny",
                    "from",
                    ip,
                    "to",
                    "any",
                    "port",
                    String.valueOf(port),
                    "proto",
                    "tcp"
            );
        }

        return List.of(
                "iptables",
                "-D",
                "INPUT",
                "-s",
                ip,
                "-p",
                "tcp",
                "--dport",
                String.valueOf(port),
                "-j",
                "DROP"
        );
    }

    /**
     * The mode is lowercased, so UFW or Auto also match. Example: auto on Linux gives iptables. An
     * unknown mode is returned as it stands, and the builders then fall through to iptables.
     */
    private String detectBackend() {
        String mode = config.getIptableFirewallMode().toLowerCase(Locale.ROOT);
        if (!"auto".equals(mode)) {
            return mode;
        }

        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return "windows";
        }
        return "iptables";
    }

    private void runFirewall(List<String> command, String action, String ip) {
        try {
            // The arguments go to the process as a list without a shell, so the IP stays a single
            // argument. stderr is merged into stdout.
            Process process = new ProcessBuilder(new ArrayList<>(command))
                    .redirectErrorStream(true)
                    .start();

            // A command still running after five seconds is killed and logged as timed out. A
            // nonzero exit code is logged as a failure.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                logger.warn("Firewall {} for {} timed out.", action, ip);
                return;
            }

            int exitCode = process.exitValue();
            if (exitCode != 0) {
                logger.warn("Firewall {} for {} failed. Exit code: {}", action, ip, exitCode);
            }
        } catch (IOException exception) {
            logger.warn("Could not execute firewall {} for {}.", action, ip, exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            logger.warn("Firewall {} for {} was interrupted.", action, ip, exception);
        }
    }

    private boolean isValidIp(String ip) {
        try {
            // Any input InetAddress.getByName accepts passes, apart from the two wildcard
            // literals. A rejected input is logged and returns false.
            InetAddress.getByName(ip);
            // Wildcard addresses would match every host, so they are never used in a rule.
            return !"0.0.0.0".equals(ip) && !"::".equals(ip);
        } catch (Exception exception) {
            logger.warn("Invalid IP for firewall rule: {}", ip);
            return false;
        }
    }
}

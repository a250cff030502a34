/*
 * Implements the proxy's security admin command: reloading config, showing stats, toggling
 * lockdown, previewing firewall commands, and adding, removing or clearing IP blocks. execute
 * checks permission first. It then picks a branch by argument count and a case-insensitive first
 * word, hands the work to one private helper, and prints usage if nothing matches. suggest offers
 * tab completions for the first two words. Every collaborator except config may be null, and each
 * branch checks the one it needs before using it. All replies pass through sendPrefixed and
 * sendLine, which add the configured prefix and turn ampersand color codes into Adventure
 * components.
 */
package al.dardan.securitycommandmanager;

import al.dardan.internal.BlockManager;
import al.dardan.internal.LockdownManager;
import al.dardan.internal.AiAttackMode;
import al.dardan.internal.ProtectionConfig;
import al.dardan.internal.FailSafeManager;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.List;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class VSecurityCommand implements SimpleCommand {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    /**
     * May be null, for example when the IP table database could not be opened; every use in this
     * class checks for null first and reports it as not available.
     */
    private final BlockManager ipBlocks;
    private final AiAttackMode attackMonitor;
    private final LockdownManager lockdownManager;
    private final FailSafeManager failSafeMonitor;

    public VSecurityCommand(
            ProxyServer proxy,
            ProtectionConfig config,
            BlockManager ipBlocks,
            AiAttackMode attackMonitor,
            LockdownManager lockdownManager,
            FailSafeManager failSafeMonitor
    ) {
        this.proxy = proxy;
        this.config = config;
        this.ipBlocks = ipBlocks;
        this.attackMonitor = attackMonitor;
        this.lockdownManager = lockdownManager;
        this.failSafeMonitor = failSafeMonitor;
    }

    @Override
    public void execute(Invocation invocation) {
        // Permission is checked before the arguments are read, so a player without the node gets
        // only the denial message and no usage text.
        if (!hasPermission(invocation)) {
            sendPrefixed(invocation, "&cYou do not have permission to use this command.");
            return;
        }

        String[] args = invocation.arguments();

        // Branches match an exact argument count, so "config reload now" has three arguments,
        // matches nothing here and falls through to the usage text.
        if (args.length == 2 && args[0].equalsIgnoreCase("config") && args[1].equalsIgnoreCase("reload")) {
            config.reload();
            sendPrefixed(invocation, "&aConfig reloaded.");
            return;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("stats")) {
            sendLine(invocation, "&8&m------------------------");
            sendPrefixed(invocation, "&bStats");
            sendPrefixed(invocation, "&7Online: &e" + proxy.getPlayerCount());

            // Stats still print when the block store is missing; only its two count lines are
            // replaced by a "not available" line.
            if (ipBlocks == null) {
                sendPrefixed(invocation, "&7IP table database: &cnot available");
            } else {
                sendPrefixed(invocation, "&7Temporary IP blocks: &e" + ipBlocks.temporaryBlockCount());
                sendPrefixed(invocation, "&7Permanent IP blocks: &e" + ipBlocks.permanentBlockCount());
            }

            // The AI, lockdown and fail-safe lines are left out entirely when their manager is
            // null, unlike the IP block lines.
            if (attackMonitor != null) {
                sendPrefixed(invocation, "&7AI Attack Mode: &e" + (attackMonitor.isActive() ? "ACTIVE" : "normal"));
                sendPrefixed(invocation, "&7AI Attack Score: &e" + attackMonitor.getScore());
                sendPrefixed(invocation, "&7AI Last Reason: &e" + attackMonitor.getReason());
            }

            if (lockdownManager != null) {
                sendPrefixed(invocation, "&7Lockdown: &e" + (lockdownManager.isLockedDown() ? "ON" : "OFF"));
            }

            if (failSafeMonitor != null) {
                sendPrefixed(invocation, "&7Fail-safe: &e" + failSafeMonitor.getStatus());
            }

            sendLine(invocation, "&8&m------------------------");
            return;
        }

        // Any second word reaches setLockdown, which accepts only on or off and rejects the rest
        // itself.
        if (args.length == 2 && args[0].equalsIgnoreCase("lockdown")) {
            setLockdown(invocation, args[1]);
            return;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("firewall") && args[1].equalsIgnoreCase("test")) {
            testFirewall(invocation, args[2]);
            return;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("reset")) {
            resetIpBlocks(invocation, args[1]);
            return;
        }

        // Only the action word is checked here; modifyIpBlock validates the scope word and passes
        // the IP through unparsed.
        if (args.length == 3 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("remove"))) {
            modifyIpBlock(invocation, args);
            return;
        }

        // Reached for every argument combination not matched above, including an empty command.
        sendUsage(invocation);
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        String[] args = invocation.arguments();

        if (args.length == 0) {
            return List.of("config", "stats", "add", "remove", "reset", "lockdown", "firewall");
        }

        if (args.length == 1) {
            // The typed prefix is lowercased and every candidate is lowercase, so "ST" narrows the
            // list to "stats".
            return List.of("config", "stats", "add", "remove", "reset", "lockdown", "firewall").stream()
                    .filter(value -> value.startsWith(args[0].toLowerCase()))
                    .toList();
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("config")) {
            return List.of("reload");
        }

        // Second-word suggestions are returned whole and are not filtered by what has already been
        // typed, unlike the first word.
        if (args.length == 2 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("remove"))) {
            return List.of("temporary", "always");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("reset")) {
            return List.of("temporary", "always");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("lockdown")) {
            return List.of("on", "off");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("firewall")) {
            return List.of("test");
        }

        return List.of();
    }

    // Non-player sources (console) are always allowed.
    @Override
    public boolean hasPermission(Invocation invocation) {
        // A player needs the permission node returned by config.getCommandPermission(), which is
        // looked up again on every call.
        return !(invocation.source() instanceof Player) || invocation.source().hasPermission(config.getCommandPermission());
    }

    private void modifyIpBlock(Invocation invocation, String[] args) {
        if (ipBlocks == null) {
            sendPrefixed(invocation, "&cIP table database is not available. Fail-safe mode may be active.");
            return;
        }

        // Lowercasing action and scope lets "ADD Always" behave like "add always"; the IP keeps
        // its original case.
        String action = args[0].toLowerCase();
        String scope = args[1].toLowerCase();
        String ip = args[2];

        if (!scope.equals("temporary") && !scope.equals("always")) {
            sendPrefixed(invocation, "&cUse temporary or always.");
            return;
        }

        // The store's boolean result tells an actual removal apart from an IP that had no block in
        // that scope.
        if (action.equals("remove")) {
            boolean removed = scope.equals("temporary") ? ipBlocks.unblockTemporary(ip) : ipBlocks.unblockPermanent(ip);
            sendPrefixed(invocation, removed ? "&aIP block removed: &e" + ip : "&cThis IP was not blocked: &e" + ip);
            return;
        }

        // Temporary blocks last for the number of seconds returned by
        // config.getCommandTemporarySeconds(); permanent blocks take no duration.
        if (scope.equals("temporary")) {
            ipBlocks.blockTemporarily(null, "command", ip, config.getCommandTemporarySeconds(), "command");
            sendPrefixed(invocation, "&aTemporary IP block added: &e" + ip);
        } else {
            ipBlocks.blockPermanently(null, "command", ip, "command");
            sendPrefixed(invocation, "&aPermanent IP block added: &e" + ip);
        }
    }

    private void resetIpBlocks(Invocation invocation, String scope) {
        if (ipBlocks == null) {
            sendPrefixed(invocation, "&cIP table database is not available. Nothing was reset.");
            return;
        }

        // Each reset clears only one scope and reports how many entries the store says it removed.
        if (scope.equalsIgnoreCase("temporary")) {
            int removed = ipBlocks.clearTemporaryBlocks();
            sendPrefixed(invocation, "&aTemporary IP blocks cleared. &7Removed: &e" + removed);
            return;
        }

        if (scope.equalsIgnoreCase("always")) {
            int removed = ipBlocks.clearPermanentBlocks();
            sendPrefixed(invocation, "&aPermanent IP blocks cleared. &7Removed: &e" + removed);
            return;
        }

        // Any scope other than temporary or always changes nothing and only prints this hint.
        sendPrefixed(invocation, "&cUse temporary or always.");
    }

    private void setLockdown(Invocation invocation, String mode) {
        if (lockdownManager == null) {
            sendPrefixed(invocation, "&cLockdown manager is not available.");
            return;
        }

        boolean enabled;

        if (mode.equalsIgnoreCase("on")) {
            enabled = true;
        } else if (mode.equalsIgnoreCase("off")) {
            enabled = false;
        } else {
            sendPrefixed(invocation, "&cUse /vsecurity lockdown <on/off>.");
            return;
        }

        // Records who made the change: the player's username, or the literal "console" for any
        // source that is not a player.
        String changedBy = invocation.source() instanceof Player player ? player.getUsername() : "console";
        // A false result is reported as already being in the requested state, so sending "on"
        // twice gives the "already enabled" message instead of an error.
        boolean changed = lockdownManager.setLockdown(enabled, changedBy);
        sendPrefixed(invocation, changed ? (enabled ? "&aLockdown enabled." : "&aLockdown disabled.") : (enabled ? "&eLockdown is already enabled." : "&eLockdown is already disabled."));
    }

    // Only prints the firewall commands that would be run; nothing is executed.
    private void testFirewall(Invocation invocation, String ip) {
        if (ipBlocks == null) {
            sendPrefixed(invocation, "&cIP table database is not available. Firewall test cannot be created.");
            return;
        }

        sendLine(invocation, "&8&m------------------------");
        sendPrefixed(invocation, "&bFirewall dry-run");
        // Shows the backend the store reports, so the operator sees which command style the
        // preview below uses.
        sendPrefixed(invocation, "&7Mode: &e" + ipBlocks.firewallBackend());
        sendPrefixed(invocation, "&7IP: &e" + ip);
        // The argument lists from the store are joined with single spaces to show them as one
        // command line.
        sendPrefixed(invocation, "&7Block command: &e" + String.join(" ", ipBlocks.blockCommand(ip)));
        sendPrefixed(invocation, "&7Unblock command: &e" + String.join(" ", ipBlocks.unblockCommand(ip)));
        sendPrefixed(invocation, "&aNo firewall command was executed.");
        sendLine(invocation, "&8&m------------------------");
    }

    private void sendUsage(Invocation invocation) {
        sendLine(invocation, "&8&m------------------------");
        sendLine(invocation, "&c/vsecurity config reload");
        sendLine(invocation, "&c/vsecurity stats");
        sendLine(invocation, "&c/vsecurity lockdown <on/off>");
        sendLine(invocation, "&c/vsecurity firewall test <ip>");
        sendLine(invocation, "&c/vsecurity <add/remove> <temporary/always> <ip>");
        sendLine(invocation, "&c/vsecurity reset <temporary/always>");
        sendLine(invocation, "&8&m------------------------");
    }

    private void sendLine(Invocation invocation, String message) {
        // colorize runs before deserialize, so section-sign codes are rewritten as ampersand codes
        // and parsed by the ampersand serializer.
        invocation.source().sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(colorize(message)));
    }

    private void sendPrefixed(Invocation invocation, String message) {
        // A single space separates the prefix from the message; with prefix "&8[VS]" and message
        // "&aConfig reloaded." the line becomes "&8[VS] &aConfig reloaded." before colorizing.
        sendLine(invocation, config.getGeneralPrefix() + " " + message);
    }

    // Converts section-sign color codes to ampersand codes for the legacy serializer.
    private String colorize(String message) {
        // A null message becomes an empty string, so the serializer never receives null.
        if (message == null) return "";
        return message.replace('§', '&');
    }
}

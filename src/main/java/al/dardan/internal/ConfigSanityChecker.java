/*
 * Checks a loaded ProtectionConfig for values that cannot work: limits of zero or below, an
 * argument length above the command length, mode strings outside fixed sets, regex strings that do
 * not compile, and an empty scheme list while resource-pack URL checks are on. validate runs each
 * check in turn. Each helper logs its own warning and returns 0 or 1, and validate adds these up.
 * With no issues it logs success and returns true; otherwise it logs the count and returns the
 * warn-only setting. When the sanity check is disabled, nothing is checked and true is returned.
 */
package al.dardan.internal;

import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;

public final class ConfigSanityChecker {
    private final ProtectionConfig config;
    private final Logger logger;

    public ConfigSanityChecker(ProtectionConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    /**
     * Example: max-argument-length 300 with max-command-length 256 adds one issue. If
     * ip-limit.max-same-ip is also 0, the count is 2, one summary warning reports 2, and the
     * result is the warn-only flag.
     */
    public boolean validate() {
        if (!this.config.isConfigSanityCheckEnabled()) {
            return true;
        }
        int issues = 0;
        issues += requirePositive("ip-limit.max-same-ip", this.config.getIpLimitMaxSameIp());
        issues += requirePositive("connection-limit.max-connections", this.config.getConnectionLimitMaxConnections());
        issues += requirePositive("login-queue-attack.max-logins-per-second", this.config.getLoginQueueMaxLoginsPerSecond());
        issues += requirePositive("command-argument-length.max-command-length", this.config.getCommandArgumentLengthMaxCommandLength());
        issues += requirePositive("command-argument-length.max-argument-length", this.config.getCommandArgumentLengthMaxArgumentLength());
        issues += requirePositive("max-payload-size.max-bytes", this.config.getMaxPayloadSizeMaxBytes());
        // Equal values pass; only an argument limit strictly larger than the command limit counts
        // as an issue.
        if (this.config.getCommandArgumentLengthMaxArgumentLength() > this.config.getCommandArgumentLengthMaxCommandLength()) {
            logWarning("command-argument-length.max-argument-length is higher than max-command-length.");
            ++issues;
        }
        issues += requireAllowedValue("limbo.mode", this.config.getLimboMode(), "never", "suspicious", "always");
        // force-limbo-mode accepts one more value, none, than limbo.mode does.
        issues += requireAllowedValue("ai-attack-mode.force-limbo-mode", this.config.getAiAttackModeForceLimboMode(), "never", "suspicious", "always", "none");
        issues += requireValidRegex("hostname.allowed-regex", this.config.getHostnameAllowedRegex());
        issues += requireValidRegex("limbo.suspicious-name-regex", this.config.getLimboSuspiciousNameRegex());
        if (this.config.isResourcePackUrlEnabled() && this.config.getResourcePackUrlAllowedSchemes().isEmpty()) {
            logWarning("resource-pack-url.allowed-schemes is empty while resource-pack-url protection is enabled.");
            ++issues;
        }
        if (issues == 0) {
            this.logger.info("Config sanity check completed without warnings.");
            return true;
        }
        this.logger.warn("Config sanity check completed with {} warning(s).", issues);
        return this.config.isConfigSanityCheckWarnOnly();
    }

    /**
     * Zero and negative values each count as one issue; the path is only used in the warning text.
     */
    private int requirePositive(String path, int value) {
        if (value > 0) {
            return 0;
        }
        logWarning(path + " must be higher than 0.");
        return 1;
    }

    private int requireAllowedValue(String path, String value, String ... allowed) {
        // Null becomes an empty string, which matches none of the allowed literals, so a missing
        // value counts as invalid. Surrounding spaces and case are ignored, so ' Always ' passes.
        // The warning quotes the raw value, not the normalized one.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (String allowedValue : allowed) {
            if (!allowedValue.equals(normalized)) continue;
            return 0;
        }
        logWarning(path + " has invalid value '" + value + "'.");
        return 1;
    }

    /**
     * Compiles the pattern only to test it and then drops the result. The exception message, which
     * describes the failing position, is copied into the warning.
     */
    private int requireValidRegex(String path, String regex) {
        try {
            Pattern.compile(regex);
            return 0;
        } catch (PatternSyntaxException exception) {
            logWarning(path + " contains invalid regex: " + exception.getMessage());
            return 1;
        }
    }

    /**
     * Puts a common prefix on each per-check message so these lines can be told apart from the
     * final summary line.
     */
    private void logWarning(String message) {
        this.logger.warn("Config sanity warning: {}", message);
    }
}

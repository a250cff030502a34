/*
 * Loads, repairs and serves the settings of a multi-module connection and chat protection system
 * from a single config.properties file. The constructor writes a complete default file when none
 * exists and then calls reload. reload reads the file as UTF-8, adds any key missing from the
 * built-in default table, migrates old values in files that lack a version key, and rewrites the
 * file sorted and grouped by module with generated comments. Every getter reads the one shared
 * Properties map on each call, so results follow the latest reload without re-creating this
 * object. Numeric getters clamp to a minimum and fall back on unparsable text, boolean getters
 * treat anything but "true" as false, and list getters split comma-separated text into a fresh
 * ordered set.
 */
package al.dardan.internal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public final class ProtectionConfig {
    private static final String generalPrefix = "general.prefix";
    /**
     * The built-in chat prefix. It is also the fallback of getGeneralPrefix and the value
     * createDefaultProperties writes under general.prefix. withPrefix always prepends this
     * constant, not the configured prefix, so editing general.prefix does not change the prefix
     * inside default messages. The part after the text "&9&lVSecuirty &8" is the "->" arrow that
     * replaceBrokenPrefixes writes back when it finds a broken arrow, so default values pass that
     * repair unchanged.
     */
    private static final String defaultPrefix = "&9&lVSecuirty &8" + "->";
    private static final String ipLimitEnabled = "ip-limit.enabled";
    private static final String ipLimitMaxSameIp = "ip-limit.max-same-ip";
    private static final String ipLimitKickMessage = "ip-limit.kick-message";
    private static final String ipLimitBypassIps = "ip-limit.bypass-ips";
    private static final String ipLimitBypassPermission = "ip-limit.bypass-permission";
    private static final String ipLimitNotifyTeam = "ip-limit.notify-team";
    private static final String ipLimitNotifyPermission = "ip-limit.notify-permission";
    private static final String ipLimitNotifyMessage = "ip-limit.notify-message";
    private static final String firstJoinEnabled = "first-join.enabled";
    private static final String firstJoinKickMessage = "first-join.kick-message";
    private static final String firstJoinBypassPermission = "first-join.bypass-permission";
    private static final String firstJoinNotifyTeam = "first-join.notify-team";
    private static final String firstJoinNotifyPermission = "first-join.notify-permission";
    private static final String firstJoinNotifyMessage = "first-join.notify-message";
    private static final String iptableEnabled = "iptable.enabled";
    private static final String iptableFirewallEnabled = "iptable.firewall-enabled";
    private static final String iptableFirewallMode = "iptable.firewall-mode";
    private static final String iptableProxyPort = "iptable.proxy-port";
    private static final String iptableExemptIps = "iptable.exempt-ips";
    private static final String iptableBlockMessage = "iptable.block-message";
    private static final String iptableNotifyTeam = "iptable.notify-team";
    private static final String iptableNotifyPermission = "iptable.notify-permission";
    private static final String iptableNotifyMessage = "iptable.notify-message";
    private static final String nameFilterEnabled = "name-filter.enabled";
    private static final String nameFilterBlockedNames = "name-filter.blocked-names";
    private static final String nameFilterTemporarySeconds = "name-filter.temporary-seconds";
    private static final String nameFilterKickMessage = "name-filter.kick-message";
    private static final String nameFilterNotifyTeam = "name-filter.notify-team";
    private static final String nameFilterNotifyPermission = "name-filter.notify-permission";
    private static final String nameFilterNotifyMessage = "name-filter.notify-message";
    private static final String pingLimitEnabled = "ping-limit.enabled";
    private static final String pingLimitMaxPings = "ping-limit.max-pings";
    private static final String pingLimitWindowSeconds = "ping-limit.window-seconds";
    private static final String pingLimitTemporarySeconds = "ping-limit.temporary-seconds";
    private static final String pingLimitNotifyTeam = "ping-limit.notify-team";
    private static final String pingLimitNotifyPermission = "ping-limit.notify-permission";
    private static final String pingLimitNotifyMessage = "ping-limit.notify-message";
    private static final String rejoinLimitEnabled = "rejoin-limit.enabled";
    private static final String rejoinLimitMaxJoins = "rejoin-limit.max-joins";
    private static final String rejoinLimitWindowSeconds = "rejoin-limit.window-seconds";
    private static final String rejoinLimitTemporarySeconds = "rejoin-limit.temporary-seconds";
    private static final String rejoinLimitBypassPermission = "rejoin-limit.bypass-permission";
    private static final String rejoinLimitKickMessage = "rejoin-limit.kick-message";
    private static final String rejoinLimitNotifyTeam = "rejoin-limit.notify-team";
    private static final String rejoinLimitNotifyPermission = "rejoin-limit.notify-permission";
    private static final String rejoinLimitNotifyMessage = "rejoin-limit.notify-message";
    private static final String fastChatEnabled = "fast-chat.enabled";
    private static final String fastChatJoinWindowSeconds = "fast-chat.join-window-seconds";
    private static final String fastChatMaxMessages = "fast-chat.max-messages";
    private static final String fastChatBypassPermission = "fast-chat.bypass-permission";
    private static final String fastChatKickMessage = "fast-chat.kick-message";
    private static final String fastChatNotifyTeam = "fast-chat.notify-team";
    private static final String fastChatNotifyPermission = "fast-chat.notify-permission";
    private static final String fastChatNotifyMessage = "fast-chat.notify-message";
    private static final String ramCheckEnabled = "ram-check.enabled";
    private static final String ramCheckIntervalSeconds = "ram-check.interval-seconds";
    private static final String ramCheckWarningPercent = "ram-check.warning-percent";
    private static final String ramCheckNotifyTeam = "ram-check.notify-team";
    private static final String ramCheckNotifyPermission = "ram-check.notify-permission";
    private static final String ramCheckWarningCooldownSeconds = "ram-check.warning-cooldown-seconds";
    private static final String ramCheckWarningMessage = "ram-check.warning-message";
    private static final String commandSpamEnabled = "command-spam.enabled";
    private static final String commandSpamMaxCommands = "command-spam.max-commands";
    private static final String commandSpamWindowSeconds = "command-spam.window-seconds";
    private static final String commandSpamBypassPermission = "command-spam.bypass-permission";
    private static final String commandSpamKickMessage = "command-spam.kick-message";
    private static final String commandSpamNotifyTeam = "command-spam.notify-team";
    private static final String commandSpamNotifyPermission = "command-spam.notify-permission";
    private static final String commandSpamNotifyMessage = "command-spam.notify-message";
    private static final String tabSpamEnabled = "tab-spam.enabled";
    private static final String tabSpamMaxCompletes = "tab-spam.max-completes";
    private static final String tabSpamWindowSeconds = "tab-spam.window-seconds";
    private static final String tabSpamBypassPermission = "tab-spam.bypass-permission";
    private static final String tabSpamKickMessage = "tab-spam.kick-message";
    private static final String tabSpamNotifyTeam = "tab-spam.notify-team";
    private static final String tabSpamNotifyPermission = "tab-spam.notify-permission";
    private static final String tabSpamNotifyMessage = "tab-spam.notify-message";
    private static final String connectionLimitEnabled = "connection-limit.enabled";
    private static final String connectionLimitMaxConnections = "connection-limit.max-connections";
    private static final String connectionLimitWindowSeconds = "connection-limit.window-seconds";
    private static final String connectionLimitTemporarySeconds = "connection-limit.temporary-seconds";
    private static final String connectionLimitKickMessage = "connection-limit.kick-message";
    private static final String connectionLimitNotifyTeam = "connection-limit.notify-team";
    private static final String connectionLimitNotifyPermission = "connection-limit.notify-permission";
    private static final String connectionLimitNotifyMessage = "connection-limit.notify-message";
    private static final String slowJoinEnabled = "slow-join.enabled";
    private static final String slowJoinMaxPendingPerIp = "slow-join.max-pending-per-ip";
    private static final String slowJoinMaxSecondsBetweenPreloginAndLogin = "slow-join.max-seconds-between-prelogin-and-login";
    private static final String slowJoinTempBlockSeconds = "slow-join.temp-block-seconds";
    private static final String slowJoinBypassIps = "slow-join.bypass-ips";
    private static final String slowJoinBypassPermission = "slow-join.bypass-permission";
    private static final String slowJoinKickMessage = "slow-join.kick-message";
    private static final String slowJoinNotifyTeam = "slow-join.notify-team";
    private static final String slowJoinNotifyPermission = "slow-join.notify-permission";
    private static final String slowJoinNotifyMessage = "slow-join.notify-message";
    private static final String hostnameEnabled = "hostname.enabled";
    private static final String hostnameAllowedHosts = "hostname.allowed-hosts";
    private static final String hostnameBlockedHosts = "hostname.blocked-hosts";
    private static final String hostnameAllowIpHost = "hostname.allow-ip-host";
    private static final String hostnameBlockEmptyHost = "hostname.block-empty-host";
    private static final String hostnameBlockLocalHostnames = "hostname.block-local-hostnames";
    private static final String hostnameMaxLength = "hostname.max-length";
    private static final String hostnameAllowedRegex = "hostname.allowed-regex";
    private static final String hostnameBypassIps = "hostname.bypass-ips";
    private static final String hostnameKickMessage = "hostname.kick-message";
    private static final String hostnameNotifyTeam = "hostname.notify-team";
    private static final String hostnameNotifyPermission = "hostname.notify-permission";
    private static final String hostnameNotifyMessage = "hostname.notify-message";
    private static final String loginQueueAttackEnabled = "login-queue-attack.enabled";
    private static final String loginQueueActiveOnAiAttack = "login-queue-attack.active-on-ai-attack";
    private static final String loginQueueActiveOnLockdown = "login-queue-attack.active-on-lockdown";
    private static final String loginQueueMaxLoginsPerSecond = "login-queue-attack.max-logins-per-second";
    private static final String loginQueueBypassPermission = "login-queue-attack.bypass-permission";
    private static final String loginQueueKickMessage = "login-queue-attack.kick-message";
    private static final String loginQueueNotifyTeam = "login-queue-attack.notify-team";
    private static final String loginQueueNotifyPermission = "login-queue-attack.notify-permission";
    private static final String loginQueueNotifyMessage = "login-queue-attack.notify-message";
    private static final String serverSwitchEnabled = "server-switch.enabled";
    private static final String serverSwitchMaxSwitches = "server-switch.max-switches";
    private static final String serverSwitchWindowSeconds = "server-switch.window-seconds";
    private static final String serverSwitchBypassPermission = "server-switch.bypass-permission";
    private static final String serverSwitchMessage = "server-switch.message";
    private static final String serverSwitchNotifyTeam = "server-switch.notify-team";
    private static final String serverSwitchNotifyPermission = "server-switch.notify-permission";
    private static final String serverSwitchNotifyMessage = "server-switch.notify-message";
    private static final String asnEnabled = "asn.enabled";
    private static final String asnApiUrl = "asn.api-url";
    private static final String asnBlockedValues = "asn.blocked-values";
    private static final String asnTemporarySeconds = "asn.temporary-seconds";
    private static final String asnKickMessage = "asn.kick-message";
    private static final String asnNotifyTeam = "asn.notify-team";
    private static final String asnNotifyPermission = "asn.notify-permission";
    private static final String asnNotifyMessage = "asn.notify-message";
    private static final String vpnEnabled = "vpn.enabled";
    private static final String vpnApiUrl = "vpn.api-url";
    private static final String vpnBlockedResponseContains = "vpn.blocked-response-contains";
    private static final String vpnTemporarySeconds = "vpn.temporary-seconds";
    private static final String vpnKickMessage = "vpn.kick-message";
    private static final String vpnNotifyTeam = "vpn.notify-team";
    private static final String vpnNotifyPermission = "vpn.notify-permission";
    private static final String vpnNotifyMessage = "vpn.notify-message";
    private static final String backendCheckEnabled = "backend-check.enabled";
    private static final String backendCheckIntervalSeconds = "backend-check.interval-seconds";
    private static final String backendCheckNotifyTeam = "backend-check.notify-team";
    private static final String backendCheckNotifyPermission = "backend-check.notify-permission";
    private static final String backendCheckPublicMessage = "backend-check.public-message";
    private static final String commandPermission = "command.permission";
    private static final String commandTemporarySeconds = "command.temporary-seconds";
    private static final String lockdownNotifyTeam = "lockdown.notify-team";
    private static final String lockdownNotifyPermission = "lockdown.notify-permission";
    private static final String lockdownEnableMessage = "lockdown.enable-message";
    private static final String lockdownDisableMessage = "lockdown.disable-message";
    private static final String commandArgumentLengthEnabled = "command-argument-length.enabled";
    private static final String commandArgumentLengthMaxCommandLength = "command-argument-length.max-command-length";
    private static final String commandArgumentLengthMaxArgumentLength = "command-argument-length.max-argument-length";
    private static final String commandArgumentLengthBypassPermission = "command-argument-length.bypass-permission";
    private static final String commandArgumentLengthMessage = "command-argument-length.message";
    private static final String commandArgumentLengthNotifyTeam = "command-argument-length.notify-team";
    private static final String commandArgumentLengthNotifyPermission = "command-argument-length.notify-permission";
    private static final String commandArgumentLengthNotifyMessage = "command-argument-length.notify-message";
    private static final String layer4Enabled = "layer4.enabled";
    private static final String layer4MaxPingsPerSecond = "layer4.max-pings-per-second";
    private static final String layer4MaxConnectionsPerSecond = "layer4.max-connections-per-second";
    private static final String layer4AttackModeSeconds = "layer4.attack-mode-seconds";
    private static final String layer4BlockNewConnectionsDuringAttack = "layer4.block-new-connections-during-attack";
    private static final String layer4KickMessage = "layer4.kick-message";
    private static final String layer4NotifyTeam = "layer4.notify-team";
    private static final String layer4NotifyPermission = "layer4.notify-permission";
    private static final String layer4NotifyMessage = "layer4.notify-message";
    private static final String layer7Enabled = "layer7.enabled";
    private static final String layer7MaxLoginsPerSecond = "layer7.max-logins-per-second";
    private static final String layer7AttackModeSeconds = "layer7.attack-mode-seconds";
    private static final String layer7KickMessage = "layer7.kick-message";
    private static final String layer7NotifyTeam = "layer7.notify-team";
    private static final String layer7NotifyPermission = "layer7.notify-permission";
    private static final String layer7NotifyMessage = "layer7.notify-message";
    private static final String aiAttackModeEnabled = "ai-attack-mode.enabled";
    private static final String aiAttackModeAutoEnable = "ai-attack-mode.auto-enable";
    private static final String aiAttackModeActivationScore = "ai-attack-mode.activation-score";
    private static final String aiAttackModeDeactivationScore = "ai-attack-mode.deactivation-score";
    private static final String aiAttackModeMaxScore = "ai-attack-mode.max-score";
    private static final String aiAttackModeScoreDecayPerSecond = "ai-attack-mode.score-decay-per-second";
    private static final String aiAttackModeScorePerSignal = "ai-attack-mode.score-per-signal";
    private static final String aiAttackModeMinActiveSeconds = "ai-attack-mode.min-active-seconds";
    private static final String aiAttackModeLimitPercent = "ai-attack-mode.limit-percent";
    private static final String aiAttackModeForceLimboEnabled = "ai-attack-mode.force-limbo-enabled";
    private static final String aiAttackModeForceLimboMode = "ai-attack-mode.force-limbo-mode";
    private static final String aiAttackModeUniqueIpMemorySeconds = "ai-attack-mode.unique-ip-memory-seconds";
    private static final String aiAttackModeMaxPingsPerSecond = "ai-attack-mode.max-pings-per-second";
    private static final String aiAttackModeMaxPreLoginsPerSecond = "ai-attack-mode.max-pre-logins-per-second";
    private static final String aiAttackModeMaxLoginsPerSecond = "ai-attack-mode.max-logins-per-second";
    private static final String aiAttackModeMaxFailedLoginsPerSecond = "ai-attack-mode.max-failed-logins-per-second";
    private static final String aiAttackModeMaxNewIpsPerSecond = "ai-attack-mode.max-new-ips-per-second";
    private static final String aiAttackModeMaxDisconnectsPerSecond = "ai-attack-mode.max-disconnects-per-second";
    private static final String aiAttackModeMaxPluginMessagesPerSecond = "ai-attack-mode.max-plugin-messages-per-second";
    private static final String aiAttackModeMaxCommandsPerSecond = "ai-attack-mode.max-commands-per-second";
    private static final String aiAttackModeMaxTabCompletesPerSecond = "ai-attack-mode.max-tab-completes-per-second";
    private static final String aiAttackModeMaxServerSwitchesPerSecond = "ai-attack-mode.max-server-switches-per-second";
    private static final String aiAttackModeNotifyTeam = "ai-attack-mode.notify-team";
    private static final String aiAttackModeNotifyPermission = "ai-attack-mode.notify-permission";
    private static final String aiAttackModeEnableMessage = "ai-attack-mode.enable-message";
    private static final String aiAttackModeDisableMessage = "ai-attack-mode.disable-message";
    private static final String geyserEnabled = "geyser.enabled";
    private static final String geyserUseGeyserApi = "geyser.use-geyser-api";
    private static final String geyserUseFloodgateApi = "geyser.use-floodgate-api";
    private static final String geyserBedrockNamePrefixes = "geyser.bedrock-name-prefixes";
    private static final String geyserBedrockPermission = "geyser.bedrock-permission";
    private static final String geyserExemptBedrockFromIpLimit = "geyser.exempt-bedrock-from-ip-limit";
    private static final String geyserExemptBedrockFromFirstJoin = "geyser.exempt-bedrock-from-first-join";
    private static final String geyserExemptBedrockFromConnectionLimit = "geyser.exempt-bedrock-from-connection-limit";
    private static final String geyserExemptBedrockFromRejoinLimit = "geyser.exempt-bedrock-from-rejoin-limit";
    private static final String geyserExemptBedrockFromFastChat = "geyser.exempt-bedrock-from-fast-chat";
    private static final String geyserExemptBedrockFromPacketProtocol = "geyser.exempt-bedrock-from-packet-protocol";
    private static final String geyserExemptBedrockFromLoginNameCheck = "geyser.exempt-bedrock-from-login-name-check";
    private static final String databaseEnabled = "database.enabled";
    private static final String databaseCriticalEnabled = "database.critical.enabled";
    private static final String databaseCriticalScoreThreshold = "database.critical.score-threshold";
    private static final String databaseCriticalDeniedLoginScore = "database.critical.denied-login-score";
    private static final String databaseCriticalTemporaryIptableScore = "database.critical.temporary-iptable-score";
    private static final String databaseCriticalAlwaysIptableScore = "database.critical.always-iptable-score";
    private static final String databaseCriticalLimitPercent = "database.critical.limit-percent";
    private static final String databaseCriticalNotifyTeam = "database.critical.notify-team";
    private static final String databaseCriticalNotifyPermission = "database.critical.notify-permission";
    private static final String databaseCriticalNotifyMessage = "database.critical.notify-message";
    private static final String databaseCriticalNotifyCooldownSeconds = "database.critical.notify-cooldown-seconds";
    private static final String databaseNewPlayerEnabled = "database.new-player.enabled";
    private static final String databaseNewPlayerWatchUntilJoins = "database.new-player.watch-until-joins";
    private static final String databaseNewPlayerLimitPercent = "database.new-player.limit-percent";
    private static final String databaseWhitelistEnabled = "database.whitelist.enabled";
    private static final String databaseWhitelistMinJoins = "database.whitelist.min-joins";
    private static final String databaseWhitelistMinPlaySeconds = "database.whitelist.min-play-seconds";
    private static final String databaseWhitelistLimitPercent = "database.whitelist.limit-percent";
    private static final String maxPayloadSizeEnabled = "max-payload-size.enabled";
    private static final String maxPayloadSizeMaxBytes = "max-payload-size.max-bytes";
    private static final String maxPayloadSizeBypassPermission = "max-payload-size.bypass-permission";
    private static final String maxPayloadSizeKickOnViolation = "max-payload-size.kick-on-violation";
    private static final String maxPayloadSizeKickMessage = "max-payload-size.kick-message";
    private static final String maxPayloadSizeNotifyTeam = "max-payload-size.notify-team";
    private static final String maxPayloadSizeNotifyPermission = "max-payload-size.notify-permission";
    private static final String maxPayloadSizeNotifyMessage = "max-payload-size.notify-message";
    private static final String pluginMessageRateLimitEnabled = "plugin-message-rate-limit.enabled";
    private static final String pluginMessageRateLimitMaxMessages = "plugin-message-rate-limit.max-messages";
    private static final String pluginMessageRateLimitWindowSeconds = "plugin-message-rate-limit.window-seconds";
    private static final String pluginMessageRateLimitBypassPermission = "plugin-message-rate-limit.bypass-permission";
    private static final String pluginMessageRateLimitKickOnViolation = "plugin-message-rate-limit.kick-on-violation";
    private static final String pluginMessageRateLimitKickMessage = "plugin-message-rate-limit.kick-message";
    private static final String pluginMessageRateLimitNotifyTeam = "plugin-message-rate-limit.notify-team";
    private static final String pluginMessageRateLimitNotifyPermission = "plugin-message-rate-limit.notify-permission";
    private static final String pluginMessageRateLimitNotifyMessage = "plugin-message-rate-limit.notify-message";
    private static final String brandSpoofCheckEnabled = "brand-spoof-check.enabled";
    private static final String brandSpoofCheckMaxBrandBytes = "brand-spoof-check.max-brand-bytes";
    private static final String brandSpoofCheckBlockedBrandContains = "brand-spoof-check.blocked-brand-contains";
    private static final String brandSpoofCheckBypassPermission = "brand-spoof-check.bypass-permission";
    private static final String brandSpoofCheckKickOnViolation = "brand-spoof-check.kick-on-violation";
    private static final String brandSpoofCheckKickMessage = "brand-spoof-check.kick-message";
    private static final String brandSpoofCheckNotifyTeam = "brand-spoof-check.notify-team";
    private static final String brandSpoofCheckNotifyPermission = "brand-spoof-check.notify-permission";
    private static final String brandSpoofCheckNotifyMessage = "brand-spoof-check.notify-message";
    private static final String payloadPatternEnabled = "payload-pattern.enabled";
    private static final String payloadPatternMinBytesToCheck = "payload-pattern.min-bytes-to-check";
    private static final String payloadPatternMaxNullBytePercent = "payload-pattern.max-null-byte-ratio-percent";
    private static final String payloadPatternMaxSameBytePercent = "payload-pattern.max-same-byte-ratio-percent";
    private static final String payloadPatternMaxPrintableRunBytes = "payload-pattern.max-printable-run-bytes";
    private static final String payloadPatternBlockedTextPatterns = "payload-pattern.blocked-text-patterns";
    private static final String payloadPatternBypassPermission = "payload-pattern.bypass-permission";
    private static final String payloadPatternKickOnViolation = "payload-pattern.kick-on-violation";
    private static final String payloadPatternKickMessage = "payload-pattern.kick-message";
    private static final String payloadPatternNotifyTeam = "payload-pattern.notify-team";
    private static final String payloadPatternNotifyPermission = "payload-pattern.notify-permission";
    private static final String payloadPatternNotifyMessage = "payload-pattern.notify-message";
    private static final String suspiciousPayloadDeepEnabled = "suspicious-payload-deep.enabled";
    private static final String suspiciousPayloadDeepMinBytesToCheck = "suspicious-payload-deep.min-bytes-to-check";
    private static final String suspiciousPayloadDeepMaxScanBytes = "suspicious-payload-deep.max-scan-bytes";
    private static final String suspiciousPayloadDeepMaxZeroByteRun = "suspicious-payload-deep.max-zero-byte-run";
    private static final String suspiciousPayloadDeepMaxSameByteRun = "suspicious-payload-deep.max-same-byte-run";
    private static final String suspiciousPayloadDeepMaxControlBytePercent = "suspicious-payload-deep.max-control-byte-ratio-percent";
    private static final String suspiciousPayloadDeepMinDistinctBytes = "suspicious-payload-deep.min-distinct-bytes";
    private static final String suspiciousPayloadDeepBlockedTextPatterns = "suspicious-payload-deep.blocked-text-patterns";
    private static final String suspiciousPayloadDeepBypassPermission = "suspicious-payload-deep.bypass-permission";
    private static final String suspiciousPayloadDeepKickOnViolation = "suspicious-payload-deep.kick-on-violation";
    private static final String suspiciousPayloadDeepKickMessage = "suspicious-payload-deep.kick-message";
    private static final String suspiciousPayloadDeepNotifyTeam = "suspicious-payload-deep.notify-team";
    private static final String suspiciousPayloadDeepNotifyPermission = "suspicious-payload-deep.notify-permission";
    private static final String suspiciousPayloadDeepNotifyMessage = "suspicious-payload-deep.notify-message";
    private static final String exploitChannelEnabled = "exploit-channel.enabled";
    private static final String exploitChannelBlockedChannels = "exploit-channel.blocked-channels";
    private static final String exploitChannelBypassPermission = "exploit-channel.bypass-permission";
    private static final String exploitChannelKickOnViolation = "exploit-channel.kick-on-violation";
    private static final String exploitChannelKickMessage = "exploit-channel.kick-message";
    private static final String exploitChannelNotifyTeam = "exploit-channel.notify-team";
    private static final String exploitChannelNotifyPermission = "exploit-channel.notify-permission";
    private static final String exploitChannelNotifyMessage = "exploit-channel.notify-message";
    private static final String packetProtocolExploitEnabled = "packet-protocol-exploit.enabled";
    private static final String packetProtocolExploitCheckPreLogin = "packet-protocol-exploit.check-pre-login";
    private static final String packetProtocolExploitCheckLogin = "packet-protocol-exploit.check-login";
    private static final String packetProtocolExploitMinUsernameLength = "packet-protocol-exploit.min-username-length";
    private static final String packetProtocolExploitMaxUsernameLength = "packet-protocol-exploit.max-username-length";
    private static final String packetProtocolExploitUsernameRegex = "packet-protocol-exploit.username-regex";
    private static final String packetProtocolExploitBlockUnknownProtocol = "packet-protocol-exploit.block-unknown-protocol";
    private static final String packetProtocolExploitBlockLegacyProtocol = "packet-protocol-exploit.block-legacy-protocol";
    private static final String packetProtocolExploitBlockUnsupportedProtocol = "packet-protocol-exploit.block-unsupported-protocol";
    private static final String packetProtocolExploitBlockedProtocols = "packet-protocol-exploit.blocked-protocols";
    private static final String packetProtocolExploitMaxRawVirtualHostLength = "packet-protocol-exploit.max-raw-virtual-host-length";
    private static final String packetProtocolExploitBlockVirtualHostLineBreaks = "packet-protocol-exploit.block-virtual-host-line-breaks";
    private static final String packetProtocolExploitMinViewDistance = "packet-protocol-exploit.min-view-distance";
    private static final String packetProtocolExploitMaxViewDistance = "packet-protocol-exploit.max-view-distance";
    private static final String packetProtocolExploitBypassPermission = "packet-protocol-exploit.bypass-permission";
    private static final String packetProtocolExploitKickOnViolation = "packet-protocol-exploit.kick-on-violation";
    private static final String packetProtocolExploitKickMessage = "packet-protocol-exploit.kick-message";
    private static final String packetProtocolExploitNotifyTeam = "packet-protocol-exploit.notify-team";
    private static final String packetProtocolExploitNotifyPermission = "packet-protocol-exploit.notify-permission";
    private static final String packetProtocolExploitNotifyMessage = "packet-protocol-exploit.notify-message";
    private static final String loginNameUnicodeControlEnabled = "login-name-unicode-control.enabled";
    private static final String loginNameUnicodeControlAllowUnicode = "login-name-unicode-control.allow-unicode";
    private static final String loginNameUnicodeControlBlockControlChars = "login-name-unicode-control.block-control-chars";
    private static final String loginNameUnicodeControlBlockZeroWidthChars = "login-name-unicode-control.block-zero-width-chars";
    private static final String loginNameUnicodeControlBypassPermission = "login-name-unicode-control.bypass-permission";
    private static final String loginNameUnicodeControlKickMessage = "login-name-unicode-control.kick-message";
    private static final String loginNameUnicodeControlNotifyTeam = "login-name-unicode-control.notify-team";
    private static final String loginNameUnicodeControlNotifyPermission = "login-name-unicode-control.notify-permission";
    private static final String loginNameUnicodeControlNotifyMessage = "login-name-unicode-control.notify-message";
    private static final String uuidIpReputationCacheEnabled = "uuid-ip-reputation-cache.enabled";
    private static final String uuidIpReputationCacheMaxScore = "uuid-ip-reputation-cache.max-score";
    private static final String uuidIpReputationCacheScoreTtlSeconds = "uuid-ip-reputation-cache.score-ttl-seconds";
    private static final String uuidIpReputationCacheQuickDisconnectSeconds = "uuid-ip-reputation-cache.quick-disconnect-seconds";
    private static final String uuidIpReputationCacheQuickDisconnectScore = "uuid-ip-reputation-cache.quick-disconnect-score";
    private static final String uuidIpReputationCacheDeniedLoginScore = "uuid-ip-reputation-cache.denied-login-score";
    private static final String uuidIpReputationCacheTempBlockSeconds = "uuid-ip-reputation-cache.temp-block-seconds";
    private static final String uuidIpReputationCacheIptableOnBlock = "uuid-ip-reputation-cache.iptable-on-block";
    private static final String uuidIpReputationCacheKickMessage = "uuid-ip-reputation-cache.kick-message";
    private static final String uuidIpReputationCacheNotifyTeam = "uuid-ip-reputation-cache.notify-team";
    private static final String uuidIpReputationCacheNotifyPermission = "uuid-ip-reputation-cache.notify-permission";
    private static final String uuidIpReputationCacheNotifyMessage = "uuid-ip-reputation-cache.notify-message";
    private static final String countryBlockEnabled = "country-block.enabled";
    private static final String countryBlockIpCountryRules = "country-block.ip-country-rules";
    private static final String countryBlockAllowedCountries = "country-block.allowed-countries";
    private static final String countryBlockBlockedCountries = "country-block.blocked-countries";
    private static final String countryBlockBlockUnknownCountry = "country-block.block-unknown-country";
    private static final String countryBlockKickMessage = "country-block.kick-message";
    private static final String countryBlockNotifyTeam = "country-block.notify-team";
    private static final String countryBlockNotifyPermission = "country-block.notify-permission";
    private static final String countryBlockNotifyMessage = "country-block.notify-message";
    private static final String perIpHandshakeRateLimitEnabled = "per-ip-handshake-rate-limit.enabled";
    private static final String perIpHandshakeRateLimitMaxHandshakes = "per-ip-handshake-rate-limit.max-handshakes";
    private static final String perIpHandshakeRateLimitWindowSeconds = "per-ip-handshake-rate-limit.window-seconds";
    private static final String perIpHandshakeRateLimitTempBlockSeconds = "per-ip-handshake-rate-limit.temp-block-seconds";
    private static final String perIpHandshakeRateLimitIptableOnBlock = "per-ip-handshake-rate-limit.iptable-on-block";
    private static final String perIpHandshakeRateLimitKickMessage = "per-ip-handshake-rate-limit.kick-message";
    private static final String perIpHandshakeRateLimitNotifyTeam = "per-ip-handshake-rate-limit.notify-team";
    private static final String perIpHandshakeRateLimitNotifyPermission = "per-ip-handshake-rate-limit.notify-permission";
    private static final String perIpHandshakeRateLimitNotifyMessage = "per-ip-handshake-rate-limit.notify-message";
    private static final String perIpFailedLoginLimitEnabled = "per-ip-failed-login-limit.enabled";
    private static final String perIpFailedLoginLimitMaxFailedLogins = "per-ip-failed-login-limit.max-failed-logins";
    private static final String perIpFailedLoginLimitWindowSeconds = "per-ip-failed-login-limit.window-seconds";
    private static final String perIpFailedLoginLimitTempBlockSeconds = "per-ip-failed-login-limit.temp-block-seconds";
    private static final String perIpFailedLoginLimitIptableOnBlock = "per-ip-failed-login-limit.iptable-on-block";
    private static final String perIpFailedLoginLimitKickMessage = "per-ip-failed-login-limit.kick-message";
    private static final String perIpFailedLoginLimitNotifyTeam = "per-ip-failed-login-limit.notify-team";
    private static final String perIpFailedLoginLimitNotifyPermission = "per-ip-failed-login-limit.notify-permission";
    private static final String perIpFailedLoginLimitNotifyMessage = "per-ip-failed-login-limit.notify-message";
    private static final String consoleFilterEnabled = "console-filter.enabled";
    private static final String consoleFilterBackendConnectTimeout = "console-filter.backend-connect-timeout";
    private static final String consoleFilterPlayerConnectMessages = "console-filter.player-connect-messages";
    private static final String consoleFilterPlayerDisconnectUnableToConnect = "console-filter.player-disconnect-unable-to-connect";
    private static final String permissionexEnabled = "permissionex.enabled";
    private static final String permissionexBlockedCommands = "permissionex.blocked-commands";
    private static final String permissionexBypassPermission = "permissionex.bypass-permission";
    private static final String permissionexMessage = "permissionex.message";
    private static final String permissionexNotifyTeam = "permissionex.notify-team";
    private static final String permissionexNotifyPermission = "permissionex.notify-permission";
    private static final String permissionexNotifyMessage = "permissionex.notify-message";
    private static final String worldeditEnabled = "worldedit.enabled";
    private static final String worldeditBlockedCommands = "worldedit.blocked-commands";
    private static final String worldeditBypassPermission = "worldedit.bypass-permission";
    private static final String worldeditMessage = "worldedit.message";
    private static final String worldeditNotifyTeam = "worldedit.notify-team";
    private static final String worldeditNotifyPermission = "worldedit.notify-permission";
    private static final String worldeditNotifyMessage = "worldedit.notify-message";
    private static final String viaversionEnabled = "viaversion.enabled";
    private static final String viaversionAllowUnsupportedProtocolsWhenViaLoaded = "viaversion.allow-unsupported-protocols-when-via-loaded";
    private static final String viaversionAllowLegacyProtocolsWhenViarewindLoaded = "viaversion.allow-legacy-protocols-when-viarewind-loaded";
    private static final String viaversionNotifyTeam = "viaversion.notify-team";
    private static final String viaversionNotifyPermission = "viaversion.notify-permission";
    private static final String viaversionNotifyMessage = "viaversion.notify-message";
    private static final String limboEnabled = "limbo.enabled";
    private static final String limboMode = "limbo.mode";
    private static final String limboServerName = "limbo.server-name";
    private static final String limboTargetServer = "limbo.target-server";
    private static final String limboCheckSeconds = "limbo.check-seconds";
    private static final String limboBypassPermission = "limbo.bypass-permission";
    private static final String limboKickIfUnavailable = "limbo.kick-if-unavailable";
    private static final String limboUnavailableMessage = "limbo.unavailable-message";
    private static final String limboSendMessage = "limbo.send-message";
    private static final String limboVerifyMessage = "limbo.verify-message";
    private static final String limboNotifyTeam = "limbo.notify-team";
    private static final String limboNotifyPermission = "limbo.notify-permission";
    private static final String limboNotifyMessage = "limbo.notify-message";
    private static final String limboSuspiciousFirstJoin = "limbo.suspicious-first-join";
    private static final String limboSuspiciousCritical = "limbo.suspicious-critical";
    private static final String limboSuspiciousNameRegex = "limbo.suspicious-name-regex";
    private static final String limboSuspiciousIpPrefixes = "limbo.suspicious-ip-prefixes";
    private static final String pingLimiterEnabled = "ping-limiter.enabled";
    private static final String pingLimiterMaxPing = "ping-limiter.max-ping";
    private static final String pingLimiterCheckDelaySeconds = "ping-limiter.check-delay-seconds";
    private static final String pingLimiterBypassPermission = "ping-limiter.bypass-permission";
    private static final String pingLimiterKickMessage = "ping-limiter.kick-message";
    private static final String pingLimiterNotifyTeam = "ping-limiter.notify-team";
    private static final String pingLimiterNotifyPermission = "ping-limiter.notify-permission";
    private static final String pingLimiterNotifyMessage = "ping-limiter.notify-message";
    private static final String captchaVerificationEnabled = "captcha-verification.enabled";
    private static final String captchaVerificationActiveOnAiAttack = "captcha-verification.active-on-ai-attack";
    private static final String captchaVerificationActiveOnLockdown = "captcha-verification.active-on-lockdown";
    private static final String captchaVerificationAlwaysVerifyNewPlayers = "captcha-verification.always-verify-new-players";
    private static final String captchaVerificationCodeLength = "captcha-verification.code-length";
    private static final String captchaVerificationTimeoutSeconds = "captcha-verification.timeout-seconds";
    private static final String captchaVerificationBypassPermission = "captcha-verification.bypass-permission";
    private static final String captchaVerificationInstructionMessage = "captcha-verification.instruction-message";
    private static final String captchaVerificationSuccessMessage = "captcha-verification.success-message";
    private static final String captchaVerificationFailedMessage = "captcha-verification.failed-message";
    private static final String captchaVerificationKickMessage = "captcha-verification.kick-message";
    private static final String captchaVerificationNotifyTeam = "captcha-verification.notify-team";
    private static final String captchaVerificationNotifyPermission = "captcha-verification.notify-permission";
    private static final String captchaVerificationNotifyMessage = "captcha-verification.notify-message";
    private static final String resourcePackUrlEnabled = "resource-pack-url.enabled";
    private static final String resourcePackUrlMaxUrlLength = "resource-pack-url.max-url-length";
    private static final String resourcePackUrlAllowedSchemes = "resource-pack-url.allowed-schemes";
    private static final String resourcePackUrlAllowedDomains = "resource-pack-url.allowed-domains";
    private static final String resourcePackUrlBlockedDomains = "resource-pack-url.blocked-domains";
    private static final String resourcePackUrlBlockPrivateIpHosts = "resource-pack-url.block-private-ip-hosts";
    private static final String resourcePackUrlBlockLocalhost = "resource-pack-url.block-localhost";
    private static final String resourcePackUrlBlockMissingHost = "resource-pack-url.block-missing-host";
    private static final String resourcePackUrlBypassPermission = "resource-pack-url.bypass-permission";
    private static final String resourcePackUrlMessage = "resource-pack-url.message";
    private static final String resourcePackUrlNotifyTeam = "resource-pack-url.notify-team";
    private static final String resourcePackUrlNotifyPermission = "resource-pack-url.notify-permission";
    private static final String resourcePackUrlNotifyMessage = "resource-pack-url.notify-message";
    private static final String failsafeEnabled = "failsafe.enabled";
    private static final String failsafeContinueWithoutDatabases = "failsafe.continue-without-databases";
    private static final String failsafeNotifyTeam = "failsafe.notify-team";
    private static final String failsafeNotifyPermission = "failsafe.notify-permission";
    private static final String failsafeNotifyMessage = "failsafe.notify-message";
    private static final String configSanityCheckEnabled = "config-sanity-check.enabled";
    private static final String configSanityCheckWarnOnly = "config-sanity-check.warn-only";
    /**
     * The only file this class reads and writes: config.properties inside the data directory
     * passed to the constructor. Each save opens it with the default options of
     * Files.newBufferedWriter, which truncate an existing file before the new text is written.
     */
    private final Path configPath;
    /**
     * Receives an error when the file cannot be created, read or saved, and a warning whenever a
     * numeric value fails to parse. Getters cache nothing, so the same warning is logged again on
     * every call that reads the bad value.
     */
    private final Logger logger;
    /**
     * The single live map behind every getter. The field is final and the instance is reused:
     * reload clears and refills this same object instead of swapping in a new one, so callers
     * always read whatever the map holds at call time.
     */
    private final Properties properties = new Properties();

    /**
     * The path is resolved and the file created before the first reload, so a new object is fully
     * populated when the constructor returns. I/O problems are logged rather than thrown, so
     * construction does not fail for a missing or broken file.
     */
    public ProtectionConfig(Path dataDirectory, Logger logger) {
        this.configPath = dataDirectory.resolve("config.properties");
        this.logger = logger;
        // Must run before reload. On a first start it writes defaults that include
        // general.config-version, so the following reload treats the file as current and skips the
        // legacy migration. If reload ran first on a missing file, it would hit an IOException,
        // fill the map from defaults and never write a file.
        this.createDefaultConfigIfMissing();
        // Fills the map from the file just written or already present. Every failure inside reload
        // falls back to the built-in defaults, so after this call every key from
        // createDefaultProperties is present in the map.
        this.reload();
    }

    /**
     * Order matters here. The map is cleared first, so keys deleted from the file do not survive a
     * reload. Missing defaults are added before the legacy migration, so the migration sees every
     * key. The migration runs only for a file written without general.config-version, so a value
     * set later is not reverted. The file is then always rewritten, which regenerates the header
     * timestamp and the section comments and drops any comments the operator wrote by hand.
     */
    public void reload() {
        this.properties.clear();
        // Files.newBufferedReader decodes strictly as UTF-8. A missing file, an unreadable file,
        // or bytes that are not valid UTF-8 raise an IOException. That exception lands in the
        // catch below with the map already cleared, so the map is then filled from defaults.
        try (BufferedReader reader = Files.newBufferedReader(this.configPath, StandardCharsets.UTF_8)) {
            // Properties.load interprets backslash escapes and line continuations, and drops the
            // leading whitespace of a value but keeps trailing whitespace. "5 " is therefore read
            // with its space and later fails integer parsing. A malformed unicode escape throws
            // IllegalArgumentException partway through, after earlier lines have already been
            // stored.
            this.properties.load(reader);
            // Must be computed before addMissingDefaults, because that call inserts
            // general.config-version=1 from the default table. Checked afterwards, every file
            // would look current and no migration would ever run.
            boolean legacyFile = !this.properties.containsKey("general.config-version");
            // Filling gaps first means a key absent from an old file receives today's default,
            // which the migration's exact old-value checks then leave alone. For example, a
            // missing ping-limit.max-pings becomes 60, not the legacy 8 that the migration looks
            // for, and the prefix rewrites see every key.
            this.addMissingDefaults();
            if (legacyFile) {
                // A migration that changes anything saves from inside migrateLegacyValues, and
                // addMissingDefaults may already have saved. A legacy file can therefore be
                // written up to three times in one reload, each write with a new header timestamp.
                this.migrateLegacyValues();
            }
            // saveProperties logs and swallows its own IOException. A file that can be read but
            // not written still leaves the map loaded from disk; only the on-disk layout stays as
            // it was.
            this.saveProperties(this.properties);
        } catch (IOException | IllegalArgumentException exception) {
            this.logger.error("Could not load config: {}", this.configPath, exception);
            // The file on disk is not rewritten here, so a file that failed to load keeps its
            // content for the operator to correct. The next successful reload reads it again.
            this.restoreDefaults();
        }
    }

    /**
     * Boolean.parseBoolean accepts only "true" in any letter case, so "yes", "1" or "on" read as
     * false and switch the limit off. The "true" fallback applies only while the key is absent
     * from the map, which reload does not leave behind.
     */
    public boolean isIpLimitEnabled() {
        return Boolean.parseBoolean(this.properties.getProperty("ip-limit.enabled", "true"));
    }

    /**
     * Returns the operator's value, unlike withPrefix, which always uses the built-in constant.
     * rewriteSecurityPrefix reads this during migration to prepend the configured prefix to
     * old-style messages.
     */
    public String getGeneralPrefix() {
        return this.properties.getProperty("general.prefix", defaultPrefix);
    }

    /**
     * Parsed by hand instead of through getIntAtLeast, with the same effect. "0" or "-2" become 1
     * and "5" stays 5. Text such as "three", or a number beyond int range, logs a warning that
     * does not name the key and yields 3.
     */
    public int getIpLimitMaxSameIp() {
        String raw = this.properties.getProperty("ip-limit.max-same-ip", "3");
        try {
            return Math.max(1, Integer.parseInt(raw));
        } catch (NumberFormatException exception) {
            this.logger.warn("Invalid IP limit '{}'. Using fallback: 3", raw);
            return 3;
        }
    }

    /**
     * This fallback text has no prefix, while createDefaultProperties stores a prefixed version
     * with other wording. Because reload leaves every default key in the map, callers normally
     * receive the stored text.
     */
    public String getIpLimitKickMessage() {
        return this.properties.getProperty("ip-limit.kick-message", "&cToo many players are already online from your IP address.");
    }

    public Set<String> getIpLimitBypassIps() {
        return Arrays.stream(this.properties.getProperty("ip-limit.bypass-ips", "127.0.0.1,0.0.0.0,::1,0:0:0:0:0:0:0:1").split(",")).map(String::trim).filter(value -> !value.isEmpty()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Defaults to its own node, vsecurity.iplimit.bypass, while most bypass permissions in this
     * class default to system.team.
     */
    public String getIpLimitBypassPermission() {
        return this.properties.getProperty("ip-limit.bypass-permission", "vsecurity.iplimit.bypass");
    }

    public boolean isIpLimitNotifyTeam() {
        return Boolean.parseBoolean(this.properties.getProperty("ip-limit.notify-team", "true"));
    }

    public String getIpLimitNotifyPermission() {
        return this.properties.getProperty("ip-limit.notify-permission", "system.team");
    }

    /**
     * The {player}, {ip}, {current} and {limit} tokens come back untouched; this class replaces no
     * placeholders. The withPrefix argument is built on every call, even when the key is present
     * and the fallback is discarded.
     */
    public String getIpLimitNotifyMessage() {
        return this.properties.getProperty("ip-limit.notify-message", this.withPrefix("&e{player} &cwas blocked by IP limit. &7IP: &e{ip} &7({current}/{limit})"));
    }

    public boolean isFirstJoinEnabled() {
        return Boolean.parseBoolean(this.properties.getProperty("first-join.enabled", "true"));
    }

    /**
     * The fallback here is unprefixed, while the default table stores the prefixed version of the
     * same sentence. After reload the key is always in the map, so the prefixed text is what
     * callers get on a new file.
     */
    public String getFirstJoinKickMessage() {
        return this.properties.getProperty("first-join.kick-message", "&cPlease reconnect to complete the security check.");
    }

    public String getFirstJoinBypassPermission() {
        return this.properties.getProperty("first-join.bypass-permission", "system.team");
    }

    /**
     * getBooleanOr behaves like the inline parse in isIpLimitEnabled: only "true", in any letter
     * case, yields true, and an empty value yields false.
     */
    public boolean isFirstJoinNotifyTeam() {
        return this.getBooleanOr("first-join.notify-team", true);
    }

    public String getFirstJoinNotifyPermission() {
        return this.properties.getProperty("first-join.notify-permission", "system.team");
    }

    public String getFirstJoinNotifyMessage() {
        return this.properties.getProperty("first-join.notify-message", this.withPrefix("&e{player} &7was kicked for the first-join check."));
    }

    public boolean isIptableEnabled() {
        return this.getBooleanOr("iptable.enabled", true);
    }

    /**
     * Off in both the getter fallback and the default table, so mirroring blocks to a system
     * firewall needs an explicit true in the file.
     */
    public boolean isIptableFirewallEnabled() {
        return this.getBooleanOr("iptable.firewall-enabled", false);
    }

    /**
     * Returned as raw text, "auto" by default. It is not trimmed of trailing spaces, case-folded
     * or checked against a list of allowed modes.
     */
    public String getIptableFirewallMode() {
        return this.properties.getProperty("iptable.firewall-mode", "auto");
    }

    /**
     * Only the lower bound of 1 is enforced: "0" or "-1" become 1, "25577" stays 25577, and
     * non-numeric text logs a warning and yields 25565.
     */
    public int getIptableProxyPort() {
        return this.getIntAtLeast("iptable.proxy-port", 25565, 1);
    }

    /**
     * Parsed with parseSet, so entries are trimmed and deduplicated but keep their case. Entries
     * stay plain strings rather than parsed addresses, so "::1" and "0:0:0:0:0:0:0:1" count as two
     * separate entries.
     */
    public Set<String> getIptableExemptIps() {
        return parseSet(this.properties.getProperty("iptable.exempt-ips", "127.0.0.1,0.0.0.0,::1,0:0:0:0:0:0:0:1"));
    }

    public String getIptableBlockMessage() {
        return this.properties.getProperty("iptable.block-message", "&cYour IP address is temporarily blocked. Please wait.");
    }

    public boolean isIptableNotifyTeam() {
        return this.getBooleanOr("iptable.notify-team", true);
    }

    public String getIptableNotifyPermission() {
        return this.properties.getProperty("iptable.notify-permission", "system.team");
    }

    public String getIptableNotifyMessage() {
        return this.properties.getProperty("iptable.notify-message", this.withPrefix("&e{player} &cwas blocked by an active IP block. &7IP: &e{ip}"));
    }

    public boolean isNameFilterEnabled() {
        return this.getBooleanOr("name-filter.enabled", true);
    }

    /**
     * Lowercases each trimmed entry with the JVM default locale, so the default "Name" is returned
     * as "name" and "NOTCH" as "notch". These are the parseLowercaseSet steps, written inline.
     */
    public Set<String> getNameFilterBlockedNames() {
        return Arrays.stream(this.properties.getProperty("name-filter.blocked-names", "Name,hitler,staling,notch").split(",")).map(String::trim).filter(value -> !value.isEmpty()).map(String::toLowerCase).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Clamped to at least one second: "0" becomes 1, and an unparsable value yields 60 with a
     * logged warning.
     */
    public int getNameFilterTemporarySeconds() {
        return this.getIntAtLeast("name-filter.temporary-seconds", 60, 1);
    }

    public String getNameFilterKickMessage() {
        return this.properties.getProperty("name-filter.kick-message", "&cThis name is not allowed on the network.");
    }

    public boolean isNameFilterNotifyTeam() {
        return this.getBooleanOr("name-filter.notify-team", true);
    }

    public String getNameFilterNotifyPermission() {
        return this.properties.getProperty("name-filter.notify-permission", "system.team");
    }

    public String getNameFilterNotifyMessage() {
        return this.properties.getProperty("name-filter.notify-message", this.withPrefix("&e{player} &cwas blocked for a forbidden name. &7IP: &e{ip}"));
    }

    public boolean isPingLimitEnabled() {
        return this.getBooleanOr("ping-limit.enabled", true);
    }

    public int getPingLimitMaxPings() {
        // Minimum 1, fallback 60. migrateLegacyValues raises a legacy file whose value is exactly
        // "8" to 60 and keeps any other legacy value.
        return this.getIntAtLeast("ping-limit.max-pings", 60, 1);
    }

    public int getPingLimitWindowSeconds() {
        // Read on its own; nothing in this class checks the window against max-pings or against
        // the temporary block length.
        return this.getIntAtLeast("ping-limit.window-seconds", 10, 1);
    }

    public int getPingLimitTemporarySeconds() {
        // The getter fallback is 60 while the default table stores 30, and migration turns a
        // legacy explicit 60 into 30. The key is always present after reload, so a new file yields
        // 30.
        return this.getIntAtLeast("ping-limit.temporary-seconds", 60, 1);
    }

    public boolean isPingLimitNotifyTeam() {
        return this.getBooleanOr("ping-limit.notify-team", true);
    }

    public String getPingLimitNotifyPermission() {
        return this.properties.getProperty("ping-limit.notify-permission", "system.team");
    }

    public String getPingLimitNotifyMessage() {
        return this.properties.getProperty("ping-limit.notify-message", this.withPrefix("&cPing limit blocked IP &e{ip} &7({current}/{limit})"));
    }

    public boolean isRejoinLimitEnabled() {
        return this.getBooleanOr("rejoin-limit.enabled", true);
    }

    /**
     * max-joins, window-seconds and temporary-seconds are each clamped to at least 1 on their own,
     * so "0" for any of them reads as 1. rejoin-limit.enabled is the key that turns the module
     * off.
     */
    public int getRejoinLimitMaxJoins() {
        return this.getIntAtLeast("rejoin-limit.max-joins", 5, 1);
    }

    public int getRejoinLimitWindowSeconds() {
        return this.getIntAtLeast("rejoin-limit.window-seconds", 30, 1);
    }

    public int getRejoinLimitTemporarySeconds() {
        return this.getIntAtLeast("rejoin-limit.temporary-seconds", 60, 1);
    }

    public String getRejoinLimitBypassPermission() {
        return this.properties.getProperty("rejoin-limit.bypass-permission", "system.team");
    }

    public String getRejoinLimitKickMessage() {
        return this.properties.getProperty("rejoin-limit.kick-message", "&cYou are reconnecting too quickly. Please wait.");
    }

    public boolean isRejoinLimitNotifyTeam() {
        return this.getBooleanOr("rejoin-limit.notify-team", true);
    }

    public String getRejoinLimitNotifyPermission() {
        return this.properties.getProperty("rejoin-limit.notify-permission", "system.team");
    }

    public String getRejoinLimitNotifyMessage() {
        return this.properties.getProperty("rejoin-limit.notify-message", this.withPrefix("&e{player} &cwas blocked by rejoin limit. &7IP: &e{ip} &7({current}/{limit})"));
    }

    public boolean isFastChatEnabled() {
        return this.getBooleanOr("fast-chat.enabled", true);
    }

    /**
     * A window of "0" or a negative number reads as 1 second; "x" logs a warning and yields 5.
     */
    public int getFastChatJoinWindowSeconds() {
        return this.getIntAtLeast("fast-chat.join-window-seconds", 5, 1);
    }

    /**
     * Minimum 1, so "0" reads as 1 message rather than zero.
     */
    public int getFastChatMaxMessages() {
        return this.getIntAtLeast("fast-chat.max-messages", 3, 1);
    }

    public String getFastChatBypassPermission() {
        return this.properties.getProperty("fast-chat.bypass-permission", "system.team");
    }

    public String getFastChatKickMessage() {
        return this.properties.getProperty("fast-chat.kick-message", "&cPlease do not spam right after joining.");
    }

    public boolean isFastChatNotifyTeam() {
        return this.getBooleanOr("fast-chat.notify-team", true);
    }

    public String getFastChatNotifyPermission() {
        return this.properties.getProperty("fast-chat.notify-permission", "system.team");
    }

    public String getFastChatNotifyMessage() {
        // Uses {messages} rather than the {current}/{limit} pair that most other notify messages
        // carry.
        return this.properties.getProperty("fast-chat.notify-message", this.withPrefix("&e{player} &cwas kicked by fast-chat protection. &7Messages: &e{messages}"));
    }

    public boolean isRamCheckEnabled() {
        return this.getBooleanOr("ram-check.enabled", true);
    }

    /**
     * Clamped to at least 5, not 1: "2" becomes 5, "30" stays 30, and "abc" logs a warning and
     * yields 10.
     */
    public int getRamCheckIntervalSeconds() {
        return this.getIntAtLeast("ram-check.interval-seconds", 10, 5);
    }

    /**
     * Only the lower bound of 1 applies, so a value above 100 such as "150" is returned unchanged.
     */
    public int getRamCheckWarningPercent() {
        return this.getIntAtLeast("ram-check.warning-percent", 80, 1);
    }

    public boolean isRamCheckNotifyTeam() {
        return this.getBooleanOr("ram-check.notify-team", true);
    }

    public String getRamCheckNotifyPermission() {
        return this.properties.getProperty("ram-check.notify-permission", "system.team");
    }

    /**
     * Minimum one second; a non-numeric value yields 60 with a warning.
     */
    public int getRamCheckWarningCooldownSeconds() {
        return this.getIntAtLeast("ram-check.warning-cooldown-seconds", 60, 1);
    }

    public String getRamCheckWarningMessage() {
        // The literal percent sign after {percent} is plain text; tokens {percent}, {used} and
        // {max} are left for the caller to replace.
        return this.properties.getProperty("ram-check.warning-message", this.withPrefix("&cRAM warning: &e{percent}% &7used &8(&e{used}MB&7/&e{max}MB&8)"));
    }

    public boolean isCommandSpamEnabled() {
        return this.getBooleanOr("command-spam.enabled", true);
    }

    /**
     * Minimum 1 and fallback 6; "0" reads as 1.
     */
    public int getCommandSpamMaxCommands() {
        return this.getIntAtLeast("command-spam.max-commands", 6, 1);
    }

    /**
     * Read independently of max-commands; both are clamped to at least 1.
     */
    public int getCommandSpamWindowSeconds() {
        return this.getIntAtLeast("command-spam.window-seconds", 5, 1);
    }

    public String getCommandSpamBypassPermission() {
        return this.properties.getProperty("command-spam.bypass-permission", "system.team");
    }

    public String getCommandSpamKickMessage() {
        return this.properties.getProperty("command-spam.kick-message", "&cPlease do not spam commands.");
    }

    public boolean isCommandSpamNotifyTeam() {
        return this.getBooleanOr("command-spam.notify-team", true);
    }

    public String getCommandSpamNotifyPermission() {
        return this.properties.getProperty("command-spam.notify-permission", "system.team");
    }

    public String getCommandSpamNotifyMessage() {
        return this.properties.getProperty("command-spam.notify-message", this.withPrefix("&e{player} &cwas kicked by command-spam protection. &7({current}/{limit})"));
    }

    public boolean isTabSpamEnabled() {
        return this.getBooleanOr("tab-spam.enabled", true);
    }

    /**
     * Minimum 1, fallback 8. The paired window below uses the same clamp with fallback 5.
     */
    public int getTabSpamMaxCompletes() {
        return this.getIntAtLeast("tab-spam.max-completes", 8, 1);
    }

    public int getTabSpamWindowSeconds() {
        return this.getIntAtLeast("tab-spam.window-seconds", 5, 1);
    }

    public String getTabSpamBypassPermission() {
        return this.properties.getProperty("tab-spam.bypass-permission", "system.team");
    }

    public String getTabSpamKickMessage() {
        return this.properties.getProperty("tab-spam.kick-message", "&cPlease do not spam tab-complete.");
    }

    public boolean isTabSpamNotifyTeam() {
        return this.getBooleanOr("tab-spam.notify-team", true);
    }

    public String getTabSpamNotifyPermission() {
        return this.properties.getProperty("tab-spam.notify-permission", "system.team");
    }

    public String getTabSpamNotifyMessage() {
        return this.properties.getProperty("tab-spam.notify-message", this.withPrefix("&e{player} &cwas kicked by tab-spam protection. &7({current}/{limit})"));
    }

    public boolean isConnectionLimitEnabled() {
        return this.getBooleanOr("connection-limit.enabled", true);
    }

    /**
     * Minimum 1, fallback 8; "0" or a negative count reads as 1.
     */
    public int getConnectionLimitMaxConnections() {
        return this.getIntAtLeast("connection-limit.max-connections", 8, 1);
    }

    public int getConnectionLimitWindowSeconds() {
        return this.getIntAtLeast("connection-limit.window-seconds", 10, 1);
    }

    /**
     * How long the temporary block set by this module lasts, clamped to at least one second with
     * fallback 60.
     */
    public int getConnectionLimitTemporarySeconds() {
        return this.getIntAtLeast("connection-limit.temporary-seconds", 60, 1);
    }

    public String getConnectionLimitKickMessage() {
        return this.properties.getProperty("connection-limit.kick-message", "&cToo many connections from your IP address.");
    }

    public boolean isConnectionLimitNotifyTeam() {
        return this.getBooleanOr("connection-limit.notify-team", true);
    }

    public String getConnectionLimitNotifyPermission() {
        return this.properties.getProperty("connection-limit.notify-permission", "system.team");
    }

    public String getConnectionLimitNotifyMessage() {
        return this.properties.getProperty("connection-limit.notify-message", this.withPrefix("&cConnection limit blocked IP &e{ip} &7({current}/{limit})"));
    }

    public boolean isSlowJoinEnabled() {
        return this.getBooleanOr("slow-join.enabled", true);
    }

    /**
     * Minimum 1, fallback 4. keyDescription explains the meaning in the written file, so this
     * getter only enforces the bound.
     */
    public int getSlowJoinMaxPendingPerIp() {
        return this.getIntAtLeast("slow-join.max-pending-per-ip", 4, 1);
    }

    /**
     * Minimum one second, fallback 12; "0" reads as 1.
     */
    public int getSlowJoinMaxSecondsBetweenPreloginAndLogin() {
        return this.getIntAtLeast("slow-join.max-seconds-between-prelogin-and-login", 12, 1);
    }

    public int getSlowJoinTempBlockSeconds() {
        return this.getIntAtLeast("slow-join.temp-block-seconds", 60, 1);
    }

    /**
     * parseSet keeps each entry's case and order, and the default holds the same four addresses as
     * the other bypass and exempt lists.
     */
    public Set<String> getSlowJoinBypassIps() {
        return parseSet(this.properties.getProperty("slow-join.bypass-ips", "127.0.0.1,0.0.0.0,::1,0:0:0:0:0:0:0:1"));
    }

    public String getSlowJoinBypassPermission() {
        return this.properties.getProperty("slow-join.bypass-permission", "system.team");
    }

    public String getSlowJoinKickMessage() {
        // Unlike many kick-message fallbacks in this class, this one is prefixed, matching the
        // stored default.
        return this.properties.getProperty("slow-join.kick-message", this.withPrefix("&cYour connection is taking too long. Please reconnect."));
    }

    public boolean isSlowJoinNotifyTeam() {
        return this.getBooleanOr("slow-join.notify-team", true);
    }

    public String getSlowJoinNotifyPermission() {
        return this.properties.getProperty("slow-join.notify-permission", "system.team");
    }

    public String getSlowJoinNotifyMessage() {
        return this.properties.getProperty("slow-join.notify-message", this.withPrefix("&e{player} &cwas blocked by slow-join protection. &7IP: &e{ip} &7Reason: &e{reason} &7Value: &e{value}"));
    }

    public boolean isHostnameEnabled() {
        return this.getBooleanOr("hostname.enabled", true);
    }

    /**
     * The empty default becomes an empty set, not a set with one empty entry, because
     * parseLowercaseSet drops blank parts. Entries are lowercased, so "Play.Example.com" is
     * returned as "play.example.com". Wildcard entries stay plain text here.
     */
    public Set<String> getHostnameAllowedHosts() {
        return parseLowercaseSet(this.properties.getProperty("hostname.allowed-hosts", ""));
    }

    /**
     * Uses the same parsing as the allow list; an empty value yields an empty set.
     */
    public Set<String> getHostnameBlockedHosts() {
        return parseLowercaseSet(this.properties.getProperty("hostname.blocked-hosts", ""));
    }

    /**
     * Defaults to true; only the exact word "true", ignoring case, keeps IP addresses allowed as
     * hosts.
     */
    public boolean isHostnameAllowIpHost() {
        return this.getBooleanOr("hostname.allow-ip-host", true);
    }

    public boolean isHostnameBlockEmptyHost() {
        return this.getBooleanOr("hostname.block-empty-host", false);
    }

    public boolean isHostnameBlockLocalHostnames() {
        return this.getBooleanOr("hostname.block-local-hostnames", false);
    }

    /**
     * Minimum 1, fallback 255; "0" reads as 1.
     */
    public int getHostnameMaxLength() {
        return this.getIntAtLeast("hostname.max-length", 255, 1);
    }

    /**
     * Returned as text and neither compiled nor validated here.
     */
    public String getHostnameAllowedRegex() {
        return this.properties.getProperty("hostname.allowed-regex", "^[A-Za-z0-9._:-]+$");
    }

    /**
     * Parsed with parseSet; entries are kept with their case and duplicates dropped.
     */
    public Set<String> getHostnameBypassIps() {
        return parseSet(this.properties.getProperty("hostname.bypass-ips", "127.0.0.1,0.0.0.0,::1,0:0:0:0:0:0:0:1"));
    }

    public String getHostnameKickMessage() {
        return this.properties.getProperty("hostname.kick-message", this.withPrefix("&cInvalid server address."));
    }

    public boolean isHostnameNotifyTeam() {
        return this.getBooleanOr("hostname.notify-team", true);
    }

    public String getHostnameNotifyPermission() {
        return this.properties.getProperty("hostname.notify-permission", "system.team");
    }

    public String getHostnameNotifyMessage() {
        return this.properties.getProperty("hostname.notify-message", this.withPrefix("&e{player} &cwas blocked by hostname protection. &7IP: &e{ip} &7Host: &e{host} &7Reason: &e{reason}"));
    }

    public boolean isLoginQueueAttackEnabled() {
        return this.getBooleanOr("login-queue-attack.enabled", true);
    }

    /**
     * Defaults to true in both the fallback and the default table; any stored value other than
     * "true" switches it off.
     */
    public boolean isLoginQueueActiveOnAiAttack() {
        return this.getBooleanOr("login-queue-attack.active-on-ai-attack", true);
    }

    public boolean isLoginQueueActiveOnLockdown() {
        return this.getBooleanOr("login-queue-attack.active-on-lockdown", true);
    }

    /**
     * Minimum 1, fallback 6; a non-numeric value logs a warning and yields 6.
     */
    public int getLoginQueueMaxLoginsPerSecond() {
        return this.getIntAtLeast("login-queue-attack.max-logins-per-second", 6, 1);
    }

    public String getLoginQueueBypassPermission() {
        return this.properties.getProperty("login-queue-attack.bypass-permission", "system.team");
    }

    public String getLoginQueueKickMessage() {
        return this.properties.getProperty("login-queue-attack.kick-message", this.withPrefix("&cLogin queue is active. Please try again in a few seconds."));
    }

    public boolean isLoginQueueNotifyTeam() {
        return this.getBooleanOr("login-queue-attack.notify-team", true);
    }

    public String getLoginQueueNotifyPermission() {
        return this.properties.getProperty("login-queue-attack.notify-permission", "system.team");
    }

    public String getLoginQueueNotifyMessage() {
        return this.properties.getProperty("login-queue-attack.notify-message", this.withPrefix("&cLogin queue delayed &e{player}&7. Reason: &e{reason} &7Rate: &e{current}/{limit}/s"));
    }

    public boolean isServerSwitchEnabled() {
        return this.getBooleanOr("server-switch.enabled", true);
    }

    /**
     * Minimum 1 for both the switch count and, below, its window of seconds.
     */
    public int getServerSwitchMaxSwitches() {
        return this.getIntAtLeast("server-switch.max-switches", 6, 1);
    }

    public int getServerSwitchWindowSeconds() {
        return this.getIntAtLeast("server-switch.window-seconds", 10, 1);
    }

    public String getServerSwitchBypassPermission() {
        return this.properties.getProperty("server-switch.bypass-permission", "system.team");
    }

    public String getServerSwitchMessage() {
        return this.properties.getProperty("server-switch.message", "&cYou are switching servers too quickly.");
    }

    public boolean isServerSwitchNotifyTeam() {
        return this.getBooleanOr("server-switch.notify-team", true);
    }

    public String getServerSwitchNotifyPermission() {
        return this.properties.getProperty("server-switch.notify-permission", "system.team");
    }

    public String getServerSwitchNotifyMessage() {
        return this.properties.getProperty("server-switch.notify-message", this.withPrefix("&e{player} &cwas blocked by server-switch protection. &7({current}/{limit})"));
    }

    public boolean isAsnEnabled() {
        // Off in both the fallback and the default table.
        return this.getBooleanOr("asn.enabled", false);
    }

    /**
     * Returned with its {ip} token in place. No substitution, URL encoding or scheme check happens
     * here.
     */
    public String getAsnApiUrl() {
        return this.properties.getProperty("asn.api-url", "https://ipinfo.io/{ip}/org");
    }

    /**
     * The empty default yields an empty set; entries are lowercased and trimmed.
     */
    public Set<String> getAsnBlockedValues() {
        return parseLowercaseSet(this.properties.getProperty("asn.blocked-values", ""));
    }

    public int getAsnTemporarySeconds() {
        return this.getIntAtLeast("asn.temporary-seconds", 60, 1);
    }

    public String getAsnKickMessage() {
        return this.properties.getProperty("asn.kick-message", "&cYour connection was blocked by ASN protection.");
    }

    public boolean isAsnNotifyTeam() {
        return this.getBooleanOr("asn.notify-team", true);
    }

    public String getAsnNotifyPermission() {
        return this.properties.getProperty("asn.notify-permission", "system.team");
    }

    public String getAsnNotifyMessage() {
        return this.properties.getProperty("asn.notify-message", this.withPrefix("&cASN manager blocked &e{player} &7IP: &e{ip} &7ASN: &e{asn}"));
    }

    public boolean isVpnEnabled() {
        return this.getBooleanOr("vpn.enabled", false);
    }

    /**
     * Like the ASN URL, returned with {ip} unreplaced and without validation.
     */
    public String getVpnApiUrl() {
        return this.properties.getProperty("vpn.api-url", "https://proxycheck.io/v2/{ip}?vpn=1");
    }

    /**
     * The match text is returned verbatim, including its double quotes. It appears in the file
     * with those quotes unescaped, since escapeValue only touches backslashes and line breaks.
     */
    public String getVpnBlockedResponseContains() {
        return this.properties.getProperty("vpn.blocked-response-contains", "\"proxy\":\"yes\"");
    }

    public int getVpnTemporarySeconds() {
        return this.getIntAtLeast("vpn.temporary-seconds", 60, 1);
    }

    public String getVpnKickMessage() {
        return this.properties.getProperty("vpn.kick-message", "&cVPN/proxy connections are not allowed.");
    }

    public boolean isVpnNotifyTeam() {
        return this.getBooleanOr("vpn.notify-team", true);
    }

    public String getVpnNotifyPermission() {
        return this.properties.getProperty("vpn.notify-permission", "system.team");
    }

    public String getVpnNotifyMessage() {
        return this.properties.getProperty("vpn.notify-message", this.withPrefix("&cVPN manager blocked &e{player} &7IP: &e{ip}"));
    }

    public boolean isBackendCheckEnabled() {
        return this.getBooleanOr("backend-check.enabled", true);
    }

    /**
     * Clamped to at least 10, not 1: "9" becomes 10, "120" stays 120, and "x" yields 60 with a
     * warning.
     */
    public int getBackendCheckIntervalSeconds() {
        return this.getIntAtLeast("backend-check.interval-seconds", 60, 10);
    }

    public boolean isBackendCheckNotifyTeam() {
        return this.getBooleanOr("backend-check.notify-team", true);
    }

    public String getBackendCheckNotifyPermission() {
        return this.properties.getProperty("backend-check.notify-permission", "system.team");
    }

    public String getBackendCheckPublicMessage() {
        // Uses the {server} and {address} tokens, which differ from the player-oriented tokens of
        // the other notify messages.
        return this.properties.getProperty("backend-check.public-message", this.withPrefix("&cBackend &e{server} &cis using a public address: &e{address}"));
    }

    /**
     * Defaults to system.admin. migrateLegacyValues moves a legacy file that still held exactly
     * system.team here to system.admin; a file with general.config-version keeps whatever it
     * holds.
     */
    public String getCommandPermission() {
        return this.properties.getProperty("command.permission", "system.admin");
    }

    /**
     * Minimum one second, fallback 60.
     */
    public int getCommandTemporarySeconds() {
        return this.getIntAtLeast("command.temporary-seconds", 60, 1);
    }

    public boolean isLockdownNotifyTeam() {
        return this.getBooleanOr("lockdown.notify-team", true);
    }

    public String getLockdownNotifyPermission() {
        return this.properties.getProperty("lockdown.notify-permission", "system.team");
    }

    public String getLockdownEnableMessage() {
        // The {source} token is left for the caller; the text is the stored value or this prefixed
        // fallback.
        return this.properties.getProperty("lockdown.enable-message", this.withPrefix("&cLockdown mode enabled by &e{source}&c. New joins are handled with stricter protection."));
    }

    public String getLockdownDisableMessage() {
        return this.properties.getProperty("lockdown.disable-message", this.withPrefix("&aLockdown mode disabled by &e{source}&a."));
    }

    public boolean isCommandArgumentLengthEnabled() {
        return this.getBooleanOr("command-argument-length.enabled", true);
    }

    /**
     * Minimum 1, fallback 256. The argument limit below is clamped separately, so nothing here
     * keeps it under the command limit.
     */
    public int getCommandArgumentLengthMaxCommandLength() {
        return this.getIntAtLeast("command-argument-length.max-command-length", 256, 1);
    }

    public int getCommandArgumentLengthMaxArgumentLength() {
        return this.getIntAtLeast("command-argument-length.max-argument-length", 96, 1);
    }

    public String getCommandArgumentLengthBypassPermission() {
        return this.properties.getProperty("command-argument-length.bypass-permission", "system.team");
    }

    public String getCommandArgumentLengthMessage() {
        return this.properties.getProperty("command-argument-length.message", this.withPrefix("&cThis command is too long."));
    }

    public boolean isCommandArgumentLengthNotifyTeam() {
        return this.getBooleanOr("command-argument-length.notify-team", true);
    }

    public String getCommandArgumentLengthNotifyPermission() {
        return this.properties.getProperty("command-argument-length.notify-permission", "system.team");
    }

    public String getCommandArgumentLengthNotifyMessage() {
        return this.properties.getProperty("command-argument-length.notify-message", this.withPrefix("&e{player} &cwas blocked by command length protection. &7Reason: &e{reason} &7Length: &e{length}/{limit}"));
    }

    public boolean isLayer4Enabled() {
        return this.getBooleanOr("layer4.enabled", true);
    }

    /**
     * Minimum 1, fallback 500. The connection rate below uses the same clamp with fallback 200.
     */
    public int getLayer4MaxPingsPerSecond() {
        return this.getIntAtLeast("layer4.max-pings-per-second", 500, 1);
    }

    public int getLayer4MaxConnectionsPerSecond() {
        return this.getIntAtLeast("layer4.max-connections-per-second", 200, 1);
    }

    /**
     * Minimum one second, fallback 60.
     */
    public int getLayer4AttackModeSeconds() {
        return this.getIntAtLeast("layer4.attack-mode-seconds", 60, 1);
    }

    public boolean isLayer4BlockNewConnectionsDuringAttack() {
        return this.getBooleanOr("layer4.block-new-connections-during-attack", true);
    }

    public String getLayer4KickMessage() {
        return this.properties.getProperty("layer4.kick-message", "&cThe network is currently under attack. Please try again shortly.");
    }

    public boolean isLayer4NotifyTeam() {
        return this.getBooleanOr("layer4.notify-team", true);
    }

    public String getLayer4NotifyPermission() {
        return this.properties.getProperty("layer4.notify-permission", "system.team");
    }

    public String getLayer4NotifyMessage() {
        return this.properties.getProperty("layer4.notify-message", this.withPrefix("&cLayer4 protection entered attack mode. &7Reason: &e{reason} &7Rate: &e{rate}/s"));
    }

    public boolean isLayer7Enabled() {
        return this.getBooleanOr("layer7.enabled", true);
    }

    /**
     * Minimum 1, fallback 80; "0" reads as 1.
     */
    public int getLayer7MaxLoginsPerSecond() {
        return this.getIntAtLeast("layer7.max-logins-per-second", 80, 1);
    }

    public int getLayer7AttackModeSeconds() {
        return this.getIntAtLeast("layer7.attack-mode-seconds", 60, 1);
    }

    public String getLayer7KickMessage() {
        return this.properties.getProperty("layer7.kick-message", "&cToo many login attempts are happening right now. Please try again shortly.");
    }

    public boolean isLayer7NotifyTeam() {
        return this.getBooleanOr("layer7.notify-team", true);
    }

    public String getLayer7NotifyPermission() {
        return this.properties.getProperty("layer7.notify-permission", "system.team");
    }

    public String getLayer7NotifyMessage() {
        return this.properties.getProperty("layer7.notify-message", this.withPrefix("&cLayer7 protection entered attack mode. &7Rate: &e{rate}/s"));
    }

    public boolean isAiAttackModeEnabled() {
        return this.getBooleanOr("ai-attack-mode.enabled", true);
    }

    public boolean isAiAttackModeAutoEnable() {
        return this.getBooleanOr("ai-attack-mode.auto-enable", true);
    }

    /**
     * Minimum 1, fallback 100; "0" reads as 1.
     */
    public int getAiAttackModeActivationScore() {
        return this.getIntAtLeast("ai-attack-mode.activation-score", 100, 1);
    }

    /**
     * The only score getter with minimum 0, so "0" is returned as 0 and a negative value becomes
     * 0. Each bound is clamped alone; nothing here keeps it below the activation score.
     */
    public int getAiAttackModeDeactivationScore() {
        return this.getIntAtLeast("ai-attack-mode.deactivation-score", 25, 0);
    }

    /**
     * Minimum 1, fallback 250; not compared with the activation score.
     */
    public int getAiAttackModeMaxScore() {
        return this.getIntAtLeast("ai-attack-mode.max-score", 250, 1);
    }

    /**
     * Minimum 0, so a decay of 0 is allowed and a negative value becomes 0.
     */
    public int getAiAttackModeScoreDecayPerSecond() {
        return this.getIntAtLeast("ai-attack-mode.score-decay-per-second", 8, 0);
    }

    public int getAiAttackModeScorePerSignal() {
        return this.getIntAtLeast("ai-attack-mode.score-per-signal", 25, 1);
    }

    public int getAiAttackModeMinActiveSeconds() {
        return this.getIntAtLeast("ai-attack-mode.min-active-seconds", 90, 1);
    }

    /**
     * Only the lower bound 1 is enforced, so a value above 100 is returned unchanged.
     */
    public int getAiAttackModeLimitPercent() {
        return this.getIntAtLeast("ai-attack-mode.limit-percent", 45, 1);
    }

    public boolean isAiAttackModeForceLimboEnabled() {
        return this.getBooleanOr("ai-attack-mode.force-limbo-enabled", false);
    }

    /**
     * The getter fallback is "none", but the default table stores "suspicious". reload keeps the
     * table value in the map, so a new file yields "suspicious". The text is returned as stored,
     * without case folding.
     */
    public String getAiAttackModeForceLimboMode() {
        return this.properties.getProperty("ai-attack-mode.force-limbo-mode", "none");
    }

    /**
     * Minimum one second, fallback 600.
     */
    public int getAiAttackModeUniqueIpMemorySeconds() {
        return this.getIntAtLeast("ai-attack-mode.unique-ip-memory-seconds", 600, 1);
    }

    /**
     * This and the following per-second maxima share one pattern: minimum 1, with a fallback equal
     * to the table default. "0" reads as 1, and "x" logs a warning and returns the default.
     */
    public int getAiAttackModeMaxPingsPerSecond() {
        return this.getIntAtLeast("ai-attack-mode.max-pings-per-second", 350, 1);
    }

    public int getAiAttackModeMaxPreLoginsPerSecond() {
        return this.getIntAtLeast("ai-attack-mode.max-pre-logins-per-second", 60, 1);
    }

    public int getAiAttackModeMaxLoginsPerSecond() {
        return this.getIntAtLeast("ai-attack-mode.max-logins-per-second", 35, 1);
    }

    public int getAiAttackModeMaxFailedLoginsPerSecond() {
        return this.getIntAtLeast("ai-attack-mode.max-failed-logins-per-second", 20, 1);
    }

    public int getAiAttackModeMaxNewIpsPerSecond() {
        return this.getIntAtLeast("ai-attack-mode.max-new-ips-per-second", 45, 1);
    }

    public int getAiAttackModeMaxDisconnectsPerSecond() {
        return this.getIntAtLeast("ai-attack-mode.max-disconnects-per-second", 70, 1);
    }

    public int getAiAttackModeMaxPluginMessagesPerSecond() {
        return this.getIntAtLeast("ai-attack-mode.max-plugin-messages-per-second", 250, 1);
    }

    public int getAiAttackModeMaxCommandsPerSecond() {
        return this.getIntAtLeast("ai-attack-mode.max-commands-per-second", 80, 1);
    }

    public int getAiAttackModeMaxTabCompletesPerSecond() {
        return this.getIntAtLeast("ai-attack-mode.max-tab-completes-per-second", 80, 1);
    }

    public int getAiAttackModeMaxServerSwitchesPerSecond() {
        return this.getIntAtLeast("ai-attack-mode.max-server-switches-per-second", 80, 1);
    }

    public boolean isAiAttackModeNotifyTeam() {
        return this.getBooleanOr("ai-attack-mode.notify-team", true);
    }

    public String getAiAttackModeNotifyPermission() {
        return this.properties.getProperty("ai-attack-mode.notify-permission", "system.team");
    }

    public String getAiAttackModeEnableMessage() {
        // Carries the hyphenated {limit-percent} token next to {reason}, {rate}, {threshold} and
        // {score}; none are replaced here.
        return this.properties.getProperty("ai-attack-mode.enable-message", this.withPrefix("&cAI Attack Mode enabled. &7Reason: &e{reason} &7Rate: &e{rate}/{threshold} &7Score: &e{score} &7Limits: &e{limit-percent}%"));
    }

    public String getAiAttackModeDisableMessage() {
        return this.properties.getProperty("ai-attack-mode.disable-message", this.withPrefix("&aAI Attack Mode disabled. &7Reason: &e{reason} &7Score: &e{score}"));
    }

    public boolean isGeyserEnabled() {
        return this.getBooleanOr("geyser.enabled", true);
    }

    public boolean isGeyserUseGeyserApi() {
        return this.getBooleanOr("geyser.use-geyser-api", true);
    }

    public boolean isGeyserUseFloodgateApi() {
        return this.getBooleanOr("geyser.use-floodgate-api", true);
    }

    /**
     * parseSet splits ".,*" into the two entries "." and "*", keeping each prefix exactly as
     * typed.
     */
    public Set<String> getGeyserBedrockNamePrefixes() {
        return parseSet(this.properties.getProperty("geyser.bedrock-name-prefixes", ".,*"));
    }

    public String getGeyserBedrockPermission() {
        return this.properties.getProperty("geyser.bedrock-permission", "floodgate.player");
    }

    /**
     * All seven exemption flags in this group default to true in both the getter fallback and the
     * default table.
     */
    public boolean isGeyserExemptBedrockFromIpLimit() {
        return this.getBooleanOr("geyser.exempt-bedrock-from-ip-limit", true);
    }

    public boolean isGeyserExemptBedrockFromFirstJoin() {
        return this.getBooleanOr("geyser.exempt-bedrock-from-first-join", true);
    }

    public boolean isGeyserExemptBedrockFromConnectionLimit() {
        return this.getBooleanOr("geyser.exempt-bedrock-from-connection-limit", true);
    }

    public boolean isGeyserExemptBedrockFromRejoinLimit() {
        return this.getBooleanOr("geyser.exempt-bedrock-from-rejoin-limit", true);
    }

    public boolean isGeyserExemptBedrockFromFastChat() {
        return this.getBooleanOr("geyser.exempt-bedrock-from-fast-chat", true);
    }

    public boolean isGeyserExemptBedrockFromPacketProtocol() {
        return this.getBooleanOr("geyser.exempt-bedrock-from-packet-protocol", true);
    }

    public boolean isGeyserExemptBedrockFromLoginNameCheck() {
        return this.getBooleanOr("geyser.exempt-bedrock-from-login-name-check", true);
    }

    public boolean isDatabaseEnabled() {
        return this.getBooleanOr("database.enabled", true);
    }

    public boolean isDatabaseCriticalEnabled() {
        return this.getBooleanOr("database.critical.enabled", true);
    }

    /**
     * Minimum 1, fallback 8. The per-event scores below are clamped to at least 1 as well, so no
     * event can be configured to add zero.
     */
    public int getDatabaseCriticalScoreThreshold() {
        return this.getIntAtLeast("database.critical.score-threshold", 8, 1);
    }

    public int getDatabaseCriticalDeniedLoginScore() {
        return this.getIntAtLeast("database.critical.denied-login-score", 1, 1);
    }

    public int getDatabaseCriticalTemporaryIptableScore() {
        return this.getIntAtLeast("database.critical.temporary-iptable-score", 3, 1);
    }

    public int getDatabaseCriticalAlwaysIptableScore() {
        return this.getIntAtLeast("database.critical.always-iptable-score", 20, 1);
    }

    /**
     * Only the lower bound 1 is enforced; values above 100 pass through.
     */
    public int getDatabaseCriticalLimitPercent() {
        return this.getIntAtLeast("database.critical.limit-percent", 60, 1);
    }

    public boolean isDatabaseCriticalNotifyTeam() {
        return this.getBooleanOr("database.critical.notify-team", true);
    }

    public String getDatabaseCriticalNotifyPermission() {
        return this.properties.getProperty("database.critical.notify-permission", "system.team");
    }

    public String getDatabaseCriticalNotifyMessage() {
        return this.properties.getProperty("database.critical.notify-message", this.withPrefix("&cCritical database flagged &e{player} &7IP: &e{ip} &7Score: &e{score}/{limit} &7Reason: &e{reason}"));
    }

    public int getDatabaseCriticalNotifyCooldownSeconds() {
        return this.getIntAtLeast("database.critical.notify-cooldown-seconds", 60, 1);
    }

    public boolean isDatabaseNewPlayerEnabled() {
        return this.getBooleanOr("database.new-player.enabled", true);
    }

    /**
     * Minimum 1, fallback 100 joins.
     */
    public int getDatabaseNewPlayerWatchUntilJoins() {
        return this.getIntAtLeast("database.new-player.watch-until-joins", 100, 1);
    }

    public int getDatabaseNewPlayerLimitPercent() {
        return this.getIntAtLeast("database.new-player.limit-percent", 85, 1);
    }

    public boolean isDatabaseWhitelistEnabled() {
        return this.getBooleanOr("database.whitelist.enabled", true);
    }

    public int getDatabaseWhitelistMinJoins() {
        return this.getIntAtLeast("database.whitelist.min-joins", 200, 1);
    }

    /**
     * The default 540000 seconds is 150 hours (540000 / 3600). The value must fit an int, so
     * anything above 2147483647 fails parsing and falls back to 540000.
     */
    public int getDatabaseWhitelistMinPlaySeconds() {
        return this.getIntAtLeast("database.whitelist.min-play-seconds", 540000, 1);
    }

    /**
     * The default 125 is above 100, and only the lower bound 1 applies, so larger percentages are
     * returned as given.
     */
    public int getDatabaseWhitelistLimitPercent() {
        return this.getIntAtLeast("database.whitelist.limit-percent", 125, 1);
    }

    public boolean isMaxPayloadSizeEnabled() {
        return this.getBooleanOr("max-payload-size.enabled", true);
    }

    /**
     * The default 32768 bytes is 32 × 1024. Minimum 1, with no upper bound applied here.
     */
    public int getMaxPayloadSizeMaxBytes() {
        return this.getIntAtLeast("max-payload-size.max-bytes", 32768, 1);
    }

    public String getMaxPayloadSizeBypassPermission() {
        return this.properties.getProperty("max-payload-size.bypass-permission", "system.team");
    }

    public boolean isMaxPayloadSizeKickOnViolation() {
        return this.getBooleanOr("max-payload-size.kick-on-violation", true);
    }

    public String getMaxPayloadSizeKickMessage() {
        return this.properties.getProperty("max-payload-size.kick-message", "&cInvalid plugin message payload.");
    }

    public boolean isMaxPayloadSizeNotifyTeam() {
        return this.getBooleanOr("max-payload-size.notify-team", true);
    }

    public String getMaxPayloadSizeNotifyPermission() {
        return this.properties.getProperty("max-payload-size.notify-permission", "system.team");
    }

    public String getMaxPayloadSizeNotifyMessage() {
        return this.properties.getProperty("max-payload-size.notify-message", this.withPrefix("&e{player} &csent an oversized plugin message. &7Channel: &e{channel} &7Size: &e{size}/{limit}"));
    }

    public boolean isPluginMessageRateLimitEnabled() {
        return this.getBooleanOr("plugin-message-rate-limit.enabled", true);
    }

    /**
     * Minimum 1, fallback 20. The window below is clamped to at least one second with fallback 5.
     */
    public int getPluginMessageRateLimitMaxMessages() {
        return this.getIntAtLeast("plugin-message-rate-limit.max-messages", 20, 1);
    }

    public int getPluginMessageRateLimitWindowSeconds() {
        return this.getIntAtLeast("plugin-message-rate-limit.window-seconds", 5, 1);
    }

    public String getPluginMessageRateLimitBypassPermission() {
        return this.properties.getProperty("plugin-message-rate-limit.bypass-permission", "system.team");
    }

    public boolean isPluginMessageRateLimitKickOnViolation() {
        return this.getBooleanOr("plugin-message-rate-limit.kick-on-violation", true);
    }

    public String getPluginMessageRateLimitKickMessage() {
        return this.properties.getProperty("plugin-message-rate-limit.kick-message", "&cToo many plugin messages.");
    }

    public boolean isPluginMessageRateLimitNotifyTeam() {
        return this.getBooleanOr("plugin-message-rate-limit.notify-team", true);
    }

    public String getPluginMessageRateLimitNotifyPermission() {
        return this.properties.getProperty("plugin-message-rate-limit.notify-permission", "system.team");
    }

    public String getPluginMessageRateLimitNotifyMessage() {
        return this.properties.getProperty("plugin-message-rate-limit.notify-message", this.withPrefix("&e{player} &cwas blocked by plugin-message rate limit. &7({current}/{limit})"));
    }

    public boolean isBrandSpoofCheckEnabled() {
        return this.getBooleanOr("brand-spoof-check.enabled", true);
    }

    /**
     * Minimum 1, fallback 64.
     */
    public int getBrandSpoofCheckMaxBrandBytes() {
        return this.getIntAtLeast("brand-spoof-check.max-brand-bytes", 64, 1);
    }

    /**
     * The empty default yields an empty set; entries are lowercased.
     */
    public Set<String> getBrandSpoofCheckBlockedBrandContains() {
        return parseLowercaseSet(this.properties.getProperty("brand-spoof-check.blocked-brand-contains", ""));
    }

    public String getBrandSpoofCheckBypassPermission() {
        return this.properties.getProperty("brand-spoof-check.bypass-permission", "system.team");
    }

    public boolean isBrandSpoofCheckKickOnViolation() {
        return this.getBooleanOr("brand-spoof-check.kick-on-violation", true);
    }

    public String getBrandSpoofCheckKickMessage() {
        return this.properties.getProperty("brand-spoof-check.kick-message", "&cInvalid client brand.");
    }

    public boolean isBrandSpoofCheckNotifyTeam() {
        return this.getBooleanOr("brand-spoof-check.notify-team", true);
    }

    public String getBrandSpoofCheckNotifyPermission() {
        return this.properties.getProperty("brand-spoof-check.notify-permission", "system.team");
    }

    public String getBrandSpoofCheckNotifyMessage() {
        return this.properties.getProperty("brand-spoof-check.notify-message", this.withPrefix("&e{player} &cfailed brand check. &7Brand: &e{brand} &7Reason: &e{reason}"));
    }

    public boolean isPayloadPatternEnabled() {
        return this.getBooleanOr("payload-pattern.enabled", true);
    }

    public int getPayloadPatternMinBytesToCheck() {
        return this.getIntAtLeast("payload-pattern.min-bytes-to-check", 32, 1);
    }

    /**
     * Minimum 0, so a zero ratio is accepted as given; a negative value becomes 0.
     */
    public int getPayloadPatternMaxNullBytePercent() {
        return this.getIntAtLeast("payload-pattern.max-null-byte-ratio-percent", 30, 0);
    }

    /**
     * Minimum 1 rather than 0, unlike the null-byte ratio above.
     */
    public int getPayloadPatternMaxSameBytePercent() {
        return this.getIntAtLeast("payload-pattern.max-same-byte-ratio-percent", 85, 1);
    }

    public int getPayloadPatternMaxPrintableRunBytes() {
        return this.getIntAtLeast("payload-pattern.max-printable-run-bytes", 1024, 1);
    }

    /**
     * Split on commas and lowercased, so the default yields four entries, among them "${jndi" and
     * "jndi:ldap". A single pattern that itself contains a comma cannot be expressed.
     */
    public Set<String> getPayloadPatternBlockedTextPatterns() {
        return parseLowercaseSet(this.properties.getProperty("payload-pattern.blocked-text-patterns", "${jndi,jndi:ldap,jndi:rmi,log4j"));
    }

    public String getPayloadPatternBypassPermission() {
        return this.properties.getProperty("payload-pattern.bypass-permission", "system.team");
    }

    public boolean isPayloadPatternKickOnViolation() {
        return this.getBooleanOr("payload-pattern.kick-on-violation", true);
    }

    public String getPayloadPatternKickMessage() {
        return this.properties.getProperty("payload-pattern.kick-message", "&cSuspicious plugin message payload.");
    }

    public boolean isPayloadPatternNotifyTeam() {
        return this.getBooleanOr("payload-pattern.notify-team", true);
    }

    public String getPayloadPatternNotifyPermission() {
        return this.properties.getProperty("payload-pattern.notify-permission", "system.team");
    }

    public String getPayloadPatternNotifyMessage() {
        return this.properties.getProperty("payload-pattern.notify-message", this.withPrefix("&e{player} &csent suspicious payload. &7Channel: &e{channel} &7Reason: &e{reason}"));
    }

    public boolean isSuspiciousPayloadDeepEnabled() {
        return this.getBooleanOr("suspicious-payload-deep.enabled", true);
    }

    /**
     * Minimum 1, fallback 128. Nothing here ties it to max-scan-bytes.
     */
    public int getSuspiciousPayloadDeepMinBytesToCheck() {
        return this.getIntAtLeast("suspicious-payload-deep.min-bytes-to-check", 128, 1);
    }

    /**
     * Minimum 1, fallback 8192.
     */
    public int getSuspiciousPayloadDeepMaxScanBytes() {
        return this.getIntAtLeast("suspicious-payload-deep.max-scan-bytes", 8192, 1);
    }

    /**
     * The zero-run and same-run limits are clamped separately, each to at least 1.
     */
    public int getSuspiciousPayloadDeepMaxZeroByteRun() {
        return this.getIntAtLeast("suspicious-payload-deep.max-zero-byte-run", 2048, 1);
    }

    public int getSuspiciousPayloadDeepMaxSameByteRun() {
        return this.getIntAtLeast("suspicious-payload-deep.max-same-byte-run", 4096, 1);
    }

    /**
     * Minimum 0, fallback 90; a negative value becomes 0.
     */
    public int getSuspiciousPayloadDeepMaxControlBytePercent() {
        return this.getIntAtLeast("suspicious-payload-deep.max-control-byte-ratio-percent", 90, 0);
    }

    /**
     * Minimum 1, fallback 2.
     */
    public int getSuspiciousPayloadDeepMinDistinctBytes() {
        return this.getIntAtLeast("suspicious-payload-deep.min-distinct-bytes", 2, 1);
    }

    /**
     * Same parsing as the shallow pattern list; the default holds three entries.
     */
    public Set<String> getSuspiciousPayloadDeepBlockedTextPatterns() {
        return parseLowercaseSet(this.properties.getProperty("suspicious-payload-deep.blocked-text-patterns", "${jndi,jndi:,log4j"));
    }

    public String getSuspiciousPayloadDeepBypassPermission() {
        return this.properties.getProperty("suspicious-payload-deep.bypass-permission", "system.team");
    }

    public boolean isSuspiciousPayloadDeepKickOnViolation() {
        return this.getBooleanOr("suspicious-payload-deep.kick-on-violation", true);
    }

    public String getSuspiciousPayloadDeepKickMessage() {
        return this.properties.getProperty("suspicious-payload-deep.kick-message", "&cSuspicious plugin message payload.");
    }

    public boolean isSuspiciousPayloadDeepNotifyTeam() {
        return this.getBooleanOr("suspicious-payload-deep.notify-team", true);
    }

    public String getSuspiciousPayloadDeepNotifyPermission() {
        return this.properties.getProperty("suspicious-payload-deep.notify-permission", "system.team");
    }

    public String getSuspiciousPayloadDeepNotifyMessage() {
        return this.properties.getProperty("suspicious-payload-deep.notify-message", this.withPrefix("&e{player} &csent a suspicious deep payload. &7Channel: &e{channel} &7Reason: &e{reason}"));
    }

    public boolean isExploitChannelEnabled() {
        return this.getBooleanOr("exploit-channel.enabled", true);
    }

    /**
     * Channel names are lowercased, so "WDL:INIT" in the file is returned as "wdl:init".
     */
    public Set<String> getExploitChannelBlockedChannels() {
        return parseLowercaseSet(this.properties.getProperty("exploit-channel.blocked-channels", "wdl:init,wdl:control,worlddownloader:init,worlddownloader:control"));
    }

    public String getExploitChannelBypassPermission() {
        return this.properties.getProperty("exploit-channel.bypass-permission", "system.team");
    }

    public boolean isExploitChannelKickOnViolation() {
        return this.getBooleanOr("exploit-channel.kick-on-violation", true);
    }

    public String getExploitChannelKickMessage() {
        return this.properties.getProperty("exploit-channel.kick-message", "&cBlocked exploit plugin channel.");
    }

    public boolean isExploitChannelNotifyTeam() {
        return this.getBooleanOr("exploit-channel.notify-team", true);
    }

    public String getExploitChannelNotifyPermission() {
        return this.properties.getProperty("exploit-channel.notify-permission", "system.team");
    }

    public String getExploitChannelNotifyMessage() {
        return this.properties.getProperty("exploit-channel.notify-message", this.withPrefix("&e{player} &cused blocked exploit channel. &7Channel: &e{channel}"));
    }

    public boolean isPacketProtocolExploitEnabled() {
        return this.getBooleanOr("packet-protocol-exploit.enabled", true);
    }

    public boolean isPacketProtocolExploitCheckPreLogin() {
        return this.getBooleanOr("packet-protocol-exploit.check-pre-login", true);
    }

    public boolean isPacketProtocolExploitCheckLogin() {
        return this.getBooleanOr("packet-protocol-exploit.check-login", true);
    }

    /**
     * Minimum 1, fallback 3. The maximum below is clamped alone, so a minimum above the maximum is
     * returned as configured.
     */
    public int getPacketProtocolExploitMinUsernameLength() {
        return this.getIntAtLeast("packet-protocol-exploit.min-username-length", 3, 1);
    }

    public int getPacketProtocolExploitMaxUsernameLength() {
        return this.getIntAtLeast("packet-protocol-exploit.max-username-length", 16, 1);
    }

    /**
     * Returned as text and neither compiled nor validated here.
     */
    public String getPacketProtocolExploitUsernameRegex() {
        return this.properties.getProperty("packet-protocol-exploit.username-regex", "[A-Za-z0-9_]+");
    }

    public boolean isPacketProtocolExploitBlockUnknownProtocol() {
        return this.getBooleanOr("packet-protocol-exploit.block-unknown-protocol", true);
    }

    public boolean isPacketProtocolExploitBlockLegacyProtocol() {
        return this.getBooleanOr("packet-protocol-exploit.block-legacy-protocol", true);
    }

    /**
     * Off by default. migrateLegacyValues turns an explicit legacy "true" into "false"; a later
     * change back to true in a versioned file is kept.
     */
    public boolean isPacketProtocolExploitBlockUnsupportedProtocol() {
        return this.getBooleanOr("packet-protocol-exploit.block-unsupported-protocol", false);
    }

    /**
     * Lowercased set, {"unknown", "legacy"} by default.
     */
    public Set<String> getPacketProtocolExploitBlockedProtocols() {
        return parseLowercaseSet(this.properties.getProperty("packet-protocol-exploit.blocked-protocols", "unknown,legacy"));
    }

    public int getPacketProtocolExploitMaxRawVirtualHostLength() {
        return this.getIntAtLeast("packet-protocol-exploit.max-raw-virtual-host-length", 255, 1);
    }

    public boolean isPacketProtocolExploitBlockVirtualHostLineBreaks() {
        return this.getBooleanOr("packet-protocol-exploit.block-virtual-host-line-breaks", true);
    }

    /**
     * Minimum 0, so 0 is accepted; the maximum below has minimum 1 and is not compared with this
     * value.
     */
    public int getPacketProtocolExploitMinViewDistance() {
        return this.getIntAtLeast("packet-protocol-exploit.min-view-distance", 2, 0);
    }

    public int getPacketProtocolExploitMaxViewDistance() {
        return this.getIntAtLeast("packet-protocol-exploit.max-view-distance", 32, 1);
    }

    public String getPacketProtocolExploitBypassPermission() {
        return this.properties.getProperty("packet-protocol-exploit.bypass-permission", "system.team");
    }

    public boolean isPacketProtocolExploitKickOnViolation() {
        return this.getBooleanOr("packet-protocol-exploit.kick-on-violation", true);
    }

    public String getPacketProtocolExploitKickMessage() {
        return this.properties.getProperty("packet-protocol-exploit.kick-message", "&cInvalid protocol data.");
    }

    public boolean isPacketProtocolExploitNotifyTeam() {
        return this.getBooleanOr("packet-protocol-exploit.notify-team", true);
    }

    public String getPacketProtocolExploitNotifyPermission() {
        return this.properties.getProperty("packet-protocol-exploit.notify-permission", "system.team");
    }

    public String getPacketProtocolExploitNotifyMessage() {
        return this.properties.getProperty("packet-protocol-exploit.notify-message", this.withPrefix("&e{player} &cwas blocked by protocol exploit protection. &7Reason: &e{reason} &7Protocol: &e{protocol} &7IP: &e{ip}"));
    }

    public boolean isLoginNameUnicodeControlEnabled() {
        return this.getBooleanOr("login-name-unicode-control.enabled", true);
    }

    /**
     * Defaults to false in both places.
     */
    public boolean isLoginNameUnicodeControlAllowUnicode() {
        return this.getBooleanOr("login-name-unicode-control.allow-unicode", false);
    }

    public boolean isLoginNameUnicodeControlBlockControlChars() {
        return this.getBooleanOr("login-name-unicode-control.block-control-chars", true);
    }

    public boolean isLoginNameUnicodeControlBlockZeroWidthChars() {
        return this.getBooleanOr("login-name-unicode-control.block-zero-width-chars", true);
    }

    public String getLoginNameUnicodeControlBypassPermission() {
        return this.properties.getProperty("login-name-unicode-control.bypass-permission", "system.team");
    }

    public String getLoginNameUnicodeControlKickMessage() {
        return this.properties.getProperty("login-name-unicode-control.kick-message", "&cInvalid characters in username.");
    }

    public boolean isLoginNameUnicodeControlNotifyTeam() {
        return this.getBooleanOr("login-name-unicode-control.notify-team", true);
    }

    public String getLoginNameUnicodeControlNotifyPermission() {
        return this.properties.getProperty("login-name-unicode-control.notify-permission", "system.team");
    }

    public String getLoginNameUnicodeControlNotifyMessage() {
        return this.properties.getProperty("login-name-unicode-control.notify-message", this.withPrefix("&e{player} &cwas blocked by username character protection. &7Reason: &e{reason} &7IP: &e{ip}"));
    }

    public boolean isUuidIpReputationCacheEnabled() {
        return this.getBooleanOr("uuid-ip-reputation-cache.enabled", true);
    }

    /**
     * Minimum 1, fallback 8. The score increments below are also at least 1.
     */
    public int getUuidIpReputationCacheMaxScore() {
        return this.getIntAtLeast("uuid-ip-reputation-cache.max-score", 8, 1);
    }

    /**
     * Minimum one second, fallback 900.
     */
    public int getUuidIpReputationCacheScoreTtlSeconds() {
        return this.getIntAtLeast("uuid-ip-reputation-cache.score-ttl-seconds", 900, 1);
    }

    public int getUuidIpReputationCacheQuickDisconnectSeconds() {
        return this.getIntAtLeast("uuid-ip-reputation-cache.quick-disconnect-seconds", 8, 1);
    }

    public int getUuidIpReputationCacheQuickDisconnectScore() {
        return this.getIntAtLeast("uuid-ip-reputation-cache.quick-disconnect-score", 2, 1);
    }

    public int getUuidIpReputationCacheDeniedLoginScore() {
        return this.getIntAtLeast("uuid-ip-reputation-cache.denied-login-score", 3, 1);
    }

    public int getUuidIpReputationCacheTempBlockSeconds() {
        return this.getIntAtLeast("uuid-ip-reputation-cache.temp-block-seconds", 120, 1);
    }

    /**
     * Off by default; migration turns a legacy explicit "true" into "false".
     */
    public boolean isUuidIpReputationCacheIptableOnBlock() {
        return this.getBooleanOr("uuid-ip-reputation-cache.iptable-on-block", false);
    }

    public String getUuidIpReputationCacheKickMessage() {
        return this.properties.getProperty("uuid-ip-reputation-cache.kick-message", "&cYour connection was blocked by reputation protection.");
    }

    public boolean isUuidIpReputationCacheNotifyTeam() {
        return this.getBooleanOr("uuid-ip-reputation-cache.notify-team", true);
    }

    public String getUuidIpReputationCacheNotifyPermission() {
        return this.properties.getProperty("uuid-ip-reputation-cache.notify-permission", "system.team");
    }

    public String getUuidIpReputationCacheNotifyMessage() {
        return this.properties.getProperty("uuid-ip-reputation-cache.notify-message", this.withPrefix("&cReputation cache blocked &e{player} &7IP: &e{ip} &7Score: &e{score}/{limit} &7Reason: &e{reason}"));
    }

    public boolean isCountryBlockEnabled() {
        return this.getBooleanOr("country-block.enabled", false);
    }

    /**
     * Returned as one raw string; unlike the other list values, it is not split into a set here.
     */
    public String getCountryBlockIpCountryRules() {
        return this.properties.getProperty("country-block.ip-country-rules", "");
    }

    /**
     * parseUppercaseSet trims and uppercases, so "de, fr ,DE" yields {"DE", "FR"} with the
     * duplicate dropped.
     */
    public Set<String> getCountryBlockAllowedCountries() {
        return parseUppercaseSet(this.properties.getProperty("country-block.allowed-countries", ""));
    }

    public Set<String> getCountryBlockBlockedCountries() {
        return parseUppercaseSet(this.properties.getProperty("country-block.blocked-countries", ""));
    }

    public boolean isCountryBlockBlockUnknownCountry() {
        return this.getBooleanOr("country-block.block-unknown-country", false);
    }

    public String getCountryBlockKickMessage() {
        return this.properties.getProperty("country-block.kick-message", "&cYour country is not allowed on this network.");
    }

    public boolean isCountryBlockNotifyTeam() {
        return this.getBooleanOr("country-block.notify-team", true);
    }

    public String getCountryBlockNotifyPermission() {
        return this.properties.getProperty("country-block.notify-permission", "system.team");
    }

    public String getCountryBlockNotifyMessage() {
        return this.properties.getProperty("country-block.notify-message", this.withPrefix("&cCountry block denied &e{player} &7IP: &e{ip} &7Country: &e{country}"));
    }

    public boolean isPerIpHandshakeRateLimitEnabled() {
        return this.getBooleanOr("per-ip-handshake-rate-limit.enabled", true);
    }

    /**
     * Minimum 1, fallback 30. migrateLegacyValues raises a legacy explicit "8" to 30.
     */
    public int getPerIpHandshakeRateLimitMaxHandshakes() {
        return this.getIntAtLeast("per-ip-handshake-rate-limit.max-handshakes", 30, 1);
    }

    public int getPerIpHandshakeRateLimitWindowSeconds() {
        return this.getIntAtLeast("per-ip-handshake-rate-limit.window-seconds", 10, 1);
    }

    public int getPerIpHandshakeRateLimitTempBlockSeconds() {
        return this.getIntAtLeast("per-ip-handshake-rate-limit.temp-block-seconds", 60, 1);
    }

    /**
     * Off by default; a legacy explicit "true" is migrated to "false".
     */
    public boolean isPerIpHandshakeRateLimitIptableOnBlock() {
        return this.getBooleanOr("per-ip-handshake-rate-limit.iptable-on-block", false);
    }

    public String getPerIpHandshakeRateLimitKickMessage() {
        return this.properties.getProperty("per-ip-handshake-rate-limit.kick-message", "&cToo many handshake attempts from your IP address.");
    }

    public boolean isPerIpHandshakeRateLimitNotifyTeam() {
        return this.getBooleanOr("per-ip-handshake-rate-limit.notify-team", true);
    }

    public String getPerIpHandshakeRateLimitNotifyPermission() {
        return this.properties.getProperty("per-ip-handshake-rate-limit.notify-permission", "system.team");
    }

    public String getPerIpHandshakeRateLimitNotifyMessage() {
        return this.properties.getProperty("per-ip-handshake-rate-limit.notify-message", this.withPrefix("&cHandshake rate limit blocked IP &e{ip} &7({current}/{limit})"));
    }

    public boolean isPerIpFailedLoginLimitEnabled() {
        return this.getBooleanOr("per-ip-failed-login-limit.enabled", true);
    }

    /**
     * Minimum 1, fallback 5; the window and block length below default to 60 and 120 seconds.
     */
    public int getPerIpFailedLoginLimitMaxFailedLogins() {
        return this.getIntAtLeast("per-ip-failed-login-limit.max-failed-logins", 5, 1);
    }

    public int getPerIpFailedLoginLimitWindowSeconds() {
        return this.getIntAtLeast("per-ip-failed-login-limit.window-seconds", 60, 1);
    }

    public int getPerIpFailedLoginLimitTempBlockSeconds() {
        return this.getIntAtLeast("per-ip-failed-login-limit.temp-block-seconds", 120, 1);
    }

    /**
     * Off by default; a legacy explicit "true" is migrated to "false".
     */
    public boolean isPerIpFailedLoginLimitIptableOnBlock() {
        return this.getBooleanOr("per-ip-failed-login-limit.iptable-on-block", false);
    }

    public String getPerIpFailedLoginLimitKickMessage() {
        return this.properties.getProperty("per-ip-failed-login-limit.kick-message", "&cToo many failed login attempts from your IP address.");
    }

    public boolean isPerIpFailedLoginLimitNotifyTeam() {
        return this.getBooleanOr("per-ip-failed-login-limit.notify-team", true);
    }

    public String getPerIpFailedLoginLimitNotifyPermission() {
        return this.properties.getProperty("per-ip-failed-login-limit.notify-permission", "system.team");
    }

    public String getPerIpFailedLoginLimitNotifyMessage() {
        return this.properties.getProperty("per-ip-failed-login-limit.notify-message", this.withPrefix("&cFailed-login limit blocked IP &e{ip} &7({current}/{limit}) &7Reason: &e{reason}"));
    }

    public boolean isConsoleFilterEnabled() {
        return this.getBooleanOr("console-filter.enabled", true);
    }

    /**
     * Each console-filter flag defaults to true and is read independently of
     * console-filter.enabled here.
     */
    public boolean isConsoleFilterBackendConnectTimeout() {
        return this.getBooleanOr("console-filter.backend-connect-timeout", true);
    }

    public boolean isConsoleFilterPlayerConnectMessages() {
        return this.getBooleanOr("console-filter.player-connect-messages", true);
    }

    public boolean isConsoleFilterPlayerDisconnectUnableToConnect() {
        return this.getBooleanOr("console-filter.player-disconnect-unable-to-connect", true);
    }

    public boolean isPermissionexEnabled() {
        return this.getBooleanOr("permissionex.enabled", false);
    }

    /**
     * Lowercased set of two entries by default, without leading slashes.
     */
    public Set<String> getPermissionexBlockedCommands() {
        return parseLowercaseSet(this.properties.getProperty("permissionex.blocked-commands", "pex,permissionex"));
    }

    public String getPermissionexBypassPermission() {
        return this.properties.getProperty("permissionex.bypass-permission", "system.admin");
    }

    public String getPermissionexMessage() {
        return this.properties.getProperty("permissionex.message", "&cThis PermissionsEx command is blocked by security protection.");
    }

    public boolean isPermissionexNotifyTeam() {
        return this.getBooleanOr("permissionex.notify-team", true);
    }

    public String getPermissionexNotifyPermission() {
        return this.properties.getProperty("permissionex.notify-permission", "system.team");
    }

    public String getPermissionexNotifyMessage() {
        return this.properties.getProperty("permissionex.notify-message", this.withPrefix("&e{player} &cwas blocked from using PermissionsEx command &e/{command}"));
    }

    public boolean isWorldeditEnabled() {
        return this.getBooleanOr("worldedit.enabled", false);
    }

    /**
     * Lowercased set; the default list holds both slash and plain forms, with and without the
     * worldedit: namespace.
     */
    public Set<String> getWorldeditBlockedCommands() {
        return parseLowercaseSet(this.properties.getProperty("worldedit.blocked-commands", "/calc,/calculate,calc,calculate,worldedit:/calc,worldedit:/calculate,worldedit:calc,worldedit:calculate"));
    }

    public String getWorldeditBypassPermission() {
        return this.properties.getProperty("worldedit.bypass-permission", "system.admin");
    }

    public String getWorldeditMessage() {
        return this.properties.getProperty("worldedit.message", "&cThis WorldEdit calculation command is blocked by security protection.");
    }

    public boolean isWorldeditNotifyTeam() {
        return this.getBooleanOr("worldedit.notify-team", true);
    }

    public String getWorldeditNotifyPermission() {
        return this.properties.getProperty("worldedit.notify-permission", "system.team");
    }

    public String getWorldeditNotifyMessage() {
        return this.properties.getProperty("worldedit.notify-message", this.withPrefix("&e{player} &cwas blocked from using WorldEdit command &e/{command}"));
    }

    public boolean isViaversionEnabled() {
        return this.getBooleanOr("viaversion.enabled", true);
    }

    public boolean isViaversionAllowUnsupportedProtocolsWhenViaLoaded() {
        return this.getBooleanOr("viaversion.allow-unsupported-protocols-when-via-loaded", true);
    }

    public boolean isViaversionAllowLegacyProtocolsWhenViarewindLoaded() {
        return this.getBooleanOr("viaversion.allow-legacy-protocols-when-viarewind-loaded", true);
    }

    public boolean isViaversionNotifyTeam() {
        // Defaults to false, unlike most notify-team flags in this class.
        return this.getBooleanOr("viaversion.notify-team", false);
    }

    public String getViaversionNotifyPermission() {
        return this.properties.getProperty("viaversion.notify-permission", "system.team");
    }

    public String getViaversionNotifyMessage() {
        return this.properties.getProperty("viaversion.notify-message", this.withPrefix("&aVia compatibility active. &7ViaVersion: &e{viaversion} &7ViaBackwards: &e{viabackwards} &7ViaRewind: &e{viarewind}"));
    }

    public boolean isLimboEnabled() {
        return this.getBooleanOr("limbo.enabled", false);
    }

    public String getLimboMode() {
        // Returned raw, "never" by default. It is not lowercased or checked against the three
        // modes listed in keyDescription.
        return this.properties.getProperty("limbo.mode", "never");
    }

    /**
     * The limbo and target server names are returned exactly as stored, with case kept.
     */
    public String getLimboServerName() {
        return this.properties.getProperty("limbo.server-name", "limbo");
    }

    public String getLimboTargetServer() {
        return this.properties.getProperty("limbo.target-server", "lobby");
    }

    /**
     * Minimum one second, fallback 3.
     */
    public int getLimboCheckSeconds() {
        return this.getIntAtLeast("limbo.check-seconds", 3, 1);
    }

    public String getLimboBypassPermission() {
        return this.properties.getProperty("limbo.bypass-permission", "system.team");
    }

    public boolean isLimboKickIfUnavailable() {
        return this.getBooleanOr("limbo.kick-if-unavailable", true);
    }

    public String getLimboUnavailableMessage() {
        return this.properties.getProperty("limbo.unavailable-message", this.withPrefix("&cThe verification server is currently unavailable. Please try again later."));
    }

    public boolean isLimboSendMessage() {
        return this.getBooleanOr("limbo.send-message", true);
    }

    public String getLimboVerifyMessage() {
        return this.properties.getProperty("limbo.verify-message", this.withPrefix("&7Security verification is running. You will be connected shortly."));
    }

    public boolean isLimboNotifyTeam() {
        return this.getBooleanOr("limbo.notify-team", true);
    }

    public String getLimboNotifyPermission() {
        return this.properties.getProperty("limbo.notify-permission", "system.team");
    }

    public String getLimboNotifyMessage() {
        return this.properties.getProperty("limbo.notify-message", this.withPrefix("&e{player} &7was sent to limbo verification. &7Mode: &e{mode} &7Reason: &e{reason} &7IP: &e{ip}"));
    }

    public boolean isLimboSuspiciousFirstJoin() {
        return this.getBooleanOr("limbo.suspicious-first-join", true);
    }

    public boolean isLimboSuspiciousCritical() {
        return this.getBooleanOr("limbo.suspicious-critical", true);
    }

    public String getLimboSuspiciousNameRegex() {
        // The leading (?i) inline flag makes the pattern case-insensitive wherever it is compiled;
        // this getter only returns the text.
        return this.properties.getProperty("limbo.suspicious-name-regex", "(?i).*(bot|crash|spam|attack).*");
    }

    public Set<String> getLimboSuspiciousIpPrefixes() {
        // The empty default yields an empty set; entries keep their case.
        return parseSet(this.properties.getProperty("limbo.suspicious-ip-prefixes", ""));
    }

    public boolean isPingLimiterEnabled() {
        return this.getBooleanOr("ping-limiter.enabled", false);
    }

    public int getPingLimiterMaxPing() {
        // Minimum 1, fallback 300. The delay below is clamped to at least one second with fallback
        // 3.
        return this.getIntAtLeast("ping-limiter.max-ping", 300, 1);
    }

    public int getPingLimiterCheckDelaySeconds() {
        return this.getIntAtLeast("ping-limiter.check-delay-seconds", 3, 1);
    }

    public String getPingLimiterBypassPermission() {
        return this.properties.getProperty("ping-limiter.bypass-permission", "system.team");
    }

    public String getPingLimiterKickMessage() {
        return this.properties.getProperty("ping-limiter.kick-message", this.withPrefix("&cYour ping is too high to join this network."));
    }

    public boolean isPingLimiterNotifyTeam() {
        return this.getBooleanOr("ping-limiter.notify-team", true);
    }

    public String getPingLimiterNotifyPermission() {
        return this.properties.getProperty("ping-limiter.notify-permission", "system.team");
    }

    public String getPingLimiterNotifyMessage() {
        return this.properties.getProperty("ping-limiter.notify-message", this.withPrefix("&e{player} &cwas disconnected by high-ping protection. &7Ping: &e{ping}ms &7Limit: &e{limit}ms"));
    }

    public boolean isCaptchaVerificationEnabled() {
        return this.getBooleanOr("captcha-verification.enabled", false);
    }

    public boolean isCaptchaVerificationActiveOnAiAttack() {
        return this.getBooleanOr("captcha-verification.active-on-ai-attack", true);
    }

    public boolean isCaptchaVerificationActiveOnLockdown() {
        return this.getBooleanOr("captcha-verification.active-on-lockdown", true);
    }

    public boolean isCaptchaVerificationAlwaysVerifyNewPlayers() {
        return this.getBooleanOr("captcha-verification.always-verify-new-players", false);
    }

    /**
     * Clamped to at least 3: "2" becomes 3, "8" stays 8, and "x" yields 5 with a warning.
     */
    public int getCaptchaVerificationCodeLength() {
        return this.getIntAtLeast("captcha-verification.code-length", 5, 3);
    }

    /**
     * Clamped to at least 5 seconds, not 1: "1" becomes 5.
     */
    public int getCaptchaVerificationTimeoutSeconds() {
        return this.getIntAtLeast("captcha-verification.timeout-seconds", 60, 5);
    }

    public String getCaptchaVerificationBypassPermission() {
        return this.properties.getProperty("captcha-verification.bypass-permission", "system.team");
    }

    public String getCaptchaVerificationInstructionMessage() {
        // The {code} token appears twice; both stay unreplaced here.
        return this.properties.getProperty("captcha-verification.instruction-message", this.withPrefix("&eSecurity check: &7type &e{code} &7in chat or use &e/captcha {code}&7."));
    }

    public String getCaptchaVerificationSuccessMessage() {
        return this.properties.getProperty("captcha-verification.success-message", this.withPrefix("&aSecurity verification completed."));
    }

    public String getCaptchaVerificationFailedMessage() {
        return this.properties.getProperty("captcha-verification.failed-message", this.withPrefix("&cWrong verification code. Please type &e{code}&c."));
    }

    public String getCaptchaVerificationKickMessage() {
        return this.properties.getProperty("captcha-verification.kick-message", this.withPrefix("&cSecurity verification timed out."));
    }

    public boolean isCaptchaVerificationNotifyTeam() {
        return this.getBooleanOr("captcha-verification.notify-team", true);
    }

    public String getCaptchaVerificationNotifyPermission() {
        return this.properties.getProperty("captcha-verification.notify-permission", "system.team");
    }

    public String getCaptchaVerificationNotifyMessage() {
        return this.properties.getProperty("captcha-verification.notify-message", this.withPrefix("&e{player} &7entered captcha verification. &7Reason: &e{reason}"));
    }

    public boolean isResourcePackUrlEnabled() {
        return this.getBooleanOr("resource-pack-url.enabled", false);
    }

    /**
     * Minimum 1, fallback 512.
     */
    public int getResourcePackUrlMaxUrlLength() {
        return this.getIntAtLeast("resource-pack-url.max-url-length", 512, 1);
    }

    /**
     * Lowercased set, so "HTTPS" in the file is returned as "https".
     */
    public Set<String> getResourcePackUrlAllowedSchemes() {
        return parseLowercaseSet(this.properties.getProperty("resource-pack-url.allowed-schemes", "https"));
    }

    /**
     * An empty value yields an empty set; entries are lowercased.
     */
    public Set<String> getResourcePackUrlAllowedDomains() {
        return parseLowercaseSet(this.properties.getProperty("resource-pack-url.allowed-domains", ""));
    }

    public Set<String> getResourcePackUrlBlockedDomains() {
        return parseLowercaseSet(this.properties.getProperty("resource-pack-url.blocked-domains", ""));
    }

    public boolean isResourcePackUrlBlockPrivateIpHosts() {
        return this.getBooleanOr("resource-pack-url.block-private-ip-hosts", true);
    }

    public boolean isResourcePackUrlBlockLocalhost() {
        return this.getBooleanOr("resource-pack-url.block-localhost", true);
    }

    public boolean isResourcePackUrlBlockMissingHost() {
        return this.getBooleanOr("resource-pack-url.block-missing-host", true);
    }

    public String getResourcePackUrlBypassPermission() {
        return this.properties.getProperty("resource-pack-url.bypass-permission", "system.admin");
    }

    public String getResourcePackUrlMessage() {
        return this.properties.getProperty("resource-pack-url.message", this.withPrefix("&cA suspicious resource pack URL was blocked."));
    }

    public boolean isResourcePackUrlNotifyTeam() {
        return this.getBooleanOr("resource-pack-url.notify-team", true);
    }

    public String getResourcePackUrlNotifyPermission() {
        return this.properties.getProperty("resource-pack-url.notify-permission", "system.team");
    }

    public String getResourcePackUrlNotifyMessage() {
        return this.properties.getProperty("resource-pack-url.notify-message", this.withPrefix("&e{player} &cwas protected from a suspicious resource pack URL. &7Reason: &e{reason} &7Host: &e{host}"));
    }

    public boolean isFailsafeEnabled() {
        return this.getBooleanOr("failsafe.enabled", true);
    }

    public boolean isFailsafeContinueWithoutDatabases() {
        return this.getBooleanOr("failsafe.continue-without-databases", true);
    }

    public boolean isFailsafeNotifyTeam() {
        return this.getBooleanOr("failsafe.notify-team", true);
    }

    public String getFailsafeNotifyPermission() {
        return this.properties.getProperty("failsafe.notify-permission", "system.team");
    }

    public String getFailsafeNotifyMessage() {
        return this.properties.getProperty("failsafe.notify-message", this.withPrefix("&cFail-safe mode active. &7Reason: &e{reason}"));
    }

    public boolean isConfigSanityCheckEnabled() {
        return this.getBooleanOr("config-sanity-check.enabled", true);
    }

    public boolean isConfigSanityCheckWarnOnly() {
        // Defaults to true in both places; only the exact word "true", ignoring case, enables it.
        return this.getBooleanOr("config-sanity-check.warn-only", true);
    }

    private void createDefaultConfigIfMissing() {
        try {
            // Files.createDirectories does nothing and throws nothing when the directory already
            // exists, so this step runs on every start.
            Files.createDirectories(this.configPath.getParent());
            // An existing file is never replaced here, even an empty or broken one; reload decides
            // what happens to it.
            if (Files.exists(this.configPath)) {
                return;
            }
            // Writes a complete table that includes general.config-version, which makes the
            // following reload skip migration.
            this.saveProperties(this.createDefaultProperties());
        } catch (IOException exception) {
            // Only logged. The constructor continues, and reload then either reads an existing
            // file or falls back to defaults in memory.
            this.logger.error("Could not create default config: {}", this.configPath, exception);
        }
    }

    /**
     * putAll on a map that reload() has just cleared, or read only up to a malformed escape, so
     * every default key holds its built-in default.
     */
    private void restoreDefaults() {
        // Keys in the map that are not in the default table, such as ones read before a failed
        // load, remain alongside the defaults.
        this.properties.putAll(this.createDefaultProperties());
    }

    private void addMissingDefaults() {
        boolean changed = false;
        // A fresh default table is built on every call, including all withPrefix text, and is used
        // only for lookup.
        Properties defaults = this.createDefaultProperties();
        for (String key : defaults.stringPropertyNames()) {
            // containsKey keeps a present but empty value as it is: "ip-limit.kick-message=" stays
            // empty and is not refilled from the table.
            if (this.properties.containsKey(key)) continue;
            this.properties.setProperty(key, defaults.getProperty(key));
            changed = true;
        }
        // Saves only when a key was added. reload saves once more afterwards regardless.
        if (changed) {
            this.saveProperties(this.properties);
        }
    }

    private void migrateLegacyValues() {
        boolean changed = false;
        // The |= operator, unlike ||, always evaluates its right side, so every replacement below
        // runs even after an earlier one has reported a change.
        changed |= this.replacePropertyIfEquals("command.permission", "system.team", "system.admin");
        // Each pair is an exact whole-string match. This list is replaced, while the same entries
        // with an added space or in another order are left as they are.
        changed |= this.replacePropertyIfEquals("iptable.exempt-ips", "127.0.0.1,::1,0:0:0:0:0:0:0:1", "127.0.0.1,0.0.0.0,::1,0:0:0:0:0:0:0:1");
        changed |= this.replacePropertyIfEquals("ip-limit.bypass-ips", "0.0.0.0", "127.0.0.1,0.0.0.0,::1,0:0:0:0:0:0:0:1");
        changed |= this.replacePropertyIfEquals("ping-limit.max-pings", "8", "60");
        // Replaces only an explicit legacy 60 with 30; a key that was absent already holds 30 from
        // addMissingDefaults.
        changed |= this.replacePropertyIfEquals("ping-limit.temporary-seconds", "60", "30");
        // These flips match only the exact lowercase text "true". equals is case-sensitive, so
        // "TRUE" is not changed here, even though getBooleanOr reads it as true.
        changed |= this.replacePropertyIfEquals("packet-protocol-exploit.block-unsupported-protocol", "true", "false");
        changed |= this.replacePropertyIfEquals("uuid-ip-reputation-cache.iptable-on-block", "true", "false");
        changed |= this.replacePropertyIfEquals("per-ip-handshake-rate-limit.max-handshakes", "8", "30");
        changed |= this.replacePropertyIfEquals("per-ip-handshake-rate-limit.iptable-on-block", "true", "false");
        changed |= this.replacePropertyIfEquals("per-ip-failed-login-limit.iptable-on-block", "true", "false");
        // Runs after the plain replacements and reads general.prefix at this moment, so a
        // customised prefix is what gets prepended.
        changed |= this.rewriteSecurityPrefix();
        // Runs last, so text that rewriteSecurityPrefix has just prepended is scanned too. A
        // configured prefix that starts with the scanned text and carries a broken arrow is copied
        // into values first and then repaired in every value in this same pass.
        changed |= this.replaceMojibakeValues();
        if (changed) {
            this.saveProperties(this.properties);
        }
    }

    private boolean rewriteSecurityPrefix() {
        boolean changed = false;
        // Matched only at the very start of a value, including this trailing space.
        String oldPrefix = "&8[&cSecurity&8] ";
        // The configured prefix plus one space, because the old prefix's own trailing space is cut
        // off with it.
        String newPrefix = this.getGeneralPrefix() + " ";
        // stringPropertyNames returns a snapshot set, so setting values inside the loop does not
        // disturb the iteration.
        for (String key : this.properties.stringPropertyNames()) {
            String value = this.properties.getProperty(key);
            if (value == null || !value.startsWith(oldPrefix)) continue;
            // With the default prefix, "&8[&cSecurity&8] &cBlocked" becomes "&9&lVSecuirty &8->
            // &cBlocked". The old prefix is cut together with its space, and the new prefix brings
            // its own.
            this.properties.setProperty(key, newPrefix + value.substring(oldPrefix.length()));
            changed = true;
        }
        return changed;
    }

    private boolean replaceMojibakeValues() {
        boolean changed = false;
        // Iterates a snapshot of the names, so replacing values while looping does not disturb the
        // iteration.
        for (String key : this.properties.stringPropertyNames()) {
            String value = this.properties.getProperty(key);
            String fixed = this.replaceBrokenPrefixes(value);
            // Only keys whose text actually changed count, so a map without broken arrows reports
            // false and causes no save.
            if (fixed.equals(value)) continue;
            this.properties.setProperty(key, fixed);
            changed = true;
        }
        return changed;
    }

    // Replaces a garbled arrow after the prefix text with "->", leaving intact arrows untouched.
    private String replaceBrokenPrefixes(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // Searched as a plain substring anywhere in a value, not only at its start, so a message
        // holding the prefix twice is repaired at both places.
        String oldPrefix = "&9&lVSecuirty &8";
        StringBuilder builder = new StringBuilder(value.length());
        int index = 0;
        while (true) {
            int foundAt;
            // When no further occurrence exists, the rest of the value is copied and returned. A
            // value without the prefix therefore comes back equal to the input, which
            // replaceMojibakeValues relies on to detect no change.
            if ((foundAt = value.indexOf(oldPrefix, index)) < 0) {
                builder.append(value, index, value.length());
                return builder.toString();
            }
            // Copies the untouched text between the previous token and this occurrence of the
            // prefix.
            builder.append(value, index, foundAt);
            int arrowStart = foundAt + oldPrefix.length();
            int arrowEnd = arrowStart;
            // The arrow token is every character from the end of the prefix up to the next
            // whitespace. Text glued to the arrow without a space belongs to the token and is
            // replaced along with it when the token is judged broken.
            while (arrowEnd < value.length() && !Character.isWhitespace(value.charAt(arrowEnd))) {
                ++arrowEnd;
            }
            String arrow = value.substring(arrowStart, arrowEnd);
            // In "&9&lVSecuirty &8-> &cHi" the token is "->", which passes the check and is copied
            // back unchanged.
            if (this.looksLikeMojibake(arrow)) {
                builder.append(oldPrefix).append("->");
            } else {
                builder.append(value, foundAt, arrowEnd);
            }
            // Continuing from the end of the token guarantees progress: index grows by at least
            // the prefix length on each pass, so the loop ends even when the prefix sits at the
            // very end with an empty token.
            index = arrowEnd;
        }
    }

    // Detects characters typical of UTF-8 text decoded with a single-byte charset.
    private boolean looksLikeMojibake(String value) {
        // An empty token, as when the prefix ends the value, is never treated as broken, so the
        // prefix is copied back as it was.
        if (value == null || value.isEmpty()) {
            return false;
        }
        // Only a token consisting of exactly this one character takes this branch; the same
        // character inside a longer token is judged by the loop below.
        if (value.equals("\u27a1")) {
            return true;
        }
        for (int i = 0; i < value.length(); ++i) {
            char character = value.charAt(i);
            // A character flags the token when it is one of the five listed characters, or an ISO
            // control character that is not whitespace. Every other character passes and the loop
            // moves on.
            if (character != '\u00c3' && character != '\u00c2' && character != '\u00e2' && character != '\u0192' && character != '\u201a' && (!Character.isISOControl(character) || Character.isWhitespace(character))) continue;
            return true;
        }
        return false;
    }

    private boolean replacePropertyIfEquals(String key, String oldValue, String newValue) {
        // equals is called on the literal old value, so an absent key, whose lookup gives null,
        // simply does not match. The result tells the caller whether the map changed.
        if (!oldValue.equals(this.properties.getProperty(key))) {
            return false;
        }
        this.properties.setProperty(key, newValue);
        return true;
    }

    private Properties createDefaultProperties() {
        // Built fresh on each call, so addMissingDefaults, restoreDefaults and the first-start
        // save each get their own copy and cannot alter one another's defaults.
        Properties defaults = new Properties();
        defaults.setProperty("general.prefix", defaultPrefix);
        // Marks a file as current. reload tests only for the key's presence, not its value, before
        // deciding to migrate.
        defaults.setProperty("general.config-version", "1");
        defaults.setProperty("ip-limit.enabled", "true");
        defaults.setProperty("ip-limit.max-same-ip", "3");
        // The 3 in this text is literal. Changing ip-limit.max-same-ip does not update the stored
        // message, which also differs from the unprefixed getter fallback.
        defaults.setProperty("ip-limit.kick-message", this.withPrefix("&cA maximum of &e3 &cplayers may join from the same IP address."));
        defaults.setProperty("ip-limit.bypass-ips", "127.0.0.1,0.0.0.0,::1,0:0:0:0:0:0:0:1");
        defaults.setProperty("ip-limit.bypass-permission", "vsecurity.iplimit.bypass");
        defaults.setProperty("ip-limit.notify-team", "true");
        defaults.setProperty("ip-limit.notify-permission", "system.team");
        defaults.setProperty("ip-limit.notify-message", this.withPrefix("&e{player} &cwas blocked by IP limit. &7IP: &e{ip} &7({current}/{limit})"));
        defaults.setProperty("first-join.enabled", "true");
        defaults.setProperty("first-join.kick-message", this.withPrefix("&cPlease reconnect to complete the security check."));
        defaults.setProperty("first-join.bypass-permission", "system.team");
        defaults.setProperty("first-join.notify-team", "true");
        defaults.setProperty("first-join.notify-permission", "system.team");
        defaults.setProperty("first-join.notify-message", this.withPrefix("&e{player} &7was kicked for the first-join check."));
        defaults.setProperty("iptable.enabled", "true");
        defaults.setProperty("iptable.firewall-enabled", "false");
        defaults.setProperty("iptable.firewall-mode", "auto");
        defaults.setProperty("iptable.proxy-port", "25565");
        defaults.setProperty("iptable.exempt-ips", "127.0.0.1,0.0.0.0,::1,0:0:0:0:0:0:0:1");
        defaults.setProperty("iptable.block-message", this.withPrefix("&cYour IP address is temporarily blocked. Please wait."));
        defaults.setProperty("iptable.notify-team", "true");
        defaults.setProperty("iptable.notify-permission", "system.team");
        defaults.setProperty("iptable.notify-message", this.withPrefix("&e{player} &cwas blocked by an active IP block. &7IP: &e{ip}"));
        defaults.setProperty("name-filter.enabled", "true");
        // Mixed case is stored as written; getNameFilterBlockedNames lowercases entries when read,
        // so "Name" is returned as "name".
        defaults.setProperty("name-filter.blocked-names", "Name,hitler,staling,notch");
        defaults.setProperty("name-filter.temporary-seconds", "60");
        defaults.setProperty("name-filter.kick-message", this.withPrefix("&cThis name is not allowed on the network."));
        defaults.setProperty("name-filter.notify-team", "true");
        defaults.setProperty("name-filter.notify-permission", "system.team");
        defaults.setProperty("name-filter.notify-message", this.withPrefix("&e{player} &cwas blocked for a forbidden name. &7IP: &e{ip}"));
        defaults.setProperty("ping-limit.enabled", "true");
        // These two are the targets of migrateLegacyValues: 60 replaces a legacy 8, and 30
        // replaces a legacy 60.
        defaults.setProperty("ping-limit.max-pings", "60");
        defaults.setProperty("ping-limit.window-seconds", "10");
        defaults.setProperty("ping-limit.temporary-seconds", "30");
        defaults.setProperty("ping-limit.notify-team", "true");
        defaults.setProperty("ping-limit.notify-permission", "system.team");
        defaults.setProperty("ping-limit.notify-message", this.withPrefix("&cPing limit blocked IP &e{ip} &7({current}/{limit})"));
        defaults.setProperty("rejoin-limit.enabled", "true");
        defaults.setProperty("rejoin-limit.max-joins", "5");
        defaults.setProperty("rejoin-limit.window-seconds", "30");
        defaults.setProperty("rejoin-limit.temporary-seconds", "60");
        defaults.setProperty("rejoin-limit.bypass-permission", "system.team");
        defaults.setProperty("rejoin-limit.kick-message", this.withPrefix("&cYou are reconnecting too quickly. Please wait."));
        defaults.setProperty("rejoin-limit.notify-team", "true");
        defaults.setProperty("rejoin-limit.notify-permission", "system.team");
        defaults.setProperty("rejoin-limit.notify-message", this.withPrefix("&e{player} &cwas blocked by rejoin limit. &7IP: &e{ip} &7({current}/{limit})"));
        defaults.setProperty("fast-chat.enabled", "true");
        defaults.setProperty("fast-chat.join-window-seconds", "5");
        defaults.setProperty("fast-chat.max-messages", "3");
        defaults.setProperty("fast-chat.bypass-permission", "system.team");
        defaults.setProperty("fast-chat.kick-message", this.withPrefix("&cPlease do not spam right after joining."));
        defaults.setProperty("fast-chat.notify-team", "true");
        defaults.setProperty("fast-chat.notify-permission", "system.team");
        defaults.setProperty("fast-chat.notify-message", this.withPrefix("&e{player} &cwas kicked by fast-chat protection. &7Messages: &e{messages}"));
        defaults.setProperty("ram-check.enabled", "true");
        defaults.setProperty("ram-check.interval-seconds", "10");
        defaults.setProperty("ram-check.warning-percent", "80");
        defaults.setProperty("ram-check.notify-team", "true");
        defaults.setProperty("ram-check.notify-permission", "system.team");
        defaults.setProperty("ram-check.warning-cooldown-seconds", "60");
        defaults.setProperty("ram-check.warning-message", this.withPrefix("&cRAM warning: &e{percent}% &7used &8(&e{used}MB&7/&e{max}MB&8)"));
        defaults.setProperty("command-spam.enabled", "true");
        defaults.setProperty("command-spam.max-commands", "6");
        defaults.setProperty("command-spam.window-seconds", "5");
        defaults.setProperty("command-spam.bypass-permission", "system.team");
        defaults.setProperty("command-spam.kick-message", this.withPrefix("&cPlease do not spam commands."));
        defaults.setProperty("command-spam.notify-team", "true");
        defaults.setProperty("command-spam.notify-permission", "system.team");
        defaults.setProperty("command-spam.notify-message", this.withPrefix("&e{player} &cwas kicked by command-spam protection. &7({current}/{limit})"));
        defaults.setProperty("tab-spam.enabled", "true");
        defaults.setProperty("tab-spam.max-completes", "8");
        defaults.setProperty("tab-spam.window-seconds", "5");
        defaults.setProperty("tab-spam.bypass-permission", "system.team");
        defaults.setProperty("tab-spam.kick-message", this.withPrefix("&cPlease do not spam tab-complete."));
        defaults.setProperty("tab-spam.notify-team", "true");
        defaults.setProperty("tab-spam.notify-permission", "system.team");
        defaults.setProperty("tab-spam.notify-message", this.withPrefix("&e{player} &cwas kicked by tab-spam protection. &7({current}/{limit})"));
        defaults.setProperty("connection-limit.enabled", "true");
        defaults.setProperty("connection-limit.max-connections", "8");
        defaults.setProperty("connection-limit.window-seconds", "10");
        defaults.setProperty("connection-limit.temporary-seconds", "60");
        defaults.setProperty("connection-limit.kick-message", this.withPrefix("&cToo many connections from your IP address."));
        defaults.setProperty("connection-limit.notify-team", "true");
        defaults.setProperty("connection-limit.notify-permission", "system.team");
        defaults.setProperty("connection-limit.notify-message", this.withPrefix("&cConnection limit blocked IP &e{ip} &7({current}/{limit})"));
        defaults.setProperty("slow-join.enabled", "true");
        defaults.setProperty("slow-join.max-pending-per-ip", "4");
        defaults.setProperty("slow-join.max-seconds-between-prelogin-and-login", "12");
        defaults.setProperty("slow-join.temp-block-seconds", "60");
        defaults.setProperty("slow-join.bypass-ips", "127.0.0.1,0.0.0.0,::1,0:0:0:0:0:0:0:1");
        defaults.setProperty("slow-join.bypass-permission", "system.team");
        defaults.setProperty("slow-join.kick-message", this.withPrefix("&cYour connection is taking too long. Please reconnect."));
        defaults.setProperty("slow-join.notify-team", "true");
        defaults.setProperty("slow-join.notify-permission", "system.team");
        defaults.setProperty("slow-join.notify-message", this.withPrefix("&e{player} &cwas blocked by slow-join protection. &7IP: &e{ip} &7Reason: &e{reason} &7Value: &e{value}"));
        defaults.setProperty("hostname.enabled", "true");
        // Empty strings are stored as real keys, so the file shows "hostname.allowed-hosts=" and
        // the list getters return empty sets.
        defaults.setProperty("hostname.allowed-hosts", "");
        defaults.setProperty("hostname.blocked-hosts", "");
        defaults.setProperty("hostname.allow-ip-host", "true");
        defaults.setProperty("hostname.block-empty-host", "false");
        defaults.setProperty("hostname.block-local-hostnames", "false");
        defaults.setProperty("hostname.max-length", "255");
        defaults.setProperty("hostname.allowed-regex", "^[A-Za-z0-9._:-]+$");
        defaults.setProperty("hostname.bypass-ips", "127.0.0.1,0.0.0.0,::1,0:0:0:0:0:0:0:1");
        defaults.setProperty("hostname.kick-message", this.withPrefix("&cInvalid server address."));
        defaults.setProperty("hostname.notify-team", "true");
        defaults.setProperty("hostname.notify-permission", "system.team");
        defaults.setProperty("hostname.notify-message", this.withPrefix("&e{player} &cwas blocked by hostname protection. &7IP: &e{ip} &7Host: &e{host} &7Reason: &e{reason}"));
        defaults.setProperty("login-queue-attack.enabled", "true");
        defaults.setProperty("login-queue-attack.active-on-ai-attack", "true");
        defaults.setProperty("login-queue-attack.active-on-lockdown", "true");
        defaults.setProperty("login-queue-attack.max-logins-per-second", "6");
        defaults.setProperty("login-queue-attack.bypass-permission", "system.team");
        defaults.setProperty("login-queue-attack.kick-message", this.withPrefix("&cLogin queue is active. Please try again in a few seconds."));
        defaults.setProperty("login-queue-attack.notify-team", "true");
        defaults.setProperty("login-queue-attack.notify-permission", "system.team");
        defaults.setProperty("login-queue-attack.notify-message", this.withPrefix("&cLogin queue delayed &e{player}&7. Reason: &e{reason} &7Rate: &e{current}/{limit}/s"));
        defaults.setProperty("server-switch.enabled", "true");
        defaults.setProperty("server-switch.max-switches", "6");
        defaults.setProperty("server-switch.window-seconds", "10");
        defaults.setProperty("server-switch.bypass-permission", "system.team");
        defaults.setProperty("server-switch.message", this.withPrefix("&cYou are switching servers too quickly."));
        defaults.setProperty("server-switch.notify-team", "true");
        defaults.setProperty("server-switch.notify-permission", "system.team");
        defaults.setProperty("server-switch.notify-message", this.withPrefix("&e{player} &cwas blocked by server-switch protection. &7({current}/{limit})"));
        defaults.setProperty("asn.enabled", "false");
        // The {ip} token stays literal in the file as well as in the map.
        defaults.setProperty("asn.api-url", "https://ipinfo.io/{ip}/org");
        defaults.setProperty("asn.blocked-values", "");
        defaults.setProperty("asn.temporary-seconds", "60");
        defaults.setProperty("asn.kick-message", this.withPrefix("&cYour connection was blocked by ASN protection."));
        defaults.setProperty("asn.notify-team", "true");
        defaults.setProperty("asn.notify-permission", "system.team");
        defaults.setProperty("asn.notify-message", this.withPrefix("&cASN manager blocked &e{player} &7IP: &e{ip} &7ASN: &e{asn}"));
        defaults.setProperty("vpn.enabled", "false");
        defaults.setProperty("vpn.api-url", "https://proxycheck.io/v2/{ip}?vpn=1");
        // The Java escapes produce real double quotes. Properties stores and writes them as plain
        // characters, since escapeValue leaves quotes alone.
        defaults.setProperty("vpn.blocked-response-contains", "\"proxy\":\"yes\"");
        defaults.setProperty("vpn.temporary-seconds", "60");
        defaults.setProperty("vpn.kick-message", this.withPrefix("&cVPN/proxy connections are not allowed."));
        defaults.setProperty("vpn.notify-team", "true");
        defaults.setProperty("vpn.notify-permission", "system.team");
        defaults.setProperty("vpn.notify-message", this.withPrefix("&cVPN manager blocked &e{player} &7IP: &e{ip}"));
        defaults.setProperty("backend-check.enabled", "true");
        defaults.setProperty("backend-check.interval-seconds", "60");
        defaults.setProperty("backend-check.notify-team", "true");
        defaults.setProperty("backend-check.notify-permission", "system.team");
        defaults.setProperty("backend-check.public-message", this.withPrefix("&cBackend &e{server} &cis using a public address: &e{address}"));
        // The value migrateLegacyValues moves a legacy system.team to; new files start here
        // directly.
        defaults.setProperty("command.permission", "system.admin");
        defaults.setProperty("command.temporary-seconds", "60");
        defaults.setProperty("lockdown.notify-team", "true");
        defaults.setProperty("lockdown.notify-permission", "system.team");
        defaults.setProperty("lockdown.enable-message", this.withPrefix("&cLockdown mode enabled by &e{source}&c. New joins are handled with stricter protection."));
        defaults.setProperty("lockdown.disable-message", this.withPrefix("&aLockdown mode disabled by &e{source}&a."));
        defaults.setProperty("command-argument-length.enabled", "true");
        defaults.setProperty("command-argument-length.max-command-length", "256");
        defaults.setProperty("command-argument-length.max-argument-length", "96");
        defaults.setProperty("command-argument-length.bypass-permission", "system.team");
        defaults.setProperty("command-argument-length.message", this.withPrefix("&cThis command is too long."));
        defaults.setProperty("command-argument-length.notify-team", "true");
        defaults.setProperty("command-argument-length.notify-permission", "system.team");
        defaults.setProperty("command-argument-length.notify-message", this.withPrefix("&e{player} &cwas blocked by command length protection. &7Reason: &e{reason} &7Length: &e{length}/{limit}"));
        defaults.setProperty("layer4.enabled", "true");
        defaults.setProperty("layer4.max-pings-per-second", "500");
        defaults.setProperty("layer4.max-connections-per-second", "200");
        defaults.setProperty("layer4.attack-mode-seconds", "60");
        defaults.setProperty("layer4.block-new-connections-during-attack", "true");
        defaults.setProperty("layer4.kick-message", this.withPrefix("&cThe network is currently under attack. Please try again shortly."));
        defaults.setProperty("layer4.notify-team", "true");
        defaults.setProperty("layer4.notify-permission", "system.team");
        defaults.setProperty("layer4.notify-message", this.withPrefix("&cLayer4 protection entered attack mode. &7Reason: &e{reason} &7Rate: &e{rate}/s"));
        defaults.setProperty("layer7.enabled", "true");
        defaults.setProperty("layer7.max-logins-per-second", "80");
        defaults.setProperty("layer7.attack-mode-seconds", "60");
        defaults.setProperty("layer7.kick-message", this.withPrefix("&cToo many login attempts are happening right now. Please try again shortly."));
        defaults.setProperty("layer7.notify-team", "true");
        defaults.setProperty("layer7.notify-permission", "system.team");
        defaults.setProperty("layer7.notify-message", this.withPrefix("&cLayer7 protection entered attack mode. &7Rate: &e{rate}/s"));
        defaults.setProperty("ai-attack-mode.enabled", "true");
        defaults.setProperty("ai-attack-mode.auto-enable", "true");
        defaults.setProperty("ai-attack-mode.activation-score", "100");
        defaults.setProperty("ai-attack-mode.deactivation-score", "25");
        defaults.setProperty("ai-attack-mode.max-score", "250");
        defaults.setProperty("ai-attack-mode.score-decay-per-second", "8");
        defaults.setProperty("ai-attack-mode.score-per-signal", "25");
        defaults.setProperty("ai-attack-mode.min-active-seconds", "90");
        defaults.setProperty("ai-attack-mode.limit-percent", "45");
        defaults.setProperty("ai-attack-mode.force-limbo-enabled", "false");
        // Differs from the getter fallback "none". Since reload always leaves this key in the map,
        // this table value is what callers see on a new file.
        defaults.setProperty("ai-attack-mode.force-limbo-mode", "suspicious");
        defaults.setProperty("ai-attack-mode.unique-ip-memory-seconds", "600");
        defaults.setProperty("ai-attack-mode.max-pings-per-second", "350");
        defaults.setProperty("ai-attack-mode.max-pre-logins-per-second", "60");
        defaults.setProperty("ai-attack-mode.max-logins-per-second", "35");
        defaults.setProperty("ai-attack-mode.max-failed-logins-per-second", "20");
        defaults.setProperty("ai-attack-mode.max-new-ips-per-second", "45");
        defaults.setProperty("ai-attack-mode.max-disconnects-per-second", "70");
        defaults.setProperty("ai-attack-mode.max-plugin-messages-per-second", "250");
        defaults.setProperty("ai-attack-mode.max-commands-per-second", "80");
        defaults.setProperty("ai-attack-mode.max-tab-completes-per-second", "80");
        defaults.setProperty("ai-attack-mode.max-server-switches-per-second", "80");
        defaults.setProperty("ai-attack-mode.notify-team", "true");
        defaults.setProperty("ai-attack-mode.notify-permission", "system.team");
        defaults.setProperty("ai-attack-mode.enable-message", this.withPrefix("&cAI Attack Mode enabled. &7Reason: &e{reason} &7Rate: &e{rate}/{threshold} &7Score: &e{score} &7Limits: &e{limit-percent}%"));
        defaults.setProperty("ai-attack-mode.disable-message", this.withPrefix("&aAI Attack Mode disabled. &7Reason: &e{reason} &7Score: &e{score}"));
        defaults.setProperty("geyser.enabled", "true");
        defaults.setProperty("geyser.use-geyser-api", "true");
        defaults.setProperty("geyser.use-floodgate-api", "true");
        defaults.setProperty("geyser.bedrock-name-prefixes", ".,*");
        defaults.setProperty("geyser.bedrock-permission", "floodgate.player");
        defaults.setProperty("geyser.exempt-bedrock-from-ip-limit", "true");
        defaults.setProperty("geyser.exempt-bedrock-from-first-join", "true");
        defaults.setProperty("geyser.exempt-bedrock-from-connection-limit", "true");
        defaults.setProperty("geyser.exempt-bedrock-from-rejoin-limit", "true");
        defaults.setProperty("geyser.exempt-bedrock-from-fast-chat", "true");
        defaults.setProperty("geyser.exempt-bedrock-from-packet-protocol", "true");
        defaults.setProperty("geyser.exempt-bedrock-from-login-name-check", "true");
        defaults.setProperty("database.enabled", "true");
        defaults.setProperty("database.critical.enabled", "true");
        defaults.setProperty("database.critical.score-threshold", "8");
        defaults.setProperty("database.critical.denied-login-score", "1");
        defaults.setProperty("database.critical.temporary-iptable-score", "3");
        defaults.setProperty("database.critical.always-iptable-score", "20");
        defaults.setProperty("database.critical.limit-percent", "60");
        defaults.setProperty("database.critical.notify-team", "true");
        defaults.setProperty("database.critical.notify-permission", "system.team");
        defaults.setProperty("database.critical.notify-message", this.withPrefix("&cCritical database flagged &e{player} &7IP: &e{ip} &7Score: &e{score}/{limit} &7Reason: &e{reason}"));
        defaults.setProperty("database.critical.notify-cooldown-seconds", "60");
        defaults.setProperty("database.new-player.enabled", "true");
        defaults.setProperty("database.new-player.watch-until-joins", "100");
        defaults.setProperty("database.new-player.limit-percent", "85");
        defaults.setProperty("database.whitelist.enabled", "true");
        defaults.setProperty("database.whitelist.min-joins", "200");
        // 150 hours expressed in seconds (150 × 3600).
        defaults.setProperty("database.whitelist.min-play-seconds", "540000");
        defaults.setProperty("database.whitelist.limit-percent", "125");
        defaults.setProperty("max-payload-size.enabled", "true");
        defaults.setProperty("max-payload-size.max-bytes", "32768");
        defaults.setProperty("max-payload-size.bypass-permission", "system.team");
        defaults.setProperty("max-payload-size.kick-on-violation", "true");
        defaults.setProperty("max-payload-size.kick-message", this.withPrefix("&cInvalid plugin message payload."));
        defaults.setProperty("max-payload-size.notify-team", "true");
        defaults.setProperty("max-payload-size.notify-permission", "system.team");
        defaults.setProperty("max-payload-size.notify-message", this.withPrefix("&e{player} &csent an oversized plugin message. &7Channel: &e{channel} &7Size: &e{size}/{limit}"));
        defaults.setProperty("plugin-message-rate-limit.enabled", "true");
        defaults.setProperty("plugin-message-rate-limit.max-messages", "20");
        defaults.setProperty("plugin-message-rate-limit.window-seconds", "5");
        defaults.setProperty("plugin-message-rate-limit.bypass-permission", "system.team");
        defaults.setProperty("plugin-message-rate-limit.kick-on-violation", "true");
        defaults.setProperty("plugin-message-rate-limit.kick-message", this.withPrefix("&cToo many plugin messages."));
        defaults.setProperty("plugin-message-rate-limit.notify-team", "true");
        defaults.setProperty("plugin-message-rate-limit.notify-permission", "system.team");
        defaults.setProperty("plugin-message-rate-limit.notify-message", this.withPrefix("&e{player} &cwas blocked by plugin-message rate limit. &7({current}/{limit})"));
        defaults.setProperty("brand-spoof-check.enabled", "true");
        defaults.setProperty("brand-spoof-check.max-brand-bytes", "64");
        defaults.setProperty("brand-spoof-check.blocked-brand-contains", "");
        defaults.setProperty("brand-spoof-check.bypass-permission", "system.team");
        defaults.setProperty("brand-spoof-check.kick-on-violation", "true");
        defaults.setProperty("brand-spoof-check.kick-message", this.withPrefix("&cInvalid client brand."));
        defaults.setProperty("brand-spoof-check.notify-team", "true");
        defaults.setProperty("brand-spoof-check.notify-permission", "system.team");
        defaults.setProperty("brand-spoof-check.notify-message", this.withPrefix("&e{player} &cfailed brand check. &7Brand: &e{brand} &7Reason: &e{reason}"));
        defaults.setProperty("payload-pattern.enabled", "true");
        defaults.setProperty("payload-pattern.min-bytes-to-check", "32");
        defaults.setProperty("payload-pattern.max-null-byte-ratio-percent", "30");
        defaults.setProperty("payload-pattern.max-same-byte-ratio-percent", "85");
        defaults.setProperty("payload-pattern.max-printable-run-bytes", "1024");
        // The dollar sign and braces need no escaping in a properties file, and escapeValue leaves
        // them as they are.
        defaults.setProperty("payload-pattern.blocked-text-patterns", "${jndi,jndi:ldap,jndi:rmi,log4j");
        defaults.setProperty("payload-pattern.bypass-permission", "system.team");
        defaults.setProperty("payload-pattern.kick-on-violation", "true");
        defaults.setProperty("payload-pattern.kick-message", this.withPrefix("&cSuspicious plugin message payload."));
        defaults.setProperty("payload-pattern.notify-team", "true");
        defaults.setProperty("payload-pattern.notify-permission", "system.team");
        defaults.setProperty("payload-pattern.notify-message", this.withPrefix("&e{player} &csent suspicious payload. &7Channel: &e{channel} &7Reason: &e{reason}"));
        defaults.setProperty("suspicious-payload-deep.enabled", "true");
        defaults.setProperty("suspicious-payload-deep.min-bytes-to-check", "128");
        defaults.setProperty("suspicious-payload-deep.max-scan-bytes", "8192");
        defaults.setProperty("suspicious-payload-deep.max-zero-byte-run", "2048");
        defaults.setProperty("suspicious-payload-deep.max-same-byte-run", "4096");
        defaults.setProperty("suspicious-payload-deep.max-control-byte-ratio-percent", "90");
        defaults.setProperty("suspicious-payload-deep.min-distinct-bytes", "2");
        defaults.setProperty("suspicious-payload-deep.blocked-text-patterns", "${jndi,jndi:,log4j");
        defaults.setProperty("suspicious-payload-deep.bypass-permission", "system.team");
        defaults.setProperty("suspicious-payload-deep.kick-on-violation", "true");
        defaults.setProperty("suspicious-payload-deep.kick-message", this.withPrefix("&cSuspicious plugin message payload."));
        defaults.setProperty("suspicious-payload-deep.notify-team", "true");
        defaults.setProperty("suspicious-payload-deep.notify-permission", "system.team");
        defaults.setProperty("suspicious-payload-deep.notify-message", this.withPrefix("&e{player} &csent a suspicious deep payload. &7Channel: &e{channel} &7Reason: &e{reason}"));
        defaults.setProperty("exploit-channel.enabled", "true");
        defaults.setProperty("exploit-channel.blocked-channels", "wdl:init,wdl:control,worlddownloader:init,worlddownloader:control");
        defaults.setProperty("exploit-channel.bypass-permission", "system.team");
        defaults.setProperty("exploit-channel.kick-on-violation", "true");
        defaults.setProperty("exploit-channel.kick-message", this.withPrefix("&cBlocked exploit plugin channel."));
        defaults.setProperty("exploit-channel.notify-team", "true");
        defaults.setProperty("exploit-channel.notify-permission", "system.team");
        defaults.setProperty("exploit-channel.notify-message", this.withPrefix("&e{player} &cused blocked exploit channel. &7Channel: &e{channel}"));
        defaults.setProperty("packet-protocol-exploit.enabled", "true");
        defaults.setProperty("packet-protocol-exploit.check-pre-login", "true");
        defaults.setProperty("packet-protocol-exploit.check-login", "true");
        defaults.setProperty("packet-protocol-exploit.min-username-length", "3");
        defaults.setProperty("packet-protocol-exploit.max-username-length", "16");
        defaults.setProperty("packet-protocol-exploit.username-regex", "[A-Za-z0-9_]+");
        defaults.setProperty("packet-protocol-exploit.block-unknown-protocol", "true");
        defaults.setProperty("packet-protocol-exploit.block-legacy-protocol", "true");
        // Matches the value migrateLegacyValues writes when it finds a legacy explicit "true".
        defaults.setProperty("packet-protocol-exploit.block-unsupported-protocol", "false");
        defaults.setProperty("packet-protocol-exploit.blocked-protocols", "unknown,legacy");
        defaults.setProperty("packet-protocol-exploit.max-raw-virtual-host-length", "255");
        defaults.setProperty("packet-protocol-exploit.block-virtual-host-line-breaks", "true");
        defaults.setProperty("packet-protocol-exploit.min-view-distance", "2");
        defaults.setProperty("packet-protocol-exploit.max-view-distance", "32");
        defaults.setProperty("packet-protocol-exploit.bypass-permission", "system.team");
        defaults.setProperty("packet-protocol-exploit.kick-on-violation", "true");
        defaults.setProperty("packet-protocol-exploit.kick-message", this.withPrefix("&cInvalid protocol data."));
        defaults.setProperty("packet-protocol-exploit.notify-team", "true");
        defaults.setProperty("packet-protocol-exploit.notify-permission", "system.team");
        defaults.setProperty("packet-protocol-exploit.notify-message", this.withPrefix("&e{player} &cwas blocked by protocol exploit protection. &7Reason: &e{reason} &7Protocol: &e{protocol} &7IP: &e{ip}"));
        defaults.setProperty("login-name-unicode-control.enabled", "true");
        defaults.setProperty("login-name-unicode-control.allow-unicode", "false");
        defaults.setProperty("login-name-unicode-control.block-control-chars", "true");
        defaults.setProperty("login-name-unicode-control.block-zero-width-chars", "true");
        defaults.setProperty("login-name-unicode-control.bypass-permission", "system.team");
        defaults.setProperty("login-name-unicode-control.kick-message", this.withPrefix("&cInvalid characters in username."));
        defaults.setProperty("login-name-unicode-control.notify-team", "true");
        defaults.setProperty("login-name-unicode-control.notify-permission", "system.team");
        defaults.setProperty("login-name-unicode-control.notify-message", this.withPrefix("&e{player} &cwas blocked by username character protection. &7Reason: &e{reason} &7IP: &e{ip}"));
        defaults.setProperty("uuid-ip-reputation-cache.enabled", "true");
        defaults.setProperty("uuid-ip-reputation-cache.max-score", "8");
        defaults.setProperty("uuid-ip-reputation-cache.score-ttl-seconds", "900");
        defaults.setProperty("uuid-ip-reputation-cache.quick-disconnect-seconds", "8");
        defaults.setProperty("uuid-ip-reputation-cache.quick-disconnect-score", "2");
        defaults.setProperty("uuid-ip-reputation-cache.denied-login-score", "3");
        defaults.setProperty("uuid-ip-reputation-cache.temp-block-seconds", "120");
        // Off by default, and the value migration writes over a legacy "true"; the handshake and
        // failed-login iptable flags below follow the same rule.
        defaults.setProperty("uuid-ip-reputation-cache.iptable-on-block", "false");
        defaults.setProperty("uuid-ip-reputation-cache.kick-message", this.withPrefix("&cYour connection was blocked by reputation protection."));
        defaults.setProperty("uuid-ip-reputation-cache.notify-team", "true");
        defaults.setProperty("uuid-ip-reputation-cache.notify-permission", "system.team");
        defaults.setProperty("uuid-ip-reputation-cache.notify-message", this.withPrefix("&cReputation cache blocked &e{player} &7IP: &e{ip} &7Score: &e{score}/{limit} &7Reason: &e{reason}"));
        defaults.setProperty("country-block.enabled", "false");
        defaults.setProperty("country-block.ip-country-rules", "");
        defaults.setProperty("country-block.allowed-countries", "");
        defaults.setProperty("country-block.blocked-countries", "");
        defaults.setProperty("country-block.block-unknown-country", "false");
        defaults.setProperty("country-block.kick-message", this.withPrefix("&cYour country is not allowed on this network."));
        defaults.setProperty("country-block.notify-team", "true");
        defaults.setProperty("country-block.notify-permission", "system.team");
        defaults.setProperty("country-block.notify-message", this.withPrefix("&cCountry block denied &e{player} &7IP: &e{ip} &7Country: &e{country}"));
        defaults.setProperty("per-ip-handshake-rate-limit.enabled", "true");
        // The target of migration from a legacy "8".
        defaults.setProperty("per-ip-handshake-rate-limit.max-handshakes", "30");
        defaults.setProperty("per-ip-handshake-rate-limit.window-seconds", "10");
        defaults.setProperty("per-ip-handshake-rate-limit.temp-block-seconds", "60");
        defaults.setProperty("per-ip-handshake-rate-limit.iptable-on-block", "false");
        defaults.setProperty("per-ip-handshake-rate-limit.kick-message", this.withPrefix("&cToo many handshake attempts from your IP address."));
        defaults.setProperty("per-ip-handshake-rate-limit.notify-team", "true");
        defaults.setProperty("per-ip-handshake-rate-limit.notify-permission", "system.team");
        defaults.setProperty("per-ip-handshake-rate-limit.notify-message", this.withPrefix("&cHandshake rate limit blocked IP &e{ip} &7({current}/{limit})"));
        defaults.setProperty("per-ip-failed-login-limit.enabled", "true");
        defaults.setProperty("per-ip-failed-login-limit.max-failed-logins", "5");
        defaults.setProperty("per-ip-failed-login-limit.window-seconds", "60");
        defaults.setProperty("per-ip-failed-login-limit.temp-block-seconds", "120");
        defaults.setProperty("per-ip-failed-login-limit.iptable-on-block", "false");
        defaults.setProperty("per-ip-failed-login-limit.kick-message", this.withPrefix("&cToo many failed login attempts from your IP address."));
        defaults.setProperty("per-ip-failed-login-limit.notify-team", "true");
        defaults.setProperty("per-ip-failed-login-limit.notify-permission", "system.team");
        defaults.setProperty("per-ip-failed-login-limit.notify-message", this.withPrefix("&cFailed-login limit blocked IP &e{ip} &7({current}/{limit}) &7Reason: &e{reason}"));
        defaults.setProperty("console-filter.enabled", "true");
        defaults.setProperty("console-filter.backend-connect-timeout", "true");
        defaults.setProperty("console-filter.player-connect-messages", "true");
        defaults.setProperty("console-filter.player-disconnect-unable-to-connect", "true");
        defaults.setProperty("permissionex.enabled", "false");
        defaults.setProperty("permissionex.blocked-commands", "pex,permissionex");
        defaults.setProperty("permissionex.bypass-permission", "system.admin");
        defaults.setProperty("permissionex.message", this.withPrefix("&cThis PermissionsEx command is blocked by security protection."));
        defaults.setProperty("permissionex.notify-team", "true");
        defaults.setProperty("permissionex.notify-permission", "system.team");
        defaults.setProperty("permissionex.notify-message", this.withPrefix("&e{player} &cwas blocked from using PermissionsEx command &e/{command}"));
        defaults.setProperty("worldedit.enabled", "false");
        // Eight entries in total: slash and plain forms of both command names, each with and
        // without the worldedit: namespace.
        defaults.setProperty("worldedit.blocked-commands", "/calc,/calculate,calc,calculate,worldedit:/calc,worldedit:/calculate,worldedit:calc,worldedit:calculate");
        defaults.setProperty("worldedit.bypass-permission", "system.admin");
        defaults.setProperty("worldedit.message", this.withPrefix("&cThis WorldEdit calculation command is blocked by security protection."));
        defaults.setProperty("worldedit.notify-team", "true");
        defaults.setProperty("worldedit.notify-permission", "system.team");
        defaults.setProperty("worldedit.notify-message", this.withPrefix("&e{player} &cwas blocked from using WorldEdit command &e/{command}"));
        defaults.setProperty("viaversion.enabled", "true");
        defaults.setProperty("viaversion.allow-unsupported-protocols-when-via-loaded", "true");
        defaults.setProperty("viaversion.allow-legacy-protocols-when-viarewind-loaded", "true");
        defaults.setProperty("viaversion.notify-team", "false");
        defaults.setProperty("viaversion.notify-permission", "system.team");
        defaults.setProperty("viaversion.notify-message", this.withPrefix("&aVia compatibility active. &7ViaVersion: &e{viaversion} &7ViaBackwards: &e{viabackwards} &7ViaRewind: &e{viarewind}"));
        defaults.setProperty("limbo.enabled", "false");
        // Matches the getter fallback, so limbo routing stays at "never" whether or not the key is
        // present.
        defaults.setProperty("limbo.mode", "never");
        defaults.setProperty("limbo.server-name", "limbo");
        defaults.setProperty("limbo.target-server", "lobby");
        defaults.setProperty("limbo.check-seconds", "3");
        defaults.setProperty("limbo.bypass-permission", "system.team");
        defaults.setProperty("limbo.kick-if-unavailable", "true");
        defaults.setProperty("limbo.unavailable-message", this.withPrefix("&cThe verification server is currently unavailable. Please try again later."));
        defaults.setProperty("limbo.send-message", "true");
        defaults.setProperty("limbo.verify-message", this.withPrefix("&7Security verification is running. You will be connected shortly."));
        defaults.setProperty("limbo.notify-team", "true");
        defaults.setProperty("limbo.notify-permission", "system.team");
        defaults.setProperty("limbo.notify-message", this.withPrefix("&e{player} &7was sent to limbo verification. &7Mode: &e{mode} &7Reason: &e{reason} &7IP: &e{ip}"));
        defaults.setProperty("limbo.suspicious-first-join", "true");
        defaults.setProperty("limbo.suspicious-critical", "true");
        // The (?i) flag makes the pattern case-insensitive once compiled; it is stored as text
        // here.
        defaults.setProperty("limbo.suspicious-name-regex", "(?i).*(bot|crash|spam|attack).*");
        defaults.setProperty("limbo.suspicious-ip-prefixes", "");
        defaults.setProperty("ping-limiter.enabled", "false");
        defaults.setProperty("ping-limiter.max-ping", "300");
        defaults.setProperty("ping-limiter.check-delay-seconds", "3");
        defaults.setProperty("ping-limiter.bypass-permission", "system.team");
        defaults.setProperty("ping-limiter.kick-message", this.withPrefix("&cYour ping is too high to join this network."));
        defaults.setProperty("ping-limiter.notify-team", "true");
        defaults.setProperty("ping-limiter.notify-permission", "system.team");
        defaults.setProperty("ping-limiter.notify-message", this.withPrefix("&e{player} &cwas disconnected by high-ping protection. &7Ping: &e{ping}ms &7Limit: &e{limit}ms"));
        defaults.setProperty("captcha-verification.enabled", "false");
        defaults.setProperty("captcha-verification.active-on-ai-attack", "true");
        defaults.setProperty("captcha-verification.active-on-lockdown", "true");
        defaults.setProperty("captcha-verification.always-verify-new-players", "false");
        defaults.setProperty("captcha-verification.code-length", "5");
        defaults.setProperty("captcha-verification.timeout-seconds", "60");
        defaults.setProperty("captcha-verification.bypass-permission", "system.team");
        defaults.setProperty("captcha-verification.instruction-message", this.withPrefix("&eSecurity check: &7type &e{code} &7in chat or use &e/captcha {code}&7."));
        defaults.setProperty("captcha-verification.success-message", this.withPrefix("&aSecurity verification completed."));
        defaults.setProperty("captcha-verification.failed-message", this.withPrefix("&cWrong verification code. Please type &e{code}&c."));
        defaults.setProperty("captcha-verification.kick-message", this.withPrefix("&cSecurity verification timed out."));
        defaults.setProperty("captcha-verification.notify-team", "true");
        defaults.setProperty("captcha-verification.notify-permission", "system.team");
        defaults.setProperty("captcha-verification.notify-message", this.withPrefix("&e{player} &7entered captcha verification. &7Reason: &e{reason}"));
        defaults.setProperty("resource-pack-url.enabled", "false");
        defaults.setProperty("resource-pack-url.max-url-length", "512");
        defaults.setProperty("resource-pack-url.allowed-schemes", "https");
        defaults.setProperty("resource-pack-url.allowed-domains", "");
        defaults.setProperty("resource-pack-url.blocked-domains", "");
        defaults.setProperty("resource-pack-url.block-private-ip-hosts", "true");
        defaults.setProperty("resource-pack-url.block-localhost", "true");
        defaults.setProperty("resource-pack-url.block-missing-host", "true");
        defaults.setProperty("resource-pack-url.bypass-permission", "system.admin");
        defaults.setProperty("resource-pack-url.message", this.withPrefix("&cA suspicious resource pack URL was blocked."));
        defaults.setProperty("resource-pack-url.notify-team", "true");
        defaults.setProperty("resource-pack-url.notify-permission", "system.team");
        defaults.setProperty("resource-pack-url.notify-message", this.withPrefix("&e{player} &cwas protected from a suspicious resource pack URL. &7Reason: &e{reason} &7Host: &e{host}"));
        defaults.setProperty("failsafe.enabled", "true");
        defaults.setProperty("failsafe.continue-without-databases", "true");
        defaults.setProperty("failsafe.notify-team", "true");
        defaults.setProperty("failsafe.notify-permission", "system.team");
        defaults.setProperty("failsafe.notify-message", this.withPrefix("&cFail-safe mode active. &7Reason: &e{reason}"));
        defaults.setProperty("config-sanity-check.enabled", "true");
        defaults.setProperty("config-sanity-check.warn-only", "true");
        // Every key read by a getter in this class appears above, which is what lets reload
        // guarantee each one is present in the map.
        return defaults;
    }

    private String withPrefix(String message) {
        // Always uses the constant, not general.prefix. withPrefix("&cX") returns "&9&lVSecuirty
        // &8-> &cX", with exactly one space between prefix and message.
        return defaultPrefix + " " + message;
    }

    private void saveProperties(Properties properties) {
        // Opened with default options, so an existing file is truncated and replaced in full. An
        // IOException during writing is logged, not thrown.
        try (BufferedWriter writer = Files.newBufferedWriter(this.configPath, StandardCharsets.UTF_8)) {
            writer.write("# VeloCity Security Config");
            writer.newLine();
            // Instant.now() prints an ISO-8601 UTC timestamp, so every save changes this line even
            // when no value changed.
            writer.write("# Generated: " + Instant.now());
            writer.newLine();
            writer.write("# Every module is fully configurable here. Use /vsecurity config reload after editing.");
            writer.newLine();
            writer.write("# enabled=true activates a module, enabled=false disables it.");
            writer.newLine();
            // Starts empty so the first key always opens a section. No module is ever named "",
            // because moduleOf returns "general" for keys without a usable dot.
            String currentModule = "";
            // Sorting by module first keeps each module's keys together, so every section header
            // is written exactly once.
            for (String key : this.sortedKeys(properties)) {
                String module = this.moduleOf(key);
                if (!module.equals(currentModule)) {
                    writer.newLine();
                    writer.write("# ---- " + module + " ----");
                    writer.newLine();
                    writer.write("# " + this.moduleDescription(module));
                    writer.newLine();
                    currentModule = module;
                }
                // Only keys with a case in keyDescription get their own comment line; for all
                // others the empty result writes nothing.
                String description = this.keyDescription(key);
                if (!description.isEmpty()) {
                    writer.write("# " + description);
                    writer.newLine();
                }
                // Keys go through the same escaping as values. The description text is written raw
                // after "# ", which holds because none of those strings contains a line break.
                writer.write(this.escapeValue(key));
                writer.write("=");
                // The "" fallback is not reached in practice, since the key comes from
                // stringPropertyNames of this same map.
                writer.write(this.escapeValue(properties.getProperty(key, "")));
                writer.newLine();
            }
        } catch (IOException exception) {
            this.logger.error("Could not save config: {}", this.configPath, exception);
        }
    }

    private List<String> sortedKeys(Properties properties) {
        List<String> keys = new ArrayList<>(properties.stringPropertyNames());
        // Compares module names first, then full keys. "general" therefore sorts between
        // "first-join" and "geyser" rather than first, and within "database",
        // "database.critical.enabled" comes before "database.enabled" because 'c' precedes 'e'.
        keys.sort(Comparator.comparing(this::moduleOf).thenComparing(String::compareTo));
        return keys;
    }

    /**
     * Everything before the first dot is the module, so
     * "database.critical.enabled" belongs to "database". A key with no dot, or one that starts
     * with a dot, is grouped under "general".
     */
    private String moduleOf(String key) {
        int separator = key.indexOf('.');
        return separator <= 0 ? "general" : key.substring(0, separator);
    }

    private String moduleDescription(String module) {
        // Each returned string becomes one comment line under its section header. A module prefix
        // without a case here gets the generic default text, so a new module needs its own case to
        // get a specific description.
        return switch (module) {
            case "general" -> "Global plugin settings such as the chat prefix used in messages.";
            case "ai-attack-mode" -> "Central attack brain. It watches traffic rates and temporarily makes protection limits stricter.";
            case "ip-limit" -> "Limits how many players may be online from the same IP address.";
            case "first-join" -> "Kicks first-time players once so automated bots must reconnect before playing.";
            case "iptable" -> "Stores temporary/permanent IP blocks and optionally mirrors them to the system firewall.";
            case "name-filter" -> "Blocks configured usernames and temporarily adds their IP to the protection database.";
            case "ping-limit" -> "Limits excessive Minecraft server-list pings from the same address.";
            case "rejoin-limit" -> "Stops players or bots from reconnecting too often in a short time.";
            case "fast-chat" -> "Kicks players who join and immediately spam chat before normal play starts.";
            case "ram-check" -> "Checks proxy RAM usage and warns the team when usage is too high.";
            case "command-spam" -> "Limits repeated command execution from one player.";
            case "tab-spam" -> "Limits excessive tab-complete requests that can stress the proxy/backend.";
            case "connection-limit" -> "Limits rapid connection attempts per IP and can temporarily block abusive addresses.";
            case "slow-join" -> "Detects login attempts that stay pending too long or create too many pending joins per IP.";
            case "hostname" -> "Validates the virtual host/server address used in the Minecraft handshake.";
            case "login-queue-attack" -> "Limits accepted logins per second during AI Attack Mode or manual lockdown.";
            case "server-switch" -> "Limits fast backend-server switching to reduce abuse and proxy load.";
            case "asn" -> "Optional ASN/provider blocker for known unwanted networks. Disabled by default.";
            case "vpn" -> "Optional VPN/proxy detection using an external API. Disabled by default.";
            case "backend-check" -> "Warns when configured backend servers appear to use public/risky addresses.";
            case "command" -> "Controls /vsecurity permissions, command behavior and temporary block duration.";
            case "lockdown" -> "Controls team notifications for manual /vsecurity lockdown mode.";
            case "command-argument-length" -> "Blocks commands with extreme total length or extreme single argument length.";
            case "layer4" -> "Detects heavy ping/connection floods visible to Velocity and can enter attack mode.";
            case "layer7" -> "Detects login-layer floods and temporarily blocks new login pressure.";
            case "limbo" -> "Optional verification server routing. Modes: never disables it, suspicious checks risky joins, always checks every join.";
            case "geyser" -> "Compatibility settings for Geyser/Floodgate Bedrock players so they are not kicked unfairly.";
            case "database" -> "Trust databases: always blocks, temporary blocks, critical players, new players and trusted players.";
            case "max-payload-size" -> "Blocks oversized plugin-message payloads before they can be abused for crashes.";
            case "plugin-message-rate-limit" -> "Rate-limits plugin messages per player to reduce crash/exploit spam.";
            case "brand-spoof-check" -> "Checks client brand plugin messages for invalid or suspicious client brand data.";
            case "payload-pattern" -> "Detects suspicious byte/text patterns inside plugin-message payloads.";
            case "suspicious-payload-deep" -> "Performs deeper plugin-message payload heuristics such as repeated bytes, control-byte ratio and blocked text fragments.";
            case "exploit-channel" -> "Blocks known malicious or unwanted plugin-message channels.";
            case "packet-protocol-exploit" -> "Validates login/protocol data such as names, protocol versions and virtual host length.";
            case "login-name-unicode-control" -> "Blocks invalid username characters such as control, zero-width or unwanted unicode characters.";
            case "uuid-ip-reputation-cache" -> "Tracks short-term suspicious UUID/IP behavior and blocks repeated bad activity.";
            case "country-block" -> "Optional country allow/block rules based on configured IP-country mappings.";
            case "per-ip-handshake-rate-limit" -> "Limits handshake attempts per IP before login processing becomes expensive.";
            case "per-ip-failed-login-limit" -> "Limits repeated failed login attempts per IP.";
            case "console-filter" -> "Filters noisy Velocity console messages such as connect, disconnect and backend timeout spam.";
            case "permissionex" -> "Optional protection that blocks dangerous PermissionsEx commands like /pex.";
            case "worldedit" -> "Optional protection that blocks risky WorldEdit calculation commands such as //calc.";
            case "viaversion" -> "Compatibility settings for ViaVersion, ViaBackwards and ViaRewind.";
            case "ping-limiter" -> "Optional high-ping join blocker. Disabled by default because some networks prefer to allow high-latency players.";
            case "captcha-verification" -> "Optional lightweight proxy-side verification for attack or lockdown situations. Disabled by default.";
            case "resource-pack-url" -> "Optional protection against suspicious backend-sent resource pack URLs. Disabled by default.";
            case "failsafe" -> "Keeps safe parts of the plugin running if database-backed modules fail to start.";
            case "config-sanity-check" -> "Validates important config values at startup and logs warnings for risky settings.";
            default -> "Settings for this protection module.";
        };
    }

    private String keyDescription(String key) {
        // Returns "" for every key not listed, which saveProperties treats as the signal to write
        // no comment line for that key.
        return switch (key) {
            case "ai-attack-mode.limit-percent" -> "When AI Attack Mode is active, rate limits are reduced to this percent. Example: 45 means 45% of the normal limit.";
            case "ai-attack-mode.force-limbo-enabled" -> "Default is false. Set true only if you have a limbo backend and want Attack Mode to route players into limbo.";
            case "ai-attack-mode.force-limbo-mode" -> "Used only when force-limbo-enabled=true. Options: suspicious = risky joins only, always = every join, never = explicitly disabled.";
            case "ai-attack-mode.activation-score" -> "Attack Mode starts when the analyzed attack score reaches this value.";
            case "ai-attack-mode.deactivation-score" -> "Attack Mode stops after traffic calms down and score falls to this value.";
            case "limbo.mode" -> "Options: never = disabled, suspicious = only risky joins, always = every join.";
            case "limbo.enabled" -> "Set to true to activate limbo routing. Default is false.";
            case "limbo.server-name" -> "Velocity server name of the limbo backend, must exist in velocity.toml.";
            case "limbo.target-server" -> "Velocity server name where verified players are sent after limbo.";
            case "slow-join.max-pending-per-ip" -> "Maximum number of not-yet-finished login attempts allowed from one IP at the same time.";
            case "slow-join.max-seconds-between-prelogin-and-login" -> "Maximum seconds allowed between PreLogin and Login before the join is treated as suspicious.";
            case "slow-join.temp-block-seconds" -> "How long the in-memory slow-join block lasts after a violation.";
            case "hostname.allowed-hosts" -> "Optional allowlist. Leave empty to allow all valid hosts. Supports exact values and wildcards like *.example.com.";
            case "hostname.blocked-hosts" -> "Optional blocklist. Supports exact values and wildcards like *.example.com.";
            case "hostname.allow-ip-host" -> "Set false if players must join through a domain instead of a raw IP address.";
            case "hostname.block-empty-host" -> "Set true to block handshakes without a virtual host.";
            case "hostname.block-local-hostnames" -> "Set true to block localhost-style hostnames in the handshake.";
            case "login-queue-attack.max-logins-per-second" -> "Maximum accepted logins per second while queue mode is active; extra logins are asked to retry.";
            case "command-argument-length.max-command-length" -> "Maximum full command length, including spaces and all arguments.";
            case "command-argument-length.max-argument-length" -> "Maximum length of one single command argument.";
            case "ping-limiter.enabled" -> "Default is false. Set true to disconnect players whose measured join ping is above max-ping.";
            case "ping-limiter.max-ping" -> "Maximum allowed player ping in milliseconds after the delayed join check.";
            case "ping-limiter.check-delay-seconds" -> "Delay after PostLogin before reading the player ping; avoids false 0ms/unknown readings.";
            case "captcha-verification.enabled" -> "Default is false. When enabled, configured risky joins must type the generated code.";
            case "captcha-verification.always-verify-new-players" -> "Set true to verify new database players even outside attack/lockdown mode.";
            case "resource-pack-url.allowed-domains" -> "Optional allowlist. Leave empty to allow all valid domains. Supports wildcards like *.example.com.";
            case "resource-pack-url.allowed-schemes" -> "Allowed URL schemes. Recommended: https.";
            case "failsafe.continue-without-databases" -> "When true, non-database protections keep running if SQLite-backed databases fail.";
            case "config-sanity-check.warn-only" -> "When true, invalid config values only log warnings instead of stopping startup.";
            case "suspicious-payload-deep.max-scan-bytes" -> "Only this many bytes are scanned per plugin message to keep the check fast.";
            case "suspicious-payload-deep.max-zero-byte-run" -> "Blocks payloads with a consecutive zero-byte run at or above this value.";
            case "suspicious-payload-deep.max-same-byte-run" -> "Blocks payloads with a repeated same-byte run at or above this value.";
            case "suspicious-payload-deep.max-control-byte-ratio-percent" -> "Blocks payloads where control bytes exceed this percentage of scanned bytes.";
            case "suspicious-payload-deep.min-distinct-bytes" -> "If a scanned payload has this many or fewer distinct byte values, it is treated as suspicious.";
            default -> "";
        };
    }

    private String escapeValue(String value) {
        // Backslashes must be doubled first. A value holding a real line break becomes the two
        // characters backslash and n, which load turns back into a line break. If the backslash
        // step ran last, it would double that new backslash and the value would reload with a
        // literal backslash instead.
        return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    private boolean getBooleanOr(String key, boolean fallback) {
        // String.valueOf turns the boolean fallback into "true" or "false", so one parse path
        // handles both the stored value and the fallback. A stored empty value reads as false, not
        // as the fallback.
        return Boolean.parseBoolean(this.properties.getProperty(key, String.valueOf(fallback)));
    }

    private int getIntAtLeast(String key, int fallback, int minimum) {
        String raw = this.properties.getProperty(key, String.valueOf(fallback));
        try {
            // The minimum is applied after parsing: with minimum 1, "-3" returns 1 and "12"
            // returns 12. Integer.parseInt accepts a leading sign, but not spaces, decimals like
            // "1.5" or values beyond int range; those go to the catch.
            return Math.max(minimum, Integer.parseInt(raw));
        } catch (NumberFormatException exception) {
            this.logger.warn("Invalid config value '{}' for '{}'. Using fallback: {}", raw, key, fallback);
            // The fallback is returned without applying the minimum, and every fallback passed in
            // this class already meets its minimum.
            return fallback;
        }
    }

    private Set<String> parseLowercaseSet(String raw) {
        // Callers always pass getProperty with a non-null default, so raw is never null here. " A,
        // b ,,a" yields {"a", "b"}: parts are trimmed, empty ones dropped, the rest lowercased,
        // and duplicates removed after lowercasing, keeping first-seen order.
        return Arrays.stream(raw.split(",")).map(String::trim).filter(value -> !value.isEmpty()).map(String::toLowerCase).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private Set<String> parseSet(String raw) {
        // Case is kept, so "A,a" yields two entries; otherwise the steps match parseLowercaseSet
        // and each call returns a new set.
        return Arrays.stream(raw.split(",")).map(String::trim).filter(value -> !value.isEmpty()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private Set<String> parseUppercaseSet(String raw) {
        // Used for country codes. Uppercasing uses the JVM default locale and, as in the other
        // parsers, duplicates are removed after the case change.
        return Arrays.stream(raw.split(",")).map(String::trim).filter(value -> !value.isEmpty()).map(String::toUpperCase).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}

/*
 * Refuses pre-logins whose username is blank or, depending on config switches, contains control
 * characters, zero-width characters or any non-ASCII character. It runs early in pre-login and
 * skips results that are already denied, as well as names the Bedrock detector exempts. A refused
 * login gets the kick message, staff are notified and the attempt is logged with line breaks
 * removed from the name.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.slf4j.Logger;

public final class LoginNameFilter {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final BedrockPlayerDetector bedrockDetector;
    private final Logger logger;

    public LoginNameFilter(ProxyServer proxy, ProtectionConfig config, BedrockPlayerDetector bedrockDetector, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.bedrockDetector = bedrockDetector;
        this.logger = logger;
    }

    /**
     * EARLY order runs this check before normal-order pre-login listeners, so they already see the
     * denial.
     */
    @Subscribe(order = PostOrder.EARLY)
    public void onPreLogin(PreLoginEvent event) {
        if (!config.isLoginNameUnicodeControlEnabled() || !event.getResult().isAllowed()) {
            return;
        }
        // When the detector exempts this name and UUID, none of the checks run, not even the
        // blank-name check.
        if (bedrockDetector.isExemptFromFirstJoin(event.getUsername(), event.getUniqueId())) {
            return;
        }
        String reason = checkUsername(event.getUsername());
        if (reason == null) {
            return;
        }

        String ip = remoteHost(event.getConnection().getRemoteAddress());
        event.setResult(PreLoginEvent.PreLoginComponentResult.denied(
                MessageUtil.toComponent(config.getLoginNameUnicodeControlKickMessage())
        ));
        notifyBlocked(event.getUsername(), ip, reason);
        logger.info("LoginNameUnicodeControl blocked {} from {}. Reason: {}", sanitize(event.getUsername()), ip, reason);
    }

    /**
     * Returns the first failing reason code, or null if the name passes. Characters are checked
     * left to right, and for each character the control check comes before zero-width, which comes
     * before non-ASCII. Example: with Unicode disallowed, U+200B reports zero-width-char when that
     * switch is on, and unicode-char otherwise.
     */
    private String checkUsername(String username) {
        if (username == null || username.isBlank()) {
            return "empty-username";
        }

        for (int i = 0; i < username.length(); i++) {
            char value = username.charAt(i);
            if (config.isLoginNameUnicodeControlBlockControlChars() && Character.isISOControl(value)) {
                return "control-char";
            }
            if (config.isLoginNameUnicodeControlBlockZeroWidthChars() && isZeroWidth(value)) {
                return "zero-width-char";
            }
            // Compares UTF-16 units, so every char above 127 fails, including each half of a
            // surrogate pair.
            if (!config.isLoginNameUnicodeControlAllowUnicode() && value > 127) {
                return "unicode-char";
            }
        }
        return null;
    }

    private boolean isZeroWidth(char value) {
        // Matches exactly U+200B, U+200C, U+200D, U+2060 and U+FEFF.
        return value == '\u200B'
                || value == '\u200C'
                || value == '\u200D'
                || value == '\u2060'
                || value == '\uFEFF';
    }

    /**
     * Never returns null; a missing address or InetAddress becomes unknown.
     */
    private String remoteHost(InetSocketAddress address) {
        InetAddress inetAddress = address == null ? null : address.getAddress();
        return inetAddress == null ? "unknown" : inetAddress.getHostAddress();
    }

    private String sanitize(String value) {
        // Turns CR and LF into spaces so a name stays on one log or chat line, and null becomes
        // unknown.
        return value == null ? "unknown" : value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    private void notifyBlocked(String username, String ip, String reason) {
        if (!config.isLoginNameUnicodeControlNotifyTeam()) {
            return;
        }
        MessageUtil.broadcastToPermission(
                proxy,
                config.getLoginNameUnicodeControlNotifyPermission(),
                config.getLoginNameUnicodeControlNotifyMessage()
                        .replace("{player}", sanitize(username))
                        .replace("{ip}", ip)
                        .replace("{reason}", reason)
        );
    }
}

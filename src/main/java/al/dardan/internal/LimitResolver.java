/*
 * Scales each limiter's configured limit per player, and keeps the scores and join history that
 * this scaling reads. Both databases are read into memory once at construction, and resolve
 * afterwards works only on the in-memory maps. The event handlers and the two record methods write
 * each change to the database first and then update the maps. Joins and disconnects build up join
 * counts and playtime, while denied pre-logins, denied logins and blocks add score. Once a key's
 * total reaches the threshold, the team is told, at most once per cooldown for that key.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Resolves every limiter's limit from the trust databases and AI attack mode, and feeds those
 * databases with block scores, denied logins, joins and playtime. Both databases are null when the
 * fail-safe goes on without them.
 */
public final class LimitResolver {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final AiAttackMode aiAttackMode;
    private final CriticalPlayerDatabase criticalDatabase;
    private final NewPlayerDatabase newPlayerDatabase;
    private final Logger logger;
    /**
     * Critical totals by CriticalPlayerDatabase key, filled from the database and replaced after
     * each recorded score.
     */
    private final Map<String, Integer> scores = new ConcurrentHashMap<>();
    /**
     * Join history by UUID; resolve reads it to tell new players from trusted ones.
     */
    private final Map<UUID, NewPlayerRecord> players = new ConcurrentHashMap<>();
    /**
     * Epoch second of each online player's last join, used on disconnect to work out the session's
     * playtime.
     */
    private final Map<UUID, Long> joinedAt = new ConcurrentHashMap<>();
    /**
     * Time of the last team notification per key, for the notify cooldown.
     */
    private final Map<String, Long> lastNotified = new ConcurrentHashMap<>();

    public LimitResolver(
            ProxyServer proxy,
            ProtectionConfig config,
            AiAttackMode aiAttackMode,
            CriticalPlayerDatabase criticalDatabase,
            NewPlayerDatabase newPlayerDatabase,
            Logger logger
    ) {
        this.proxy = proxy;
        this.config = config;
        this.aiAttackMode = aiAttackMode;
        this.criticalDatabase = criticalDatabase;
        this.newPlayerDatabase = newPlayerDatabase;
        this.logger = logger;
        // Loaded once, so resolving a limit never touches the databases.
        if (criticalDatabase != null) {
            for (CriticalPlayerRecord record : criticalDatabase.loadAll()) {
                scores.put(record.id(), record.score());
            }
        }
        if (newPlayerDatabase != null) {
            players.putAll(newPlayerDatabase.loadAll());
        }
        logger.info("LimitResolver loaded {} critical scores and {} player records.", scores.size(), players.size());
    }

    /**
     * The first trust rule that applies scales the limit, attack mode then tightens it, and the
     * result is never below 1. The uuid or the ip may be null.
     */
    public int resolve(int limit, UUID uuid, String ip) {
        int resolved = limit;
        // When the database switch is off, only attack mode changes the limit.
        if (config.isDatabaseEnabled()) {
            NewPlayerRecord record = uuid == null ? null : players.get(uuid);
            // The chain stops at the first match, so critical wins over trusted and trusted wins
            // over new; a player at or over the threshold is tightened even with a long history.
            if (config.isDatabaseCriticalEnabled() && isCritical(uuid, ip)) {
                resolved = percentOf(limit, config.getDatabaseCriticalLimitPercent());
            } else if (config.isDatabaseWhitelistEnabled() && isTrusted(record)) {
                resolved = percentOf(limit, config.getDatabaseWhitelistLimitPercent());
            } else if (config.isDatabaseNewPlayerEnabled() && newPlayerDatabase != null && uuid != null
                    && (record == null || record.joinCount() < config.getDatabaseNewPlayerWatchUntilJoins())) {
                // A UUID with no record counts as new, so a first-time player is scaled too. With
                // a watch count of 5, a player stays watched until the record shows 5 joins.
                resolved = percentOf(limit, config.getDatabaseNewPlayerLimitPercent());
            }
        }
        // Example: a limit of 3 at 20 percent gives 0 above, and Math.max lifts whatever attack
        // mode returns to at least 1.
        return Math.max(1, aiAttackMode.applyLimit(resolved));
    }

    public void recordTemporaryBlock(UUID uuid, String playerName, String ip, String reason) {
        addScore(uuid, playerName, ip, config.getDatabaseCriticalTemporaryIptableScore(), reason);
    }

    public void recordPermanentBlock(UUID uuid, String playerName, String ip, String reason) {
        addScore(uuid, playerName, ip, config.getDatabaseCriticalAlwaysIptableScore(), reason);
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        // Skipped in fail-safe mode, so joinedAt stays empty then and the disconnect handler also
        // returns early.
        if (!config.isDatabaseEnabled() || newPlayerDatabase == null) {
            return;
        }
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String ip = getIp(player.getRemoteAddress());
        long now = Instant.now().getEpochSecond();
        newPlayerDatabase.recordJoin(uuid, player.getUsername(), ip, now);
        // A first join creates a record with one join and no playtime. A later join keeps
        // firstSeen and playtime and adds one join.
        players.merge(uuid, new NewPlayerRecord(uuid, player.getUsername(), ip, now, now, 1, 0L, now),
                (old, ignored) -> new NewPlayerRecord(uuid, player.getUsername(), ip, old.firstSeen(), now, old.joinCount() + 1, old.totalPlaySeconds(), now));
        joinedAt.put(uuid, now);
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Removed before the config check so the map never keeps an entry for a player who has
        // left.
        Long joined = joinedAt.remove(uuid);
        if (!config.isDatabaseEnabled() || joined == null) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        // A negative span, as when the clock steps back, counts as zero.
        long seconds = Math.max(0L, now - joined);
        newPlayerDatabase.addPlaytime(uuid, seconds, now);
        // A UUID without a cached record is left alone; lastSeen moves to now while lastJoinAt
        // keeps the join time.
        players.computeIfPresent(uuid, (key, old) -> new NewPlayerRecord(uuid, old.username(), old.ip(), old.firstSeen(), now, old.joinCount(), old.totalPlaySeconds() + seconds, old.lastJoinAt()));
    }

    /**
     * Runs last, so it sees the denials of every other listener.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onPreLoginDenied(PreLoginEvent event) {
        // Only denied results add score.
        if (event.getResult().isAllowed()) {
            return;
        }
        addScore(event.getUniqueId(), event.getUsername(), getIp(event.getConnection().getRemoteAddress()),
                config.getDatabaseCriticalDeniedLoginScore(), "denied-login");
    }

    @Subscribe(order = PostOrder.LAST)
    public void onLoginDenied(LoginEvent event) {
        if (event.getResult().isAllowed()) {
            return;
        }
        Player player = event.getPlayer();
        addScore(player.getUniqueId(), player.getUsername(), getIp(player.getRemoteAddress()),
                config.getDatabaseCriticalDeniedLoginScore(), "denied-login");
    }

    private void addScore(UUID uuid, String playerName, String ip, int score, String reason) {
        if (!config.isDatabaseEnabled() || !config.isDatabaseCriticalEnabled() || criticalDatabase == null) {
            return;
        }
        int total = criticalDatabase.recordScore(uuid, playerName, ip, score, reason);
        // Zero means there was neither a UUID nor an IP to keep the score under.
        if (total == 0) {
            return;
        }
        String key = CriticalPlayerDatabase.buildKey(uuid, ip);
        // The database's returned total replaces the cached value, so the cache follows the stored
        // sum instead of adding locally.
        scores.put(key, total);
        // Example: with a threshold of 100, a total going from 90 to 110 notifies, and every later
        // score on that key notifies again subject to the cooldown.
        if (total >= config.getDatabaseCriticalScoreThreshold()) {
            notifyCritical(key, playerName, ip, total, reason);
        }
    }

    private boolean isCritical(UUID uuid, String ip) {
        int threshold = config.getDatabaseCriticalScoreThreshold();
        // The UUID key and the IP key are checked separately, so a score kept under the IP alone
        // tightens every player from that IP.
        return score(CriticalPlayerDatabase.buildKey(uuid, null)) >= threshold
                || score(CriticalPlayerDatabase.buildKey(null, ip)) >= threshold;
    }

    private int score(String key) {
        // Null keys score zero.
        return key == null ? 0 : scores.getOrDefault(key, 0);
    }

    private boolean isTrusted(NewPlayerRecord record) {
        // The join count and the playtime must both reach their minimums, and a missing record is
        // never trusted.
        return record != null
                && record.joinCount() >= config.getDatabaseWhitelistMinJoins()
                && record.totalPlaySeconds() >= config.getDatabaseWhitelistMinPlaySeconds();
    }

    private int percentOf(int limit, int percent) {
        // Widened to long so the product cannot overflow, then truncated: 7 at 50 percent gives 3.
        return (int) ((long) limit * percent / 100L);
    }

    private void notifyCritical(String key, String playerName, String ip, int score, String reason) {
        if (!config.isDatabaseCriticalNotifyTeam()) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        Long last = lastNotified.get(key);
        // Example: with a cooldown of 300 and a last notice at 1000, a score at 1200 is skipped
        // and one at 1300 notifies again.
        if (last != null && now - last < config.getDatabaseCriticalNotifyCooldownSeconds()) {
            return;
        }
        lastNotified.put(key, now);
        MessageUtil.broadcastToPermission(proxy, config.getDatabaseCriticalNotifyPermission(),
                config.getDatabaseCriticalNotifyMessage()
                        .replace("{player}", playerName == null ? "unknown" : playerName)
                        .replace("{ip}", ip == null ? "unknown" : ip)
                        .replace("{score}", String.valueOf(score))
                        .replace("{limit}", String.valueOf(config.getDatabaseCriticalScoreThreshold()))
                        .replace("{reason}", reason));
        logger.info("Critical database flagged {} ({}). Score: {}", playerName, ip, score);
    }

    private String getIp(InetSocketAddress address) {
        // An unresolved address has no InetAddress, so the result is null instead of an error.
        InetAddress inetAddress = address == null ? null : address.getAddress();
        return inetAddress == null ? null : inetAddress.getHostAddress();
    }
}

/*
 * Immutable join and playtime history of one player; LimitResolver stores its times in epoch
 * seconds.
 */
package al.dardan.internal;

import java.util.UUID;

public record NewPlayerRecord(UUID uuid, String username, String ip, long firstSeen, long lastSeen, int joinCount, long totalPlaySeconds, long lastJoinAt) {
}

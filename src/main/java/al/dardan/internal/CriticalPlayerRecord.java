/*
 * Immutable critical-player entry; LimitResolver caches its score under id.
 */
package al.dardan.internal;

import java.util.UUID;

public record CriticalPlayerRecord(String id, UUID uuid, String username, String ip, int score, String reason, long firstSeen, long lastSeen) {
}

/*
 * Keeps the proxy's IP block list as two parts: an in-memory map of temporary blocks with their
 * expiry in epoch seconds, and a set of permanent blocks. Both are seeded from their stores at
 * construction. Block and unblock calls change memory at once and queue the store writes on one
 * daemon thread, so the writes run in submit order. Firewall rules are added or removed only when
 * the IP's overall blocked state changes, so a rule stays while either kind of block remains.
 * close() drains the queue for up to five seconds before closing the stores and the firewall.
 */
package al.dardan.internal;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public final class BlockManager implements AutoCloseable {
    private final ProtectionConfig config;
    private final TemporaryIpBlockStore temporaryStore;
    private final PermanentIpBlockDatabase permanentStore;
    private final FirewallController firewall;
    private final LimitResolver limits;
    private final Logger logger;
    /**
     * Maps each IP to the epoch second its temporary block ends, and an entry at or before now
     * counts as expired.
     */
    private final Map<String, Long> temporaryBlocks = new ConcurrentHashMap<>();
    private final Set<String> permanentBlocks = ConcurrentHashMap.newKeySet();
    /**
     * A single thread, so queued store writes for the same IP apply in the order they were
     * submitted, and a daemon thread, so it never keeps the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "VeloCitySecurity-IpTableDB");
        thread.setDaemon(true);
        return thread;
    });

    public BlockManager(
            ProtectionConfig config,
            TemporaryIpBlockStore temporaryStore,
            PermanentIpBlockDatabase permanentStore,
            FirewallController firewall,
            LimitResolver limits,
            Logger logger
    ) {
        this.config = config;
        this.temporaryStore = temporaryStore;
        this.permanentStore = permanentStore;
        this.firewall = firewall;
        this.limits = limits;
        this.logger = logger;
        // Both stores are read synchronously here, before any queued write can run.
        temporaryBlocks.putAll(temporaryStore.loadActiveBlocks());
        permanentBlocks.addAll(permanentStore.loadBlockedIps());
    }

    /**
     * Checks run in this order: the feature switch, then the exemption, then the permanent set,
     * then the temporary expiry. A permanent entry wins over any temporary one.
     */
    public boolean isBlocked(String ip) {
        if (!config.isIptableEnabled()) {
            return false;
        }
        if (isExempt(ip)) {
            return false;
        }
        if (permanentBlocks.contains(ip)) {
            return true;
        }
        Long expiresAt = temporaryBlocks.get(ip);
        if (expiresAt == null) {
            return false;
        }
        // Example: with an expiry of 1000, the IP is still blocked at now 999, but at now 1000 the
        // block has ended.
        if (expiresAt > Instant.now().getEpochSecond()) {
            return true;
        }
        // The two-argument remove only succeeds if the entry still holds this expired value, so a
        // block that another thread extended in the meantime survives.
        temporaryBlocks.remove(ip, expiresAt);
        return false;
    }

    public void blockTemporarily(UUID uuid, String playerName, String ip, long durationSeconds, String reason) {
        if (!config.isIptableEnabled()) {
            return;
        }
        if (isExempt(ip)) {
            logger.info("Skipped temporary IP block for exempt IP {}. Reason: {}", ip, reason);
            return;
        }
        long now = Instant.now().getEpochSecond();
        long requestedExpiry = now + durationSeconds;
        AtomicBoolean wasAbsent = new AtomicBoolean(false);
        // An active block is only ever extended; an expired or missing one is replaced.
        Long storedExpiry = temporaryBlocks.compute(ip, (key, existing) -> {
            if (existing == null || existing <= now) {
                wasAbsent.set(true);
                return requestedExpiry;
            }
            return Math.max(existing, requestedExpiry);
        });
        // Clamped to at least one second, so a zero durationSeconds still stores a positive
        // duration. Example: an active block ending at 1500, with now 1000 and a request of 300,
        // gives requestedExpiry 1300, so 1500 is kept and actualDuration is 500. With no entry,
        // 1300 is stored and actualDuration is 300.
        long actualDuration = Math.max(1, storedExpiry - now);
        // The store receives the remaining duration, not the absolute expiry.
        executor.execute(() -> temporaryStore.saveBlock(uuid, playerName, ip, actualDuration, reason));
        // This is recorded on every accepted call, including one that only extends an existing
        // block.
        limits.recordTemporaryBlock(uuid, playerName, ip, reason);
        // A rule is added only when this call created the block and no permanent block already has
        // its own rule for the IP.
        if (wasAbsent.get() && !permanentBlocks.contains(ip)) {
            firewall.blockIp(ip);
        }
        logger.info("Temporary IP block: {} for {} seconds. Reason: {}", ip, actualDuration, reason);
    }

    public void blockPermanently(UUID uuid, String playerName, String ip, String reason) {
        if (!config.isIptableEnabled()) {
            return;
        }
        if (isExempt(ip)) {
            logger.info("Skipped permanent IP block for exempt IP {}. Reason: {}", ip, reason);
            return;
        }
        boolean added = permanentBlocks.add(ip);
        executor.execute(() -> permanentStore.saveBlock(uuid, playerName, ip, reason));
        limits.recordPermanentBlock(uuid, playerName, ip, reason);
        // A repeat permanent block still rewrites the store and raises the score but adds no second
        // firewall rule.
        if (added) {
            firewall.blockIp(ip);
        }
        logger.info("Permanent IP block: {}. Reason: {}", ip, reason);
    }

    /**
     * Removes both kinds of block at once. Removals from both stores are queued even when only one
     * kind existed, and the firewall rule is dropped once.
     */
    public boolean unblock(String ip) {
        boolean removedTemporary = temporaryBlocks.remove(ip) != null;
        boolean removedPermanent = permanentBlocks.remove(ip);
        if (removedTemporary || removedPermanent) {
            executor.execute(() -> {
                temporaryStore.removeBlock(ip);
                permanentStore.removeBlock(ip);
            });
            firewall.unblockIp(ip);
            logger.info("IP block removed: {}", ip);
        }
        return removedTemporary || removedPermanent;
    }

    public boolean unblockTemporary(String ip) {
        boolean removed = temporaryBlocks.remove(ip) != null;
        if (removed) {
            executor.execute(() -> temporaryStore.removeBlock(ip));
            // The firewall rule stays while a permanent block still covers the IP.
            if (!permanentBlocks.contains(ip)) {
                firewall.unblockIp(ip);
            }
            logger.info("Temporary IP block removed: {}", ip);
        }
        return removed;
    }

    public boolean unblockPermanent(String ip) {
        boolean removed = permanentBlocks.remove(ip);
        if (removed) {
            executor.execute(() -> permanentStore.removeBlock(ip));
            // The firewall rule stays while a temporary entry still exists for the IP, even an
            // expired one.
            if (!temporaryBlocks.containsKey(ip)) {
                firewall.unblockIp(ip);
            }
            logger.info("Permanent IP block removed: {}", ip);
        }
        return removed;
    }

    /**
     * The keys are copied before clearing so the firewall can be cleaned up afterwards. Unlike
     * single removals, the store clear waits on the queue, so earlier queued writes run first. The
     * returned count includes expired entries that were still in memory.
     */
    public int clearTemporaryBlocks() {
        Set<String> ips = ConcurrentHashMap.newKeySet();
        ips.addAll(temporaryBlocks.keySet());
        temporaryBlocks.clear();
        runWithTimeout(temporaryStore::clearBlocks, "clear temporary IP blocks");
        for (String ip : ips) {
            if (!permanentBlocks.contains(ip)) {
                firewall.unblockIp(ip);
            }
        }
        logger.info("Cleared {} temporary IP blocks.", ips.size());
        return ips.size();
    }

    public int clearPermanentBlocks() {
        Set<String> ips = ConcurrentHashMap.newKeySet();
        ips.addAll(permanentBlocks);
        permanentBlocks.clear();
        runWithTimeout(permanentStore::clearBlocks, "clear permanent IP blocks");
        for (String ip : ips) {
            if (!temporaryBlocks.containsKey(ip)) {
                firewall.unblockIp(ip);
            }
        }
        logger.info("Cleared {} permanent IP blocks.", ips.size());
        return ips.size();
    }

    /**
     * Purges first, so the count covers only unexpired blocks.
     */
    public int temporaryBlockCount() {
        purgeExpired();
        return temporaryBlocks.size();
    }

    public int permanentBlockCount() {
        return permanentBlocks.size();
    }

    /**
     * Only builds the command list for display; nothing is run.
     */
    public List<String> blockCommand(String ip) {
        return firewall.blockCommand(ip);
    }

    public List<String> unblockCommand(String ip) {
        return firewall.unblockCommand(ip);
    }

    public String firewallBackend() {
        return firewall.getBackend();
    }

    /**
     * The store's removeExpiredBlocks runs on the caller's thread, not on the queue.
     */
    public void clearStoredBlocks() {
        purgeExpired();
        long now = Instant.now().getEpochSecond();
        // IPs the store reports as expired are also dropped from memory and the firewall, unless
        // memory holds a newer active block whose save is still queued.
        for (String ip : temporaryStore.removeExpiredBlocks()) {
            // computeIfPresent returns null both when memory has no entry and when the entry had
            // expired, which it then removes. Either case frees the firewall rule, unless a
            // permanent block remains.
            if (temporaryBlocks.computeIfPresent(ip, (key, expiresAt) -> expiresAt > now ? expiresAt : null) == null
                    && !permanentBlocks.contains(ip)) {
                firewall.unblockIp(ip);
            }
        }
    }

    @Override
    public void close() {
        // Queued store writes get up to five seconds to finish before the remaining ones are
        // abandoned. The stores and the firewall are closed only after that wait.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
        temporaryStore.close();
        permanentStore.close();
        firewall.close();
    }

    /**
     * ConcurrentHashMap iteration is weakly consistent, so concurrent changes never throw here.
     * Only the thread whose conditional remove succeeds unblocks the firewall, and a block
     * extended in the meantime keeps both its entry and its rule.
     */
    private void purgeExpired() {
        long now = Instant.now().getEpochSecond();
        for (Map.Entry<String, Long> entry : temporaryBlocks.entrySet()) {
            if (entry.getValue() <= now && temporaryBlocks.remove(entry.getKey(), entry.getValue()) && !permanentBlocks.contains(entry.getKey())) {
                firewall.unblockIp(entry.getKey());
            }
        }
    }

    private boolean isExempt(String ip) {
        // A null IP is never exempt.
        return ip != null && config.getIptableExemptIps().contains(ip);
    }

    /**
     * Blocks the caller until the task finishes on the store thread or five seconds pass. A
     * timeout or failure is logged and the caller carries on; the task itself is not cancelled.
     */
    private void runWithTimeout(Runnable runnable, String action) {
        try {
            executor.submit(runnable).get(5, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            logger.error("Interrupted while trying to {}.", action, exception);
        } catch (Exception exception) {
            logger.error("Could not {}.", action, exception);
        }
    }
}

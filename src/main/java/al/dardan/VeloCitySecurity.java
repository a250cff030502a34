/*
 * Starts the proxy security plug-in in one pass when the proxy initializes. It loads and validates
 * the config, opens the four SQLite stores, and builds the shared objects that the limiters take.
 * It then registers the listeners and the vsecurity command, and schedules the periodic checks. If
 * a store cannot be opened, the start either fails or, when the fail-safe allows it, goes on with
 * every store null. In that case no block manager is built, and the listeners that need one are
 * left out. The fields keep the block manager and the two player databases so the shutdown handler
 * can close them.
 */
package al.dardan;

import al.dardan.internal.AiAttackMode;
import al.dardan.internal.AsnManager;
import al.dardan.internal.BackendServerChecker;
import al.dardan.internal.BedrockPlayerDetector;
import al.dardan.internal.BlockListener;
import al.dardan.internal.BlockManager;
import al.dardan.internal.BrandSpoofChecker;
import al.dardan.internal.CommandSpamLimiter;
import al.dardan.internal.ConfigSanityChecker;
import al.dardan.internal.ConnectionLimiter;
import al.dardan.internal.CriticalPlayerDatabase;
import al.dardan.internal.FailSafeManager;
import al.dardan.internal.FirewallController;
import al.dardan.internal.Layer4AttackDetector;
import al.dardan.internal.Layer7AttackDetector;
import al.dardan.internal.LimitResolver;
import al.dardan.internal.LockdownManager;
import al.dardan.internal.LoginNameFilter;
import al.dardan.internal.LoginQueueGuard;
import al.dardan.internal.MemoryMonitor;
import al.dardan.internal.NewPlayerDatabase;
import al.dardan.internal.PayloadFilter;
import al.dardan.internal.PermanentIpBlockDatabase;
import al.dardan.internal.PingLimiter;
import al.dardan.internal.PingRateLimiter;
import al.dardan.internal.PluginMessageRateLimiter;
import al.dardan.internal.ProtectionConfig;
import al.dardan.internal.RejoinLimiter;
import al.dardan.internal.ServerSwitchLimiter;
import al.dardan.internal.TabSpamLimiter;
import al.dardan.internal.TemporaryIpBlockStore;
import al.dardan.internal.ViaVersionManager;
import al.dardan.internal.VpnManager;
import al.dardan.internal.WorldEditManager;
import al.dardan.securitycommandmanager.VSecurityCommand;

import com.google.inject.Inject;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;

@Plugin(id = "velocitysecurity", name = "VeloCitySecurity", version = "1.0.0")
public final class VeloCitySecurity {
    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;
    /**
     * Null until initialization. It stays null when the start stopped early or the fail-safe runs
     * without databases, and the shutdown then skips it.
     */
    private BlockManager blockManager;
    /**
     * The player databases are fields rather than locals so the shutdown can close them;
     * LimitResolver receives them too and must cope with null.
     */
    private CriticalPlayerDatabase criticalDatabase;
    private NewPlayerDatabase newPlayerDatabase;

    @Inject
    public VeloCitySecurity(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        ProtectionConfig config = new ProtectionConfig(dataDirectory, logger);
        // A failed check returns before any store is opened or any listener is registered, so the
        // proxy runs without this plug-in's protections.
        if (!new ConfigSanityChecker(config, logger).validate()) {
            logger.error("Config sanity check failed and config-sanity-check.warn-only is off. VeloCitySecurity was not started.");
            return;
        }

        // Built before the stores are opened because the catch below needs it to decide whether
        // the start may go on.
        FailSafeManager failSafe = new FailSafeManager(proxy, config, logger);
        PermanentIpBlockDatabase permanentStore = null;
        TemporaryIpBlockStore temporaryStore = null;
        try {
            permanentStore = new PermanentIpBlockDatabase(dataDirectory, logger);
            temporaryStore = new TemporaryIpBlockStore(dataDirectory, logger);
            criticalDatabase = new CriticalPlayerDatabase(dataDirectory, logger);
            newPlayerDatabase = new NewPlayerDatabase(dataDirectory, logger);
        } catch (Exception exception) {
            // The databases that did open are closed again: the fail-safe runs without any of them.
            for (AutoCloseable opened : new AutoCloseable[]{permanentStore, temporaryStore, criticalDatabase, newPlayerDatabase}) {
                closeQuietly(opened);
            }
            // Nulling the fields as well as the locals keeps closed stores out of use. No
            // BlockManager is built, LimitResolver gets null databases, and the shutdown does not
            // close them a second time.
            permanentStore = null;
            temporaryStore = null;
            criticalDatabase = null;
            newPlayerDatabase = null;
            // False means the config forbids running without databases, so the exception is
            // rethrown and the start ends here with nothing registered.
            if (!failSafe.activate("databases unavailable: " + exception.getMessage())) {
                throw exception;
            }
        }

        FirewallController firewall = new FirewallController(config, logger);
        AiAttackMode aiAttackMode = new AiAttackMode(proxy, config, logger);
        LockdownManager lockdown = new LockdownManager(proxy, config, logger);
        // Built before every limiter because most of them take it to scale their limits; it reads
        // both databases once in its constructor, so they must be open or null by now.
        LimitResolver limits = new LimitResolver(proxy, config, aiAttackMode, criticalDatabase, newPlayerDatabase, logger);
        // Only built when the stores opened, so a null block manager marks fail-safe mode for the
        // rest of this method.
        blockManager = permanentStore == null ? null : new BlockManager(config, temporaryStore, permanentStore, firewall, limits, logger);
        BedrockPlayerDetector bedrockDetector = new BedrockPlayerDetector(proxy, config, logger);
        // Only the constructor runs; no reference to this object is kept.
        new ViaVersionManager(proxy, config, logger);
        MemoryMonitor memoryMonitor = new MemoryMonitor(proxy, config);
        BackendServerChecker backendChecker = new BackendServerChecker(proxy, config, logger);

        EventManager events = proxy.getEventManager();
        // Each of these listeners needs the block manager, so fail-safe mode runs without them.
        if (blockManager != null) {
            events.register(this, new BlockListener(proxy, config, blockManager));
            events.register(this, new PingRateLimiter(proxy, config, blockManager, limits, logger));
            events.register(this, new ConnectionLimiter(proxy, config, blockManager, bedrockDetector, limits, logger));
            events.register(this, new RejoinLimiter(proxy, config, blockManager, bedrockDetector, limits, logger));
            events.register(this, new AsnManager(proxy, config, blockManager, logger));
            events.register(this, new VpnManager(proxy, config, blockManager, logger));
        }
        // The limit resolver is in this list too, so its join, disconnect and denied-login
        // handlers feed the trust databases.
        for (Object listener : List.of(
                new LoginNameFilter(proxy, config, bedrockDetector, logger),
                new Layer4AttackDetector(proxy, config, logger),
                new Layer7AttackDetector(proxy, config, logger),
                new LoginQueueGuard(proxy, config, aiAttackMode, lockdown, logger),
                new CommandSpamLimiter(proxy, config, limits, logger),
                new TabSpamLimiter(proxy, config, limits, logger),
                new PluginMessageRateLimiter(proxy, config, limits, logger),
                new ServerSwitchLimiter(proxy, config, limits, logger),
                new BrandSpoofChecker(proxy, config, logger),
                new PayloadFilter(proxy, config, logger),
                new WorldEditManager(proxy, config, logger),
                new PingLimiter(this, proxy, config, logger),
                limits)) {
            events.register(this, listener);
        }
        // Registered last, so that its failed-login counts see the other listeners' denials.
        events.register(this, aiAttackMode);

        proxy.getCommandManager().register("vsecurity", new VSecurityCommand(proxy, config, blockManager, aiAttackMode, lockdown, failSafe));

        Scheduler scheduler = proxy.getScheduler();
        // AI attack mode advances once a second, while the memory and backend intervals come from
        // the config.
        scheduler.buildTask(this, aiAttackMode::tick).repeat(Duration.ofSeconds(1)).schedule();
        scheduler.buildTask(this, memoryMonitor::check).repeat(Duration.ofSeconds(config.getRamCheckIntervalSeconds())).schedule();
        scheduler.buildTask(this, backendChecker::checkBackends).repeat(Duration.ofSeconds(config.getBackendCheckIntervalSeconds())).schedule();
        if (blockManager != null) {
            // Stored-block upkeep runs each minute, and only when a block manager exists.
            scheduler.buildTask(this, blockManager::clearStoredBlocks).repeat(Duration.ofMinutes(1)).schedule();
        }
        logger.info("VeloCitySecurity started.");
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // The block manager closes its stores and the firewall.
        closeQuietly(blockManager);
        closeQuietly(criticalDatabase);
        closeQuietly(newPlayerDatabase);
    }

    /**
     * Shared by the failed start and the shutdown. A null is ignored, and a failing close is
     * logged with the class name instead of thrown, so one failure does not stop the others from
     * closing.
     */
    private void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception exception) {
            logger.error("Could not close {}.", closeable.getClass().getSimpleName(), exception);
        }
    }
}

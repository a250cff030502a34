/*
 * Denies configured commands to players without the bypass permission and tells them why. Each
 * typed command is first reduced to its lowercase name. onCommandExecute matches that name against
 * the blocked set, then denies the command, messages the player and optionally alerts staff.
 * Console and other non-player sources are not checked.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.Locale;

import org.slf4j.Logger;

public final class WorldEditManager {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final Logger logger;

    public WorldEditManager(ProxyServer proxy, ProtectionConfig config, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.logger = logger;
    }

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        if (!config.isWorldeditEnabled() || !event.getResult().isAllowed()) return;
        if (!(event.getCommandSource() instanceof Player player)) return;
        if (player.hasPermission(config.getWorldeditBypassPermission())) return;

        String commandName = normalizeCommand(event.getCommand());
        // An exact match on the command name alone; arguments are ignored, and a name not listed
        // in the set is allowed.
        if (!config.getWorldeditBlockedCommands().contains(commandName)) return;

        event.setResult(CommandExecuteEvent.CommandResult.denied());
        player.sendMessage(MessageUtil.toComponent(config.getWorldeditMessage()));
        sendAlert(player.getUsername(), commandName);
        logger.info("WorldEditManager blocked {} from using /{}", player.getUsername(), commandName);
    }

    private String normalizeCommand(String command) {
        // A null command becomes an empty name; e.g. "  //SET stone" becomes "//set stone", loses
        // every leading slash to "set stone", and is cut at the first space to "set".
        String normalized = command == null ? "" : command.trim().toLowerCase(Locale.ROOT);
        while (normalized.startsWith("/")) normalized = normalized.substring(1);
        int separator = normalized.indexOf(' ');
        return separator >= 0 ? normalized.substring(0, separator) : normalized;
    }

    private void sendAlert(String player, String commandName) {
        if (!config.isWorldeditNotifyTeam()) return;
        MessageUtil.broadcastToPermission(proxy, config.getWorldeditNotifyPermission(),
                config.getWorldeditNotifyMessage()
                        .replace("{player}", player)
                        .replace("{command}", commandName));
    }
}

// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

import java.util.List;

public final class TabCompleteEvent {
    private final Player player;
    private final List<String> suggestions;

    /**
     * Velocity's constructor also takes the partial message.
     */
    public TabCompleteEvent(Player player, List<String> suggestions) {
        this.player = player;
        this.suggestions = suggestions;
    }

    public Player getPlayer() {
        return player;
    }

    public List<String> getSuggestions() {
        return suggestions;
    }
}

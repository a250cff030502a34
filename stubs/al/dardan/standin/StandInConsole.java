// Stand-in for the Velocity proxy, which is not rebuilt here: a small working host for the plug-in.
package al.dardan.standin;

import com.velocitypowered.api.command.CommandSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

/**
 * The proxy console: it may run every command, and prints each message it is sent as plain text.
 */
public final class StandInConsole implements CommandSource {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        String text = plain(message);
        messages.add(text);
        System.out.println(text);
    }

    public List<String> messages() {
        return messages;
    }

    static String plain(Component component) {
        StringBuilder builder = new StringBuilder();
        if (component instanceof TextComponent text) {
            builder.append(text.content());
        }
        component.children().forEach(child -> builder.append(plain(child)));
        return builder.toString();
    }
}

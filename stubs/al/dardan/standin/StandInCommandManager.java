// Stand-in for the Velocity proxy, which is not rebuilt here: a small working host for the plug-in.
package al.dardan.standin;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a registered SimpleCommand for a command line typed without its slash, and asks it for
 * suggestions.
 */
public final class StandInCommandManager implements CommandManager {
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    @Override
    public void register(String alias, Command command) {
        commands.put(alias.toLowerCase(Locale.ROOT), (SimpleCommand) command);
    }

    /**
     * False when no registered command has the line's first word as its alias.
     */
    public boolean execute(CommandSource source, String line) {
        String[] words = line.trim().split("\\s+");
        SimpleCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            return false;
        }
        // Unlike Velocity, this runs the command without first asking its hasPermission, and fires
        // no CommandExecuteEvent.
        command.execute(new Invocation(source, Arrays.copyOfRange(words, 1, words.length)));
        return true;
    }

    /**
     * The arguments typed so far; a trailing space starts a new, empty argument after the first.
     */
    public List<String> suggest(CommandSource source, String line) {
        int separator = line.indexOf(' ');
        SimpleCommand command = commands.get((separator < 0 ? line : line.substring(0, separator)).toLowerCase(Locale.ROOT));
        if (command == null) {
            return List.of();
        }
        String rest = separator < 0 ? "" : line.substring(separator + 1);
        String[] arguments = rest.isEmpty() ? new String[0] : rest.split(" ", -1);
        return command.suggest(new Invocation(source, arguments));
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }
}

// Stand-in for the server's console (org.bukkit.command.ConsoleCommandSender): every permission; messages printed after "> ".
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole implements ConsoleCommandSender {

    private final StandInServer server;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        server.print("> " + text.replace("\n", "\n> "));
    }

    /** The plain text of every message sent to the console. */
    public List<String> messages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }
}

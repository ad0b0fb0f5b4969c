package co.callavan.xstats.core.command;

import java.util.List;

import org.bukkit.command.CommandSender;

/** Offers what the last of {@code args}, the arguments after the command's name, could be. */
@FunctionalInterface
public interface Completer {

    /** Offers nothing. */
    Completer NONE = (sender, args) -> List.of();

    List<String> complete(CommandSender sender, String[] args);
}

package co.callavan.xstats.core.command;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** A command made of subcommands, each picked by the first argument. */
public final class Subcommands {

    private Subcommands() {
    }

    /** The names as a usage choice, such as {@code <add|list|remove>}. */
    public static String names(List<CommandSpec> specs) {
        return specs.stream().map(CommandSpec::name).collect(Collectors.joining("|", "<", ">"));
    }

    /**
     * Offers the names the sender may use for the first argument, and after it hands the rest to
     * the named subcommand's completer.
     */
    public static Completer completer(List<CommandSpec> specs) {
        return (sender, args) -> {
            if (args.length == 1) {
                return Completions.matching(args[0],
                        specs.stream().filter(spec -> spec.allows(sender)).map(CommandSpec::name).toList());
            }
            CommandSpec spec = find(specs, args[0]);
            return spec == null || !spec.allows(sender) ? List.of()
                    : spec.completer().complete(sender, Arrays.copyOfRange(args, 1, args.length));
        };
    }

    /**
     * Runs the subcommand the first argument names, with the arguments after it. A missing or
     * unknown name gets the usage of the command they belong to.
     */
    public static Executor executor(List<CommandSpec> specs) {
        return invocation -> {
            CommandSpec spec = invocation.size() == 0 ? null : find(specs, invocation.arg(0));
            if (spec == null) throw invocation.usage();
            invocation.require(spec.permission());
            spec.executor().execute(invocation.shift(spec));
        };
    }

    private static CommandSpec find(List<CommandSpec> specs, String name) {
        for (CommandSpec spec : specs) {
            if (spec.name().equalsIgnoreCase(name)) return spec;
        }
        return null;
    }
}

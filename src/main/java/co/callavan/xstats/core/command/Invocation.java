package co.callavan.xstats.core.command;

import co.callavan.xstats.core.ErrorMessages;
import co.callavan.xstats.core.text.Placeholders;

import java.math.BigDecimal;
import java.util.Arrays;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One run of a command: who ran it and the arguments after its name. The checks here throw a
 * {@link CommandFailure} with the matching error message.
 */
public final class Invocation {

    private final CommandSender sender;
    private final String[] args;
    private final String usage;
    private final ErrorMessages errors;

    public Invocation(CommandSender sender, String[] args, String usage, ErrorMessages errors) {
        this.sender = sender;
        this.args = args;
        this.usage = usage;
        this.errors = errors;
    }

    public CommandSender sender() {
        return sender;
    }

    /** The argument at {@code index}, or null when there are fewer. */
    public String arg(int index) {
        return index < args.length ? args[index] : null;
    }

    public int size() {
        return args.length;
    }

    /** Fails unless the sender has {@code permission}; a blank one lets everyone through. */
    public void require(String permission) {
        if (!permission.isBlank() && !sender.hasPermission(permission)) {
            throw new CommandFailure(errors.noPermission());
        }
    }

    /** The sender, who must be a player. */
    public Player player() {
        if (sender instanceof Player player) return player;
        throw new CommandFailure(errors.playersOnly());
    }

    /** The argument at {@code index} as a whole number from {@code min} to {@code max}. */
    public int integer(int index, int min, int max) {
        String arg = present(index);
        try {
            int value = Integer.parseInt(arg);
            if (value >= min && value <= max) return value;
        } catch (NumberFormatException notNumber) {
            // Answered below, like a number out of range.
        }
        throw number(arg, min, max);
    }

    /** The argument at {@code index} as a number from {@code min} to {@code max}. */
    public double decimal(int index, double min, double max) {
        String arg = present(index);
        try {
            double value = Double.parseDouble(arg);
            // NaN fails both comparisons, so it is refused like a number out of range.
            if (value >= min && value <= max) return value;
        } catch (NumberFormatException notNumber) {
            // Answered below, like a number out of range.
        }
        // Bounds such as 3.0E7 are shown as 30000000.
        throw number(arg, plain(min), plain(max));
    }

    /** The usage line, for the caller to throw. */
    public CommandFailure usage() {
        return new CommandFailure(errors.usage(), Placeholders.text("usage", usage));
    }

    /** The same run as seen by {@code sub}, the subcommand named by the first argument. */
    Invocation shift(CommandSpec sub) {
        return new Invocation(sender, Arrays.copyOfRange(args, 1, args.length), sub.usage(), errors);
    }

    private String present(int index) {
        String arg = arg(index);
        if (arg == null) throw usage();
        return arg;
    }

    private static String plain(double bound) {
        return BigDecimal.valueOf(bound).stripTrailingZeros().toPlainString();
    }

    private CommandFailure number(String arg, Object min, Object max) {
        return new CommandFailure(errors.number(), Placeholders.text("arg", arg),
                Placeholders.text("min", min), Placeholders.text("max", max));
    }
}

/*
 * Holds the four messages a command sends when it can't run as typed, each @Comment going above
 * its config key; Invocation throws them from its checks and fills the named placeholders.
 */
package co.callavan.xstats.core;

import co.callavan.xstats.core.config.Comment;
import co.callavan.xstats.core.text.Message;

/** What a command answers when it can't be run as typed. */
public record ErrorMessages(
    @Comment("A command the sender hasn't the permission for.")
    Message noPermission,
    @Comment("A command only a player in the game can use, run from the console.")
    Message playersOnly,
    @Comment("A number that isn't one or is out of range. <arg> is what was typed; <min> and <max> the range.")
    Message number,
    @Comment("A command typed wrongly. <usage> is how it's written.")
    Message usage
) {

    /**
     * Built-in templates: number uses only the arg, min and max that Invocation supplies, usage
     * only usage, and the first two take none.
     */
    public static final ErrorMessages DEFAULTS = new ErrorMessages(
        Message.of("<prefix><error>You can't use that command."),
        Message.of("<prefix><error>Only players in the game can do that."),
        Message.of("<prefix><error><highlight><arg></highlight> isn't a number from <min> to <max>."),
        Message.of("<prefix><error>Usage: <highlight><usage>")
    );
}

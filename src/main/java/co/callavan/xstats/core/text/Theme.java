/*
 * Holds the prefix and four text styles, and compiles them into what Message renders every
 * template against. compile turns highlight, success and error into styling tags, then parses the
 * prefix with those tags so the prefix itself may use them. It bundles the tags with the prefix
 * component, while base stays a bare Style that Message.chat puts under the output rather than a
 * tag.
 */
package co.callavan.xstats.core.text;

import co.callavan.xstats.core.config.Comment;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The server's look in text: the prefix {@code xStats} puts before what it
 * says, and the colours its MiniMessage is allowed to name.
 *
 * <p>Every message renders against these.
 */
public record Theme(

        @Comment({
                "<prefix> starts the default messages. Make it your server's name, such as",
                "\"<dark_gray>[<gradient:#B48CFF:#5EE08A>MyServer</gradient>]</dark_gray> \", or blank for none."
        })
        String prefix,

        @Comment("The colour of message text that has no tag of its own.")
        TextStyle base,

        @Comment("<highlight>: names and values, such as a player or a speed.")
        TextStyle highlight,

        @Comment("<success>: something turned on or done.")
        TextStyle success,

        @Comment("<error>: something refused or turned off.")
        TextStyle error

) {

    // Each default goes through TextStyle.parse, so it passes the same checks a configured value
    // would.
    public static final Theme DEFAULTS = new Theme(
            "<#B48CFF>»</#B48CFF> ",
            TextStyle.parse("<gray>"),
            TextStyle.parse("<#B48CFF>"),
            TextStyle.parse("<#5EE08A>"),
            TextStyle.parse("<#FF6B6B>")
    );

    /** The tags a template resolves against, and the base colour it runs under. */
    Compiled compile() {
        TagResolver colours = TagResolver.resolver(
                style("highlight", highlight),
                style("success", success),
                style("error", error)
        );
        // A blank prefix becomes an empty component, so the <prefix> tag still resolves, to
        // nothing.
        Component prefixed = prefix.isEmpty() ? Component.empty() : MiniMessage.miniMessage().deserialize(prefix, colours);
        return new Compiled(
                TagResolver.resolver(colours, Placeholder.component("prefix", prefixed)),
                base.style()
        );
    }

    // The tag applies the TextStyle's parsed Style to what it wraps, so <highlight>x</highlight>
    // takes the configured colour and decorations.
    private static TagResolver style(String tag, TextStyle wrap) {
        return TagResolver.resolver(tag, Tag.styling((builder) -> builder.merge(wrap.style())));
    }

    // Message compares its cached render's Compiled by identity, so each compile call invalidates
    // earlier renders.
    record Compiled(TagResolver tags, Style base) {
    }
}

package co.callavan.xstats.core.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Builders for the {@link TagResolver}s passed to {@link Message#send}: one
 * small vocabulary so call sites name what renders, not the MiniMessage call
 * to make it.
 *
 * <p>Values are unparsed by default - a name is the player's, not the server's,
 * so a {@code <} in it must not open a tag. A value that should be markup is a
 * {@link #component component}.
 */
public final class Placeholders {

    private Placeholders() {
    }

    /** Plain text, never read as markup: the common case. */
    public static TagResolver text(String name, Object value) {
        // String.valueOf turns a null value into "null" rather than throwing.
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    /** A component placeholder, spliced in whole. */
    public static TagResolver component(String name, Component value) {
        return Placeholder.component(name, value);
    }

    /**
     * A command for a click, inserted into the template before parsing with its
     * tags escaped, so it is not read as markup.
     */
    public static TagResolver click(String name, String command) {
        // Pre-processing inserts the command into the template before parsing, which lets it sit
        // inside a click tag's argument. Escaping keeps a < in the command from opening a tag.
        return TagResolver.resolver(name, Tag.preProcessParsed(MiniMessage.miniMessage().escapeTags(command)));
    }
}

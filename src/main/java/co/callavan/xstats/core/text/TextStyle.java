package co.callavan.xstats.core.text;

import co.callavan.xstats.core.config.Codec;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * A piece of MiniMessage dress - colours and decorations - for a config field
 * whose job is to colour text. What the author writes is what {@link #tags}
 * returns.
 *
 * <p>Only a single, plain style is accepted: no gradients or rainbows, and no
 * clicks, hovers or insertions.
 */
public final class TextStyle {

    /** No dress at all; what a blank field means. */
    public static final TextStyle NONE = new TextStyle("", Style.empty());

    /** A private-use character used to probe which style the markup leaves on the text after it. */
    private static final String MARK = "\uE000";

    public static final Codec<TextStyle> CODEC = new Codec<>() {

        @Override
        public TextStyle decode(Object raw) {
            // A null raw value throws here, because decode calls toString on it.
            return TextStyle.parse(raw.toString());
        }

        /** The tags back, so the field round-trips. */
        @Override
        public Object encode(TextStyle field) {
            return field.tags;
        }
    };

    /** What the author wrote, trimmed. */
    private final String tags;

    private final Style style;

    private TextStyle(String tags, Style style) {
        this.tags = tags;
        this.style = style;
    }

    /** The author's markup as written, tags and all. */
    public String tags() {
        return tags;
    }

    /** The colour and decorations the markup applies to the text after it. */
    public Style style() {
        return style;
    }

    /**
     * A style out of MiniMessage: a full {@code <gray><bold>}, or bare words -
     * {@code gray bold} - that are each wrapped in angle brackets.
     */
    public static TextStyle parse(String text) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return NONE;

        // For example, "gray bold" becomes "<gray><bold>". Text starting with "<" is used as
        // written.
        String markup = trimmed.startsWith("<") ? trimmed : "<" + String.join("><", trimmed.split("\\s+")) + ">";

        // If anything but the two marks is left as text, the markup held something that isn't a tag.
        Component probe = MiniMessage.miniMessage().deserialize(markup + MARK + MARK);
        // An unknown tag, as in "<gray><blah>", is kept as literal text, so the plain text no
        // longer equals the two marks.
        if (!PlainTextComponentSerializer.plainText().serialize(probe).equals(MARK + MARK)) {
            throw new IllegalArgumentException("isn't a colour or style, such as <gray> or <#B48CFF><bold>");
        }

        /*
         * The style is taken from what the parse put on the marks, not from the tag names.
         *
         * Both marks must carry the same style; a gradient or rainbow gives each a different one.
         */
        List<Style> marks = new ArrayList<>();
        collectMarkStyles(probe, Style.empty(), marks);
        if (marks.stream().distinct().count() > 1) {
            throw new IllegalArgumentException("can't be a gradient or rainbow; put those in the prefix or a message instead");
        }

        // The empty check guards getFirst. The probe normally yields two marks.
        Style style = marks.isEmpty() ? Style.empty() : marks.getFirst();

        // Only colour and decoration: no click, hover or insertion.
        if (style.clickEvent() != null || style.hoverEvent() != null || style.insertion() != null) {
            throw new IllegalArgumentException("can only be colours and decorations, not clicks or hovers");
        }

        // Keeps the trimmed text, not the bracketed markup, so encode returns what the author
        // wrote.
        return new TextStyle(trimmed, style);
    }

    /** Adds to {@code into} the style of each {@link #MARK}, merged with the styles of the components around it. */
    private static void collectMarkStyles(Component component, Style inherited, List<Style> into) {
        // IF_ABSENT_ON_TARGET lets a child's own values win while its parents fill the gaps, which
        // is how the text renders.
        Style merged = component.style().merge(inherited, Style.Merge.Strategy.IF_ABSENT_ON_TARGET);
        if (component instanceof TextComponent text) {
            // One entry per mark character, even when both marks share one component.
            text.content().chars().filter((c) -> c == MARK.charAt(0)).forEach((c) -> into.add(merged));
        }
        for (Component child : component.children()) collectMarkStyles(child, merged, into);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextStyle style && tags.equals(style.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags;
    }
}

package co.callavan.xstats.core.text;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * A piece of text the server owns, written in MiniMessage.
 *
 * <p>Messages render against the current {@link Theme}, which is
 * configuration rather than a constant, so nothing that sends a message names
 * a colour.
 */
public final class Message {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private static final Message EMPTY = new Message("");

    /**
     * Volatile, so a theme swap is seen by renders on every thread.
     */
    private static volatile Theme.Compiled theme = Theme.DEFAULTS.compile();

    private final String template;

    /** The last render without placeholders, kept so it is not parsed again. */
    private volatile Parsed parsed;

    private Message(String template) {
        this.template = template;
    }

    /** Blank stays {@link #empty}, so its identity is stable. */
    public static Message of(String template) {
        // Whitespace-only text also becomes EMPTY, so it sends nothing.
        return template.isBlank() ? EMPTY : new Message(template);
    }

    /** Shared by every message with no text. */
    public static Message empty() {
        return EMPTY;
    }

    /** Takes effect for every message from this point on. */
    public static void theme(Theme theme) {
        Message.theme = theme.compile();
    }

    public String template() {
        return template;
    }

    public boolean isEmpty() {
        // This identity check relies on of() mapping every blank template to EMPTY.
        return this == EMPTY;
    }

    public Component render(TagResolver... placeholders) {
        if (isEmpty()) return Component.empty();
        // The theme is read once, so the tags used and the cache key stay the same even if theme()
        // runs midway.
        Theme.Compiled theme = Message.theme;
        if (placeholders.length > 0) {
            // Renders with placeholders are parsed every time and never cached.
            return MINI_MESSAGE.deserialize(template, TagResolver.resolver(theme.tags(), TagResolver.resolver(placeholders)));
        }
        // The theme may change between renders, so the cache remembers which one it was parsed under.
        Parsed parsed = this.parsed;
        // Compiled instances are compared by identity. Each theme() call compiles a new one, so
        // any change invalidates the cache.
        if (parsed == null || parsed.theme != theme) {
            parsed = new Parsed(theme, MINI_MESSAGE.deserialize(template, theme.tags()));
            // Two threads may both parse here. Both results come from the same theme, so the last
            // write is as good as the first.
            this.parsed = parsed;
        }
        return parsed.component;
    }

    /** Sends the message as chat; an empty message sends nothing. */
    public void send(Audience audience, TagResolver... placeholders) {
        if (!isEmpty()) audience.sendMessage(chat(placeholders));
    }

    /** Rendered for chat, with the theme's base colour under the message. */
    public Component chat(TagResolver... placeholders) {
        Component rendered = render(placeholders);
        Theme.Compiled theme = Message.theme;
        // The base style sits on the parent component, so any tag inside the message overrides it.
        return theme.base().isEmpty() ? rendered : Component.text().style(theme.base()).append(rendered).build();
    }

    /** A render together with the theme it was made under. */
    private record Parsed(Theme.Compiled theme, Component component) {
    }

    @Override
    public boolean equals(Object other) {
        // Equality depends only on the template text.
        return other instanceof Message message && template.equals(message.template);
    }

    @Override
    public int hashCode() {
        return template.hashCode();
    }

    @Override
    public String toString() {
        return template;
    }
}

package co.callavan.xstats.core.command;

import co.callavan.xstats.core.text.Message;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Ends a command with a message to its sender. It carries no stack trace: it is an answer, not a
 * fault.
 */
public class CommandFailure extends RuntimeException {

    private final transient Message message;
    private final transient TagResolver[] placeholders;

    public CommandFailure(Message message, TagResolver... placeholders) {
        super(message.template(), null, false, false);
        this.message = message;
        this.placeholders = placeholders;
    }

    public Message message() {
        return message;
    }

    public TagResolver[] placeholders() {
        return placeholders;
    }
}

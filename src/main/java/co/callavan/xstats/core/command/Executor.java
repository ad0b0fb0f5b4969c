package co.callavan.xstats.core.command;

/** Runs a command; a {@link CommandFailure} thrown here is sent to the sender. */
@FunctionalInterface
public interface Executor {
    void execute(Invocation invocation);
}

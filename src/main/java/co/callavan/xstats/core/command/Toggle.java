package co.callavan.xstats.core.command;

import java.util.List;

/**
 * A command's config entry: whether it's there, its other names, and the permission it needs
 * (blank: everyone may).
 */
public interface Toggle {
    boolean enabled();

    default List<String> aliases() {
        return List.of();
    }

    default String permission() {
        return "";
    }
}

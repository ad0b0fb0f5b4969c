package co.callavan.xstats.core;

import co.callavan.xstats.core.config.Comment;

/** Where the plug-in asks for its newest version when the server starts. */
public record UpdateCheckerSettings(
    @Comment("Check when the server starts, and say in the console when a new version is out.")
    boolean enabled,
    @Comment("Where the newest version number is read, as plain text.")
    String url
) {

    public static final UpdateCheckerSettings DEFAULTS =
        new UpdateCheckerSettings(true, "https://plugins.example/xstats/latest-version");
}

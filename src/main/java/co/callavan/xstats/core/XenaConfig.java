package co.callavan.xstats.core;

import co.callavan.xstats.core.text.Theme;

/** What every plug-in's config gives the framework. */
public interface XenaConfig {
    ErrorMessages errorMessages();

    Theme theme();

    UpdateCheckerSettings updateChecker();
}

package co.callavan.xstats.core;

/**
 * A part of a plug-in that is turned on and off as a whole. The plug-in enables it when a setup
 * first names its key, and disables it when a later setup leaves the key out or the plug-in stops.
 */
public interface Module {
    void enable();

    void disable();
}

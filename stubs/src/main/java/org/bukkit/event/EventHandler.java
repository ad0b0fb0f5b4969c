// Stand-in for Bukkit's org.bukkit.event.EventHandler: only what xStats calls.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** Kept for the callers' sake: no stand-in event can be cancelled. */
    boolean ignoreCancelled() default false;
}

// Stands in for the Paper server API.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a public method with one event parameter as a handler of that event. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    /**
     * Unlike Bukkit's annotation, this one has no ignoreCancelled element.
     */
    EventPriority priority() default EventPriority.NORMAL;
}

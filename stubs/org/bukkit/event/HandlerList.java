// Stands in for the Paper server API.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HandlerList {
    /** The running server's handler methods by listener, in registration order; kept by the server. */
    public static final Map<Listener, List<Method>> HANDLERS = new LinkedHashMap<>();

    public static void unregisterAll(Listener listener) {
        HANDLERS.remove(listener);
    }
}

/*
 * Unchecked configuration error carrying a message; ReloadHandler.reload's RuntimeException
 * handler catches it.
 */
package dev.dorvirex.chat.config;

public final class ConfigException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }
}

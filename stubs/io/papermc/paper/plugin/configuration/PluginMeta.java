// Stands in for the Paper server API.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}

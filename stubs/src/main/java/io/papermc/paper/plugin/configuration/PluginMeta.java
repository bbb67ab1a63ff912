/* Stand-in for the Paper API: what plugin.yml says of a plugin. */
package io.papermc.paper.plugin.configuration;

public record PluginMeta(String getName, String getVersion, String getMainClass) {
}

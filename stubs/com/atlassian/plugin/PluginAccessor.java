// Stand-in for Confluence.
package com.atlassian.plugin;

public class PluginAccessor {
}

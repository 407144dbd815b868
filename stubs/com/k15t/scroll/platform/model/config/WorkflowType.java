// Stand-in for the platform plugin.
package com.k15t.scroll.platform.model.config;

public enum WorkflowType {
  NONE, SIMPLE, COMALA
}

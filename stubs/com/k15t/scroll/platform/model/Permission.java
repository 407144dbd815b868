// Stand-in for the platform plugin.
package com.k15t.scroll.platform.model;

public enum Permission {
  View
}

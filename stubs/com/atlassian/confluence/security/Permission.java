// Stand-in for Confluence.
package com.atlassian.confluence.security;

public enum Permission {
  VIEW
}

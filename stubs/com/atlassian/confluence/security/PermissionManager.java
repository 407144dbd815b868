// Stand-in for Confluence.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps which user holds which permission on which space, by user name and space key.
 */
public class PermissionManager {

  private final Set<List<Object>> grants = new HashSet<>();

  public void grant(ConfluenceUser user, Permission permission, Space space) {
    grants.add(Arrays.asList(user.toString(), permission, space.getKey()));
  }

  public boolean hasPermission(ConfluenceUser user, Permission permission, Space space) {
    return user != null && grants.contains(Arrays.asList(user.toString(), permission, space.getKey()));
  }

}

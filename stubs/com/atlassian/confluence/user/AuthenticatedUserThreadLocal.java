// Stand-in for Confluence.
package com.atlassian.confluence.user;

/**
 * Holds the user of the request that the current thread serves.
 */
public class AuthenticatedUserThreadLocal {

  private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

  public static ConfluenceUser get() {
    return USER.get();
  }

  public static void set(ConfluenceUser user) {
    USER.set(user);
  }

}

// Stand-in for Confluence.
package com.atlassian.confluence.user;

public class ConfluenceUser {

  private final String name;

  public ConfluenceUser(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }

}

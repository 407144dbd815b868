// Stand-in for Confluence.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

public abstract class AbstractPage {

  private final long id;
  private final String title;
  private final Space space;

  protected AbstractPage(long id, String title, Space space) {
    this.id = id;
    this.title = title;
    this.space = space;
  }

  public long getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public Space getSpace() {
    return space;
  }

  public String getSpaceKey() {
    return space.getKey();
  }

}

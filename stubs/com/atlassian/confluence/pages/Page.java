// Stand-in for Confluence.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

public class Page extends AbstractPage {

  public Page(long id, String title, Space space) {
    super(id, title, space);
  }

}

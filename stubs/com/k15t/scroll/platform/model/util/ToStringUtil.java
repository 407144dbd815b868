// Stand-in for the platform plugin.
package com.k15t.scroll.platform.model.util;

import com.atlassian.confluence.pages.AbstractPage;

public class ToStringUtil {

  public static String toString(AbstractPage page) {
    return "'" + page.getTitle() + "' (" + page.getId() + ")";
  }

}

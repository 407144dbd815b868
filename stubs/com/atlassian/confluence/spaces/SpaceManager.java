// Stand-in for Confluence.
package com.atlassian.confluence.spaces;

import java.util.HashMap;
import java.util.Map;

public class SpaceManager {

  private final Map<String, Space> spaces = new HashMap<>();

  public void addSpace(Space space) {
    spaces.put(space.getKey(), space);
  }

  /**
   * @return the space, or null for an unknown key
   */
  public Space getSpace(String key) {
    return spaces.get(key);
  }

}

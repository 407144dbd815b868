// Stand-in for the platform plugin.
package com.k15t.scroll.platform.event.page;

import com.atlassian.confluence.pages.Page;

public class ComalaWorkflowsChangeStateEvent {

  private final String spaceKey;
  private final Page page;
  private final String targetStateId;

  public ComalaWorkflowsChangeStateEvent(String spaceKey, Page page, String targetStateId) {
    this.spaceKey = spaceKey;
    this.page = page;
    this.targetStateId = targetStateId;
  }

  public String getSpaceKey() {
    return spaceKey;
  }

  public Page getPage() {
    return page;
  }

  public String getTargetStateId() {
    return targetStateId;
  }

}

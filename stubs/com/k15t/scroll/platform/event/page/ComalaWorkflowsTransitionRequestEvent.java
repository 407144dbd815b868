// Stand-in for the platform plugin.
package com.k15t.scroll.platform.event.page;

import com.atlassian.confluence.pages.Page;
import com.k15t.scroll.platform.model.config.WorkflowType;

public class ComalaWorkflowsTransitionRequestEvent {

  private final String spaceKey;
  private final Page page;
  private final WorkflowType previousWorkflowType;
  private final WorkflowType newWorkflowType;

  public ComalaWorkflowsTransitionRequestEvent(String spaceKey, Page page, WorkflowType previousWorkflowType, WorkflowType newWorkflowType) {
    this.spaceKey = spaceKey;
    this.page = page;
    this.previousWorkflowType = previousWorkflowType;
    this.newWorkflowType = newWorkflowType;
  }

  public String getSpaceKey() {
    return spaceKey;
  }

  public Page getPage() {
    return page;
  }

  public WorkflowType getPreviousWorkflowtype() {
    return previousWorkflowType;
  }

  public WorkflowType getNewWorkflowType() {
    return newWorkflowType;
  }

}

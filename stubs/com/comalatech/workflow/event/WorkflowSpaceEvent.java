// Stand-in for the Comala plugin.
package com.comalatech.workflow.event;

import com.atlassian.confluence.spaces.Space;

public class WorkflowSpaceEvent {

  private final Space space;

  public WorkflowSpaceEvent(Space space) {
    this.space = space;
  }

  public Space getSpace() {
    return space;
  }

}

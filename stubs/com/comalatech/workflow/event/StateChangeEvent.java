// Stand-in for the Comala plugin.
package com.comalatech.workflow.event;

import com.atlassian.confluence.pages.AbstractPage;
import com.comalatech.workflow.model.State;

public class StateChangeEvent {

  private final AbstractPage content;
  private final State state;

  public StateChangeEvent(AbstractPage content, State state) {
    this.content = content;
    this.state = state;
  }

  public AbstractPage getContent() {
    return content;
  }

  public State getState() {
    return state;
  }

}

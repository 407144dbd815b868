// Stand-in for the Comala plugin.
package com.comalatech.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventPublisher;
import com.comalatech.workflow.event.StateChangeEvent;
import com.comalatech.workflow.model.State;
import com.comalatech.workflow.model.Workflow;
import com.comalatech.workflow.template.LinkedTemplateManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each page's current state and announces every change with a StateChangeEvent.
 */
public class StateService {

  private final Map<Long, State> states = new HashMap<>();
  private final WorkflowService workflowService;
  private final LinkedTemplateManager linkedTemplateManager;
  private final EventPublisher eventPublisher;

  public StateService(WorkflowService workflowService, LinkedTemplateManager linkedTemplateManager, EventPublisher eventPublisher) {
    this.workflowService = workflowService;
    this.linkedTemplateManager = linkedTemplateManager;
    this.eventPublisher = eventPublisher;
  }

  public State getState(AbstractPage page) {
    return states.get(page.getId());
  }

  /**
   * Sets the page's state when an active workflow of its space, its own or a linked template,
   * has a state of that name.
   */
  public State setState(AbstractPage page, String stateName, String comment) throws WorkflowException {
    List<Workflow> workflows = workflowService.getWorkflows(page.getSpace());
    workflows.addAll(linkedTemplateManager.getLinkedTemplates(page.getSpaceKey()));
    for (Workflow workflow : workflows) {
      if (!workflow.isActive()) {
        continue;
      }
      for (Workflow.State state : workflow.getWorkflowStates()) {
        if (state.getName().equals(stateName)) {
          states.put(page.getId(), state);
          eventPublisher.publish(new StateChangeEvent(page, state));
          return state;
        }
      }
    }
    throw new WorkflowException("No active workflow of the space '" + page.getSpaceKey() + "' has the state '" + stateName + "'.");
  }

}

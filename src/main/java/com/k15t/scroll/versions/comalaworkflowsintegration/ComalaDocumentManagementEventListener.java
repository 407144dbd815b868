package com.k15t.scroll.versions.comalaworkflowsintegration;

import com.atlassian.confluence.pages.Page;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.comalatech.workflow.event.StateChangeEvent;
import com.comalatech.workflow.event.WorkflowSpaceEvent;
import com.comalatech.workflow.event.admin.SpaceWorkflowStatesInitializationEvent;
import com.comalatech.workflow.model.State;
import com.comalatech.workflow.model.Workflow;
import com.k15t.scroll.platform.event.page.ComalaWorkflowsChangeStateEvent;
import com.k15t.scroll.platform.event.page.ComalaWorkflowsTransitionRequestEvent;
import com.k15t.scroll.platform.event.space.ComalaWorkflowSetupCheckEvent;
import com.k15t.scroll.platform.model.config.WorkflowType;
import com.k15t.scroll.platform.model.util.ToStringUtil;
import com.k15t.scroll.platform.services.workflow.ComalaDocumentManagementIntegrationManager;
import com.k15t.scroll.platform.services.workflow.ComalaSpaceSetupInfo;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listens to Comala Document Management events and keeps the Scroll workflow state in step with
 * them; it also answers Scroll's own requests to change, check or migrate Comala workflow state.
 */
@Component
public class ComalaDocumentManagementEventListener {

  private static final Logger logger = LoggerFactory.getLogger(ComalaDocumentManagementEventListener.class);

  @Autowired
  private ComalaUtil comalaUtil;

  @Autowired
  private EventPublisher eventPublisher;

  @Autowired
  private ComalaDocumentManagementIntegrationManager integrationPageManager;

  @PostConstruct
  public void init() {
    // Registration is manual, so without this call no @EventListener method here is ever invoked.
    eventPublisher.register(this);
  }

  @PreDestroy
  public void destroy() {
    // Unregisters on shutdown so the publisher keeps no reference to a destroyed bean.
    eventPublisher.unregister(this);
  }

  /**
   * Called when the Comala Document Management plugin fires a StateChangeEvent.
   *
   * @param event the event
   */
  @EventListener
  public void onStateChangeEvent(StateChangeEvent event) {
    // A state change without a state carries nothing to mirror, so it is rejected loudly rather
    // than ignored.
    if (event != null && event.getState() != null) {
      logger.debug("The Comala Workflow state of the page with id '{}' has changed. New state is '{}'.", event.getContent().getId(), event.getState().getName());
      // The content is cast to Page, so this listener assumes state changes only arrive for pages.
      integrationPageManager.updateComalaWorkflowState((Page) event.getContent(), event.getState().getName(), event.getState().isVersionsCompleted());
    } else {
      throw new IllegalArgumentException("StateChangeEvent and its properties may not be null.");
    }

  }

  /**
   * Called when Comala Document Management initialises the workflow states of a space.
   */
  @EventListener
  public void onSpaceWorkflowStatesInitializationEvent(SpaceWorkflowStatesInitializationEvent event) {
    if (event.getSpace() != null && !StringUtils.isEmpty(event.getSpace().getKey())) {
      logger.debug("Comala Workflow intitalisation task started in the space '{}'.", event.getSpace().getKey());

      // A null list, not an empty one, signals that the space has no compatible workflow.
      Workflow comalaWorkflow = comalaUtil.findFirstVersionsCompatibleComalaWorkflow(event.getSpace().getKey());
      integrationPageManager.updateWorkflowStatesAfterComalaInitialisationEvent(event.getSpace().getKey(), comalaWorkflow == null ? null : comalaWorkflow.getStateNames(), getComalaFinalState(comalaWorkflow));
    } else {
      logger.warn("Space key on  WorkflowSpaceEvent was null.");
    }
  }

  /**
   * Called when a Comala workflow in space setting is activated/deactivated or changed.
   * Flushes the cached ComalaSpaceSetupInfo of the space.
   *
   * @param event the event
   */
  @EventListener
  public void onSpaceWorkflowChangedEvent(WorkflowSpaceEvent event) {
    if (event.getSpace() != null && !StringUtils.isEmpty(event.getSpace().getKey())) {
      logger.debug("Comala Workflow was activated / deactivated or changed in the space '{}'", event.getSpace().getKey());

      // Only the cache is flushed here; the setup info is rebuilt the next time it is requested.
      integrationPageManager.flushComalaSpaceSetupCache(event.getSpace().getKey());
    } else {
      logger.warn("Space key on  WorkflowSpaceEvent was null.");
    }
  }

  /**
   * Called when Scroll Version requests workflow information for a space from the scroll platform by firing an event.
   *
   * @param event A Scroll Event containing the key of the space to check
   */
  @EventListener
  public void onComalaWorkflowSetupCheckEvent(ComalaWorkflowSetupCheckEvent event) {
    // isEmpty also rejects an empty key, not just a null one.
    if (StringUtils.isEmpty(event.getSpaceKey())) {
      throw new IllegalArgumentException("Space key may not be null.");
    }
    logger.debug("Scroll Version requested information about active and versions compatible workflows in the space '{}. '", event.getSpaceKey());
    String spaceKey = event.getSpaceKey();
    // Both counts come from separate lookups of the space's workflows, including linked templates,
    // so the caller can tell "no workflow" from "workflows present but none compatible".
    int numberOfActiveAndCompatibleWorkflows = comalaUtil.getAllActiveAndVersionsCompatibleWorkflowsInSpace(spaceKey).size();
    int numberOfActiveWorkflows = comalaUtil.getAllActiveWorkflowsInSpace(spaceKey).size();

    Workflow workflow = comalaUtil.findFirstVersionsCompatibleComalaWorkflow(spaceKey);
    // A null list, not an empty one, signals that the space has no compatible workflow.
    List<String> comalaStateIds = workflow == null ? null : workflow.getStateNames();

    ComalaSpaceSetupInfo info = new ComalaSpaceSetupInfo(
        numberOfActiveWorkflows,
        numberOfActiveAndCompatibleWorkflows,
        comalaStateIds,
        getComalaFinalState(workflow));
    // The answer is returned by filling in the event itself, so the firing code reads it back
    // after publishing.
    event.setComalaSpaceSetupInfo(info);

  }

  /**
   * Gets the new state from the workflows
   * event and sets the new state in Comala. If the state is
   * empty or null, nothing happens.
   *
   * @param event the event
   */
  @EventListener
  public void onComalaChangeStateEvent(ComalaWorkflowsChangeStateEvent event) {
    String spaceKey = event.getSpaceKey();
    String targetStateId = event.getTargetStateId();
    Page page = event.getPage();
    // Blank target ids are ignored silently, so the Scroll state stays unchanged.
    if (!StringUtils.isBlank(targetStateId)) {
      State newState = comalaUtil.setComalaState(page, convertToComalaState(spaceKey, targetStateId));
      if (newState != null) {
        // The Scroll state is updated only after Comala accepts the change, so both stay in step
        // when Comala refuses it.
        integrationPageManager.setWorkflowState(page, newState.getName());
        logger.debug("Changed the Comala Workflow state of the page {} to '{}' in the space '{}'.", ToStringUtil.toString(page), newState.getName(), spaceKey);
      } else {
        logger.debug("Couldn't set Comala Workflow for the page {} to '{}' in the space '{}'", ToStringUtil.toString(page), targetStateId, spaceKey);
      }
    }
  }

  /**
   * Updates the workflow state of Comala and the workflows integration manager
   *
   * @param event the event
   */
  @EventListener
  public void onComalaWorkflowTransitionRequestEvent(ComalaWorkflowsTransitionRequestEvent event) {
    // Looked up before the branches; only the NONE to COMALA and SIMPLE to COMALA transitions use
    // it, and it is null when the space has no compatible workflow.
    Workflow workflow = comalaUtil.findFirstVersionsCompatibleComalaWorkflow(event.getSpaceKey());

    Page page = event.getPage();
    if (event.getPreviousWorkflowtype() == WorkflowType.NONE && event.getNewWorkflowType() == WorkflowType.COMALA) {

      integrationPageManager.initialiseScrollWorkflowStateFromComala(page, workflow == null ? null : workflow.getStateNames(), getComalaFinalState(workflow));

    } else if (event.getPreviousWorkflowtype() == WorkflowType.SIMPLE && event.getNewWorkflowType() == WorkflowType.COMALA) {
      // in this case we translate the workflow state from simple workflows to a comala state

      com.k15t.scroll.platform.model.workflow.model.State simpleWfState = integrationPageManager.getWorkflowState(page);

      if (simpleWfState != null) {
        String comalaFinalStateId = getComalaFinalState(workflow);
        // A final simple state maps to the Comala final state; anything else maps to the first
        // Comala state.
        String newComalaStateId = simpleWfState.isFinal() ? comalaFinalStateId : getComalaInitialState(workflow);
        // True only when the page lands on the final state, and also true if both ids are null.
        boolean isVersionsCompleted = StringUtils.equals(comalaFinalStateId, newComalaStateId);

        // The Scroll state is updated only after Comala accepts the change, so both stay in step
        // when Comala refuses it.
        if (comalaUtil.setComalaState(page, newComalaStateId) != null) {
          integrationPageManager.updateComalaWorkflowState(page, newComalaStateId, isVersionsCompleted);
        }
      }

    }
  }

  /**
   * Converts the state id to a Comala state.
   *
   * @param spaceKey the space key to find possible custom final states in.
   * @param stateId  the state id (usually 'done' or a Comala state id) to get
   *                 the corresponding Comala state id for (which is also the name of the state).
   * @return a Comala state id that corresponds to the state id, usually the same or the custom
   * final state id if 'done' is passed in (like when a workflow state is changed from 'To Approve' in Versions to 'Done').
   */
  private String convertToComalaState(String spaceKey, String stateId) {
    Workflow workflow = comalaUtil.findFirstVersionsCompatibleComalaWorkflow(spaceKey);
    String comalaFinalState = getComalaFinalState(workflow);
    if (!StringUtils.isEmpty(stateId)) {
      // "done" is Scroll's generic final state and is swapped for the workflow's own final state
      // name, which is null when the space has no compatible workflow.
      return ComalaUtil.VERSIONS_FINAL_STATE.equals(stateId) ? comalaFinalState : stateId;
    } else {
      return null;
    }
  }

  private String getComalaInitialState(Workflow workflow) {
    String value = null;

    if (workflow != null) {
      List<Workflow.State> states = workflow.getWorkflowStates();
      if (!states.isEmpty()) {
        // The first listed state is taken as the initial state, so the workflow's state order
        // matters.
        value = states.get(0).getName();
      }
    }

    return value;
  }

  private String getComalaFinalState(Workflow workflow) {
    if (workflow != null) {
      for (Workflow.State state : workflow.getWorkflowStates()) {
        if (state.isVersionsCompleted()) {
          // Returns the first state flagged as versions completed; checkMarkup allows only one
          // such property per workflow.
          return state.getName();
        }
      }
    }

    return null;
  }

}

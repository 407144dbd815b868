// Stand-in for the platform plugin.
package com.k15t.scroll.platform.services.workflow;

import com.atlassian.confluence.pages.Page;
import com.atlassian.event.api.EventPublisher;
import com.k15t.scroll.platform.event.space.ComalaWorkflowSetupCheckEvent;
import com.k15t.scroll.platform.model.workflow.model.State;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Keeps, in memory, each page's workflow state, each space's workflow states and each space's
 * cached Comala setup info.
 */
public class ComalaDocumentManagementIntegrationManager {

  private final Map<Long, State> pageStates = new HashMap<>();
  private final Map<String, List<State>> spaceStates = new HashMap<>();
  private final Map<String, ComalaSpaceSetupInfo> setupInfos = new HashMap<>();
  private final EventPublisher eventPublisher;

  public ComalaDocumentManagementIntegrationManager(EventPublisher eventPublisher) {
    this.eventPublisher = eventPublisher;
  }

  public void updateComalaWorkflowState(Page page, String name, boolean versionsCompleted) {
    pageStates.put(page.getId(), new State(name, versionsCompleted));
  }

  public void setWorkflowState(Page page, String name) {
    pageStates.put(page.getId(), new State(name, name.equals(getComalaSpaceSetupInfo(page.getSpaceKey()).getComalaFinalStateId())));
  }

  /**
   * @param stateNames the space's states, or null when the space has no compatible workflow
   */
  public void updateWorkflowStatesAfterComalaInitialisationEvent(String spaceKey, List<String> stateNames, String finalStateName) {
    spaceStates.put(spaceKey, stateNames == null ? null : stateNames.stream().map(name -> new State(name, name.equals(finalStateName))).collect(Collectors.toList()));
  }

  public void initialiseScrollWorkflowStateFromComala(Page page, List<String> stateNames, String finalStateName) {
    updateWorkflowStatesAfterComalaInitialisationEvent(page.getSpaceKey(), stateNames, finalStateName);
    pageStates.put(page.getId(), stateNames == null ? null : getWorkflowStates(page.getSpaceKey()).get(0));
  }

  /**
   * @return the page's state, or null when it has none
   */
  public State getWorkflowState(Page page) {
    return pageStates.get(page.getId());
  }

  public List<State> getWorkflowStates(String spaceKey) {
    return spaceStates.get(spaceKey);
  }

  /**
   * @return the cached setup info; when none is cached, a ComalaWorkflowSetupCheckEvent asks for it
   */
  public ComalaSpaceSetupInfo getComalaSpaceSetupInfo(String spaceKey) {
    return setupInfos.computeIfAbsent(spaceKey, key -> {
      ComalaWorkflowSetupCheckEvent event = new ComalaWorkflowSetupCheckEvent(key);
      eventPublisher.publish(event);
      return event.getComalaSpaceSetupInfo();
    });
  }

  public void flushComalaSpaceSetupCache(String spaceKey) {
    setupInfos.remove(spaceKey);
  }

}

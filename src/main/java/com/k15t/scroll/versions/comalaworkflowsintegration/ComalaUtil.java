package com.k15t.scroll.versions.comalaworkflowsintegration;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.SpaceManager;
import com.comalatech.workflow.StateService;
import com.comalatech.workflow.WorkflowException;
import com.comalatech.workflow.WorkflowService;
import com.comalatech.workflow.model.State;
import com.comalatech.workflow.model.Workflow;
import com.comalatech.workflow.template.LinkedTemplateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collects the Comala workflow lookups and state changes used by the Versions integration.
 */
@Component
public class ComalaUtil {
  private static final Logger logger = LoggerFactory.getLogger(ComalaUtil.class);

  /**
   * Matches one {state:...} macro containing final=true without crossing into another macro's
   * braces, for example "{state:Approved|final=true}".
   */
  public static final Pattern FINAL_PROPERTY_PATTERN = Pattern.compile("\\{state:[^\\}\\{]*final=true[^\\}\\{]*\\}");
  public static final String VERSIONS_FINAL_STATE = "done";
  public static final String VERSIONS_COMPLETED_PROPERTY = "versionscompleted=true";

  @Autowired
  private StateService stateService;

  @Autowired
  private WorkflowService workflowService;

  @Autowired
  private SpaceManager spaceManager;

  @Autowired
  private LinkedTemplateManager linkedTemplateManager;

  /**
   * Every space can have multiple Comala workflows but only one can be used by Versions.
   * This method searches for an appropriate workflow and returns it. If no appropriate workflow was found, null will be returned.
   *
   * @param spaceKey the space to find the workflows in
   * @return the workflow to be used by Versions or null
   */
  public Workflow findFirstVersionsCompatibleComalaWorkflow(String spaceKey) {

    //  search for first active workflow compatible with Versions in the space
    List<Workflow> spaceWorkflows = getAllWorkflowsInSpace(spaceKey);

    for (Workflow workflow : spaceWorkflows) {
      // Workflows from the space come before linked templates, so a compatible space workflow wins
      // over a template.
      if (checkMarkup(workflow.getWorkflowMarkup()) && workflow.isActive()) {
        return workflow;
      }
    }

    return null;
  }

  public List<Workflow> getAllActiveAndVersionsCompatibleWorkflowsInSpace(String spaceKey) {
    List<Workflow> activeAndCompatibleWorkflows = new ArrayList<>();
    List<Workflow> allWorkflowsInSpace = getAllWorkflowsInSpace(spaceKey);
    for (Workflow workflow : allWorkflowsInSpace) {
      if (checkMarkup(workflow.getWorkflowMarkup()) && workflow.isActive()) {
        activeAndCompatibleWorkflows.add(workflow);
      }
    }
    return activeAndCompatibleWorkflows;
  }

  public List<Workflow> getAllActiveWorkflowsInSpace(String spaceKey) {
    List<Workflow> activeWorkflows = new ArrayList<>();
    List<Workflow> allWorkflowsInSpace = getAllWorkflowsInSpace(spaceKey);
    for (Workflow workflow : allWorkflowsInSpace) {
      if (workflow.isActive()) {
        activeWorkflows.add(workflow);
      }
    }
    return activeWorkflows;
  }

  private List<Workflow> getAllWorkflowsInSpace(String spaceKey) {
    // A null result is replaced with a new list; the returned list is then appended to, which
    // requires that it can be modified.
    List<Workflow> workflows = workflowService.getWorkflows(spaceManager.getSpace(spaceKey));
    if (workflows == null) {
      workflows = new ArrayList<>();
    }

    List<Workflow> linkedTemplates = linkedTemplateManager.getLinkedTemplates(spaceKey);
    if (linkedTemplates != null) {
      workflows.addAll(linkedTemplates);
    }

    return workflows;
  }

  public List<Workflow.State> getAllStatesInSpace(String spaceKey) {
    Workflow workflow = findFirstVersionsCompatibleComalaWorkflow(spaceKey);
    if (workflow != null) {
      return workflow.getWorkflowStates();
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Checks if the Markup of a Comala workflow is compatible with Versions.
   * It must contain the {state: versionscompleted=true} property exactly once
   * and no state with the final=true property.
   *
   * @param markup the markup to check
   * @return true if the markup is compatible, false otherwise.
   */
  public boolean checkMarkup(String markup) {

    // Null or empty markup can never be compatible.
    if (StringUtils.isEmpty(markup)) {
      return false;
    }

    boolean hasFinalVersionsState = markup.contains(ComalaUtil.VERSIONS_COMPLETED_PROPERTY);
    // The property is a literal with no regex metacharacters, so split works here. Two parts means
    // exactly one occurrence, for example "a versionscompleted=true b" gives 2. split drops
    // trailing empty strings, so markup ending with the property gives 1 and is rejected.
    String[] split = markup.split(ComalaUtil.VERSIONS_COMPLETED_PROPERTY);
    Matcher matcher = ComalaUtil.FINAL_PROPERTY_PATTERN.matcher(markup);
    boolean containsFinalState = matcher.find();

    return hasFinalVersionsState && split.length == 2 && !containsFinalState;
  }

  /**
   * Sets a Comala workflow state.
   *
   * @param page         the page to set the Comala state for
   * @param newStateName the state name to set
   * @return the new state, or null if it could not be set and the old state is still set.
   */
  public State setComalaState(AbstractPage page, String newStateName) {
    try {
      // "Migration task" is passed along with every state change made here.
      return stateService.setState(page, newStateName, "Migration task");
    } catch (WorkflowException e) {
      // A failure is logged only at debug level and reported as null, so callers must check for
      // null.
      logger.debug("Could not set Comala Workflow state for the page with id '{}' to '{}' in the space '{}'", page.getId(), newStateName, page.getSpaceKey());
      return null;
    }
  }

}

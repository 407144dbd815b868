// Stand-in for the Comala plugin.
package com.comalatech.workflow;

import com.atlassian.confluence.spaces.Space;
import com.comalatech.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowService {

  private final Map<String, List<Workflow>> workflows = new HashMap<>();

  public void addWorkflow(Space space, Workflow workflow) {
    workflows.computeIfAbsent(space.getKey(), key -> new ArrayList<>()).add(workflow);
  }

  /**
   * @return a new list of the space's workflows, empty for an unknown or null space
   */
  public List<Workflow> getWorkflows(Space space) {
    return new ArrayList<>(space == null ? Collections.emptyList() : workflows.getOrDefault(space.getKey(), Collections.emptyList()));
  }

}

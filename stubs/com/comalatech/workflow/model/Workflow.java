// Stand-in for the Comala plugin.
package com.comalatech.workflow.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Workflow {

  private static final Pattern STATE_MACRO = Pattern.compile("\\{state:([^|}]*)([^}]*)\\}");

  private final String workflowMarkup;
  private final boolean active;
  private final List<State> workflowStates = new ArrayList<>();

  /**
   * Reads the states from the markup's {state:NAME|...} macros, in order.
   */
  public Workflow(String workflowMarkup, boolean active) {
    this.workflowMarkup = workflowMarkup;
    this.active = active;
    Matcher matcher = STATE_MACRO.matcher(workflowMarkup);
    while (matcher.find()) {
      workflowStates.add(new State(matcher.group(1), matcher.group(2).contains("versionscompleted=true")));
    }
  }

  public String getWorkflowMarkup() {
    return workflowMarkup;
  }

  public boolean isActive() {
    return active;
  }

  public List<State> getWorkflowStates() {
    return workflowStates;
  }

  public List<String> getStateNames() {
    return workflowStates.stream().map(State::getName).collect(Collectors.toList());
  }

  public static class State extends com.comalatech.workflow.model.State {

    public State(String name, boolean versionsCompleted) {
      super(name, versionsCompleted);
    }

  }

}

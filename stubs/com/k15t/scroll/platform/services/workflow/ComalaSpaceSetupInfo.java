// Stand-in for the platform plugin.
package com.k15t.scroll.platform.services.workflow;

import java.util.List;

public class ComalaSpaceSetupInfo {

  private final int numberOfActiveWorkflows;
  private final int numberOfActiveAndCompatibleWorkflows;
  private final List<String> comalaStateIds;
  private final String comalaFinalStateId;

  public ComalaSpaceSetupInfo(int numberOfActiveWorkflows, int numberOfActiveAndCompatibleWorkflows, List<String> comalaStateIds, String comalaFinalStateId) {
    this.numberOfActiveWorkflows = numberOfActiveWorkflows;
    this.numberOfActiveAndCompatibleWorkflows = numberOfActiveAndCompatibleWorkflows;
    this.comalaStateIds = comalaStateIds;
    this.comalaFinalStateId = comalaFinalStateId;
  }

  public int getNumberOfActiveWorkflows() {
    return numberOfActiveWorkflows;
  }

  public int getNumberOfActiveAndCompatibleWorkflows() {
    return numberOfActiveAndCompatibleWorkflows;
  }

  public List<String> getComalaStateIds() {
    return comalaStateIds;
  }

  public String getComalaFinalStateId() {
    return comalaFinalStateId;
  }

  @Override
  public String toString() {
    return numberOfActiveWorkflows + " active, " + numberOfActiveAndCompatibleWorkflows + " compatible, states " + comalaStateIds + ", final " + comalaFinalStateId;
  }

}

// Stand-in for the platform plugin.
package com.k15t.scroll.platform.event.space;

import com.k15t.scroll.platform.services.workflow.ComalaSpaceSetupInfo;

/**
 * Asks for the Comala setup of a space; a listener answers by filling in the setup info.
 */
public class ComalaWorkflowSetupCheckEvent {

  private final String spaceKey;
  private ComalaSpaceSetupInfo comalaSpaceSetupInfo;

  public ComalaWorkflowSetupCheckEvent(String spaceKey) {
    this.spaceKey = spaceKey;
  }

  public String getSpaceKey() {
    return spaceKey;
  }

  public ComalaSpaceSetupInfo getComalaSpaceSetupInfo() {
    return comalaSpaceSetupInfo;
  }

  public void setComalaSpaceSetupInfo(ComalaSpaceSetupInfo comalaSpaceSetupInfo) {
    this.comalaSpaceSetupInfo = comalaSpaceSetupInfo;
  }

}

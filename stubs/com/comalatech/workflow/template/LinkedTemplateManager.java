// Stand-in for the Comala plugin.
package com.comalatech.workflow.template;

import com.comalatech.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkedTemplateManager {

  private final Map<String, List<Workflow>> templates = new HashMap<>();

  public void linkTemplate(String spaceKey, Workflow template) {
    templates.computeIfAbsent(spaceKey, key -> new ArrayList<>()).add(template);
  }

  public List<Workflow> getLinkedTemplates(String spaceKey) {
    return new ArrayList<>(templates.getOrDefault(spaceKey, Collections.emptyList()));
  }

}

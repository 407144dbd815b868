/*
 * Imports services from the host and from the Comala and Scroll platform plugins as OSGi
 * components, so that Spring beans in this package, such as the event listener and ComalaUtil, can
 * have them autowired.
 */
package com.k15t.scroll.versions.comalaworkflowsintegration;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.comalatech.workflow.StateService;
import com.comalatech.workflow.WorkflowService;
import com.comalatech.workflow.template.LinkedTemplateManager;
import com.k15t.scroll.platform.services.workflow.ComalaDocumentManagementIntegrationManager;

public class ComponentImporter {

  /**
   * The listener registers itself with this publisher on startup and unregisters on shutdown.
   */
  @ComponentImport
  private EventPublisher eventPublisher;

  @ComponentImport
  private PageManager pageManager;
  @ComponentImport
  private PermissionManager permissionManager;
  @ComponentImport
  private PluginAccessor pluginAccessor;
  @ComponentImport
  private SpaceManager spaceManager;
  @ComponentImport
  private TransactionTemplate transactionTemplate;

  /**
   * Comala services that ComalaUtil uses to list a space's workflows and linked templates and to
   * set page states.
   */
  @ComponentImport
  private LinkedTemplateManager linkedTemplateManager;
  @ComponentImport
  private StateService stateService;
  @ComponentImport
  private WorkflowService workflowService;

  /**
   * The listener forwards Comala state changes and cache flushes to this manager.
   */
  @ComponentImport
  private ComalaDocumentManagementIntegrationManager comalaIntegrationPageManager;

}

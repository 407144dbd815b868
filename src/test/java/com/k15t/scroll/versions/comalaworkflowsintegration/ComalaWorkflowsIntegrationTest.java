/*
 * Exercises the integration inside a Spring context that ExampleHost.load builds anew for each
 * test instance, where space DOC starts with one active workflow whose last state, approved,
 * carries versionscompleted=true. Tests publish Comala events and platform events through the
 * context's EventPublisher, which calls the listeners on the same thread. They then compare what
 * the platform manager and StateService hold, mostly through their toString output. Only the
 * report tests start an HTTP server, lazily on a free port; tearDown stops it and closes the
 * context.
 */
package com.k15t.scroll.versions.comalaworkflowsintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.comalatech.workflow.StateService;
import com.comalatech.workflow.WorkflowService;
import com.comalatech.workflow.event.StateChangeEvent;
import com.comalatech.workflow.event.WorkflowSpaceEvent;
import com.comalatech.workflow.event.admin.SpaceWorkflowStatesInitializationEvent;
import com.comalatech.workflow.model.Workflow;
import com.comalatech.workflow.template.LinkedTemplateManager;
import com.k15t.scroll.platform.event.page.ComalaWorkflowsChangeStateEvent;
import com.k15t.scroll.platform.event.page.ComalaWorkflowsTransitionRequestEvent;
import com.k15t.scroll.platform.event.space.ComalaWorkflowSetupCheckEvent;
import com.k15t.scroll.platform.model.config.WorkflowType;
import com.k15t.scroll.platform.services.workflow.ComalaDocumentManagementIntegrationManager;
import com.k15t.scroll.platform.services.workflow.ComalaSpaceSetupInfo;
import com.sun.net.httpserver.HttpServer;

import host.ExampleHost;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ComalaWorkflowsIntegrationTest {

  /**
   * The stub Workflow reads this as draft, review and approved, in that order; only approved has
   * versionsCompleted set, and checkMarkup below accepts exactly this shape.
   */
  private static final String MARKUP = "{state:draft}{state:review}{state:approved|versionscompleted=true}";

  private final AnnotationConfigApplicationContext context = ExampleHost.load();
  private final EventPublisher publisher = context.getBean(EventPublisher.class);
  private final ComalaDocumentManagementIntegrationManager platform = context.getBean(ComalaDocumentManagementIntegrationManager.class);
  private final StateService comala = context.getBean(StateService.class);
  private final WorkflowService workflows = context.getBean(WorkflowService.class);
  /**
   * Field initializers run in textual order, so context must stay declared above this line;
   * addSpace uses it and would otherwise throw a NullPointerException.
   */
  private final Space space = addSpace("DOC");
  /**
   * StateService and the platform manager both key page states by id, so another Page built with
   * id 1 in the same test would share this page's state.
   */
  private final Page page = new Page(1, "Guide", space);
  private HttpServer server;
  private String reportUrl;

  @Before
  public void setUp() {
    // Runs after the field initializers, so DOC's first workflow is always this one; tests that
    // add workflows to DOC append theirs after it.
    workflows.addWorkflow(space, new Workflow(MARKUP, true));
  }

  @After
  public void tearDown() {
    if (server != null) {
      server.stop(0);
    }
    // The load test closes the context itself; Spring ignores the second close.
    context.close();
  }

  private Space addSpace(String key) {
    Space added = new Space(key);
    context.getBean(SpaceManager.class).addSpace(added);
    return added;
  }

  /**
   * Gives null when no listener fills in the answer, since the event starts without setup info.
   */
  private ComalaSpaceSetupInfo check(String spaceKey) {
    ComalaWorkflowSetupCheckEvent event = new ComalaWorkflowSetupCheckEvent(spaceKey);
    publisher.publish(event);
    return event.getComalaSpaceSetupInfo();
  }

  /**
   * @return the status, Cache-Control header and body of a report request
   */
  private String getReport(String path) throws Exception {
    if (server == null) {
      int port;
      // Port 0 lets the system pick a free port; the socket is closed before the server binds that
      // port.
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
      server = ExampleHost.serve(context, port);
      // Later calls in the same test reuse the server; reportUrl is the REST module's base URL, as
      // restUrl builds it, plus report/.
      reportUrl = ExampleHost.restUrl(port) + "report/";
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(reportUrl + path).openConnection();
    int status = connection.getResponseCode();
    // HttpURLConnection throws from getInputStream for an error status, so those bodies come from
    // the error stream; the \A delimiter makes next() return the whole body, and an empty body
    // would make it throw NoSuchElementException.
    Scanner body = new Scanner(status < 400 ? connection.getInputStream() : connection.getErrorStream()).useDelimiter("\\A");
    // A missing Cache-Control header prints as null, so an error answer reads like "500 null
    // java.lang...".
    return status + " " + connection.getHeaderField("Cache-Control") + " " + body.next();
  }

  @Test
  public void loadRegistersAndCloseUnregistersTheListener() {
    // While the context is open a listener answers the check; after close none answers and the
    // result is null.
    assertNotNull(check("DOC"));
    context.close();
    assertNull(check("DOC"));
  }

  @Test
  public void reportListsTheStatesOfTheSpace() throws Exception {
    // Without this VIEW grant the request fails, as the next test shows; the expected JSON gives
    // the versions-completed state approved the id done, while the other states keep their names
    // as ids.
    context.getBean(PermissionManager.class).grant(new ConfluenceUser("alice"), Permission.VIEW, space);
    assertEquals("200 no-store, no-transform [{\"id\":\"draft\",\"text\":\"draft\"},{\"id\":\"review\",\"text\":\"review\"},"
        + "{\"id\":\"done\",\"text\":\"approved\"}]", getReport("DOC/allStates?os_username=alice"));
  }

  @Test
  public void reportFailsForAnUnknownSpaceOrAUserWhoMayNotView() throws Exception {
    // NONE was never added to SpaceManager, and bob holds no grant; ExceptionResponse turns each
    // of these exceptions into a 500 whose body is the exception's toString and which has no
    // Cache-Control header.
    assertTrue(getReport("NONE/allStates?os_username=bob").startsWith("500 null java.lang.IllegalArgumentException"));
    assertTrue(getReport("DOC/allStates?os_username=bob").startsWith("500 null java.lang.SecurityException"));
  }

  @Test
  public void comalaStateChangeIsFollowedByThePlatform() throws Exception {
    // setState publishes a StateChangeEvent synchronously, so the platform state can be read right
    // after; approved, flagged versionsCompleted, is expected to come back final.
    comala.setState(page, "review", "test");
    assertEquals("review", platform.getWorkflowState(page).toString());
    comala.setState(page, "approved", "test");
    assertEquals("approved (final)", platform.getWorkflowState(page).toString());
  }

  @Test
  public void statesInitialisationRecordsTheSpaceStates() {
    publisher.publish(new SpaceWorkflowStatesInitializationEvent(space));
    assertEquals("[draft, review, approved (final)]", platform.getWorkflowStates("DOC").toString());
    // OPEN has no workflow, so the platform is expected to record null states for it.
    publisher.publish(new SpaceWorkflowStatesInitializationEvent(addSpace("OPEN")));
    assertNull(platform.getWorkflowStates("OPEN"));
  }

  @Test
  public void workflowSpaceEventFlushesTheSetupInfo() {
    // The first call publishes a setup check and caches its answer; the added workflow stays
    // unseen until the WorkflowSpaceEvent, which is expected to clear that cache.
    assertEquals(1, platform.getComalaSpaceSetupInfo("DOC").getNumberOfActiveWorkflows());
    workflows.addWorkflow(space, new Workflow("{state:open}", true));
    assertEquals(1, platform.getComalaSpaceSetupInfo("DOC").getNumberOfActiveWorkflows());
    publisher.publish(new WorkflowSpaceEvent(space));
    assertEquals(2, platform.getComalaSpaceSetupInfo("DOC").getNumberOfActiveWorkflows());
  }

  @Test
  public void setupCheckCarriesCountsStatesAndFinalState() {
    workflows.addWorkflow(space, new Workflow("{state:open}", true));
    workflows.addWorkflow(space, new Workflow(MARKUP, false));
    // Two workflows are active, the setUp one and the open one, and only the setUp one is
    // compatible, so its states are reported; the inactive MARKUP copy counts toward neither
    // number.
    assertEquals("2 active, 1 compatible, states [draft, review, approved], final approved", check("DOC").toString());
  }

  @Test
  public void changeStateToDoneLeavesBothOnTheFinalState() {
    // done is the platform id of Comala's versions-completed state, as the report test shows, so
    // both sides end on approved.
    publisher.publish(new ComalaWorkflowsChangeStateEvent("DOC", page, "done"));
    assertEquals("approved (versions completed)", comala.getState(page).toString());
    assertEquals("approved (final)", platform.getWorkflowState(page).toString());
  }

  @Test
  public void transitionToComalaInitialisesOrTranslatesThePageState() {
    publisher.publish(new ComalaWorkflowsTransitionRequestEvent("DOC", page, WorkflowType.NONE, WorkflowType.COMALA));
    assertEquals("draft", platform.getWorkflowState(page).toString());
    Page openSpacePage = new Page(4, "Plan", addSpace("OPEN"));
    publisher.publish(new ComalaWorkflowsTransitionRequestEvent("OPEN", openSpacePage, WorkflowType.NONE, WorkflowType.COMALA));
    // A space without a compatible workflow leaves the page without a platform state.
    assertNull(platform.getWorkflowState(openSpacePage));

    Page finalPage = new Page(2, "Released", space);
    Page openPage = new Page(3, "Open", space);
    // Ids 2 and 3 keep these pages apart from page; a final platform state is expected to map to
    // Comala's final state and a non-final one to the first state.
    platform.updateComalaWorkflowState(finalPage, "closed", true);
    platform.updateComalaWorkflowState(openPage, "open", false);
    publisher.publish(new ComalaWorkflowsTransitionRequestEvent("DOC", finalPage, WorkflowType.SIMPLE, WorkflowType.COMALA));
    publisher.publish(new ComalaWorkflowsTransitionRequestEvent("DOC", openPage, WorkflowType.SIMPLE, WorkflowType.COMALA));
    assertEquals("approved (final) approved", platform.getWorkflowState(finalPage) + " " + comala.getState(finalPage).getName());
    assertEquals("draft draft", platform.getWorkflowState(openPage) + " " + comala.getState(openPage).getName());
  }

  @Test
  public void checkMarkupNeedsTheCompletedPropertyOnceAndNoFinalState() {
    ComalaUtil util = context.getBean(ComalaUtil.class);
    // Rejected in turn: no versionscompleted state, two of them, an extra final=true state, empty
    // markup and null; only MARKUP passes.
    assertFalse(util.checkMarkup("{state:open}"));
    assertFalse(util.checkMarkup("{state:a|versionscompleted=true}{state:b|versionscompleted=true}"));
    assertFalse(util.checkMarkup("{state:closed|final=true}" + MARKUP));
    assertFalse(util.checkMarkup(""));
    assertFalse(util.checkMarkup(null));
    assertTrue(util.checkMarkup(MARKUP));
  }

  @Test
  public void firstActiveCompatibleWorkflowIsUsedSpaceWorkflowsBeforeTemplates() {
    LinkedTemplateManager templates = context.getBean(LinkedTemplateManager.class);
    Workflow template = new Workflow("{state:t|versionscompleted=true}", true);
    templates.linkTemplate("DOC", template);
    workflows.addWorkflow(addSpace("OLD"), new Workflow(MARKUP, false));
    templates.linkTemplate("OLD", template);
    workflows.addWorkflow(addSpace("NONE"), new Workflow("{state:open}", true));

    // DOC's own active workflow wins over its linked template; OLD's own workflow is inactive, so
    // the template's single state t is used; NONE has only an incompatible workflow, giving null
    // ids and an empty state list.
    assertEquals("[draft, review, approved]", check("DOC").getComalaStateIds().toString());
    assertEquals("[t]", check("OLD").getComalaStateIds().toString());
    assertNull(check("NONE").getComalaStateIds());
    assertTrue(context.getBean(ComalaUtil.class).getAllStatesInSpace("NONE").isEmpty());
  }

  @Test
  public void refusedOrBlankChangeStateLeavesThePageAsItWas() throws Exception {
    comala.setState(page, "review", "test");
    // An unknown target and a blank one are both expected to change nothing on either side.
    publisher.publish(new ComalaWorkflowsChangeStateEvent("DOC", page, "unknown"));
    publisher.publish(new ComalaWorkflowsChangeStateEvent("DOC", page, " "));
    assertEquals("review", platform.getWorkflowState(page) + "");
    assertEquals("review", comala.getState(page).getName());
  }

  @Test
  public void eventsWithoutStateOrSpaceKeyAreRejected() {
    // EventPublisher rethrows a listener's RuntimeException to the publisher, which is what lets
    // assertThrows see these rejections.
    assertThrows(IllegalArgumentException.class, () -> publisher.publish(new StateChangeEvent(page, null)));
    assertThrows(IllegalArgumentException.class, () -> check(""));
  }

}

// Example host: does Confluence's part for the plugin (loads it, publishes events, serves its REST module).
package host;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.comalatech.workflow.StateService;
import com.comalatech.workflow.WorkflowService;
import com.comalatech.workflow.event.WorkflowSpaceEvent;
import com.comalatech.workflow.event.admin.SpaceWorkflowStatesInitializationEvent;
import com.comalatech.workflow.model.Workflow;
import com.k15t.scroll.platform.event.page.ComalaWorkflowsChangeStateEvent;
import com.k15t.scroll.platform.event.page.ComalaWorkflowsTransitionRequestEvent;
import com.k15t.scroll.platform.event.space.ComalaWorkflowSetupCheckEvent;
import com.k15t.scroll.platform.model.config.WorkflowType;
import com.k15t.scroll.platform.services.workflow.ComalaDocumentManagementIntegrationManager;
import com.k15t.scroll.versions.comalaworkflowsintegration.ComponentImporter;
import com.k15t.scroll.versions.comalaworkflowsintegration.resources.ComalaDocumentManagementResource;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;

public class ExampleHost {

  /**
   * Creates the plugin's Spring context with one of each host service that ComponentImporter
   * imports and the plugin's scanned components.
   */
  public static AnnotationConfigApplicationContext load() {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    for (Field field : ComponentImporter.class.getDeclaredFields()) {
      if (field.isAnnotationPresent(ComponentImport.class)) {
        context.registerBean(field.getType());
      }
    }
    context.scan(ComponentImporter.class.getPackage().getName());
    context.refresh();
    return context;
  }

  /**
   * @return the base URL of the REST module that atlassian-plugin.xml declares
   */
  public static String restUrl(int port) throws Exception {
    Element rest = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(ExampleHost.class.getResourceAsStream("/atlassian-plugin.xml")).getElementsByTagName("rest").item(0);
    return "http://localhost:" + port + "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/";
  }

  /**
   * Serves the plugin's REST resource; the os_username query parameter names the request's user.
   */
  public static HttpServer serve(ApplicationContext context, int port) throws Exception {
    ResourceConfig config = new DefaultResourceConfig();
    config.getSingletons().add(context.getAutowireCapableBeanFactory().createBean(ComalaDocumentManagementResource.class));
    config.getSingletons().add(new JacksonJsonProvider());
    config.getSingletons().add(new ExceptionResponse());
    config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
    config.getContainerRequestFilters().add((ContainerRequestFilter) request -> {
      // The user comes from os_username alone, with no password, unlike Confluence, where an
      // os_username query parameter logs in only together with os_password.
      String name = request.getQueryParameters().getFirst("os_username");
      AuthenticatedUserThreadLocal.set(name == null ? null : new ConfluenceUser(name));
      return request;
    });
    HttpServer server = HttpServerFactory.create(restUrl(port), config);
    server.start();
    return server;
  }

  /**
   * Answers an exception of the resource with a server error that names it.
   */
  @Provider
  public static class ExceptionResponse implements ExceptionMapper<RuntimeException> {

    @Override
    public Response toResponse(RuntimeException exception) {
      return exception instanceof WebApplicationException ? ((WebApplicationException) exception).getResponse()
          : Response.serverError().entity(exception.toString()).type("text/plain").build();
    }

  }

  public static void main(String[] args) throws Exception {
    AnnotationConfigApplicationContext context = load();
    context.registerShutdownHook();
    Space space = new Space("DOC");
    context.getBean(SpaceManager.class).addSpace(space);
    context.getBean(WorkflowService.class).addWorkflow(space,
        new Workflow("{state:draft}{state:review}{state:approved|versionscompleted=true}", true));
    context.getBean(PermissionManager.class).grant(new ConfluenceUser("alice"), Permission.VIEW, space);
    Page page = new Page(1, "User Guide", space);

    publish(context, page, new SpaceWorkflowStatesInitializationEvent(space), "states initialisation");
    ComalaWorkflowSetupCheckEvent check = new ComalaWorkflowSetupCheckEvent("DOC");
    publish(context, page, check, "setup check");
    System.out.println("  The setup check was answered with " + check.getComalaSpaceSetupInfo());
    publish(context, page, new ComalaWorkflowsTransitionRequestEvent("DOC", page, WorkflowType.NONE, WorkflowType.COMALA), "transition request NONE to COMALA");
    publish(context, page, new ComalaWorkflowsChangeStateEvent("DOC", page, "done"), "change-state request to 'done'");
    publish(context, page, new WorkflowSpaceEvent(space), "workflow-changed event");

    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
    serve(context, port);
    System.out.println("Serving " + restUrl(port) + "report/DOC/allStates?os_username=alice (stop with Ctrl+C)");
    Thread.currentThread().join();
  }

  private static void publish(ApplicationContext context, Page page, Object event, String step) {
    context.getBean(EventPublisher.class).publish(event);
    ComalaDocumentManagementIntegrationManager platform = context.getBean(ComalaDocumentManagementIntegrationManager.class);
    System.out.printf("After the %s: platform page state %s, space states %s; Comala page state %s%n", step,
        platform.getWorkflowState(page), platform.getWorkflowStates(page.getSpaceKey()), context.getBean(StateService.class).getState(page));
  }

}

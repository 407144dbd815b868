/*
 * Serves a JSON list of the workflow states used in one Confluence space, for a GET on
 * report/{spaceKey}/allStates. The request resolves the space, checks that the current user may
 * view it, asks ComalaUtil for the space's states and maps each one to an id/text pair. All of
 * this runs inside one transaction callback.
 */
package com.k15t.scroll.versions.comalaworkflowsintegration.resources;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.comalatech.workflow.model.Workflow;
import com.k15t.scroll.platform.model.Permission;
import com.k15t.scroll.versions.comalaworkflowsintegration.ComalaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/report")
public class ComalaDocumentManagementResource {

    private final Logger logger = LoggerFactory.getLogger(getClass());

   @Autowired private ComalaUtil comalaUtil;

   @Autowired private PermissionManager permissionManager;

   @Autowired private SpaceManager spaceManager;

   @Autowired private TransactionTemplate transactionTemplate;


    @GET
    @Path("{spaceKey}/allStates")
    @Produces("application/json")
    public Response getComalaWorkflowStates(@PathParam("spaceKey") String spaceKey) {
        // The space lookup, the permission check and the state listing all run in this callback,
        // so exceptions thrown here end the request.
        return transactionTemplate.execute(() -> {
            logger.debug("Getting Comala workflow states in the '{}' space.", spaceKey);
            Space space = spaceManager.getSpace(spaceKey);
            // An unknown key raises IllegalArgumentException rather than returning an empty list.
            if (space == null) {
                throw new IllegalArgumentException("Space not found according to the given spaceKey '" + spaceKey + "'.");
            }
            checkPermissions(space, Permission.View);

            List<Map<String, String>> states = new ArrayList<>();
            // The output keeps the order of this list, and no duplicates are removed.
            List<Workflow.State> allStatesInSpace = comalaUtil.getAllStatesInSpace(spaceKey);
            for (Workflow.State workflowState : allStatesInSpace) {
                Map<String, String> state = new HashMap<>();
                // The id defaults to the state name and is overwritten below. For example, a
                // completed state named "Approved" yields id VERSIONS_FINAL_STATE and text
                // "Approved". Several completed states would therefore share one id.
                state.put("id", workflowState.getName());
                // states that complete the version are reported with the fixed id "done"
                if (workflowState.isVersionsCompleted()) {
                    state.put("id", ComalaUtil.VERSIONS_FINAL_STATE);
                }
                state.put("text", workflowState.getName());
                states.add(state);
            }
            CacheControl cacheControl = new CacheControl();
            // no-store keeps clients and proxies from caching a per-user, per-space answer.
            cacheControl.setNoStore(true);
            return Response.ok(states).cacheControl(cacheControl).build();
        });
    }


    private void checkPermissions(Space space, Permission permission) {
        ConfluenceUser remoteUser = AuthenticatedUserThreadLocal.get();
        // The check reads the user bound to the current request thread and tests Confluence's VIEW
        // permission on the space.
        if (!permissionManager.hasPermission(remoteUser, com.atlassian.confluence.security.Permission.VIEW, space)) {
            throw new SecurityException(String.format("User '%s' does not have '%s' permissions in the space '%s'.", remoteUser, permission.name(), space.getKey()));
        }
    }

}

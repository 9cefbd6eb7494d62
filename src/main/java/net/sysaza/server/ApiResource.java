package net.sysaza.server;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.InputStream;
import java.util.Set;

import net.sysaza.authentication.AccessHandler;
import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.authentication.JwtVersion;
import net.sysaza.authentication.SingleSignOnSetup;
import net.sysaza.autoscaling.AsyncServerHealthCheck;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.DataItemRequest;
import net.sysaza.dataaccess.DescribeTableEndpoint;
import net.sysaza.dataaccess.ModuleSettingsHandler;
import net.sysaza.dataaccess.NwDelete;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.NwInsert;
import net.sysaza.dataaccess.NwUpdate;
import net.sysaza.dataaccess.ProcessLogicBlockRequest;
import net.sysaza.dataaccess.S3Handler;
import net.sysaza.dataaccess.TreeTraverseHandler;
import net.sysaza.dataaccess.copyservice.CopyService;
import net.sysaza.dataaccess.logicblocks.LogicBlockSystemLibraryCall;
import net.sysaza.dataaccess.menus.Menus;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.debugging.DebugConstants;
import net.sysaza.debugging.DebugEndpointHandler;
import net.sysaza.debugging.LogicBlockDebugJobSubmission;
import net.sysaza.documentation.DataItemDocumentationGeneratorOpenAPI;
import net.sysaza.externalaccounts.NwExAccount;
import net.sysaza.externalaccounts.OAuthHandler;
import net.sysaza.externalaccounts.OAuthService;
import net.sysaza.messaging.impl.EmailNotificationService;
import net.sysaza.messaging.models.EmailNotification;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.reporting.printeradjustment.ReportPrinterAdjustment;
import net.sysaza.reporting.printeradjustment.ReportPrinterAdjustmentAsyncTaskProcessor;
import net.sysaza.reporting.printeradjustment.ReportPrinterAdjustmentExecutor;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.glassfish.grizzly.http.server.Request;

/**
 * The HTTP API. Log-in and refresh answer with the new tokens; every other call runs in the user
 * context of its bearer token, which is committed when the call ends without error and rolled
 * back otherwise, and answers with the context's buildReturnData.
 */
@Path("v1")
@Produces(MediaType.APPLICATION_JSON)
public class ApiResource {

    /**
     * Supplies the remote address that ips() passes to every access check.
     */
    @Context
    private Request request;

    /**
     * This is null when the header is absent. call() and passwordChange pass it on as an empty
     * string, while authenticate and refresh pass it unchanged.
     */
    @HeaderParam(HttpHeaders.AUTHORIZATION)
    private String authorization;

    /** The work of one call, in its user's context; returns the reply's Data. */
    private interface Work {
        /**
         * May return null. downloadAttachment and deleteAttachment do, so buildReturnData gets no
         * data.
         */
        Document run(NwContext nwCtx) throws NwException;
    }

    /** A log-in or refresh; returns the token it issued. */
    private interface Login {
        JwtTokenHandler run(String body) throws NwException;
    }

    /** Log-in with "Authorization: Basic"; the optional body (JSON) asks for a Zone or Lifecycle. */
    @POST
    @Path("Authenticate")
    public Response authenticate(String body) {
        // The log-in body is passed as the last-but-one argument, so a Zone or Lifecycle request
        // reaches the access check.
        return login(body, data -> AccessHandler.instance.hasAccess(authorization, false, false, ips(), false,
                data, JwtVersion.SEC_V2));
    }

    /** New tokens for "Authorization: Bearer" with the refresh token. */
    @POST
    @Path("Refresh")
    public Response refresh(String body) {
        return login(body, data -> {
            // Same check as authenticate except the second flag, so the header must carry the
            // refresh token.
            final JwtTokenHandler token = AccessHandler.instance.hasAccess(authorization, true, false, ips(),
                    false, data, JwtVersion.SEC_V2);
            // Runs only after the check accepted the token. Any exception yields 401 and no new
            // tokens.
            AccessHandler.instance.refreshToken(token, data);
            return token;
        });
    }

    /**
     * Sets the bearer's own password (body: Password) and answers new tokens; the one call that takes
     * the limited token of a user who must change a temporary password, whose new tokens are full ones.
     */
    @POST
    @Path("PasswordChange")
    public Response passwordChange(String body) {
        return login(body, data -> {
            // The third flag is the only difference from call(), and it is what admits the limited
            // token.
            final JwtTokenHandler token = AccessHandler.instance.hasAccess(StringUtils.defaultString(authorization), false, true,
                    ips(), false, data, JwtVersion.SEC_V2);
            // The password is set before the token changes. If this throws, login answers 401 and
            // nothing further is issued.
            AuthenticationHandler.resetPassword(token.getUser(), parse(data).getString("Password"));
            // Only a limited token is turned into a full one. A full token keeps its type and is
            // just refreshed.
            if (token.getPwdChange()) {
                token.setType(false);
                token.setPwdChange(false);
            }
            AccessHandler.instance.refreshTokenPassReset(token, data);
            return token;
        });
    }

    /** The records of a table that the query parameters select (field values, limit, offset, sort, fields). */
    @GET
    @Path("data/{table}")
    public Response fetch(@PathParam("table") String table, @Context UriInfo uriInfo) {
        return call(nwCtx -> {
            // Closing the fetch inside the work means it ends before run commits or rolls back the
            // context.
            try (NwFetch fetch = new NwFetch(nwCtx, table)) {
                return new Document("records", fetch.setQuery(uriInfo).fetch().getjsonDataList());
            }
        });
    }

    @GET
    @Path("data/{table}/{id}")
    public Response fetchOne(@PathParam("table") String table, @PathParam("id") String id) {
        return call(nwCtx -> {
            try (NwFetch fetch = new NwFetch(nwCtx, table)) {
                return fetch.setQuery(id).fetch().getjsonData();
            }
        });
    }

    @POST
    @Path("data/{table}")
    public Response insert(@PathParam("table") String table, String body) {
        return call(nwCtx -> {
            final NwInsert insert = new NwInsert(nwCtx, table, parse(body));
            insert.insert();
            return insert.getInsertDoc();
        });
    }

    @PUT
    @Path("data/{table}/{id}")
    public Response update(@PathParam("table") String table, @PathParam("id") String id, String body,
            @HeaderParam("nwLastModifiedDate") String lastModified) {
        // lastModified is null when the nwLastModifiedDate header is absent.
        return call(nwCtx -> new NwUpdate(nwCtx, table, id, parse(body), lastModified, null).update().getUpdateDoc());
    }

    /** Updates the records that the query parameters select; with _upsert=1 inserts the body when none matches. */
    @PUT
    @Path("data/{table}")
    public Response updateQuery(@PathParam("table") String table, @Context UriInfo uriInfo, String body,
            @HeaderParam("nwLastModifiedDate") String lastModified) {
        return call(nwCtx -> new NwUpdate(nwCtx, table, uriInfo, parse(body), lastModified, null).update().getUpdateDoc());
    }

    @DELETE
    @Path("data/{table}/{id}")
    public Response delete(@PathParam("table") String table, @PathParam("id") String id) {
        return call(nwCtx -> new Document("DeletedRows", new NwDelete(nwCtx, table, id, null).delete().getDeletedRows()));
    }

    /** The table's definition with its described fields. */
    @GET
    @Path("describe/{table}")
    public Response describe(@PathParam("table") String table) {
        return call(nwCtx -> DescribeTableEndpoint.getTableInfo(nwCtx, table).getDataDocument());
    }

    /** A field's data item with its best synonym for the SystemGroup, ProductModule and ApplicationName given. */
    @GET
    @Path("dataitems/{field}")
    public Response dataItem(@PathParam("field") String field, @Context UriInfo uriInfo) {
        return call(nwCtx -> DataItemRequest.fetchSingleDataItem(nwCtx, field, query(uriInfo, "SystemGroup"),
                query(uriInfo, "ProductModule"), query(uriInfo, "ApplicationName")));
    }

    /** The data items of the fields given (Field, repeated), keyed by field. */
    @GET
    @Path("dataitems")
    public Response dataItems(@Context UriInfo uriInfo) {
        // get returns null when no Field parameter is given.
        return call(nwCtx -> DataItemRequest.fetchMultipleDataItems(nwCtx, uriInfo.getQueryParameters().get("Field"),
                query(uriInfo, "SystemGroup"), query(uriInfo, "ProductModule"), query(uriInfo, "ApplicationName")));
    }

    /** The rows from a node of a relational table up through its parents to the root. */
    @GET
    @Path("tree/{table}/{node}")
    public Response tree(@PathParam("table") String table, @PathParam("node") String node) {
        return call(nwCtx -> new Document("records", new TreeTraverseHandler().fetch(nwCtx, table, node)));
    }

    /** The menus (query: MenuFamily, Search, limit, offset), or with ApplicationName that application's entry point. */
    @GET
    @Path("menus")
    public Response menus(@Context UriInfo uriInfo) {
        return call(nwCtx -> new Document("records", new Menus().getMenuRoutesMap(nwCtx, uriInfo.getQueryParameters())));
    }

    /** The menu families the user may open (AllowedFamilies). */
    @GET
    @Path("menus/families")
    public Response menuFamilies() {
        return call(nwCtx -> {
            final Menus menus = new Menus();
            menus.getMenuRoutesFamilies(nwCtx);
            return Document.parse(menus.getData());
        });
    }

    /** The module settings of a settings table (query: Type GLOBAL or ORG, and OrgId for ORG). */
    @GET
    @Path("settings/{table}")
    public Response settings(@PathParam("table") String table, @Context UriInfo uriInfo) {
        return call(nwCtx -> new ModuleSettingsHandler(true).fetchSettings(nwCtx, table, uriInfo.getQueryParameters()));
    }

    /** Copies a record of an application's table, with its details; answers the copy's nwId. */
    @POST
    @Path("copy/{application}/{id}")
    public Response copy(@PathParam("application") String application, @PathParam("id") String id) {
        return call(nwCtx -> {
            final CopyService copy = CopyService.getService();
            // Validates the copy request and gets the detail set that executeCopy copies along
            // with the record.
            final Set<String> details = copy.validateCopyRequest(nwCtx, null, application, null);
            final String copyId = copy.executeCopy(nwCtx, null, application, id, details, false, null);
            // The Nate container is committed here, before run commits the user context.
            NateService.getService().getContainer(nwCtx).commitContainer(nwCtx);
            return new Document("nwId", copyId);
        });
    }

    /** The attachments of a record (in the zone's S3 store). */
    @GET
    @Path("attachments/{table}/{id}")
    public Response attachments(@PathParam("table") String table, @PathParam("id") String id) {
        return call(nwCtx -> new Document("records", S3Handler.getListing(nwCtx, nwCtx.getZoneData(), nwCtx.getTenant(), table, id)));
    }

    /** One attachment's description. */
    @GET
    @Path("attachments/{table}/{id}/{name}")
    public Response attachment(@PathParam("table") String table, @PathParam("id") String id, @PathParam("name") String name) {
        return call(nwCtx -> new Document("records", S3Handler.getAttachment(nwCtx, table, id, name)));
    }

    /** One attachment's content. */
    @GET
    @Path("attachments/{table}/{id}/{name}/content")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadAttachment(@PathParam("table") String table, @PathParam("id") String id,
            @PathParam("name") String name) {
        // A one-element array, because the lambda may only capture effectively final locals. It
        // stays null unless the read completes.
        final byte[][] content = new byte[1][];
        final Response reply = call(nwCtx -> {
            try (InputStream in = S3Handler.downloadAttachment(nwCtx.getZoneData(), nwCtx.getTenant(), table, id, name)) {
                content[0] = in.readAllBytes();
            } catch (java.io.IOException ex) {
                // Wraps the IOException so it fits Work's signature. run then answers 400 and
                // rolls back.
                throw NwException.checkException(ex);
            }
            // The JSON reply built from this null is discarded when the bytes were read.
            return null;
        });
        // Null content means the token was refused or the work failed, so the JSON error reply
        // goes out instead of bytes.
        return content[0] == null ? reply : Response.ok(content[0]).build();
    }

    @DELETE
    @Path("attachments/{table}/{id}/{name}")
    public Response deleteAttachment(@PathParam("table") String table, @PathParam("id") String id, @PathParam("name") String name) {
        return call(nwCtx -> {
            S3Handler.deleteFromS3(nwCtx, table, id, name);
            return null;
        });
    }

    /**
     * Queues the printer adjustment (ReportExecutionId, ReportAdjustmentOffsetX, ReportAdjustmentOffsetY) of a
     * report execution's PDF; answers the adjustment record.
     */
    @POST
    @Path("report/printeradjustment")
    public Response printerAdjustment(String body) {
        return call(nwCtx -> {
            final ReportPrinterAdjustment.ReportPrinterAdjustmentRequest request = NwDataUtils.documentToObject(
                    ReportPrinterAdjustment.ReportPrinterAdjustmentRequest.class, parse(body));
            // Must precede submit. If the check throws, nothing is queued and the context rolls
            // back.
            ReportPrinterAdjustmentExecutor.performSecurityCheckAndPopulateReportFields(nwCtx, request);
            return NwDataUtils.objectToDocument(new ReportPrinterAdjustmentAsyncTaskProcessor().submit(nwCtx, request));
        });
    }

    /**
     * The OpenAPI schema of a table's records (its system fields read-only), described for the SystemGroup,
     * ProductModule and ApplicationName given.
     */
    @GET
    @Path("openapi/{table}")
    public Response openApi(@PathParam("table") String table, @Context UriInfo uriInfo) {
        return call(nwCtx -> {
            final DataItemDocumentationGeneratorOpenAPI generator = new DataItemDocumentationGeneratorOpenAPI(
                    query(uriInfo, "SystemGroup"), query(uriInfo, "ProductModule"), query(uriInfo, "ApplicationName"));
            final Set<String> systemFields = DataItemDocumentationGeneratorOpenAPI.getMainSystemFields();
            final Document properties = new Document();
            // One schema property for each data item of the table, keyed by its name. Items named
            // in getMainSystemFields are flagged.
            for (DataDictBuilder item : BdmProcessor.createBdmProcessor(nwCtx, table).getDataList()) {
                properties.put(item.getName(), generator.generateDataItemDocumentation(nwCtx, item,
                        systemFields.contains(item.getName()), false, false));
            }
            return new Document("type", "object").append("properties", properties);
        });
    }

    /** Runs a logic block on the record of a table given in the body. */
    @POST
    @Path("logicblock/{table}/{name}")
    public Response logicBlock(@PathParam("table") String table, @PathParam("name") String name, String body) {
        return call(nwCtx -> ProcessLogicBlockRequest.callLogicBlockDirect(nwCtx, name, table, body)
                .buildReturnDataDocument(nwCtx, table));
    }

    /** Calls a system library method with the body as its document. */
    @POST
    @Path("syslib/{type}")
    public Response systemLibrary(@PathParam("type") String type, String body) {
        return call(nwCtx -> LogicBlockSystemLibraryCall.callDocumentLibraryFunction(type, nwCtx, parse(body)));
    }

    /** Queues a debug run of the logic block the body names (LogicBlock) on its record; answers the debug session. */
    @POST
    @Path("debug/logicblock/{table}")
    public Response debugLogicBlock(@PathParam("table") String table, String body) {
        return call(nwCtx -> new Document(DebugConstants.DEBUG_SESSION,
                LogicBlockDebugJobSubmission.submitDebugBatchRequest(nwCtx, parse(body), table)));
    }

    /** A debugger message (MessageType, DebugSession ...) to a debug session; answers its reply. */
    @POST
    @Path("debug")
    public Response debug(String body) {
        return call(nwCtx -> {
            final DebugEndpointHandler handler = new DebugEndpointHandler(nwCtx, parse(body));
            handler.processRequest();
            return handler.getResults();
        });
    }

    /**
     * A delivery, bounce or complaint notice for an email the server sent; the notice names its
     * tenant, zone and user, so it carries no token.
     */
    @PATCH
    @Path("internal/EmailNotification")
    public Response emailNotification(String body) {
        // No token and no user context, so any failure, including unparsable JSON, becomes a 400
        // with the error list.
        try {
            EmailNotificationService.process(NwDataUtils.documentToObject(EmailNotification.class, parse(body)));
            return Response.noContent().build();
        } catch (Exception ex) {
            return reply(Response.Status.BAD_REQUEST, errors(NwException.checkException(ex)));
        }
    }

    /**
     * The sign-on request of a tenant's domain (TenantDomain, or an entity id DOMAIN...nwTENANT): the
     * identity provider's url, the deflated and encoded AuthnRequest (saml) and its binding (HTTP).
     */
    @GET
    @Path("sso/{domain}")
    public Response signOnRequest(@PathParam("domain") String domain) {
        try {
            final SingleSignOnSetup sso = new SingleSignOnSetup();
            // No user context is built here, so the reply is wrapped in Data directly instead of
            // through buildReturnData.
            return reply(Response.Status.OK, new Document("Data", sso.generateAuthnRequest(sso.querySamlMetadata(domain))));
        } catch (Exception ex) {
            return reply(Response.Status.BAD_REQUEST, errors(NwException.checkException(ex)));
        }
    }

    /** Log-in by the identity provider's form post of a SAMLResponse (the assertion consumer). */
    @POST
    @Path("sso")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response signOn(String body) {
        // This overload takes the form body in place of the Authorization header. Its tokens are
        // returned like any log-in.
        return login(body, data -> AccessHandler.instance.hasAccess(data, ips(), JwtVersion.SEC_V2));
    }

    /** The server's health check (no token): 204, or 503 with the reason. */
    @GET
    @Path("internal/health")
    public Response health() {
        try {
            AsyncServerHealthCheck.execute();
            return Response.noContent().build();
        } catch (Exception ex) {
            return reply(Response.Status.SERVICE_UNAVAILABLE, errors(NwException.checkException(ex)));
        }
    }

    /**
     * The zone's OAuth server for linking a user's external account (OAuthHandler), at ZoneProxyHost
     * + "/oauth" beside v1; both answer an HTML page. GET is the OAuth provider's redirect with the
     * code, the state ("Bearer" and the user's access token, as getOAuthUrlInfo gives it) and the
     * service (the redirect address's own parameter): it bounces the code to the user's zone's
     * OAuth server. POST is that bounce ({code, service}, with the user's token): the code is
     * exchanged for the account's refresh token, which is linked to the user.
     */
    @Path("/oauth")
    @Produces(MediaType.TEXT_HTML)
    public static class OAuth {

        @Context
        private Request request;

        @HeaderParam(HttpHeaders.AUTHORIZATION)
        private String authorization;

        /**
         * Returns the HTML page sent on success.
         */
        private interface Step {
            String run(NwContext nwCtx, OAuthHandler handler) throws NwException;
        }

        @GET
        public Response redirect(@QueryParam("code") String code, @QueryParam("state") String state,
                @QueryParam("service") String service) {
            // GET has no Authorization header. The state parameter holds the "Bearer" token, so it
            // serves as the credential.
            return page(state, service, (nwCtx, handler) -> handler.bounceOAuthServers(handler.getUsersOAuthServerUrl(), code));
        }

        @POST
        public Response link(String body) {
            final Document params = parse(body);
            return page(authorization, params.getString("service"), (nwCtx, handler) -> {
                // The code is exchanged first. The account is linked only if the exchange did not
                // throw.
                handler.linkAccount(handler.exchangeCodeForRefreshToken(params.getString("code"), new NwExAccount(nwCtx)));
                return OAuthHandler.buildHTMLMessage(handler.getSuccessHTML());
            });
        }

        private Response page(String auth, String service, Step step) {
            // A missing state or header becomes an empty string. A missing service is likewise
            // passed as empty.
            try (NwUserContext nwCtx = new NwUserContextBuilder(AccessHandler.instance.hasAccess(StringUtils.defaultString(auth),
                    false, false, new String[] {request.getRemoteAddr()}, false, "", JwtVersion.SEC_TBD)).build()) {
                final OAuthHandler handler = new OAuthHandler(nwCtx);
                handler.setOAuthService(OAuthService.getOAuthService(StringUtils.defaultString(service)));
                final String page = step.run(nwCtx, handler);
                // Commits only after the step returned. On any exception the context is closed
                // uncommitted and a 400 HTML error page is answered.
                nwCtx.commit();
                return Response.ok(page).build();
            } catch (Exception ex) {
                return Response.status(Response.Status.BAD_REQUEST).entity(OAuthHandler.buildHTMLMessage(OAuthHandler.getErrorHTML(ex)))
                        .build();
            }
        }
    }

    private Response login(String body, Login login) {
        final JwtTokenHandler token;
        try {
            // A blank body becomes "{}", so log-in data always reaches the checks as a JSON
            // object.
            token = login.run(StringUtils.defaultIfBlank(body, "{}"));
        } catch (Exception ex) {
            // Every log-in failure is a 401, including a rejected new password in passwordChange.
            return reply(Response.Status.UNAUTHORIZED, errors(NwException.checkException(ex)));
        }
        // The reply runs in the context of the token just issued, so its Data holds AccessToken
        // and RefreshToken through buildReturnData.
        return run(token, nwCtx -> new Document("AccessToken", token.getToken())
                .append("RefreshToken", token.getRefreshToken()));
    }

    private Response call(Work work) {
        final JwtTokenHandler token;
        try {
            // Any failure of the check is a 401, answered before a context exists.
            token = AccessHandler.instance.hasAccess(StringUtils.defaultString(authorization), false, false, ips(),
                    false, "", JwtVersion.SEC_TBD);
        } catch (Exception ex) {
            return reply(Response.Status.UNAUTHORIZED, errors(NwException.checkException(ex)));
        }
        return run(token, work);
    }

    /**
     * Status rules: 200 after commit, or after rollback when only reported errors occurred. 400
     * when the work throws. 500 when the context cannot be built or closed.
     */
    private static Response run(JwtTokenHandler token, Work work) {
        try (NwUserContext nwCtx = new NwUserContextBuilder(token).build()) {
            try {
                final Document data = work.run(nwCtx);
                // Only messages flagged as errors force a rollback; others leave the commit in
                // place. The reply stays 200 either way, with the errors in it.
                if (nwCtx.getErrorDoc().stream().anyMatch(FormattedErrorMessage::isError)) {
                    nwCtx.rollback("errors reported");
                } else {
                    nwCtx.commit();
                }
                return reply(Response.Status.OK, nwCtx.buildReturnData(data, null));
            } catch (Exception ex) {
                final NwException nwEx = NwException.checkException(ex);
                NwServerLogger.info(() -> "Request failed: " + nwEx.getMessage(), nwEx);
                // Roll back before building the reply, so the work's changes are not kept once the
                // reply carries the exception.
                nwCtx.rollback(nwEx.getMessage());
                return reply(Response.Status.BAD_REQUEST, nwCtx.buildReturnData(null, nwEx));
            }
        } catch (Exception ex) {
            // Reached when building or closing the context throws. A failing close replaces a
            // reply already built with this 500.
            return reply(Response.Status.INTERNAL_SERVER_ERROR, errors(NwException.checkException(ex)));
        }
    }

    private String[] ips() {
        // Access checks take a list of addresses; here it always holds one.
        return new String[] {request.getRemoteAddr()};
    }

    private static String query(UriInfo uriInfo, String name) {
        // Null when the parameter is absent; the first value is used when it repeats.
        return uriInfo.getQueryParameters().getFirst(name);
    }

    private static Document parse(String body) {
        // A blank body gives an empty document. A non-JSON body throws, which the caller's
        // handling turns into its error reply.
        return StringUtils.isBlank(body) ? new Document() : Document.parse(body);
    }

    /** The reply of a call that failed before it had a context. */
    private static Document errors(NwException ex) {
        // Uses the default locale, as no user context exists to supply one.
        return new Document("ErrorMessages", ex.getMessageList(NwConstants.DEFAULT_LOCALE).stream()
                .map(FormattedErrorMessage::toEndpointContractDocument).toList());
    }

    private static Response reply(Response.Status status, Document doc) {
        // The entity is the JSON text, so the client sees the document exactly as built.
        return Response.status(status).entity(doc.toJson()).build();
    }
}

package net.sysaza.callouts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * External endpoints: an order endpoint configured as metadata (URL, headers, request mapping,
 * response set, token authentication through a token creation endpoint) is called by a logic block
 * through the program against an HTTP server on this machine, and its answer is mapped back into the
 * record. Error answers are mapped, dropped, tried again or answered with a new session; endpoints
 * authenticated by a JSON web token or an OAuth 2.0 access token send it.
 */
class ExternalEndpointTest {

    /**
     * The same table is the request schema of every order endpoint and the response schema of
     * their answers, so mapped answers land in its CallStatus field.
     */
    private static final String ORDERS = "CallOrders";
    /** The requests the server got: "METHOD path Authorization X-Call-Order body". */
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /**
     * Flips once per test run, so only the first RENEW call gets 401; any later RENEW call is
     * accepted straight away.
     */
    private static final AtomicBoolean REFUSED = new AtomicBoolean();
    private static final String JWT_SECRET = "call-secret-of-the-order-endpoint-signing";
    /**
     * Counts every /token call across all tests; callsAnEndpointAndMapsItsAnswer reads it
     * afterwards, so it relies on its order's token being the last one issued.
     */
    private static final AtomicInteger TOKENS = new AtomicInteger();
    private static HttpServer server;

    /** Calls the endpoint CallEndpoint with the record; its first answer's status (or "none") goes into CallStatus. */
    public static class PlaceOrder extends LogicBlockBase {
        @Override
        public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException {
            final Document record = in.getInputRecordData();
            // The record goes in as a one-element list; only the first answer is read back.
            final List<Document> answer = LogicBlockRunTimeHelpers.callExternalEndPoint(getNwContext(), record.getString("CallEndpoint"),
                    List.of(record));
            // An empty answer list becomes "none"; the errorAnswers test expects this for an
            // answer code with no response row.
            record.put("CallStatus", answer.isEmpty() ? "none" : answer.get(0).getString("CallStatus"));
            return new LogicBlockOutputDefault.Builder().setOutputRecordData(record).setOutputRecordAltered(true).build();
        }
    }

    /**
     * The test's server: /token issues T-1, T-2 ...; /orders/{no} accepts the order, except BAD
     * (rejected, 422), BOOM (500), FLAKY (503 on every other call) and RENEW (401 the first time).
     */
    private static void answer(HttpExchange exchange) throws IOException {
        // The body is read in full before replying, so the request is recorded whole.
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final String path = exchange.getRequestURI().getPath();
        final String token = exchange.getRequestHeaders().getFirst("Authorization");
        // A missing header is recorded as "null" and an empty body as nothing after the last
        // space; the expected "POST /token null null " depends on both.
        REQUESTS.add(exchange.getRequestMethod() + " " + path + " " + token + " " + exchange.getRequestHeaders().getFirst("X-Call-Order")
                + " " + body);
        final int status = switch (path) {
            case "/orders/BAD" -> 422;
            case "/orders/BOOM" -> 500;
            // The request is already in REQUESTS when this counts, so the first FLAKY call counts
            // 1 (503) and the second counts 2 (200). The count only resets when a test clears
            // REQUESTS.
            case "/orders/FLAKY" -> REQUESTS.stream().filter(r -> r.contains(path)).count() % 2 == 1 ? 503 : 200;
            case "/orders/RENEW" -> REFUSED.compareAndSet(false, true) ? 401 : 200;
            case "/signed/A1" -> signed(token) ? 200 : 401;
            case "/oauth/A1" -> "Bearer O-1".equals(token) ? 200 : 401;
            default -> 200;
        };
        // /token falls to the default 200, and its token sits at $.access.token, the path that
        // CallToken's configuration reads.
        final String reply = path.equals("/token") ? "{\"access\": {\"token\": \"T-" + TOKENS.incrementAndGet() + "\"}}"
                : status == 200 ? "{\"result\": {\"status\": \"accepted\"}}" : "{\"error\": \"rejected\"}";
        final byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Whether the bearer token is a JWT with the test's key id and subject, signed (HS256) with its secret. */
    private static boolean signed(String bearer) {
        try {
            // A null bearer, a token without three dot-separated parts, bad base64 or a missing
            // kid or sub all throw, and the catch turns that into false (401).
            final String[] parts = bearer.substring("Bearer ".length()).split("\\.");
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(JWT_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            final Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            // The signature is checked over "header.payload" as sent, using unpadded base64url as
            // compact JWTs require.
            return base64.encodeToString(mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8))).equals(parts[2])
                    && Document.parse(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8)).get("kid").equals("call")
                    && Document.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).get("sub").equals("orders");
        } catch (GeneralSecurityException | RuntimeException ex) {
            return false;
        }
    }

    /** An order endpoint: POST to the path with the order number, the quantity mapped into the body, the answers mapped back. */
    private static Document endpoint(String name, String url) {
        // Two attempts are enough for FLAKY: 503 on the first and 200 on the second. A code with
        // no retry flag is tried only once.
        return new Document("EndpointName", name).append("Lifecycle", "base").append("EndpointVerb", "POST").append("EndpointURL", url)
                .append("RequestTableSchema", ORDERS).append("EndpointHeaders", List.of(new Document("EndpointKey", "Authorization")
                        .append("ValueType", "Bearer Token"), new Document("EndpointKey", "X-Call-Order").append("EndpointValue", "CallOrderNo")
                        .append("ValueType", "Field")))
                .append("EndpointRequestFieldMap", List.of(new Document("SchemaField", "CallQty").append("JSONPath", "$.order.qty")
                        .append("RequestMappingType", "Field")))
                .append("EndpointResponseName", "CallOrderAnswers").append("MaximumAttempts", 2).append("DelayBetween", 10);
    }

    @BeforeAll
    static void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the URL is built from the bound port after
        // start.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ExternalEndpointTest::answer);
        server.start();
        final String url = "http://localhost:" + server.getAddress().getPort();

        TestServer.start();
        TestData.table(ORDERS, "Tenant", "Main", "CallOrderNo,CallQty:Number,CallStatus", null);
        TestData.handThrownBlock("CallPlaceOrder", ORDERS, "TRANS", PlaceOrder.class);
        TestData.put("core", "EndpointConfig", "EndpointName", new Document("EndpointName", "CallToken").append("Lifecycle", "base")
                .append("EndpointType", "Token Creation").append("EndpointVerb", "POST").append("EndpointURL", url + "/token")
                .append("JSONPath", "$.access.token"));
        TestData.put("core", "EndpointConfig", "EndpointName", endpoint("CallPlaceOrder", url + "/orders/{CallOrderNo}")
                .append("EndpointTokenGenerator", "CallToken"));
        // Signed by a JSON web token of the record CallJwt; CallUnsigned names no such record.
        for (String name : List.of("CallSigned", "CallUnsigned")) {
            TestData.put("core", "EndpointConfig", "EndpointName", endpoint(name, url + "/signed/{CallOrderNo}")
                    .append("EndpointAuthNType", "JSON Web Token").append("EndpointJWToken", name.equals("CallSigned") ? "CallJwt" : "CallNoJwt"));
        }
        TestData.put("core", "EndpointConfig", "EndpointName", endpoint("CallOAuth", url + "/oauth/{CallOrderNo}")
                .append("EndpointAuthNType", "OAuth 2.0").append("EndpointOAuthConfig", "CallOAuth"));
        TestData.put("core", "OAuthConfig", "OAuthName", new Document("OAuthName", "CallOAuth").append("Lifecycle", "base")
                .append("OAuthGrantType", "client_credentials").append("OAuthAccessToken", "O-1"));
        TestData.put("core", "EndpointJWTokens", "TokenName", new Document("TokenName", "CallJwt").append("Lifecycle", "base")
                .append("ReusableToken", false).append("JWTSecret", JWT_SECRET).append("JWTAlgorithm", "HmacSHA256")
                .append("JWTHeaders", List.of(new Document("JWTHeaderName", "kid").append("JWTValueType", "Constant")
                        .append("JWTHeaderValue", new Document("dataItemValue", "call"))))
                .append("JWTClaims", List.of(new Document("JWTClaimName", "sub").append("JWTValueType", "Constant")
                        .append("JWTClaimValue", new Document("dataItemValue", "orders")))));
        TestData.put("core", "EndpointResponse", "EndpointResponseName", new Document("EndpointResponseName", "CallOrderAnswers")
                .append("Lifecycle", "base").append("ResponseTableSchema", ORDERS));
        // The response codes are inserted rather than put, so rows left by earlier runs are
        // removed first to avoid duplicates.
        TestData.sql("DELETE FROM core.endpointresponsecode WHERE nwData->>'EndpointResponseName' = 'CallOrderAnswers'");
        // Answers mapped into CallStatus: 200 and 4xx; 401 asks for a new session, 503 for another attempt.
        for (String[] code : new String[][] {{"200", "$.result.status"}, {"4xx", "$.error"}, {"401", "$.error"}, {"503", "$.error"}}) {
            // There is no row for 500, so BOOM's answer maps nothing and the block sees no answer.
            // 401 and 503 also match "4xx"/"5xx"-style handling only through their own rows here.
            TestData.sql("INSERT INTO core.endpointresponsecode VALUES (uuid_generate_v1(), ?::jsonb, NULL, '_base', now(), 'setup',"
                    + " now(), 'setup', '00000000-0000-0000-0000-000000000000')", new Document("EndpointResponseName", "CallOrderAnswers")
                    .append("Lifecycle", "base").append("ResponseCodeText", code[0])
                    .append("RetryAuthentication", code[0].equals("401")).append("RetryEndpoint", code[0].equals("503"))
                    .append("EndpointResponseFieldMap", List.of(new Document("SchemaField", "CallStatus").append("JSONPath", code[1])
                            .append("ResponseMappingType", "Field"))).toJson());
        }
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    private static String order(String orderNo) throws Exception {
        return order("CallPlaceOrder", orderNo).get("Data", Document.class).getString("CallStatus");
    }

    private static Document order(String endpoint, String orderNo) throws Exception {
        return TestServer.call(200, "POST", "logicblock/" + ORDERS + "/CallPlaceOrder", new Document("CallOrderNo", orderNo)
                .append("CallQty", 3).append("CallEndpoint", endpoint).toJson());
    }

    @Test
    void callsAnEndpointAndMapsItsAnswer() throws Exception {
        REQUESTS.clear();
        // Each test clears REQUESTS so that it asserts on its own requests only.
        assertEquals("accepted", order("A1"));
        // A session token from the token creation endpoint; the order number in the URL and a
        // header, its quantity at the request mapping's path.
        assertEquals(List.of("POST /token null null ", "POST /orders/A1 Bearer T-" + TOKENS.get() + " A1 {\"order\": {\"qty\": 3}}"), REQUESTS);
    }

    @Test
    void errorAnswers() throws Exception {
        REQUESTS.clear();
        // A mapped error answer; an unmapped one, tried once, leaves the block no answer.
        assertEquals("rejected", order("BAD"));
        assertEquals("none", order("BOOM"));
        // Another attempt after an answer asking for one; a new session after one refusing the token.
        assertEquals("accepted", order("FLAKY"));
        assertEquals("accepted", order("RENEW"));
        // Every block call fetches a new session token first. FLAKY's retry reuses that token,
        // while RENEW fetches another token before its second call.
        assertEquals(List.of("/token", "/orders/BAD", "/token", "/orders/BOOM", "/token", "/orders/FLAKY",
                "/orders/FLAKY", "/token", "/orders/RENEW", "/token", "/orders/RENEW"), REQUESTS.stream().map(r -> r.split(" ")[1]).toList());
    }

    @Test
    void signedAndOAuthTokens() throws Exception {
        // The server accepts the order only with the token of CallJwt (its key id, subject and signature),
        // or with the access token kept on the OAuth configuration.
        assertEquals("accepted", order("CallSigned", "A1").get("Data", Document.class).getString("CallStatus"));
        assertEquals("accepted", order("CallOAuth", "A1").get("Data", Document.class).getString("CallStatus"));
        // The error names the JWT record that CallUnsigned points to and that does not exist.
        final Document unsigned = order("CallUnsigned", "A1").getList("ErrorMessages", Document.class).get(0);
        assertTrue(unsigned.getString("ErrorMessage").contains("CallNoJwt"), unsigned.toJson());
    }
}

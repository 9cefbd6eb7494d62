/*
 * Stand-in for the Plivo SMS service behind com.plivo:plivo-java's Plivo.init (the zone's SMS
 * servers whose name holds "plivo"): no Plivo is reachable here, so init gives the library's own
 * client (the account id must have Plivo's form, "MA" and 18 more characters) an HTTP client whose
 * every request is answered in this process: a message sent is appended, with its new message id,
 * "plivo", its destination and its text, to sms.log in the folder of the setting StandInFolder (see
 * net.sysaza.standins.StandInRecord), where the user reads the code that was sent, and answered as
 * Plivo answers (202, the message uuid). Only init and the client the library reads are kept.
 */
package com.plivo.api;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.sysaza.standins.StandInRecord;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.bson.Document;

public class Plivo {

    private static PlivoClient plivoInstance;

    public static synchronized void init(String authId, String authToken) {
        // authToken is handed to the client but never checked here, unlike Plivo, which refuses a
        // request with a wrong token.
        plivoInstance = new PlivoClient(authId, authToken, new OkHttpClient.Builder().addInterceptor(chain -> {
            final Buffer body = new Buffer();
            chain.request().body().writeTo(body);
            final Document message = Document.parse(body.readUtf8());
            final String id = UUID.randomUUID().toString();
            StandInRecord.append("sms.log", id + " plivo " + message.getString("dst") + " " + message.getString("text"));
            return answer(chain.request(), new Document("api_id", UUID.randomUUID().toString())
                    .append("message", "message(s) queued").append("message_uuid", List.of(id)));
        }));
    }

    private static Response answer(okhttp3.Request request, Document reply) throws IOException {
        return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(202).message("Accepted")
                .body(ResponseBody.create(MediaType.parse("application/json"), reply.toJson())).build();
    }

    public static PlivoClient getClient() {
        return plivoInstance;
    }
}

/*
 * Stand-in for Google's servers behind com.google.api-client's GoogleNetHttpTransport (Gmail and
 * Google's OAuth token server, which the server reaches through the transport this class makes and,
 * for the code exchange, through the stand-in GoogleAuthorizationCodeTokenRequest): no Google server
 * is reachable here, so newTrustedTransport() returns one transport shared by the process that
 * answers every request itself, whatever its address, and keeps the mailboxes in memory.
 * - The token server ("/token"): as this machine has no consent page, an authorization code is the
 *   address of the Google account that consents (e.g. alice@example.com); it is exchanged for a new
 *   refresh token of that account, and a refresh token for a new access token; anything else is
 *   invalid_grant.
 * - Gmail (gmail/v1/users/me/...; an access token's account, else 401): the profile; messages sent
 *   (the raw MIME message, in the thread named when the account has it, labelled SENT), listed
 *   (the query's "label:NAME" terms select), read, and modified (labels added and removed);
 *   threads; labels listed and created (INBOX, SENT and UNREAD are the system labels).
 * Each message sent is also written as gmail/ACCOUNT/MESSAGE-ID.eml in the folder of the setting
 * StandInFolder (see net.sysaza.standins.StandInRecord).
 */
package com.google.api.client.googleapis.javanet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyMessageRequest;
import com.google.api.services.gmail.model.Profile;
import com.google.api.services.gmail.model.Thread;

import net.sysaza.standins.StandInRecord;

public final class GoogleNetHttpTransport {

    private static final HttpTransport GOOGLE = new Google();

    private GoogleNetHttpTransport() {
    }

    /**
     * Returns the same shared transport on every call and declares no checked exceptions, whereas
     * the library's newTrustedTransport builds a new NetHttpTransport each time, one that trusts
     * Google's certificates and sends requests over the network, and declares
     * GeneralSecurityException and IOException.
     */
    public static HttpTransport newTrustedTransport() {
        return GOOGLE;
    }

    /** A Gmail account: its address, labels by id and messages by id. */
    private static final class Mailbox {
        private final String address;
        private final Map<String, Label> labels = new ConcurrentHashMap<>();
        private final Map<String, Message> messages = new ConcurrentHashMap<>();

        private Mailbox(String address) {
            this.address = address;
            for (String system : List.of("INBOX", "SENT", "UNREAD")) {
                labels.put(system, new Label().setId(system).setName(system).setType("system"));
            }
        }
    }

    private static final class Google extends HttpTransport {

        private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
        private final Map<String, Mailbox> accounts = new ConcurrentHashMap<>();
        private final Map<String, Mailbox> refreshTokens = new ConcurrentHashMap<>();
        private final Map<String, Mailbox> accessTokens = new ConcurrentHashMap<>();

        @Override
        protected LowLevelHttpRequest buildRequest(String method, String url) {
            return new MockLowLevelHttpRequest(url) {
                @Override
                public LowLevelHttpResponse execute() throws IOException {
                    final GenericUrl address = new GenericUrl(url);
                    final String body = getContentAsString();
                    if (address.getRawPath().endsWith("/token")) {
                        return token(form(body));
                    }
                    final Mailbox mailbox = accessTokens.get(String.valueOf(getFirstHeaderValue("authorization"))
                            .replace("Bearer ", ""));
                    if (mailbox == null) {
                        return answer(401, new GenericJson().set("error", "invalid access token"));
                    }
                    final List<String> path = Arrays.asList(address.getRawPath().replaceFirst(".*/gmail/v1/users/me/", "").split("/"));
                    return gmail(mailbox, method, path, address, body);
                }
            };
        }

        private static Map<String, String> form(String body) {
            return Arrays.stream(body.split("&")).map(pair -> pair.split("=", 2)).filter(pair -> pair.length == 2)
                    .collect(Collectors.toMap(pair -> pair[0], pair -> URLDecoder.decode(pair[1], StandardCharsets.UTF_8)));
        }

        private synchronized LowLevelHttpResponse token(Map<String, String> form) throws IOException {
            final Mailbox mailbox;
            final GenericJson reply = new GenericJson();
            if ("authorization_code".equals(form.get("grant_type")) && String.valueOf(form.get("code")).contains("@")) {
                mailbox = accounts.computeIfAbsent(form.get("code"), Mailbox::new);
                final String refresh = UUID.randomUUID().toString();
                refreshTokens.put(refresh, mailbox);
                reply.set("refresh_token", refresh);
            } else if ("refresh_token".equals(form.get("grant_type")) && refreshTokens.containsKey(form.get("refresh_token"))) {
                mailbox = refreshTokens.get(form.get("refresh_token"));
            } else {
                return answer(400, new GenericJson().set("error", "invalid_grant"));
            }
            final String access = UUID.randomUUID().toString();
            accessTokens.put(access, mailbox);
            return answer(200, reply.set("access_token", access).set("token_type", "Bearer").set("expires_in", 3600));
        }

        private LowLevelHttpResponse gmail(Mailbox box, String method, List<String> path, GenericUrl address, String body)
                throws IOException {
            // "GET messages/" reads a message by its id, "POST messages/modify" modifies one.
            final String what = method + " " + path.get(0) + (path.size() > 2 ? "/" + path.get(2)
                    : path.size() > 1 ? "/" + (path.get(1).equals("send") ? "send" : "") : "");
            switch (what) {
                case "GET profile":
                    return answer(200, new Profile().setEmailAddress(box.address));
                case "GET messages":
                    final List<Message> found = box.messages.values().stream().filter(message -> matches(box, message,
                            String.valueOf(address.getFirst("q")))).map(message -> new Message().setId(message.getId())
                            .setThreadId(message.getThreadId())).collect(Collectors.toList());
                    return answer(200, new ListMessagesResponse().setMessages(found.isEmpty() ? null : found)
                            .setResultSizeEstimate((long) found.size()));
                case "POST messages/send":
                    return answer(200, send(box, JSON.fromString(body, Message.class)));
                case "GET messages/":
                    return box.messages.containsKey(path.get(1)) ? answer(200, box.messages.get(path.get(1))) : notFound();
                case "POST messages/modify":
                    final Message message = box.messages.get(path.get(1));
                    if (message == null) {
                        return notFound();
                    }
                    final ModifyMessageRequest modify = JSON.fromString(body, ModifyMessageRequest.class);
                    final List<String> labels = new ArrayList<>(message.getLabelIds());
                    if (modify.getAddLabelIds() != null) {
                        modify.getAddLabelIds().stream().filter(id -> !labels.contains(id)).forEach(labels::add);
                    }
                    if (modify.getRemoveLabelIds() != null) {
                        labels.removeAll(modify.getRemoveLabelIds());
                    }
                    return answer(200, message.setLabelIds(labels));
                case "GET threads/":
                    final List<Message> thread = box.messages.values().stream().filter(part -> part.getThreadId().equals(path.get(1)))
                            .sorted((a, b) -> Long.compare(a.getInternalDate(), b.getInternalDate())).collect(Collectors.toList());
                    return thread.isEmpty() ? notFound() : answer(200, new Thread().setId(path.get(1)).setMessages(thread));
                case "GET labels":
                    return answer(200, new ListLabelsResponse().setLabels(new ArrayList<>(box.labels.values())));
                case "POST labels":
                    final Label label = JSON.fromString(body, Label.class).setId("Label_" + (box.labels.size() + 1));
                    box.labels.put(label.getId(), label);
                    return answer(200, label);
                default:
                    return notFound();
            }
        }

        /** Whether the message has each label that a "label:NAME" term of the query names (Gmail's form of a name). */
        private static boolean matches(Mailbox box, Message message, String query) {
            return Arrays.stream(query.split(" ")).filter(term -> term.startsWith("label:")).allMatch(term -> message.getLabelIds()
                    .stream().map(box.labels::get).anyMatch(label -> label.getName().toLowerCase().replace(' ', '-')
                            .equals(term.substring(6).toLowerCase())));
        }

        private static Message send(Mailbox box, Message sent) throws IOException {
            try {
                final MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()),
                        new ByteArrayInputStream(Base64.decodeBase64(sent.getRaw())));
                if (mime.getSentDate() == null) {
                    mime.setSentDate(new Date());
                    mime.saveChanges();
                }
                final String id = Long.toHexString(System.nanoTime());
                final ByteArrayOutputStream raw = new ByteArrayOutputStream();
                mime.writeTo(raw);
                StandInRecord.write("gmail/" + box.address + "/" + id + ".eml", raw.toByteArray());
                final List<MessagePartHeader> headers = new ArrayList<>();
                mime.getAllHeaders().asIterator().forEachRemaining(header -> headers.add(new MessagePartHeader()
                        .setName(header.getName()).setValue(header.getValue())));
                final Object text = mime.getContent();
                final Message message = new Message().setId(id).setLabelIds(new ArrayList<>(List.of("SENT")))
                        .setThreadId(sent.getThreadId() != null && box.messages.values().stream().anyMatch(other ->
                                other.getThreadId().equals(sent.getThreadId())) ? sent.getThreadId() : id)
                        .setInternalDate(System.currentTimeMillis())
                        .setPayload(new MessagePart().setMimeType(mime.getContentType().split(";")[0]).setHeaders(headers)
                                .setBody(new MessagePartBody().setData(Base64.encodeBase64URLSafeString(
                                        String.valueOf(text).getBytes(StandardCharsets.UTF_8)))));
                box.messages.put(id, message);
                return message;
            } catch (javax.mail.MessagingException ex) {
                throw new IOException(ex);
            }
        }

        private static LowLevelHttpResponse notFound() throws IOException {
            return answer(404, new GenericJson().set("error", new GenericJson().set("code", 404).set("message", "Requested entity was not found.")));
        }

        private static LowLevelHttpResponse answer(int status, GenericJson json) throws IOException {
            return new MockLowLevelHttpResponse().setStatusCode(status).setContentType("application/json; charset=UTF-8")
                    .setContent(JSON.toByteArray(json));
        }
    }
}

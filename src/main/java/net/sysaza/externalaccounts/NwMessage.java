/*
 * Holds one message's addressing, content and origin metadata and renders it in two shapes: a BSON
 * Document with one "NwMessage"-prefixed key per field, and a plain-text MIME email built from
 * sender, recipient, subject and body only. Instances come only from the nested builder, whose
 * chained setters fill fields that build() copies into the private constructor. No field is
 * checked or required, so unset strings stay null and the conversation index stays 0 in both
 * outputs.
 */
package net.sysaza.externalaccounts;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.bson.Document;

class NwMessage {

    private String to;
    private String from;
    private String contact;
    private String subject;
    private String body;
    private String originService;
    private String originId;
    private String originThreadId;
    private int conversationIndex;
    private String originDateCreated;
    private String owner;
    private String type;

    /**
     * Copies each builder field once and keeps no link to the builder, so setter calls made after
     * build() do not change messages already built.
     */
    private NwMessage(final NwMessageBuilder builder) {
        this.to = builder.to;
        this.from = builder.from;
        this.contact = builder.contact;
        this.subject = builder.subject;
        this.body = builder.body;
        this.originService = builder.originService;
        this.originId = builder.originId;
        this.originThreadId = builder.originThreadId;
        this.conversationIndex = builder.conversationIndex;
        this.originDateCreated = builder.originDateCreated;
        this.owner = builder.owner;
        this.type = builder.type;
    }

    /**
     * Writes all twelve fields, null ones included, under fixed keys, so an unset field appears as
     * a key with a null value rather than being left out.
     */
    Document asDocument() {
        Document message = new Document();
        message.put("NwMessageFrom", from);
        message.put("NwMessageTo", to);
        message.put("NwMessageContact", contact);
        message.put("NwMessageSubject", subject);
        message.put("NwMessageBody", body);
        message.put("NwMessageOriginService", originService);
        message.put("NwMessageOriginId", originId);
        message.put("NwMessageOriginThreadId", originThreadId);
        // Stored as an int, not a string, unlike every other field in the document.
        message.put("NwMessageConversationIndex", conversationIndex);
        message.put("NwMessageOriginDateCreated", originDateCreated);
        message.put("NwMessageOwner", owner);
        message.put("NwMessageType", type);
        return message;
    }

    MimeMessage asMimeMessage() throws MessagingException {
        Properties props = new Properties();
        // getDefaultInstance hands back the JVM-wide shared default session, so the empty
        // properties only take effect if no default session exists yet.
        Session session = Session.getDefaultInstance(props, null);
        MimeMessage email = new MimeMessage(session);
        // The sender is parsed before the recipient; an address that cannot be parsed raises an
        // AddressException, which is a MessagingException, and ends the method there.
        email.setFrom(new InternetAddress(from));
        email.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
        email.setSubject(subject);
        // setText gives a text/plain body; contact, origin, owner and type never reach the email.
        email.setText(body);
        return email;
    }

    /**
     * Each setter stores its argument, overwriting any earlier value, and returns the same
     * builder, so calls chain in any order.
     */
    static class NwMessageBuilder {

        private String to;
        private String from;
        private String contact;
        private String subject;
        private String body;
        private String originService;
        private String originId;
        private String originThreadId;
        private int conversationIndex;
        private String originDateCreated;
        private String owner;
        private String type;

        NwMessageBuilder setTo(final String to) {
            this.to = to;
            return this;
        }

        NwMessageBuilder setFrom(final String from) {
            this.from = from;
            return this;
        }

        NwMessageBuilder setContact(final String contact) {
            this.contact = contact;
            return this;
        }

        NwMessageBuilder setSubject(final String subject) {
            this.subject = subject;
            return this;
        }

        NwMessageBuilder setBody(final String body) {
            this.body = body;
            return this;
        }

        NwMessageBuilder setOriginService(final String originService) {
            this.originService = originService;
            return this;
        }

        NwMessageBuilder setOriginId(final String originId) {
            this.originId = originId;
            return this;
        }

        NwMessageBuilder setOriginThreadId(final String originThreadId) {
            this.originThreadId = originThreadId;
            return this;
        }

        NwMessageBuilder setConversationIndex(final int index) {
            this.conversationIndex = index;
            return this;
        }

        NwMessageBuilder setOriginDateCreated(final String dateCreated) {
            this.originDateCreated = dateCreated;
            return this;
        }

        NwMessageBuilder setOwner(final String owner) {
            this.owner = owner;
            return this;
        }

        NwMessageBuilder setType(final String type) {
            this.type = type;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new, independent message from the
         * builder's current values.
         */
        NwMessage build() {
            return new NwMessage(this);
        }
    }
}

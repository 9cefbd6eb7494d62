/*
 * Connects a user's Gmail account to the app's message table. Construction builds JSON and HTTP
 * transports, then a Google credential from the zone's OAuth client settings and the user's stored
 * refresh token, and from them a Gmail client acting as "me". syncAccounts lists messages carrying
 * the APP_NAME label, expands each into its whole thread and turns every thread message into an
 * NwMessage document upserted by NwMailHandler. send builds a MIME message from the request,
 * encodes it for the Gmail API, joins it to a given thread when that thread exists, sends it and
 * labels it with APP_NAME, creating the label the first time.
 */
package net.sysaza.externalaccounts;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyMessageRequest;
import com.google.api.services.gmail.model.Profile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.bson.Document;

public class NwMailServiceGMail implements NwMailService {
	private JsonFactory jSONTransport;
	private HttpTransport hTTPTransport;
	private static final String SERVICE_NAME = "gmail";
	private Gmail service;
	private NwContext nwCtx;

	/**
	 * The transports must be set before getGmailService runs, since it passes them to both the
	 * credential and the client builder; a failure while creating them is only logged here.
	 */
	NwMailServiceGMail(NwContext nwUserCtx) throws NwException {
		try {
			jSONTransport = JacksonFactory.getDefaultInstance();
			hTTPTransport = GoogleNetHttpTransport.newTrustedTransport();
		} catch (Exception e) {
			NwServerLogger.error(e.getMessage());
		}
		this.nwCtx = nwUserCtx;
		this.service = getGmailService();
	}

	/*
	 * Syncs every message of each Nextworld-labelled conversation, keeping its
	 * position in the conversation
	 */
	@Override
	public Document syncAccounts(Document inDoc) throws NwException {
		try {
			List<Document> nwMessages = new ArrayList<Document>();
			// With the label prefix added, the query sent is "label:" plus APP_NAME in lower case,
			// a space and "in:".
			ListMessagesResponse messagesResponse = getAllMessages("in:");
			// The first page's size estimate decides this; zero returns the request with status
			// "No Messages To Sync" and upserts nothing.
			if (messagesResponse.getResultSizeEstimate() == 0) {
				inDoc.put("status", "No Messages To Sync");
				return inDoc;
			}
			// A thread with several labelled messages is fetched once per labelled message and its
			// messages are built again each time; the upsert on origin id keeps one row per
			// message.
			for (Message messagePreview : messagesResponse.getMessages()) {
				List<Message> conversation = getThread(messagePreview).getMessages();
				for (Message conversationPart : conversation) {
					// Position in the thread, 0 for the first message; it is stored as the
					// conversation index.
					int index = conversation.indexOf(conversationPart);
					NwMessage nwM = buildMessage(conversationPart, index);
					nwMessages.add(nwM.asDocument());
				}
			}
			try {
				NwMailHandler.upsertMessages(nwCtx, nwMessages);
			} catch (Exception ex) {
				throw new NwException(ex, true);
			}

			return inDoc.append("status", "Account Synced");
		} catch (NwException e) {
			// Any NwException in sync, including upsert failures, is rethrown as
			// FAILED_TO_SYNC_ACCOUNTS with the NwMail prefix and the cause's message in the user's
			// locale.
			throw new NwSysExternalAccountsException(e,
					NwSysExternalAccountsException.ErrorCode.FAILED_TO_SYNC_ACCOUNTS, ExAccountUtils.NWMAIL_ERROR,
					e.getErrorCode().getErrorMessage(nwCtx.getLocale()));
		}
	}

	@Override
	public Document send(Document inDoc) throws NwException {
		// The sender is read from the Gmail profile rather than from the request, so mail always
		// leaves from the linked account.
		String from = getUsersProfile().getEmailAddress();
		NwMessage nwMessage;
		nwMessage = new NwMessage.NwMessageBuilder()
				.setFrom(from)
				.setTo(inDoc.getString("NwMessageTo"))
				.setSubject(inDoc.getString("NwMessageSubject"))
				.setBody(inDoc.getString("NwMessageBody"))
				.build();
		Message stagedMessage = stageMessage(nwMessage);
		try {
			// The reply is attached to a thread only if that thread can be fetched; a missing
			// (the Gmail client refuses a null id) or bad thread id sends the message as a new
			// conversation.
			String threadId = inDoc.getString("NwMessageOriginThreadId");
			getThread(threadId);
			stagedMessage.setThreadId(threadId);
		} catch (NwException | NullPointerException e) {}
		try {
			Message sentMessage = service.users().messages().send("me", stagedMessage).execute();
			// Labelling comes after sending because it needs the id Gmail assigns to the sent
			// message.
			tagNextworld(sentMessage);
		} catch (IOException ex) {
			throw new NwException(ex, true);
		}
		inDoc.put("status", "Sent Message");
		return inDoc;
	}
	
	/**
	 * Serializes the MIME message and base64url-encodes it without padding into the raw field, the
	 * form the Gmail send call accepts.
	 */
	private static Message stageMessage(NwMessage nwMessage) throws NwException {
		try {
			MimeMessage mimeMessage = nwMessage.asMimeMessage();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			mimeMessage.writeTo(buffer);
			byte[] bytes = buffer.toByteArray();
			String encodedEmail = Base64.encodeBase64URLSafeString(bytes);
			Message gmailMessage = new Message();
			gmailMessage.setRaw(encodedEmail);
			return gmailMessage;
		} catch (Exception ex) {
			throw new NwException(ex, true);
		}
	}
	/**
	 * Looks up the APP_NAME label and, when getLabelId throws an NwException, for example because
	 * no label has that name, creates it; either way one label id is added to the message.
	 */
	private void tagNextworld(Message message) throws NwException {
		List<String> nwLabelIds = new ArrayList<String>();
		try {
			nwLabelIds.add(getLabelId(ExAccountUtils.APP_NAME));
		} catch (NwException e) {
			nwLabelIds.add(makeLabel(ExAccountUtils.APP_NAME));
		}
		ModifyMessageRequest modifyMessageRequest = new ModifyMessageRequest();
		modifyMessageRequest.setAddLabelIds(nwLabelIds);
		try {
			service.users().messages().modify("me", message.getId(), modifyMessageRequest).execute();
		} catch (IOException ex) {
			throw new NwException(ex, true);
		}
	}

	private Profile getUsersProfile() throws NwException {
		Profile profile;
		try {
			profile = service.users().getProfile("me").execute();
		} catch (IOException ex) {
			throw new NwException(ex, true);
		}
		return profile;
	}

	/**
	 * Any failure while building the client, including a missing refresh token or a linked account
	 * for another service, is reported as NO_ACCOUNT_ON_RECORD.
	 */
	private Gmail getGmailService() throws NwException {
		NwExAccount exAccount = new NwExAccount(nwCtx);
		try {
			GoogleCredential googleCredential = new GoogleCredential.Builder()
					.setClientSecrets(exAccount.getClientId(), exAccount.getClientSecret())
					.setJsonFactory(jSONTransport)
					.setTransport(hTTPTransport)
					.build();
			googleCredential.setRefreshToken(ExAccountUtils.getRefreshToken(nwCtx, SERVICE_NAME));
			return new Gmail.Builder(
					hTTPTransport, jSONTransport, googleCredential)
					.setApplicationName(ExAccountUtils.APP_NAME)
					.build();
		} catch (Exception e) {
			throw new NwSysExternalAccountsException(NwSysExternalAccountsException.ErrorCode.NO_ACCOUNT_ON_RECORD);
		}
	}

	/**
	 * Follows nextPageToken until it is null, appending each page's messages to the first
	 * response, then clears the token so the result reads as one page. With pages of 100, 100 and
	 * 40 messages the response holds 240, while its size estimate stays the first page's.
	 */
	private ListMessagesResponse getAllMessages(String query) throws NwException {
		try {
			Gmail.Users.Messages.List request = service.users().messages().list("me")
					.setQ("label:" + ExAccountUtils.APP_NAME.toLowerCase() + " " + query);
			ListMessagesResponse response = request.execute();
			ListMessagesResponse page = response;
			while (page.getNextPageToken() != null) {
				page = request.setPageToken(page.getNextPageToken()).execute();
				if (page.getMessages() != null) {
					List<Message> messages = new ArrayList<Message>();
					if (response.getMessages() != null) {
						messages.addAll(response.getMessages());
					}
					messages.addAll(page.getMessages());
					response.setMessages(messages);
				}
			}
			response.setNextPageToken(null);
			return response;
		} catch (Exception ex) {
			throw new NwException(ex, true);
		}
	}

	/**
	 * Fetches a thread by id; the overload below takes the thread id from a message.
	 */
	private com.google.api.services.gmail.model.Thread getThread(String threadId) throws NwException {
		try {
			return service.users().threads().get("me", threadId).execute();
		} catch (IOException ex) {
			throw new NwException(ex, true);
		}
	}

	private NwMessage buildMessage(Message messagePrev, int index) throws NwException {
		Message messageData;
		try {
			messageData = getMessageData(messagePrev);
		} catch (IOException ex) {
			throw new NwException(ex, true);
		}

		List<MessagePartHeader> headerParts = getMessageHeaders(messageData);
		String rawTo = getHeaderPart(headerParts, "To");
		String rawFrom = getHeaderPart(headerParts, "From");
		String type = getMessageType(messageData);
		String contact;
		if (type.equals("Sent")) {
			contact = NwMailHandler.extractEmail(rawTo);
		} else {
			contact = NwMailHandler.extractEmail(rawFrom);
		}

		return new NwMessage.NwMessageBuilder()
				.setTo(NwMailHandler.extractEmail(rawTo))
				.setFrom(NwMailHandler.extractEmail(rawFrom))
				.setContact(contact)
				.setSubject(getHeaderPart(headerParts, "Subject"))
				.setBody(getMessageBodyText(messageData)).setType(type)
				.setOriginService(SERVICE_NAME)
				.setOriginId(messageData.getId())
				.setOriginThreadId(messageData.getThreadId())
				.setConversationIndex(index)
				.setOriginDateCreated(getHeaderPart(headerParts, "Date"))
				.setOwner(nwCtx.getUser())
				.build();

	}

	/*
	 * NOTE: Only gets text of the message: a text/plain payload, otherwise the
	 * first part. Attachments and different encodings are not handled.
	 */
	private static String getMessageBodyText(Message messageData) {
		String rawStringBody;
		MessagePart payLoad = messageData.getPayload();
		// A plain-text payload holds the body directly; any other payload takes the first part's
		// data, whatever that part's type.
		if (payLoad.getMimeType().contains("text/plain")) {
			rawStringBody = payLoad.getBody().getData();
		} else {
			List<MessagePart> parts = payLoad.getParts();
			rawStringBody = parts.get(0).getBody().getData();
		}
		return NwMailHandler.decodeBase64(rawStringBody);
	}

	private Message getMessageData(Message message) throws IOException {
		return service.users().messages().get("me", message.getId()).execute();
	}

	private static List<MessagePartHeader> getMessageHeaders(Message messageData) {
		return messageData.getPayload().getHeaders();
	}

	private com.google.api.services.gmail.model.Thread getThread(Message messagePrev) throws NwException {
		try {
			return service.users().threads().get("me", messagePrev.getThreadId()).execute();
		} catch (IOException ex) {
			throw new NwException(ex, true);
		}
	}

	/**
	 * Returns the value of the first header whose name matches exactly, case included, or "" when
	 * none does.
	 */
	private static String getHeaderPart(List<MessagePartHeader> header, String headerKey) {
		String part = "";
		for (MessagePartHeader headerPart : header) {
			String key = headerPart.getName();
			if (headerKey.equals(key)) {
				part = headerPart.getValue();
				break;
			}
		}
		return part;
	}

	/**
	 * The first label whose name equals the argument exactly wins; no match throws
	 * MISSING_OR_NULL_VALUE, which tagNextworld answers by creating the label.
	 */
	private String getLabelId(String name) throws NwException {
		List<Label> labels = getLabels();
		for (Label label : labels) {
			if (label.getName().equals(name)) {
				return label.getId();
			}
		}
		throw new NwSysException(NwSysException.ErrorCode.MISSING_OR_NULL_VALUE, "Gmail Service - Label getName()");
	}

	private List<Label> getLabels() throws NwException {
		try {
			ListLabelsResponse labelsResponse = service.users().labels().list("me").execute();
			return labelsResponse.getLabels();
		} catch (IOException ex) {
			throw new NwException(ex, true);
		}
	}

	/**
	 * Creates a user label shown in both the label list and the message list and returns the id
	 * Gmail assigns to it.
	 */
	private String makeLabel(String name) throws NwException {
		Label nwLabel = new Label();
		nwLabel.setName(name);
		nwLabel.setLabelListVisibility("labelShow");
		nwLabel.setMessageListVisibility("show");
		nwLabel.setType("user");
		try {
			nwLabel = service.users().labels().create("me", nwLabel).execute();
			return nwLabel.getId();
		} catch (IOException ex) {
			throw new NwException(ex, true);
		}
	};

	/**
	 * Any message without the SENT system label id counts as Received.
	 */
	private static String getMessageType(Message messageData) {
		List<String> labels = messageData.getLabelIds();
		if (labels.contains("SENT")) {
			return "Sent";
		} else {
			return "Received";
		}
	}
}

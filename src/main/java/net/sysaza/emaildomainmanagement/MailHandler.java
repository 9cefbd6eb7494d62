package net.sysaza.emaildomainmanagement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import net.sysaza.cloudadmin.TenantConfig;
import net.sysaza.messaging.exceptions.MessageErrorCode;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.aws.AmazonEmailServicesUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Generic mail handler
 *
 */
public class MailHandler {

	/**
	 * Prefix only; the customer domain is appended, e.g. no_reply@ plus example.com.
	 */
	public static final String NO_REPLY_ADDRESS = "no_reply@";
	public static final String NO_REPLY_AT_NEXTWORLD = "no_reply@sysaza.net";
    private static final String FAILED_EMAIL = "Failed to send email to: ";

	private NwContext nwCtx;

	private List<String> toEmail;
	private String subject;
	private String body;
	private String fromEmail;
	private String replyToEmail;
	private List<String> cc;
	private List<String> bcc;
	private List<MimeBodyPart> attachments;

	/**
	 * When true, sendEmailBase builds the message but never hands it to SES and returns null.
	 */
	private boolean outboundMailOff = false;

	private MailHandler(NwContext nwCtx) {
		this.nwCtx = nwCtx;
	}

	/**
	 * Builder for MailHandler
	 */
	public static class Builder {
		private NwContext nwCtx;

		private List<String> toEmail;
		private String subject;
		private String body;
		private String fromEmail;
		private String replyToEmail;
		private List<String> cc;
		private List<String> bcc;
		private List<MimeBodyPart> attachments;
		private boolean outboundMailOff = false;

		/**
		 * Construct a MailHandler builder and check mandatory fields
		 *
		 * @param nwCtx	NW Context
		 * @param toEmail	Recipient email address
		 * @param subject	Email subject
		 * @param body		Email body
		 * @throws NwSysMailHandlerException if any mandatory fields are empty
		 */
	public Builder(@NonNull NwContext nwCtx, @Nullable String toEmail, @Nullable String subject,
                   @Nullable String body) throws NwSysMailHandlerException {
		Objects.requireNonNull(nwCtx, "nwCtx");

		this.nwCtx = nwCtx;
		//Check mandatory fields
		if(StringUtils.isNoneEmpty(toEmail, subject, body)) {
			// A single recipient wrapped in an immutable list; setToEmail may replace it later.
			this.toEmail = List.of(toEmail);
			this.subject = subject;
			this.body = body;
		} else 	if(StringUtils.isEmpty(toEmail)) {
				throw new NwSysMailHandlerException(NwSysMailHandlerException.ErrorCode.EMPTY_EMAIL_TO_HEADER);
		} else if(StringUtils.isEmpty(subject)) {
				throw new NwSysMailHandlerException(NwSysMailHandlerException.ErrorCode.EMPTY_EMAIL_SUBJECT);
		} else if(StringUtils.isEmpty(body)) {
				throw new NwSysMailHandlerException(NwSysMailHandlerException.ErrorCode.EMPTY_EMAIL_BODY);
		}
	}

	/**
	 * Set the From email
	 * @param fromEmail The From email address
	 * @return This builder
	 * @throws NwException on error retrieving the domain verification status or if it's not verified
	 */
	public Builder setFromEmail(@Nullable String fromEmail) throws NwException {

		if(StringUtils.isEmpty(fromEmail)) {
			throw new NwSysMailHandlerException(NwSysMailHandlerException.ErrorCode.EMPTY_FROM_EMAIL);
		}

		validateDomainVerification(this.nwCtx, fromEmail, true);

		this.fromEmail = fromEmail;

		return this;
	}

	/**
	 * Set the ReplyTo email
	 * @param replyToEmail The ReplyTo email address
	 * @return This builder
	 * @throws NwException if the ReplyTo email is empty
	 */
	public Builder setReplyToEmail(@Nullable String replyToEmail) throws NwException {
		
		if(StringUtils.isEmpty(replyToEmail)) {
			throw new NwSysMailHandlerException(NwSysMailHandlerException.ErrorCode.EMPTY_REPLY_TO);
		}

		this.replyToEmail = replyToEmail;

		return this;
	}

	/** Set the To email addresses.
	 * @param toEmail Email addresses.
	 */
	public void setToEmail(List<String> toEmail) {
		this.toEmail = toEmail;
	}

	/**
	 * Set the carbon-copy (CC) email addresses.
	 * @param cc Email addresses
	 */
	public void setCc(List<String> cc) {
		this.cc = cc;
	}

	/** Set the blind-carbon-copy (BCC) email addresses
	 * @param bcc Email addresses
	 */
	public void setBcc(List<String> bcc) {
		this.bcc = bcc;
	}

	/**
	 * Set the email attachments
	 * @param attachments Email attachments
	 */
	public void setAttachments(List<MimeBodyPart> attachments) {
		this.attachments = attachments;
	}

    /**
     * Runs at build time, so tenant settings override any recipients set earlier; REDIRECT_GLOBAL
     * replaces all To addresses with one, but cc and bcc stay as set.
     */
    private void processTenantConfigs() {
		TenantConfig tenantConfig = new TenantConfig(nwCtx, nwCtx.getTenantData(), nwCtx.getZone());
		TenantConfig.OutboundEmail outboundEmail = tenantConfig.getOutboundEmail();
		if (outboundEmail == TenantConfig.OutboundEmail.OFF) {
			this.outboundMailOff = true;
			NwServerLogger.trace(() -> "MailHandler :: Outbound mail IS TURNED OFF for tenant [ " + nwCtx.getTenant()
					+ "] in zone [" + nwCtx.getZone() + "]");
		} else if (outboundEmail == TenantConfig.OutboundEmail.REDIRECT_GLOBAL) {
			this.toEmail = List.of(tenantConfig.getRedirectAddress());
			NwServerLogger.trace(() -> "MailHandler :: Outbound mail is being REDIRECTED to " + toEmail
					+ " for tenant [ " + nwCtx.getTenant() + "] in zone [" + nwCtx.getZone() + "]");
		}
    }

	/**
	 * Build the MailHandler
	 * @return A MailHandler object
	 */
    public MailHandler build() {
		// Must run before the fields are copied so the tenant's redirect or off switch reaches the
		// handler.
		this.processTenantConfigs();
		MailHandler mailHandler = new MailHandler(this.nwCtx);
		mailHandler.toEmail = this.toEmail;
		mailHandler.subject = this.subject;
		mailHandler.body = this.body;
		mailHandler.fromEmail = this.fromEmail;
		mailHandler.replyToEmail = this.replyToEmail;
		mailHandler.cc = this.cc;
		mailHandler.bcc = this.bcc;
		mailHandler.attachments = this.attachments;
		mailHandler.outboundMailOff = this.outboundMailOff;
		return mailHandler;
	}

	}

	/**
	 * Send the email
	 * @return The AWS Message-ID assigned to the sent email, or null if outbound mail is off.
	 * @throws NwException on any error
	 */
	public String sendEmail() throws NwException {
		return sendEmailBase(false);
	}

	/**
	 * Send an authentication email
	 * @throws NwException on any error
	 */
	private void sendAuthEmail() throws NwException {
		sendEmailBase(true);
	}

	/**
	 * Convenience sender with the default From and ReplyTo; mandatory-field errors are thrown to
	 * the caller.
	 */
	public static void sendEmail(NwContext nwCtx, String toEmail, String subject, String body) throws NwException {
		new Builder(nwCtx, toEmail, subject, body).build().sendEmail();
	}


    /**
     * Send an approval email, using the given reply-to email if present
     * @param nwCtx nextWORLD context
     * @param toEmail Recipient email address
     * @param replyToEmail Reply-to email address
     * @param subject Approver subject line
     * @param body Approver email body
     */
    public static void sendApprovalEmail(NwContext nwCtx, String toEmail, String replyToEmail, String subject, String body) {
	    try {
            Builder mailHandlerBuilder = new Builder(nwCtx, toEmail, subject, body);
            if(StringUtils.isNotEmpty(replyToEmail)) {
                mailHandlerBuilder.setReplyToEmail(replyToEmail);
            }
            mailHandlerBuilder.build().sendEmail();
        } catch(NwException ex) {
            // Email failures are only logged so the caller keeps going
            NwServerLogger.error("Failed to send workflow email: " + ex.getMessage(), ex);
        }
    }

	/**
	 * Uses the system context, so tenant settings come from that context rather than a caller's.
	 */
	public static void sendAuthEmail(String toEmail, String subject, String body) throws NwException {
		NwContext nwCtx = NwSystemContext.getSysCtx();
		new Builder(nwCtx, toEmail, subject, body).build().sendAuthEmail();
	}

	private String sendEmailBase(boolean isAuth) throws NwException {
		try {
			NwServerLogger.trace(() -> "MailHandler :: Sending email to [" + toEmail + "] from [" + fromEmail +
					"] with replyTo [" + replyToEmail + "]");

			// Prepare the email message
			MimeMessage msg = new MimeMessage(Session.getDefaultInstance(new Properties()));
			// The fold offset is the header name length plus two for the colon and space, e.g. 12
			// for Content-type, so folded lines stay within the line length limit.
			msg.addHeader("Content-type", MimeUtility.fold("Content-type".length() + 2, "text/html; charset=UTF-8"));
			msg.addHeader("format", MimeUtility.fold("format".length() + 2, "flowed"));
			msg.addHeader("Content-Transfer-Encoding", MimeUtility.fold("Content-Transfer-Encoding".length() + 2, "8bit"));

			// Set the From and reply to fields
			if(isAuth) {
				// Auth-related emails must come from no_reply@sysaza.net
				msg.setFrom(new InternetAddress(NO_REPLY_AT_NEXTWORLD));
				msg.setReplyTo(InternetAddress.parse(NO_REPLY_AT_NEXTWORLD, false));
			} else {
				processNonAuthFromReplyToHeaders(msg);
			}

			msg.setSubject(subject);

			if (CollectionUtils.isEmpty(attachments)) {
				// No attachments = just set the text content
				msg.setContent(body, "text/html");
			} else {
				setContentWithAttachments(msg);
			}
			
            msg.setSentDate(new Date());

            setRecipients(msg);

			NwServerLogger.trace(() -> "MailHandler :: outboundMailOff = [" + outboundMailOff + "]");
			// Stays null when outbound mail is off, so callers cannot tell that case from a send
			// apart by the return value alone except through isOutboundMailOff.
			String messageId = null; //There will not be a Message-ID if outbound is off
			if (!outboundMailOff) {
				NwServerLogger.trace(() -> "MailHandler :: Sending email...");
				// Read before the lambda, which runs only if verbose logging is on and consumes
				// the enumeration once.
				Enumeration<String> allMessageHeaderLines = msg.getAllHeaderLines();
				NwServerLogger.verbose(() -> {
					StringBuilder sb = new StringBuilder("MailHandler :: Email Headers:\n");
					while (allMessageHeaderLines.hasMoreElements()) {
						sb.append(allMessageHeaderLines.nextElement());
						sb.append("\n");
					}
					return sb.toString();
				});

				//Use Amazon to send the email
				messageId = AmazonEmailServicesUtils.sendRawEmail(
						EmailDomainManagementUtils.getAuthKey(nwCtx),
						EmailDomainManagementUtils.getAuthSecret(nwCtx),
						EmailDomainManagementUtils.getAwsSesRegion(nwCtx),
						msg);

				// A null id from SES is treated as a failed send, not as the off case.
				if (messageId == null) {
					throw new MessageRuntimeException(MessageErrorCode.MAIL_SERVER_ERROR);
				}
				NwServerLogger.trace(() -> "MailHandler :: Email sent. [FINISHED]");
			}
			return messageId;

		} catch (MessagingException | IOException ex) {
			// Logged at info with the recipients, then rethrown wrapped with error code DEFAULT.
			NwServerLogger.info(() -> FAILED_EMAIL + toEmail, ex);
			throw new NwSysMailHandlerException(ex, true, NwSysMailHandlerException.ErrorCode.DEFAULT);
		}
	}

	private void setContentWithAttachments(MimeMessage msg) throws MessagingException {
		//Include attachments in the message
		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setContent(body, "text/html");

		Multipart mp = new MimeMultipart();
		mp.addBodyPart(bodyPart);
		// forEach cannot throw a checked exception, so the failure is rethrown as a runtime
		// exception that bypasses the MessagingException catch in sendEmailBase.
		attachments.forEach(attachment -> {
			try {
				mp.addBodyPart(attachment);
			} catch (MessagingException ex) {
				throw new MessageRuntimeException(ex, true, MessageErrorCode.ERROR_ADDING_EMAIL_ATTACHMENT_BODY_PART);
			}
		});

		msg.setContent(mp);
	}

	private void setRecipients(MimeMessage msg) throws NwSysMailHandlerException, MessagingException {

		// Build and set the To email addresses
		Address[] toAddresses = convertEmailStringsToAddressList(this.toEmail).toArray(new Address[0]);
		// Empty strings are skipped during conversion, so a list like [""] ends up with no
		// addresses.
		if (toAddresses.length == 0) {
			//We could reach here if the toEmail contains only empty strings
			throw new NwSysMailHandlerException(NwSysMailHandlerException.ErrorCode.EMPTY_EMAIL_TO_HEADER);
		}
		// Only To is mandatory; empty or null cc and bcc lists add no headers.
		msg.setRecipients(Message.RecipientType.TO, toAddresses);

		// Build and set the CC email addresses
		if (!CollectionUtils.isEmpty(this.cc)) {
			Address[] ccAddresses = convertEmailStringsToAddressList(this.cc).toArray(new Address[0]);
			msg.setRecipients(Message.RecipientType.CC, ccAddresses);
		}

		// Build and set the BCC email addresses
		if (!CollectionUtils.isEmpty(this.bcc)) {
			Address[] bccAddresses = convertEmailStringsToAddressList(this.bcc).toArray(new Address[0]);
			msg.setRecipients(Message.RecipientType.BCC, bccAddresses);
		}
	}

	/**
	 * Convert a list of casual-format email names/addresses ("John Doe &lt;john@example.com&gt;") to a list
	 * of Address objects
	 * @param emails List of email names/addresses
	 * @return List of Address objects
	 */
	private static List<Address> convertEmailStringsToAddressList(@Nullable List<String> emails) {
		List<Address> addresses = new ArrayList<>();
		if(emails == null) {
			return addresses;
		}
        emails.forEach(email -> {
            if(StringUtils.isEmpty(email)) {
                return;
            }
            try {
                // Non-strict parsing accepts the display-name form; a malformed entry aborts the
                // whole send with a runtime exception.
                addresses.add(new InternetAddress(email, false));
            } catch (AddressException ex) {
                throw new MessageRuntimeException(ex, MessageErrorCode.ERROR_PARSING_EMAIL_ADDRESS, email);
            }
        });
		return addresses;
	}

	/**
	 * Process the "from" and "reply-to" fields for non-auth emails.
	 *
	 * <ol>
	 * <li> If a from/reply-to email was provided, use it,
	 * <li> Otherwise, if the primary customer domain is set and verified, use no_reply@[primary customer domain],
	 * <li> Otherwise, use the NextWORLD no-reply email.</ol>
	 * @param msg MimeMessage
	 * @throws NwException on error checking the domain or parsing the email addresses
	 */
	private void processNonAuthFromReplyToHeaders(MimeMessage msg) throws NwException {

		// Get the customer's primary domain to decide how to process the From/ReplyTo fields
		String primaryCustomerDomain = EmailDomainManagementUtils.getPrimaryCustomerDomain(this.nwCtx, nwCtx.getTenant());
		// True when there is no primary domain; the later checks also require a non-empty domain,
		// so this path falls through to the given address or the nextworld no-reply.
		boolean usePrimaryCustomerDomain = (primaryCustomerDomain == null) ||  validateDomainVerification(this.nwCtx, primaryCustomerDomain, false);
		
		try {
			// Check the provided From email
			if (StringUtils.isEmpty(fromEmail) && StringUtils.isNotEmpty(primaryCustomerDomain) && usePrimaryCustomerDomain) {
				// Used only when no From was given and the primary domain is verified; a given
				// From always wins.
				msg.setFrom(new InternetAddress(NO_REPLY_ADDRESS + primaryCustomerDomain));
			} else if (StringUtils.isNotEmpty(fromEmail)) {
				msg.setFrom(new InternetAddress(fromEmail));
			} else {
				msg.setFrom(new InternetAddress(NO_REPLY_AT_NEXTWORLD));
			}

			// Check the provided reply-to email
			if (StringUtils.isEmpty(replyToEmail) && StringUtils.isNotEmpty(primaryCustomerDomain) && usePrimaryCustomerDomain) {
				msg.setReplyTo(InternetAddress.parse(NO_REPLY_ADDRESS + primaryCustomerDomain, false));
			} else if (StringUtils.isNotEmpty(replyToEmail)) {
				msg.setReplyTo(InternetAddress.parse(replyToEmail, false));
			} else {
				msg.setReplyTo(InternetAddress.parse(NO_REPLY_AT_NEXTWORLD, false));
			}
		} catch(MessagingException ex) {
			NwServerLogger.info(() -> FAILED_EMAIL + toEmail, ex);
			throw new NwSysMailHandlerException(ex, true, NwSysMailHandlerException.ErrorCode.DEFAULT);
		}
	}

	private static boolean validateDomainVerification(NwContext nwCtx, String emailOrDomain, boolean errorOnNotVerified) throws NwException {
		// The fixed nextworld sender bypasses ownership and verification checks, matched ignoring
		// case.
		if(StringUtils.equalsAnyIgnoreCase(emailOrDomain, NO_REPLY_AT_NEXTWORLD)) {
			return true;
		}
		String domain = extractDomain(emailOrDomain);
		String tenant = nwCtx.getTenant();
		
		// Throws if the tenant does not own the domain, even when errorOnNotVerified is false.
		EmailDomainManagementUtils.checkCustomerOwnsThisDomain(nwCtx, 
				new Document("nwTenantStripe", tenant).append("CustomerDomain", domain));
		
		// Uses the cached status, which the domain management calls clear as they change a domain's
		// status.
		String domainStatus = DomainVerificationStatus.getCachedDomainVerificationStatus(nwCtx, domain);
		if(!StringUtils.equalsAnyIgnoreCase(domainStatus, DomainVerificationStatus.VERIFIED.getListLookupValue())) {
			if(errorOnNotVerified) {
				throw new NwSysMailHandlerException(NwSysMailHandlerException.ErrorCode.UNVERIFIED_DOMAIN, domain);
			}
			return false;
		}
		return true;
	}

	/**
	 * @return boolean indicating whether outbound mail is off or not. This method can be invoked by client code
	 * to determine whether the method sendEmail will actually send email or simulate it depending on the
	 * tenant's outbound email setting.
	 */
	public boolean isOutboundMailOff() {
		return outboundMailOff;
	}

	private static String extractDomain(String emailAddressOrDomain) {

		// No @ sign indicates just a domain
		if(emailAddressOrDomain.indexOf('@') == -1) {
			return emailAddressOrDomain;
		}
		return emailAddressOrDomain.substring(emailAddressOrDomain.indexOf('@') + 1);
	}
}

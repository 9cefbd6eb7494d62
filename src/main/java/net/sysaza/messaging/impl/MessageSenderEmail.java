/*
 * Builds and sends one email for a message record, then registers the sent email for delivery
 * notifications. sendEmail reads the recipients, subject and HTML body from the record and its
 * audit. It gathers an optional stored attachment through getAttachmentFromMessageRecord and
 * generateEmailAttachment, and turns inline base64 images in the body into cid-referenced parts
 * via generateImageAttachments, which rewrites the audit's body in place. All parts go to a
 * MailHandler builder; the audit ends as SKIPPED or SENT, and the record receives the email id or
 * an error text. Registration invokes a configured AWS Lambda function, and its failure is only
 * logged and recorded.
 */
package net.sysaza.messaging.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.emaildomainmanagement.EmailDomainManagementUtils;
import net.sysaza.emaildomainmanagement.MailHandler;
import net.sysaza.messaging.enums.MessageAuditStatus;
import net.sysaza.messaging.enums.MessageContentTransportType;
import net.sysaza.messaging.exceptions.EmailNotificationException;
import net.sysaza.messaging.exceptions.MessageErrorCode;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.messaging.models.EmailNotificationRegistration;
import net.sysaza.messaging.models.MessageContentAudit;
import net.sysaza.messaging.models.MessageRecord;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwMimeTypeUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.aws.AwsLambdaResult;
import net.sysaza.utilities.aws.AwsLambdaUtils;
import net.sysaza.utilities.aws.AwsLambdaUtilsException;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Holds only static helpers; the private constructor at the end blocks instances.
 */
public class MessageSenderEmail {

  /**
   * Generates and sends an email on behalf of the specified MessageRecord.
   * Will throw MessageRuntimeExceptions for missing content and fatal attachment handling errors.
   * Will update MessageRecord and MessageContentAudit when outbound mail is off or the email is sent.
   *
   * @throws NwException
   */
  public static void sendEmail(NwContext nwCtx, MessageRecord rec, MessageContentAudit auditToUpdate) throws NwException {

    // Only Email-transport recipients count here; with none, the audit is marked SKIPPED before
    // the title and body are checked, so missing content is not reported in that case.
    List<String> toList = rec.getMessageRecipientsforTransportType(MessageContentTransportType.Email);
    if (CollectionUtils.isEmpty(toList)) {
      NwServerLogger.info(() -> String.format("No recipients for email message [nwId: %s]", rec.getNwId()));
      auditToUpdate.setMessageAuditStatus(MessageAuditStatus.SKIPPED);
      return;
    }

    String emailSubject = auditToUpdate.getMessageTitle();
    // isAnyEmpty treats null and empty alike, so a null or empty title or body aborts with an
    // exception rather than a skipped status.
    if (StringUtils.isAnyEmpty(emailSubject, auditToUpdate.getMessageBody()))
      throw new MessageRuntimeException(MessageErrorCode.MESSAGE_CONTENT_TITLE_AND_OR_BODY_MISSING, MessageContentTransportType.Email.toString(), rec.getNwId());

    // Convert the message recipients/audits into lists of Strings.
    List<String> ccList = new ArrayList<>();
    rec.getMessageAuditCCList().forEach(a -> ccList.add(a.getAddress()));
    List<String> bccList = new ArrayList<>();
    rec.getMessageAuditBCCList().forEach(a -> bccList.add(a.getAddress()));

    List<MimeBodyPart> attachmentList = new ArrayList<>();
    // The flag is a Boolean that may be null; null and false both mean no stored attachment is
    // wanted.
    if (auditToUpdate.getMessageIncludeAttachment() != null && auditToUpdate.getMessageIncludeAttachment()) {

      AttachmentCrossReference messageAttachment;
      // Fatal if unable to get attachment information from the Descriptor or get it from disk.
      try {
        messageAttachment = getAttachmentFromMessageRecord(nwCtx, rec);
      } catch (NwRuntimeException ex) {
        throw new MessageRuntimeException(ex, true, MessageErrorCode.ERROR_OBTAINING_ATTACHMENT_NAME);
      }

      if (messageAttachment == null) {
        // Count this as a fatal error, since the user requested an attachment.
        throw new MessageRuntimeException(MessageErrorCode.NO_ATTACHMENT_ON_MESSAGE_RECORD, rec.getNwId());
      }

      Optional<MimeBodyPart> attachment;
      try {
        // A mail body part can now be generated from this message.
        attachment = generateEmailAttachment(nwCtx, rec, messageAttachment);
      } catch (NwRuntimeException | IOException | MessagingException ex) {
        // Leaving the message snapshot incomplete and making it fatal.
        throw new MessageRuntimeException(ex, true, MessageErrorCode.ERROR_GENERATING_EMAIL_ATTACHMENT);
      }

      // generateEmailAttachment returns empty only for a null reference, which the check above
      // already rejects, so here the Optional is always present.
      attachment.ifPresent(attachmentList::add);
    }

    // This must run before the body is read below, because generateImageAttachments replaces each
    // inline data image in the audit body with a cid reference; reading the body first would send
    // the raw base64 images alongside unreferenced parts.
    try {
      // Generate the images attachment from the auditToUpdate Body
      List<MimeBodyPart> images = generateImageAttachments(auditToUpdate);
      if (!images.isEmpty())
        attachmentList.addAll(images);
    } catch (NwRuntimeException | IOException | MessagingException ex) {
      // Leaving the message snapshot incomplete and making it fatal.
      throw new MessageRuntimeException(ex, true, MessageErrorCode.ERROR_GENERATING_EMAIL_ATTACHMENT);
    }

    String emailBodyHtml = auditToUpdate.getMessageBody();

    // The first recipient seeds the builder and setToEmail below supplies the full list;
    // toList.get(0) cannot fail because an empty list returned at the top.
    MailHandler.Builder emailBuilder = new MailHandler.Builder(nwCtx, toList.get(0),
        emailSubject, emailBodyHtml);

    // From and reply-to are passed to the builder only when non-empty; otherwise the builder is
    // given no value for them.
    if (!StringUtils.isEmpty(auditToUpdate.getMessageAuditFrom()))
      emailBuilder.setFromEmail(auditToUpdate.getMessageAuditFrom());

    if (!StringUtils.isEmpty(rec.getMessageAuditReplyTo()))
      emailBuilder.setReplyToEmail(rec.getMessageAuditReplyTo());

    emailBuilder.setToEmail(toList);
    emailBuilder.setCc(ccList);
    emailBuilder.setBcc(bccList);
    emailBuilder.setAttachments(attachmentList);

    MailHandler mailHandler = emailBuilder.build();

    // With outbound mail off nothing is sent: the record gets the localized OUTBOUND_MAIL_OFF
    // text, the audit is SKIPPED, and no email id is stored or registered.
    if (mailHandler.isOutboundMailOff()) {
      rec.setMessageError(MessageErrorCode.OUTBOUND_MAIL_OFF.getErrorMessage(nwCtx.getLocale()));
      auditToUpdate.setMessageAuditStatus(MessageAuditStatus.SKIPPED);
      return;
    }

    // Status becomes SENT right after the send and before registration, so a later registration
    // failure leaves it SENT and only adds an error text to the record.
    String emailId = mailHandler.sendEmail();
    rec.setEmailId(emailId);

    auditToUpdate.setMessageAuditStatus(MessageAuditStatus.SENT);

    // Register to get email delivery notifications
    try {
      registerForEmailNotifications(nwCtx, emailId);
    } catch (NwException | AwsLambdaUtilsException e) {
      // Email was sent. Missing delivery notifications are not fatal.
      // Just log a local error and proceed.
      NwServerLogger.warning(() -> "Email delivery notification registration failed.", e);
      // The localized text carries the exception's own message as its argument.
      rec.setMessageError(NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(),
          EmailNotificationException.ErrorCode.EMAIL_NOTIFICATION_REGISTRATION_FAILED.getErrorType(),
          EmailNotificationException.ErrorCode.EMAIL_NOTIFICATION_REGISTRATION_FAILED.toString(),
          e.getMessage()));
    }

  }

  /**
   * Generates a MimeBodyPart representing the email attachment for the given message.
   * If no attachment is found, returns an empty Optional value.
   *
   * @throws MessagingException
   */
  static Optional<MimeBodyPart> generateEmailAttachment(@NonNull NwContext nwCtx,
                                                        @NonNull MessageRecord rec,
                                                        @Nullable AttachmentCrossReference attachment)
      throws IOException, MessagingException {

    if (attachment == null) {
      // Goes to email w/o attachment if null (no error)
      NwServerLogger.warning(() -> String.format("Warning: No attachment on message record [%s]",
          rec.getMessageId()));
      return Optional.empty();
    }

    // Obtain attachment content
    byte[] attachmentByteArray;
    // Try-with-resources closes the download stream even when reading fails; an IOException
    // propagates, and sendEmail wraps it as fatal.
    try (InputStream attachmentDownloadIS = AttachmentService.getService().downloadAttachment(nwCtx, attachment)) {

      // Get Base64 encoded text of attachment
      // Using org.apache.commons.io.IOUtils to convert the InputStream to byte array
      // (As of Java 9, InputStream.readAllBytes() can be used too)
      attachmentByteArray = IOUtils.toByteArray(attachmentDownloadIS);
    }
    // Now Base64 based MIME encode the byte array
    byte[] attachmentBase64ByteArray = java.util.Base64.getMimeEncoder().encode(attachmentByteArray);

    // Passing a null charset name makes IOUtils decode the bytes with the platform default
    // charset.
    NwServerLogger.verbose(() -> "MailHandler :: Content of Base64 encoded email attachment is as follows:\n"
        + IOUtils.toString(attachmentBase64ByteArray, (String) null));

    // Create Internet (MIME) email headers
    InternetHeaders attachmentHeaders = new InternetHeaders();

    String attachmentName = attachment.getAttachmentName();

    // The content type is derived from the attachment name alone; the downloaded bytes are not
    // inspected.
    String attachmentContentType =
        NwMimeTypeUtils.getMimeTypeFromFileName(attachmentName);
    // Each fold call's first argument is the width already taken on the header line by the name,
    // colon and space: 14 for "Content-Type: ", 27 for "Content-Transfer-Encoding: ", 21 for
    // "Content-Disposition: ", so long values wrap at the right column.
    attachmentHeaders.setHeader("Content-Type", MimeUtility.fold(14, attachmentContentType + "; name=\"" + attachmentName + "\""));
    attachmentHeaders.setHeader("Content-Transfer-Encoding", MimeUtility.fold(27, "base64"));
    attachmentHeaders.setHeader("Content-Disposition", MimeUtility.fold(21, "attachment; filename = \"" + attachmentName + "\""));

    // The bytes are already base64 encoded, and this constructor takes them as the encoded
    // content, matching the base64 transfer-encoding header set above.
    return Optional.of(new MimeBodyPart(attachmentHeaders, attachmentBase64ByteArray));
  }

  /**
   * Lists attachment descriptors stored under the MessageRecords schema for the record's nwId and
   * returns the first one, or null when the listing is null or empty; any further entries are
   * ignored.
   */
  static @Nullable
  AttachmentCrossReference getAttachmentFromMessageRecord(NwContext nwCtx, MessageRecord rec) {
    List<AttachmentCrossReference> attachments = AttachmentService.getService().getDescriptorListing(nwCtx, "MessageRecords", rec.getNwId());
    if (CollectionUtils.isEmpty(attachments))
      return null;
    // There should be only one! Utilize the first one in the list
    return attachments.get(0);
  }

  /**
   * Scans the audit body for img tags whose src is a base64 data URI, turns each into an inline
   * part, rewrites the tag to point at its cid, and writes the rewritten body back to the audit.
   * For example, <img src="data:image/png;base64,XYZW" becomes <img src="cid:img1.png" alt="img"
   * with one part named img1.png. Only the matched tag start is replaced, so later attributes and
   * the tag end are kept. Only tags written exactly as <img src="data:image/… with src first are
   * matched. With no matches, the body is written back unchanged and an empty list is returned.
   */
  static List<MimeBodyPart> generateImageAttachments(MessageContentAudit auditToUpdate) throws IOException, MessagingException {
    Pattern imgPattern = Pattern.compile("<img src=\\\"data:image/[^;]+;base64,[^\"]+\\\"");
    Pattern typePattern = Pattern.compile("image/[^;]+;");
    Pattern contentPattern = Pattern.compile("base64,[^\"]+\\\"");
    Matcher imgMatcher = imgPattern.matcher(auditToUpdate.getMessageBody());
    List<MimeBodyPart> images = new ArrayList<>();
    StringBuffer newMsgBody = new StringBuffer();
    int imageCount = 0;
    while (imgMatcher.find()) {
      String img = imgMatcher.group();
      imageCount++;
      Matcher typeMatcher, contentMatcher;
      String mimeType, mimeContent;
      // If either piece cannot be found, scanning stops, and appendTail below copies the remaining
      // body, this tag included, unchanged.
      if ((typeMatcher = typePattern.matcher(img)).find() && (contentMatcher = contentPattern.matcher(img)).find()) {
        mimeType = typeMatcher.group();
        // Truncate "image/" and ";"
        mimeType = mimeType.substring(6, mimeType.indexOf(';'));
        mimeContent = contentMatcher.group();
        // Truncate "base64," and "\""
        mimeContent = mimeContent.substring(7, mimeContent.length() - 1);
        // Base64 encoded text of image
        byte[] attachmentBase64ByteArray = Base64.getMimeEncoder().encode(Base64.getMimeDecoder().decode(mimeContent));


        NwServerLogger.verbose(() -> "MailHandler :: Content of Base64 encoded email attachment is as follows:\n"
            + IOUtils.toString(attachmentBase64ByteArray, (String) null));

        // Create Internet (MIME) email headers
        InternetHeaders attachmentHeaders = new InternetHeaders();

        // Names are numbered from 1 in order of appearance, so they are unique within one body and
        // each Content-Id matches its cid reference.
        String attachmentName = "img" + imageCount + "." + mimeType;

        String attachmentContentType = "image/" + mimeType;
        // Image replace with cid
        imgMatcher.appendReplacement(newMsgBody, "<img src=\"cid:" + attachmentName + "\" alt=\"img\"");
        attachmentHeaders.setHeader("Content-Type", MimeUtility.fold(14, attachmentContentType + "; name=\"" + attachmentName + "\""));
        // Set cid for reference
        attachmentHeaders.setHeader("Content-Id", MimeUtility.fold(12, "<" + attachmentName + ">"));
        attachmentHeaders.setHeader("Content-Transfer-Encoding", MimeUtility.fold(27, "base64"));
        attachmentHeaders.setHeader("Content-Disposition", MimeUtility.fold(21, "inline; filename = \"" + attachmentName + "\""));

        images.add(new MimeBodyPart(attachmentHeaders, attachmentBase64ByteArray));
      } else {
        break;
      }
    }
    // Copies everything after the last replaced match, or the whole body when nothing was
    // replaced.
    imgMatcher.appendTail(newMsgBody);
    auditToUpdate.setMessageBody(newMsgBody.toString());
    return images;
  }

  /**
   * Path.of joins the parts with the platform file separator; on Unix-like hosts this yields
   * /v1/internal/EmailNotification, which is appended to the zone proxy host as the callback URL.
   */
  private static final String PATCH_MESSAGE_RECORD_PATH = Path.of("/v1", "internal", "EmailNotification").toString();

  /**
   * Sends the email id, a callback URL on the zone's proxy host, the tenant, zone, user and an
   * expiry time to a Lambda function in the SES region, authenticated with the domain-management
   * key and secret. Null zone data throws NullPointerException with the given message.
   */
  private static void registerForEmailNotifications(NwContext nwCtx, String emailId) throws NwException {
    CloudZones zoneData = Objects.requireNonNull(nwCtx.getZoneData(), "Zone data was null. Check zone configuration.");
    // Expiry is in epoch seconds: now plus the EmailNotificationRegistrationTtlDays property, 30
    // days by default, i.e. 2,592,000 seconds ahead.
    EmailNotificationRegistration registration = new EmailNotificationRegistration(
        emailId,
        zoneData.getZoneProxyHost() + PATCH_MESSAGE_RECORD_PATH,
        nwCtx.getTenant(),
        nwCtx.getZone(),
        nwCtx.getUser(),
        Instant.now().plus(Duration.ofDays(ConfigProperties.getProperty(Integer.class,
            "EmailNotificationRegistrationTtlDays", 30))).getEpochSecond()
    );

    String region = EmailDomainManagementUtils.getAwsSesRegion(nwCtx);
    // The function name comes from configuration, with a fixed fallback when the property is
    // unset.
    String functionName = ConfigProperties.getProperty(String.class,
        "EmailNotificationRegistrationFunctionName", "EmailNotificationRegistration");

    Document doc = NwDataUtils.objectToDocument(registration);
    AwsLambdaResult lambdaResult = AwsLambdaUtils.invoke(
        EmailDomainManagementUtils.getAuthKey(nwCtx),
        EmailDomainManagementUtils.getAuthSecret(nwCtx),
        region,
        functionName,
        doc
    );
    // Any status of 300 or more counts as failure; for example, 200 passes, while 403 throws with
    // the region, function, payload and result.
    if (lambdaResult.getStatusCode() >= 300) {
      throw new AwsLambdaUtilsException(region, functionName, doc, lambdaResult);
    }
  }

  private MessageSenderEmail() {
    // prevent instantiation
  }
}

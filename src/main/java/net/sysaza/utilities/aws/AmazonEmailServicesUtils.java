/*
 * Sends mail and manages sending-domain identities in SES, building a fresh client from the given
 * key, secret and region for every call. All public requests go through the shared request helper,
 * which shuts the client down afterwards and turns service errors into NwSysAWSUtilitiesException
 * with the subject or domain as context. The verify methods return the tokens to publish in DNS.
 * The status methods then report progress as SES status names, which callers compare against the
 * getAmazon...Status strings. No state is kept between calls, so any order of calls works.
 */
package net.sysaza.utilities.aws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.Function;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailService;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClientBuilder;
import com.amazonaws.services.simpleemail.model.DeleteIdentityRequest;
import com.amazonaws.services.simpleemail.model.GetIdentityDkimAttributesRequest;
import com.amazonaws.services.simpleemail.model.GetIdentityVerificationAttributesRequest;
import com.amazonaws.services.simpleemail.model.IdentityDkimAttributes;
import com.amazonaws.services.simpleemail.model.IdentityVerificationAttributes;
import com.amazonaws.services.simpleemail.model.RawMessage;
import com.amazonaws.services.simpleemail.model.SendRawEmailRequest;
import com.amazonaws.services.simpleemail.model.SetIdentityDkimEnabledRequest;
import com.amazonaws.services.simpleemail.model.VerificationStatus;
import com.amazonaws.services.simpleemail.model.VerifyDomainDkimRequest;
import com.amazonaws.services.simpleemail.model.VerifyDomainIdentityRequest;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Requests to the Amazon email service (SES): sending mail and verifying the customers' sending
 * domains. Each request names the credentials and region to use. A failed request throws
 * {@link NwSysAWSUtilitiesException} EMAIL_SERVICE_REQUEST_FAILED.
 */
public final class AmazonEmailServicesUtils {

    private AmazonEmailServicesUtils() {
    }

    /**
     * Runs one SES call on a client made just for it; subject only feeds the exception's message
     * arguments, and only AmazonServiceException is translated, so any other exception from the
     * call passes through unchanged.
     */
    private static <T> T request(String authKey, String authSecret, String region, String subject,
            Function<AmazonSimpleEmailService, T> call) throws NwSysAWSUtilitiesException {
        // Because each call gets its own client, nothing is shared between threads, but
        // construction cost is paid on every request.
        final AmazonSimpleEmailService ses = AmazonSimpleEmailServiceClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(authKey, authSecret)))
                .withRegion(region).build();
        try {
            return call.apply(ses);
        } catch (AmazonServiceException ex) {
            throw new NwSysAWSUtilitiesException(ex, NwSysAWSUtilitiesException.ErrorCode.EMAIL_SERVICE_REQUEST_FAILED,
                    subject, ex.getErrorMessage());
        } finally {
            // Shutdown runs in finally so the client's resources are released even when the call
            // throws; the call must not keep the client, since it is unusable afterwards.
            ses.shutdown();
        }
    }

    /**
     * @return the id SES gave the sent message
     */
    public static String sendRawEmail(String authKey, String authSecret, String region, @NonNull MimeMessage message)
            throws NwSysAWSUtilitiesException, MessagingException, IOException {
        // The whole MIME message, attachments included, is serialized into memory; writeTo's
        // MessagingException or IOException escapes before any SES client is built.
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        message.writeTo(raw);
        final RawMessage rawMessage = new RawMessage(ByteBuffer.wrap(raw.toByteArray()));
        // The subject only labels a failure; a message without a subject passes null, which the
        // exception's nullable arguments accept.
        return request(authKey, authSecret, region, message.getSubject(),
                ses -> ses.sendRawEmail(new SendRawEmailRequest(rawMessage)).getMessageId());
    }

    /**
     * @return the token of the domain's TXT verification record
     */
    public static String verifyDomainIdentityToken(String domain, String authKey, String authSecret, String region)
            throws NwSysAWSUtilitiesException {
        // SES starts verification of the domain and answers with the token that must appear in the
        // domain's TXT record.
        return request(authKey, authSecret, region, domain,
                ses -> ses.verifyDomainIdentity(new VerifyDomainIdentityRequest().withDomain(domain)).getVerificationToken());
    }

    /**
     * @return the tokens of the domain's DKIM CNAME records
     */
    public static List<String> verifyDomainDkimToken(String domain, String authKey, String authSecret, String region)
            throws NwSysAWSUtilitiesException {
        // Returns the DKIM tokens as SES lists them; each becomes one CNAME record the domain must
        // publish.
        return request(authKey, authSecret, region, domain,
                ses -> ses.verifyDomainDkim(new VerifyDomainDkimRequest().withDomain(domain)).getDkimTokens());
    }

    public static void setIdentityDkimEnabledTrue(String domain, String authKey, String authSecret, String region)
            throws NwSysAWSUtilitiesException {
        // The SES result is discarded; only a failure matters to callers.
        request(authKey, authSecret, region, domain,
                ses -> ses.setIdentityDkimEnabled(new SetIdentityDkimEnabledRequest().withIdentity(domain).withDkimEnabled(true)));
    }

    public static void deleteIdentity(String domain, String authKey, String authSecret, String region)
            throws NwSysAWSUtilitiesException {
        request(authKey, authSecret, region, domain,
                ses -> ses.deleteIdentity(new DeleteIdentityRequest().withIdentity(domain)));
    }

    /**
     * @return the verification status of the domain (see the getAmazon...Status methods);
     * NotStarted when SES does not know the domain
     */
    public static String getIdentityVerificationAttributesStatus(String domain, String authKey, String authSecret,
            String region) throws NwSysAWSUtilitiesException {
        // The answer maps identity to attributes, so get(domain) finds an entry only under the
        // exact string sent and gives null when SES knows nothing of the domain.
        final IdentityVerificationAttributes attributes = request(authKey, authSecret, region, domain,
                ses -> ses.getIdentityVerificationAttributes(new GetIdentityVerificationAttributesRequest().withIdentities(domain))
                        .getVerificationAttributes().get(domain));
        // A null lookup becomes "NotStarted", so an unknown or deleted domain reads the same as
        // one never verified.
        return attributes == null ? getAmazonNotStartedStatus() : attributes.getVerificationStatus();
    }

    /**
     * @return the DKIM verification status of the domain; NotStarted when SES does not know it
     */
    public static String getIdentityDkimAttributesStatus(String domain, String authKey, String authSecret,
            String region) throws NwSysAWSUtilitiesException {
        final IdentityDkimAttributes attributes = request(authKey, authSecret, region, domain,
                ses -> ses.getIdentityDkimAttributes(new GetIdentityDkimAttributesRequest().withIdentities(domain))
                        .getDkimAttributes().get(domain));
        // Same null rule as the identity status: no DKIM entry for the domain gives "NotStarted".
        return attributes == null ? getAmazonNotStartedStatus() : attributes.getDkimVerificationStatus();
    }

    /**
     * These helpers return the SDK enum's status names, for example "Success", the same strings
     * the status methods return, so equality tests between them match.
     */
    public static String getAmazonSuccessStatus() {
        return VerificationStatus.Success.toString();
    }

    public static String getAmazonPendingStatus() {
        return VerificationStatus.Pending.toString();
    }

    public static String getAmazonFailedStatus() {
        return VerificationStatus.Failed.toString();
    }

    public static String getAmazonTempFailureStatus() {
        return VerificationStatus.TemporaryFailure.toString();
    }

    public static String getAmazonNotStartedStatus() {
        return VerificationStatus.NotStarted.toString();
    }
}

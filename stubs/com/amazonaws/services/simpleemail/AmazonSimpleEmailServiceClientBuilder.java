/*
 * Stand-in for Amazon SES behind the client builder of com.amazonaws:aws-java-sdk-ses (the zone's
 * MailSES server): no SES is reachable here, so build() returns one client shared by the process.
 * It keeps each raw message it is asked to send as the file ses/MESSAGE-ID.eml in the folder of the
 * setting StandInFolder (see net.sysaza.standins.StandInRecord), and keeps the sending domains
 * (identities) in memory: a domain whose verification was requested gets a verification token and
 * three DKIM tokens and, as this machine has no DNS for their records to be looked up in, counts as
 * verified (Success) until its identity is deleted; an unknown domain has no attributes. Credentials
 * and region are accepted and not used. Only the calls the server makes are answered.
 */
package com.amazonaws.services.simpleemail;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.simpleemail.model.DeleteIdentityRequest;
import com.amazonaws.services.simpleemail.model.DeleteIdentityResult;
import com.amazonaws.services.simpleemail.model.GetIdentityDkimAttributesRequest;
import com.amazonaws.services.simpleemail.model.GetIdentityDkimAttributesResult;
import com.amazonaws.services.simpleemail.model.GetIdentityVerificationAttributesRequest;
import com.amazonaws.services.simpleemail.model.GetIdentityVerificationAttributesResult;
import com.amazonaws.services.simpleemail.model.IdentityDkimAttributes;
import com.amazonaws.services.simpleemail.model.IdentityVerificationAttributes;
import com.amazonaws.services.simpleemail.model.SendRawEmailRequest;
import com.amazonaws.services.simpleemail.model.SendRawEmailResult;
import com.amazonaws.services.simpleemail.model.SetIdentityDkimEnabledRequest;
import com.amazonaws.services.simpleemail.model.SetIdentityDkimEnabledResult;
import com.amazonaws.services.simpleemail.model.VerificationStatus;
import com.amazonaws.services.simpleemail.model.VerifyDomainDkimRequest;
import com.amazonaws.services.simpleemail.model.VerifyDomainDkimResult;
import com.amazonaws.services.simpleemail.model.VerifyDomainIdentityRequest;
import com.amazonaws.services.simpleemail.model.VerifyDomainIdentityResult;

import net.sysaza.standins.StandInRecord;

public final class AmazonSimpleEmailServiceClientBuilder {

    private static final AmazonSimpleEmailService CLIENT = new LocalSes();

    public static AmazonSimpleEmailServiceClientBuilder standard() {
        return new AmazonSimpleEmailServiceClientBuilder();
    }

    public AmazonSimpleEmailServiceClientBuilder withCredentials(AWSCredentialsProvider credentials) {
        return this;
    }

    public AmazonSimpleEmailServiceClientBuilder withRegion(String region) {
        return this;
    }

    public AmazonSimpleEmailService build() {
        return CLIENT;
    }

    private static final class LocalSes extends AbstractAmazonSimpleEmailService {

        /** A sending domain: its verification token, DKIM tokens and whether DKIM signing is on. */
        private static final class Identity {
            private final String token = UUID.randomUUID().toString();
            private List<String> dkimTokens = List.of();
            private boolean dkimEnabled;
        }

        private final Map<String, Identity> identities = new ConcurrentHashMap<>();

        @Override
        public SendRawEmailResult sendRawEmail(SendRawEmailRequest request) {
            // Neither sender nor recipients are checked, where SES rejects a message whose sender
            // is not verified.
            final String id = UUID.randomUUID().toString();
            final ByteBuffer data = request.getRawMessage().getData().duplicate();
            final byte[] raw = new byte[data.remaining()];
            data.get(raw);
            StandInRecord.write("ses/" + id + ".eml", raw);
            return new SendRawEmailResult().withMessageId(id);
        }

        @Override
        public VerifyDomainIdentityResult verifyDomainIdentity(VerifyDomainIdentityRequest request) {
            return new VerifyDomainIdentityResult().withVerificationToken(
                    identities.computeIfAbsent(request.getDomain(), domain -> new Identity()).token);
        }

        @Override
        public VerifyDomainDkimResult verifyDomainDkim(VerifyDomainDkimRequest request) {
            final Identity identity = identities.computeIfAbsent(request.getDomain(), domain -> new Identity());
            identity.dkimTokens = List.of(token(), token(), token());
            return new VerifyDomainDkimResult().withDkimTokens(identity.dkimTokens);
        }

        private static String token() {
            return UUID.randomUUID().toString().replace("-", "");
        }

        @Override
        public SetIdentityDkimEnabledResult setIdentityDkimEnabled(SetIdentityDkimEnabledRequest request) {
            identities.computeIfAbsent(request.getIdentity(), domain -> new Identity()).dkimEnabled = request.getDkimEnabled();
            return new SetIdentityDkimEnabledResult();
        }

        @Override
        public DeleteIdentityResult deleteIdentity(DeleteIdentityRequest request) {
            identities.remove(request.getIdentity());
            return new DeleteIdentityResult();
        }

        @Override
        public GetIdentityVerificationAttributesResult getIdentityVerificationAttributes(
                GetIdentityVerificationAttributesRequest request) {
            return new GetIdentityVerificationAttributesResult().withVerificationAttributes(request.getIdentities().stream()
                    .filter(identities::containsKey).collect(Collectors.toMap(domain -> domain, domain -> new IdentityVerificationAttributes()
                            .withVerificationStatus(VerificationStatus.Success).withVerificationToken(identities.get(domain).token))));
        }

        @Override
        public GetIdentityDkimAttributesResult getIdentityDkimAttributes(GetIdentityDkimAttributesRequest request) {
            return new GetIdentityDkimAttributesResult().withDkimAttributes(request.getIdentities().stream()
                    .filter(identities::containsKey).collect(Collectors.toMap(domain -> domain, domain -> {
                        final Identity identity = identities.get(domain);
                        return new IdentityDkimAttributes().withDkimEnabled(identity.dkimEnabled).withDkimTokens(identity.dkimTokens)
                                .withDkimVerificationStatus(identity.dkimTokens.isEmpty() ? VerificationStatus.NotStarted
                                        : VerificationStatus.Success);
                    })));
        }

        @Override
        public void shutdown() {
            // The one client of the process stays.
        }
    }
}

/*
 * Stand-in for a SAML identity provider (the tenant's sign-on server, which the seeded
 * SsoIdentityProviderMetadata row names: entity id urn:sysaza:stand-in-idp, and the certificate of
 * this stand-in's key, CERTIFICATE). No identity provider is reachable here, so this program plays its part: it
 * reads the AuthnRequest that GET /v1/sso/DOMAIN gives (its "saml" value: URL-encoded, deflated,
 * Base64), takes the user as signed in, and prints the Base64 SAMLResponse that the provider would
 * post to the request's AssertionConsumerServiceURL: status Success, an assertion about the user
 * (NameID), for the request's issuer (audience), valid five minutes, signed with this stand-in's
 * key (OpenSAML, as SingleSignOnSetup uses). It checks no password and no request signature.
 *
 * Usage: SamlIdentityProvider USER SAML_REQUEST
 */
package net.sysaza.standins;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Inflater;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.BasicParserPool;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;

public final class SamlIdentityProvider {

    /** The provider's entity id, as the seeded SsoIdentityProviderMetadata row has it. */
    private static final String ENTITY_ID = "urn:sysaza:stand-in-idp";

    /** The provider's certificate (Base64 DER), as the seeded SsoIdentityProviderMetadata row has it (SsoX509Cert). */
    private static final String CERTIFICATE =
            "MIIDOzCCAiOgAwIBAgIUeu7G+V2WH5pB0uEgTqNGXmgTnLwwDQYJKoZIhvcNAQELBQAwLDEqMCgGA1UEAwwhc3lzYXphIHN0YW5k" +
            "LWluIGlkZW50aXR5IHByb3ZpZGVyMCAXDTI2MTIxMjE4Mjk0OVoYDzIxMjYxMTE4MTgyOTQ5WjAsMSowKAYDVQQDDCFzeXNhemEg" +
            "c3RhbmQtaW4gaWRlbnRpdHkgcHJvdmlkZXIwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC7YEltBAxyTmBvkpqnm5gk" +
            "zQLitAkRifP2xta76K4ROUtx6YQaH4Q2O6oNUL7xJj2YZcEXgB26dPfzkA/oBXFYpzeJCsUmoxMI7GMTIkAVuUgznvDk2dr4hw+t" +
            "bf6JKlyYlpkTid3tZBQEBbVDbbKIJDKt6WLxCBd9Xh9HCUMiTa+i8BMHyEaPJ1MwJd2+B9eTihHYIduPh4L6G+9hfb+VYfaqz21L" +
            "2Qa9wArhKi+jK4ebK+/jfj5ywP30J3pLcnc74++T8wxazuuhUXLvkZD4l1nKmH4E+MGbXdjahXP/mwfJbLY4WK6G33Fc2eXo2yt5" +
            "zaXnsWqdmxabd1LAlLGFAgMBAAGjUzBRMB0GA1UdDgQWBBT0Xg5Jqi5kIVllp0gcjGWDdjPsDjAfBgNVHSMEGDAWgBT0Xg5Jqi5k" +
            "IVllp0gcjGWDdjPsDjAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQBWsu0bqsXCJAngKIAdikMSw4adEUCg6xwZ" +
            "JmgrcOGAXZWFy9ReeU2BqQFEB13slpyZbM3ByagHPiFZizgdK62bWC5LVPzQdK7EFLExj0EltncUG/P/weSTWOIv0hI/TpWsOhYq" +
            "s/QLc2R29uFm+fioQJOJJd0Z6NXPELGoMrsiQ4xpllemnngvwnlWqBerO44qByl2bONw4H1gBqP0xskuoBgO0g781HHPRoqkfjz6" +
            "SvRCl8Nubm2ENZh9c9qqCiTjw8OBOFwhHdJlXNg8/WuqAQTC15n9q9TNM4GNtQ7DtebAce6xKRBezSBUY239PMpY5MFYBD2OWZmI" +
            "LLTorh4W";

    /** The provider's key (PKCS#8, Base64). */
    private static final String KEY =
            "MIIEvlXJEUJMVasiuetA7y5HXXIPUAYYIEginnReQgFQNuBNJVL8KQokUQydFdTdzyjbg2ylzLPpzGdJnpU3cpf04U3MYTsm3COv" +
            "H4Q2O6mEER0dGx7GKeJWdI47bPvrjM/kCTQHuyeLBaVdhrPD0TRDTmPPfZgdkvPp2ty7ut+fkn7SFcvJhbzHgy1uLBADEzAUysWT" +
            "JDKt6KUjUId2Am2GVCXaXa+x9HGLbCjVA4SlFe7+P3jItgDBDnbKj6J6D+8gdt+OQcwks14K9Og4lHagQw+rX5yrC+/lej0wiA68" +
            "J3pLcdi80++P9okosdqnCKLcqTP6z1qXfR4B+NAxEneazIA/cjkSpWL5BV7G98Ja4iGp9kl2xzVkrVjyrhxbw9YBwPNXDuJIPZEK" +
            "ggEABGv3wpWPwfBnV/5skVIDwCCQt89HK28EB1CRN6sfgULWYsnY/+/l947GEBaJSJPw4p2l9R+aDW5WbomO4eW0WX+c9/IrAcBr" +
            "f2+1Ox1LBWt2Om9YiXSZyjRsGrtvt+H3vH78h7HAHpDLFAX9y/fK2GC71x3RgAJxOzukfngqUQKGCWpTjOydKrd4NMGHlaHM1/06" +
            "vL/JaH+ILIIVJgVn0bUW60vLWjT1iGw4c3bdKot7DupsHsvN/dufTR6+pReUm6lXCoE8sx4+uK9uwO/0lDfPcnkEU1iCziomBOPo" +
            "DLtcxOYS+AyJHiIJeo52YvLNt9kkzAtd1Xd/shmFX2WsMxXSeMGsqyEobyDnyCuqLmYS4AikmoT9UkMfATxptKmX8xTmuz0Ww4Q1" +
            "4800Jcg7mdKlI8qmilIKV8SPgRJTlql6yxMTMnn9qykdqEYUOjYD+F4Ugk5Xe6EQ7GCgFeMGK6kQeBJUC6bXKoDSp54AvKaXkjV8" +
            "5R9AhqVuvW5cUk8+obbDjsZRwSTM2tyU4hzJB1182txNEF006LUn5IQikOua8WpZZ17F1emqlicvVx+mYbAzdlr6+0YsOQLSqrU5" +
            "YDklthL91Z58IVG4RkPf14bVFNyWPB7ZGwiEBdgMcueWKm8ANDx0f4M5lBjxEPK093fIztKhD8iD6kFC2tTmWvXUXPV1v8IIMfSV" +
            "gQDWNISlE3mQCWI9czo7ShTlsEtWbP17EjE7PhCrVbhGwkRKCJbvskG+5I3595arDH1Fs3gMppMsVlG4ittc97Xk6r9kILqzKS3A" +
            "6gjekrIG1zOsDQRm/nhDWKMNDrg9d9IdQ9fmWcUlZbqzV3zRoXeanEbTnE2XWOWC7Oza7gC9BkCJkOP/lyZOWZoyo5KrRiRGYksy" +
            "0twHqUTPhxAbtdXLHlVdXJ/qithtqiCK8NLGA3bMJiNIlIc17Rkhrnn8yDFtSQHQtI7MPB2k3QqhvoNBfhR/5Z3ul7zkv7eWv2zk" +
            "1t7ANgug6HuOgbtUYbcUZSrC2UkdaU3jXYUEnbCCLwiEQCgCprJMrUAe0NQNEuKWwhDMeg65EOAh5vNeJ5bhnSJlbRGSsOuvIcVS" +
            "erlMHyttEDKo9MzYcUHo367kHw8KDD5jpqDgulCcHFjokBuO/1MkJNMUdH3lBx9wQ1jgFGOv0gpB9HAf0tql43L/kG7RQHTsTKm+" +
            "rMaYAJY5Xug32pnv06KFQ/c+oI==";

    private SamlIdentityProvider() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: SamlIdentityProvider USER SAML_REQUEST");
            System.exit(2);
        }
        System.out.println(respond(args[0], args[1]));
    }

    /** The Base64 SAMLResponse signing the user in, for the AuthnRequest ("saml" value) given. */
    public static String respond(String user, String samlRequest) throws Exception {
        InitializationService.initialize();
        final Inflater inflater = new Inflater(true);
        // Only the HTTP-Redirect encoding is read here (URL-decoded, then Base64, then raw deflate
        // with no zlib header, hence new Inflater(true)); a real identity provider also takes an
        // AuthnRequest sent with the POST binding, which is Base64 but not deflated, and this code
        // would fail on that.
        inflater.setInput(Base64.getDecoder().decode(URLDecoder.decode(samlRequest, StandardCharsets.UTF_8)));
        final ByteArrayOutputStream xml = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            xml.write(buffer, 0, inflater.inflate(buffer));
        }
        final BasicParserPool parsers = new BasicParserPool();
        parsers.setNamespaceAware(true);
        parsers.initialize();
        final AuthnRequest request = (AuthnRequest) XMLObjectSupport.unmarshallFromReader(parsers,
                new StringReader(xml.toString(StandardCharsets.UTF_8)));

        final Instant now = Instant.now();
        final Instant until = now.plusSeconds(300);
        // The AssertionConsumerServiceURL is taken from the request as it stands. A real provider
        // checks it against the service provider's registered metadata, and picks the endpoint
        // from that metadata when the request gives only an index. Here acs is then null, and
        // Recipient and Destination stay unset.
        final String acs = request.getAssertionConsumerServiceURL();

        final NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        // The format is always email, whatever NameIDPolicy the request asks for; a real provider
        // follows the requested format or answers with an error status when it cannot.
        nameId.setFormat(NameID.EMAIL);
        nameId.setValue(user);
        final SubjectConfirmationData confirmationData = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        confirmationData.setRecipient(acs);
        confirmationData.setNotOnOrAfter(until);
        confirmationData.setInResponseTo(request.getID());
        final SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        confirmation.setSubjectConfirmationData(confirmationData);
        final Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameId);
        subject.getSubjectConfirmations().add(confirmation);

        final Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        audience.setURI(request.getIssuer().getValue());
        final AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        restriction.getAudiences().add(audience);
        final Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now);
        conditions.setNotOnOrAfter(until);
        conditions.getAudienceRestrictions().add(restriction);

        final AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        classRef.setURI(AuthnContext.PPT_AUTHN_CTX);
        final AuthnContext context = build(AuthnContext.DEFAULT_ELEMENT_NAME);
        context.setAuthnContextClassRef(classRef);
        final AuthnStatement statement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        statement.setAuthnInstant(now);
        statement.setAuthnContext(context);

        final Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID("_" + UUID.randomUUID());
        assertion.setIssueInstant(now);
        assertion.setIssuer(issuer());
        assertion.setSubject(subject);
        assertion.setConditions(conditions);
        assertion.getAuthnStatements().add(statement);

        final StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        code.setValue(StatusCode.SUCCESS);
        final Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(code);
        final Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID("_" + UUID.randomUUID());
        response.setIssueInstant(now);
        response.setInResponseTo(request.getID());
        response.setDestination(acs);
        response.setIssuer(issuer());
        response.setStatus(status);
        response.getAssertions().add(assertion);

        final X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERTIFICATE)));
        // The signing key and certificate are fixed in the class, so every response is signed with
        // the same key; a real provider signs with its own configured credential.
        final PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY)));
        final Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(new BasicX509Credential(certificate, key));
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        final KeyInfo keyInfo = build(KeyInfo.DEFAULT_ELEMENT_NAME);
        KeyInfoSupport.addCertificate(keyInfo, certificate);
        signature.setKeyInfo(keyInfo);
        assertion.setSignature(signature);

        XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(response).marshall(response);
        Signer.signObject(signature);
        return Base64.getEncoder().encodeToString(SerializeSupport.nodeToString(response.getDOM())
                .getBytes(StandardCharsets.UTF_8));
    }

    private static Issuer issuer() {
        final Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(ENTITY_ID);
        return issuer;
    }

    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(QName name) {
        return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilderOrThrow(name).buildObject(name);
    }
}

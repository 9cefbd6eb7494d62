/*
 * Implements the service-provider side of SAML 2.0 single sign-on using OpenSAML and a tenant
 * database. On the way out, querySamlMetadata turns a tenant domain into a metadata document built
 * from the tenant table, the active identity-provider row and the active service-provider row.
 * generateAuthnRequest then builds an AuthnRequest from that document, optionally signs it, and
 * deflates and encodes it. On the way in, validateResponse decodes and parses the posted Response,
 * runs status, time, audience, issuer, destination, recipient and signature checks through
 * validate, and returns the username and tenant stripe. OpenSAML is initialized once per class by
 * the constructor, before any builder, marshaller or parser is used.
 */
package net.sysaza.authentication;

import io.jsonwebtoken.lang.Collections;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.Base64;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDPolicyBuilder;
import org.opensaml.saml.saml2.core.impl.RequestedAuthnContextBuilder;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.impl.KeyInfoBuilder;
import org.opensaml.xmlsec.signature.impl.SignatureBuilder;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

public class SingleSignOnSetup {

	/**
	 * Clock-skew tolerance in seconds, added to every time window checked below; 300 seconds
	 * widens each bound by five minutes.
	 */
	private static final int SLACK = 300;

	/**
	 * Charset name passed to getBytes, URLEncoder and the String constructors; those overloads
	 * declare UnsupportedEncodingException, which is why the catch blocks list it or IOException.
	 */
	private static final String ENCODING = "UTF-8";

	/**
	 * Literal separator between a domain and a tenant stripe inside an SP entity ID.
	 * String.contains and indexOf treat it as plain text, not a pattern. Its five-character length
	 * is hard-coded in the substring call in querySamlMetadata.
	 */
	private static final String NWREGEX = "...nw";

	/**
	 * Keys of the metadata document assembled by querySamlMetadata and read back by
	 * verifyMetadata, generateAuthnRequest, validate and the username extraction.
	 */
	private static final String ENTITY_ID_KEY = "EntityId";
	private static final String HTTP_BINDING = "ProtocolBinding";
	private static final String IDP_ID_KEY = "IdpId";
	private static final String IDP_URL_KEY = "IdpUrl";
	private static final String SIGNED_REQUESTS_KEY = "SignedRequests";
	private static final String SPACS_KEY = "SpAcs";
	private static final String TENANT_STRIPE_KEY = "nwTenantStripe";
	private static final String TENANT_ID_KEY = "TenantID";
	private static final String X509_CERTIFICATE_KEY = "x509Certificate";

	private static final String LOGIN_NAME_ENCODING_KEY = "LoginNameEncoding";
	private static final String LOGIN_WITH_EMAIL_KEY = "LoginWithEmail";
	private static final String EMAIL_EXTENSION_KEY = "EmailExtension";

	/**
	 * Column names used as filter keys in the tenant and IdP metadata queries; they match the keys
	 * of the field-type maps below.
	 */
	private static final String TENANT_DOMAIN_FIELD_NAME = "TenantDomain";
	private static final String ACTIVE_FIELD_NAME = "Active";

	/**
	 * Set only after InitializationService.initialize succeeds, so a failed attempt is tried again
	 * on the next construction.
	 */
	private static boolean initialized = false;

	/**
	 * Each construction calls the one-time OpenSAML setup, which must precede use of the builders,
	 * marshallers and parser pools below.
	 */
	public SingleSignOnSetup() throws NwException {
		SingleSignOnSetup.initialize();
	}

	private static void initialize() throws NwSysAuthenticationException {
		// Initialize Open SAML
		if (SingleSignOnSetup.initialized) {
			return;
		}

		try {
			InitializationService.initialize();
			SingleSignOnSetup.initialized = true;
		} catch (final InitializationException ex) {
			// Wraps the library failure so callers see an authentication error code instead of an
			// InitializationException.
			throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.SAML_LIBRARY_ERROR);
		}

		return;
	}

	/**
	 * Table names paired with the database kind and passed to each query builder; both tables are
	 * read from the CLOUDAUTH store.
	 */
	private static final Entry<String, BdmType> znwTenantsEntry = // NOPMD
			new AbstractMap.SimpleEntry<>("znwTenants", BdmType.CLOUDAUTH);
	private static final Entry<String, BdmType> ssoIdentityEntry = // NOPMD
			new AbstractMap.SimpleEntry<>("SsoIdentityProviderMetadata", BdmType.CLOUDAUTH);

	/**
	 * Field types for the filter columns, handed to the builder alongside the filter values:
	 * Active is a true/false field and the stripe is text.
	 */
	private static final Map tenantDomainFieldTypes = // NOPMD
			Map.of("TenantDomain", NwDataFieldType.TEXT);
	private static final Map activeAndTenantStripeFieldTypes = // NOPMD
			Map.of("Active", NwDataFieldType.TRUEFALSE, "nwTenantStripe", NwDataFieldType.TEXT);

	/**
	 * Resolves a domain to SP/IdP metadata in two steps: find the tenant stripe, then read the
	 * first active IdP row for that stripe. An empty or null domain, an unknown tenant or no
	 * active IdP row each yield an empty Document rather than an exception, which callers test
	 * with Collections.isEmpty.
	 */
	public Document querySamlMetadata(String domain) throws NwException {
		if (StringUtils.isEmpty(domain)) {
			return new Document();
		}

		try (final NwDbConnection connection = NwDbConnection.getConnection(NwSystemContext.getSysCtx(),
				BdmType.CLOUDAUTH)) {
			final NwDbQueryStatementLowLevelBuilder tenantsBuilder =
					new NwDbQueryStatementLowLevelBuilder(connection.getCtx(), SingleSignOnSetup.znwTenantsEntry);
			final NwDbQueryStatementLowLevelBuilder idpMetadataBuilder = new NwDbQueryStatementLowLevelBuilder(
					connection.getCtx(), SingleSignOnSetup.ssoIdentityEntry);
			// Tenancy is skipped for this builder; both branches below supply the nwTenantStripe
			// filter explicitly instead.
			idpMetadataBuilder.setSkipTenancy(true);

			String tenantStripe;
			String entityId;

			// A plain domain such as "acme.test" is looked up in the tenant table. A domain that
			// already contains the separator is taken as a full entity ID, as when validate passes
			// an assertion's audience back in.
			if (!domain.contains(SingleSignOnSetup.NWREGEX)) {
				tenantsBuilder
						.setFilterCriteria(new Document(SingleSignOnSetup.TENANT_DOMAIN_FIELD_NAME, domain));
				tenantsBuilder.setFieldTypeMap(SingleSignOnSetup.tenantDomainFieldTypes);
				tenantsBuilder.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);
				// Paging is limited to one, so only the first matching tenant row is used.
				try (final NwDbQueryResultSet tenants = tenantsBuilder.build().execute(connection)) {

					if (!tenants.hasNext()) {
						return new Document();
					}

					final Document doc = tenants.next();
					// The stripe comes from the TenantID column; for example, TenantID "T42" for
					// domain "acme.test" gives the entity ID "acme.test...nwT42".
					tenantStripe = doc.getString(SingleSignOnSetup.TENANT_ID_KEY);
					entityId = domain + SingleSignOnSetup.NWREGEX + tenantStripe;
					idpMetadataBuilder.setFilterCriteria(
							new Document(SingleSignOnSetup.ACTIVE_FIELD_NAME, true).append(
									SingleSignOnSetup.TENANT_STRIPE_KEY, tenantStripe));
					idpMetadataBuilder
							.setFieldTypeMap(SingleSignOnSetup.activeAndTenantStripeFieldTypes);
				}
			} else {
				entityId = domain;
				final int startIndex = domain.indexOf(SingleSignOnSetup.NWREGEX);
				// Skips the five separator characters: for "acme.test...nwT42", indexOf returns 9
				// and substring(14) yields "T42".
				tenantStripe = domain.substring(startIndex + 5);
				idpMetadataBuilder.setFilterCriteria(
						new Document(SingleSignOnSetup.ACTIVE_FIELD_NAME, true).append(
								SingleSignOnSetup.TENANT_STRIPE_KEY, tenantStripe));
				idpMetadataBuilder
						.setFieldTypeMap(SingleSignOnSetup.activeAndTenantStripeFieldTypes);
			}

			idpMetadataBuilder.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);
			try (final NwDbQueryResultSet idpMetadataQuery = idpMetadataBuilder.build().execute(connection)) {

				// Only the first active IdP row is used; with none, an empty Document is returned
				// below.
				if (idpMetadataQuery.hasNext()) {
					final Document idpData = idpMetadataQuery.next();
					// The ACS URL comes from a separate SP table, and unlike the lookups above it
					// throws rather than returning empty when no active row exists.
					final String acsUrl = SingleSignOnSetup.queryAcsUrl();
					final Document metadata = new Document();
					metadata.put(SingleSignOnSetup.ENTITY_ID_KEY, entityId);
					metadata.put(SingleSignOnSetup.SPACS_KEY, acsUrl);
					metadata.put(SingleSignOnSetup.TENANT_STRIPE_KEY, tenantStripe);
					metadata.put(SingleSignOnSetup.HTTP_BINDING,
							idpData.getString("SsoProtocolBinding"));
					metadata.put(SingleSignOnSetup.IDP_ID_KEY, idpData.getString("SsoEntityId"));
					metadata.put(SingleSignOnSetup.IDP_URL_KEY, idpData.getString("SsoSamlUrl"));
					metadata.put(SingleSignOnSetup.X509_CERTIFICATE_KEY,
							idpData.getString("SsoX509Cert"));
					metadata.put(SingleSignOnSetup.SIGNED_REQUESTS_KEY,
							idpData.getBoolean("SsoSignedRequests"));
					// The login-name encoding and email extension default to empty strings, while
					// LoginWithEmail may be null; that case is resolved inside checkForNullValues.
					metadata.put(SingleSignOnSetup.LOGIN_NAME_ENCODING_KEY,
							idpData.getString("LoginNameEncoding", ""));
					metadata.put(SingleSignOnSetup.LOGIN_WITH_EMAIL_KEY,
							idpData.getBoolean("LoginWithEmail"));
					metadata.put(SingleSignOnSetup.EMAIL_EXTENSION_KEY,
							idpData.getString("EmailExtension", ""));

					// Throws on any field still null, so a non-empty document returned here has
					// every key populated.
					checkForNullValues(metadata);

					return metadata;
				}

				return new Document();
			}
		}
	}

	/**
	 * Keeps LoginWithEmail consistent with EmailExtension. With an extension present, the flag
	 * must be stored explicitly or this throws; with no extension, a missing flag defaults to
	 * true. A stored flag is left as it is, and the passed document is changed in place.
	 */
	public void resolveSpecialBoolean(Document metadata) throws NwException {
		// Special handling for LoginWithEmail boolean
		final String emailExtension = metadata.getString(SingleSignOnSetup.EMAIL_EXTENSION_KEY);
		if (!StringUtils.isEmpty(emailExtension)
				&& metadata.getBoolean(SingleSignOnSetup.LOGIN_WITH_EMAIL_KEY) == null) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SSO_TABLE_MISSING_FIELD,
					SingleSignOnSetup.LOGIN_WITH_EMAIL_KEY);
		} else if (StringUtils.isEmpty(emailExtension)
				&& metadata.getBoolean(SingleSignOnSetup.LOGIN_WITH_EMAIL_KEY) == null) {
			metadata.put(SingleSignOnSetup.LOGIN_WITH_EMAIL_KEY, true);
		}
	}

	/**
	 * resolveSpecialBoolean must run first so that a defaulted LoginWithEmail does not trip the
	 * null scan. Any value still null then throws, with its key given as the missing field.
	 */
	public void checkForNullValues(Document metadata) throws NwException {
		// Special handling for LoginWithEmail boolean
		resolveSpecialBoolean(metadata);

		// Check for null values in remaining fields
		for (final Entry<String, Object> entry : metadata.entrySet()) {
			if (entry.getValue() == null) {
				throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SSO_TABLE_MISSING_FIELD,
						entry.getKey());
			}
		}
	}

	private static final Entry<String, BdmType> ssoServiceEntry = // NOPMD
			new AbstractMap.SimpleEntry<>("SsoServiceProviderMetadata", BdmType.CLOUDAUTH);
	private static final Map activeFieldTypes = // NOPMD
			Map.of("Active", NwDataFieldType.TRUEFALSE);

	/**
	 * Reads SsoSamlUrl from the first active row of the SP table, opening its own connection
	 * independent of the caller's.
	 */
	private static String queryAcsUrl() throws NwException {
		try (final NwDbConnection connection = NwDbConnection.getConnection(NwSystemContext.getSysCtx(),
				BdmType.CLOUDAUTH);
				final NwDbQueryResultSet serviceQuery =
						new NwDbQueryStatementLowLevelBuilder(connection.getCtx(), SingleSignOnSetup.ssoServiceEntry)
								.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).setFilterCriteria(
										new Document(SingleSignOnSetup.ACTIVE_FIELD_NAME, true))
								.setFieldTypeMap(SingleSignOnSetup.activeFieldTypes).build().execute(connection)) {

			// Having no active row is logged and reported as an ACS URL error.
			if (!serviceQuery.hasNext()) {
				NwServerLogger.error(() -> "SSO Error: Unable to retrieve ACS URL from database, "
						+ "no results were found in " + SingleSignOnSetup.ssoServiceEntry.getKey()
						+ " for this tenant that were active.");
				throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SSO_ACS_URL_ERROR);
			}

			final Document serviceDoc = serviceQuery.next();
			return serviceDoc.getString("SsoSamlUrl");
		} catch (final NwException e) {
			// Query failures are logged with their message and reported under the same ACS URL
			// error code.
			NwServerLogger.error(() -> "SSO Error: Unable to retrieve ACS URL from database, "
					+ "an exception occurred during the fetch: " + e.getMessage(), e);
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SSO_ACS_URL_ERROR);
		}
	}

	private static final Entry<String, BdmType> ssoKeysEntry = // NOPMD
			new AbstractMap.SimpleEntry<>("SsoKeys", BdmType.CLOUDAUTH);
	private static final Map noFilterFieldTypes = // NOPMD
			Map.of();

	/**
	 * Returns the first row of the SsoKeys table, with no filter; it holds the SP certificate and
	 * private key consumed by buildSignature.
	 */
	public Document querySamlKeys() throws NwException {

		try (final NwDbConnection connection = NwDbConnection.getConnection(NwSystemContext.getSysCtx(),
				BdmType.CLOUDAUTH);
				final NwDbQueryResultSet keys =
						new NwDbQueryStatementLowLevelBuilder(connection.getCtx(), SingleSignOnSetup.ssoKeysEntry)
								.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
								.setFieldTypeMap(SingleSignOnSetup.noFilterFieldTypes).build().execute(connection)) {

			if (!keys.hasNext()) {
				throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SSO_NO_KEY_DATA);
			}

			return keys.next();
		} catch (final NwException e) {
			// Any database error while reading keys is reported as SSO_NO_KEY_DATABASE, and the
			// cause is not attached.
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SSO_NO_KEY_DATABASE);
		}
	}

	/**
	 * Builds a SAML 2.0 AuthnRequest from metadata produced by querySamlMetadata. It returns a
	 * document holding the IdP URL ("url"), the encoded request ("saml") and the binding ("HTTP").
	 * Empty metadata yields an empty document, and metadata missing any required field throws.
	 */
	public Document generateAuthnRequest(Document metadata) throws NwException {

		if (Collections.isEmpty(metadata)) {
			return new Document();
		}

		if (!SingleSignOnSetup.verifyMetadata(metadata)) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SSO_INVALID_METADATA);
		}

		// Requests password-protected-transport authentication from the IdP and, through the
		// NameID policy below, an email-address NameID.
		final AuthnContextClassRef authnContextRef = new AuthnContextClassRefBuilder().buildObject();
		authnContextRef
				.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");

		final RequestedAuthnContext context = new RequestedAuthnContextBuilder().buildObject();
		context.getAuthnContextClassRefs().add(authnContextRef);
		final AuthnRequest authnRequest = new AuthnRequestBuilder().buildObject();
		final Issuer issuer = new IssuerBuilder().buildObject();
		issuer.setValue(metadata.getString(SingleSignOnSetup.ENTITY_ID_KEY));

		final NameIDPolicy nameIdPolicy = new NameIDPolicyBuilder().buildObject();
		nameIdPolicy.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");

		authnRequest.setAssertionConsumerServiceURL(metadata.getString(SingleSignOnSetup.SPACS_KEY));
		authnRequest.setDestination(metadata.getString(SingleSignOnSetup.IDP_URL_KEY));
		// The ID is prefixed with an underscore because an XML ID must not start with a digit,
		// which a UUID string can.
		authnRequest.setID("_" + UUID.randomUUID().toString());
		authnRequest.setIssueInstant(Instant.now());
		authnRequest.setIssuer(issuer);
		authnRequest.setNameIDPolicy(nameIdPolicy);
		authnRequest.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
		authnRequest.setRequestedAuthnContext(context);
		authnRequest.setVersion(SAMLVersion.VERSION_20);

		Signature signature = null;
		// verifyMetadata has already required SignedRequests to be non-null, so unboxing it here
		// cannot meet a null.
		if (metadata.getBoolean(SingleSignOnSetup.SIGNED_REQUESTS_KEY)) {
			final Document keys = querySamlKeys();
			signature = buildSignature(keys);
			authnRequest.setSignature(signature);
			// A signed request is forced onto the HTTP-POST binding in the caller's own metadata,
			// which then becomes the "HTTP" value of the result.
			metadata.put(SingleSignOnSetup.HTTP_BINDING, "HTTP-POST");
		}

		final Marshaller marshaller =
				XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(authnRequest);
		if (marshaller == null) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SSO_MARSHALLER_ERROR);
		}

		// Scratch buffer for the deflate loop; output of any size is gathered across iterations in
		// the stream below.
		final byte[] bytes = new byte[8192];

		// nowrap=true produces raw DEFLATE with no zlib header, the form used by SAML's redirect
		// encoding.
		final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);

		String authnRequestString;

		try {
			// The request is marshalled to DOM before signing, because Signer.signObject computes
			// the signature over the already marshalled element.
			final Element element = marshaller.marshall(authnRequest);

			if (signature != null) {
				Signer.signObject(signature);
			}

			// Serialized only after signing, so the string includes the computed SignatureValue.
			authnRequestString = SerializeSupport.nodeToString(element);
			deflater.setInput(authnRequestString.getBytes(SingleSignOnSetup.ENCODING));
			deflater.finish();
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// Because finish() was called, this loop drains all compressed output, and each pass
			// writes only the count of bytes actually produced.
			while (!deflater.finished()) {
				final int count = deflater.deflate(bytes);
				bos.write(bytes, 0, count);
			}

			deflater.end();
			bos.close();

			// The deflated bytes are Base64-encoded and then URL-encoded, so '+', '/' and '='
			// survive being placed in a query string.
			authnRequestString = Base64.getEncoder().encodeToString(bos.toByteArray());
			authnRequestString = URLEncoder.encode(authnRequestString, SingleSignOnSetup.ENCODING);
		} catch (MarshallingException | IOException | SignatureException e) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SSO_XML_ERROR);
		}

		final Document samlRequest = new Document();
		samlRequest.put("url", metadata.getString(SingleSignOnSetup.IDP_URL_KEY));
		samlRequest.put("saml", authnRequestString);
		samlRequest.put("HTTP", metadata.getString(SingleSignOnSetup.HTTP_BINDING));

		return samlRequest;
	}

	/**
	 * Entry point for a posted SAMLResponse: decode it, parse it, require exactly one assertion,
	 * run validate, then extract the username. Returns a document with "username" and
	 * "nwTenantStripe".
	 */
	public Document validateResponse(String authnResponse) throws NwException {

		authnResponse = SingleSignOnSetup.decodeResponse(authnResponse);
		final Response response = SingleSignOnSetup.parseResponse(authnResponse);

		// Exactly one assertion is required, because every later step reads index 0.
		if (response.getAssertions().size() != 1) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SAML_MULTIPLE_ASSERTION);
		}

		Document metadata;
		String tenantStripe;

		try {
			// Any validation failure is rewrapped as SAML_INVALID, with the original exception
			// attached.
			metadata = validate(response);
			tenantStripe = metadata.getString(SingleSignOnSetup.TENANT_STRIPE_KEY);
		} catch (final NwException ex) {
			throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.SAML_INVALID);
		}

		// The metadata returned by validate carries the tenant's login-name and email settings
		// that control extraction.
		final String username = SingleSignOnSetup.extractUsernameFromResponse(authnResponse, response, metadata);
		final Document doc = new Document();
		doc.put("username", username);
		doc.put("nwTenantStripe", tenantStripe);

		return doc;
	}

	/**
	 * Reads the per-tenant login settings from metadata and delegates. LoginWithEmail is unboxed,
	 * so the metadata must have passed checkForNullValues.
	 */
	public static String extractUsernameFromResponse(String decodedAuthnResponse, Response response,
			Document metadata) throws NwException {
		final String tenant = metadata.getString(SingleSignOnSetup.TENANT_STRIPE_KEY, "");
		final String loginNameEncoding = metadata.getString(SingleSignOnSetup.LOGIN_NAME_ENCODING_KEY, "");
		final String emailExtension = metadata.getString(SingleSignOnSetup.EMAIL_EXTENSION_KEY, "");
		final boolean loginWithEmail = metadata.getBoolean(SingleSignOnSetup.LOGIN_WITH_EMAIL_KEY);

		return extractUsernameFromResponse(decodedAuthnResponse, response, loginNameEncoding,
				loginWithEmail, emailExtension, tenant);
	}

	/**
	 * The username comes either from a text pattern in the signed XML, when a login-name encoding
	 * is configured, or from the assertion's NameID. Email formatting is then applied only for the
	 * system context's base tenant and only when the email extension is non-empty.
	 */
	public static String extractUsernameFromResponse(String decodedAuthnResponse, Response response,
			String loginNameEncoding, boolean loginWithEmail, String emailExtension, String tenant)
			throws NwException {
		String username;

		if (!StringUtils.isEmpty(loginNameEncoding)) {
			// The encoding is a template in which X_LOGIN_NAME_X stands for the username. For
			// "<Attr>X_LOGIN_NAME_X</Attr>" the parts are "<Attr>" and "</Attr>", and the text
			// between the first such pair in the signed XML is taken. It needs text on both sides
			// of the marker so that two parts exist.
			final String[] splitString =
					StringUtils.splitByWholeSeparator(loginNameEncoding, "X_LOGIN_NAME_X");

			username = StringUtils.substringBetween(SingleSignOnSetup.serializeSignedContent(response),
					splitString[0], splitString[1]);
			// No match, or an empty match, is reported as an extraction failure instead of
			// returning an empty username.
			if (StringUtils.isEmpty(username)) {
				throw new NwSysAuthenticationException(
						NwSysAuthenticationErrorCode.SSO_USERNAME_EXTRACTION_FAILURE);
			}
		} else {
			username = SingleSignOnSetup.findUsername(response.getAssertions().get(0));
		}

		if (!StringUtils.isEmpty(emailExtension)
				&& tenant.equals(NwSystemContext.getSysCtx().getTenantData().getBaseTenant())) {
			username = formatUsernamesForEmailSettings(username, loginWithEmail, emailExtension);
		}

		return username;
	}

	/**
	 * Re-marshals the same element that validateSignature checks, namely the assertion if it is
	 * signed and otherwise the whole response, so pattern extraction reads only signed content.
	 */
	private static String serializeSignedContent(Response response) throws NwException {
		final Assertion assertion = response.getAssertions().get(0);
		final XMLObject signedObject = assertion.isSigned() ? assertion : response;

		try {
			return SerializeSupport.nodeToString(XMLObjectSupport.marshall(signedObject));
		} catch (final MarshallingException e) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SSO_USERNAME_EXTRACTION_FAILURE);
		}
	}

	public static String formatUsernamesForEmailSettings(String username, boolean loginWithEmail,
			String emailExtension) {
		if (loginWithEmail) {
			if (!StringUtils.contains(username, "@")) {
				username = username + emailExtension;
			}
		} else if (StringUtils.contains(username, "@")) {
			username = StringUtils.split(username, "@")[0];
		}

		return username;
	}

	// Common Shared Utilities

	public Signature buildSignature(Document keys) throws NwException {
		// Builds an XML signature from the SP keys returned by querySamlKeys. The certificate goes
		// into KeyInfo, and the certificate plus the RSA private key form the signing credential.
		// Nothing is signed here: generateAuthnRequest attaches the signature, marshals the
		// request and then signs it.
		if (null == keys) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.NO_KEY_DATA);
		}

		final Signature signature = new SignatureBuilder().buildObject();
		signature.setSchemaLocation("http://www.w3.org/2000/09/xmldsig#");
		signature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
		// RSA with SHA-1 over exclusive canonicalization, which is why the private key below is
		// loaded with an RSA KeyFactory.
		signature.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");

		final String x509 = keys.getString("SsoX509Cert");
		final String pri = keys.getString("SsoPrivateKey");

		// Both key fields are required; a missing one is reported as NULL_KEY_VALUES rather than
		// failing inside parsing.
		if (null == pri || null == x509) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.NULL_KEY_VALUES);
		}

		// The stored certificate text is parsed as bytes by CertificateFactory, which accepts the
		// PEM form with BEGIN/END markers.
		try (final InputStream inPub = new ByteArrayInputStream(x509.getBytes(SingleSignOnSetup.ENCODING))) {
			final CertificateFactory certificate = CertificateFactory.getInstance("x.509");
			final X509Certificate publicKey = (X509Certificate) certificate.generateCertificate(inPub);
			final KeyInfo keyInfo = new KeyInfoBuilder().buildObject();
			KeyInfoSupport.addCertificate(keyInfo, publicKey);
			signature.setKeyInfo(keyInfo);

			// The private key is expected as Base64 of DER PKCS#8 bytes, without PEM markers.
			final byte[] buffer = Base64.getDecoder().decode(pri);
			final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			final PrivateKey privateKey = keyFactory.generatePrivate(keySpec);

			final BasicX509Credential cred509 = new BasicX509Credential(publicKey, privateKey);
			signature.setSigningCredential(cred509);
		} catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SIGNATURE_GEN_ERROR);
		}

		return signature;
	}

	/**
	 * Turns the posted parameter into XML text. It strips line breaks, restores Base64 padding and
	 * decodes, then either uses the bytes directly when they already look like XML or inflates
	 * them as raw DEFLATE.
	 */
	private static String decodeResponse(String authnResponse) throws NwException {
		// Strip newline characters
		authnResponse = authnResponse.replaceAll("\\r\\n|\\r|\\n|\\n\\r", "");

		final StringBuilder bld = new StringBuilder();
		bld.append(authnResponse);
		// Pads the length to a multiple of four; for example, a 10-character input gets "=="
		// appended to reach 12.
		while (bld.length() % 4 != 0) {
			bld.append("=");
		}

		authnResponse = bld.toString();

		byte[] decoded;

		try {
			decoded = Base64.getDecoder().decode(authnResponse);
		} catch (final IllegalArgumentException e) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BASE64_DECODE_FAILURE);
		}

		// Bytes starting with '<' followed by '?', '_' or an ASCII letter are taken as
		// uncompressed XML, as the POST binding sends it; anything else is treated as deflated.
		if (decoded[0] == '<' && (decoded[1] == '?' || decoded[1] == '_'
				|| (decoded[1] >= 'a' && decoded[1] <= 'z') || (decoded[1] >= 'A' && decoded[1] <= 'Z'))) {

			try {
				return new String(decoded, 0, decoded.length, SingleSignOnSetup.ENCODING);
			} catch (final UnsupportedEncodingException e) {
				throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.UNSUPPORTED_ENCODING);
			}
		}

		// nowrap=true matches the raw DEFLATE format produced for SAML redirect messages.
		final Inflater inflater = new Inflater(true);
		inflater.setInput(decoded);
		// A single inflate call fills this buffer, so at most 8192 bytes of inflated XML are
		// returned.
		final byte[] result = new byte[8192];

		try {
			final int resultLength = inflater.inflate(result);
			inflater.end();

			return new String(result, 0, resultLength, SingleSignOnSetup.ENCODING);
		} catch (DataFormatException | UnsupportedEncodingException e) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.XML_INFLATION_ERROR);
		}
	}

	/**
	 * Returns the subject's NameID value; an assertion without a NameID throws NAMEID_NOT_FOUND.
	 */
	public static String findUsername(Assertion assertion) throws NwException {
		final Subject subject = assertion.getSubject();

		if (subject.getNameID() == null) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.NAMEID_NOT_FOUND);
		}

		return subject.getNameID().getValue();
	}

	private static Response parseResponse(String authnResponse) throws NwException {

		// A new namespace-aware parser pool is built on each call, and comments are discarded
		// while parsing; the pool must be initialized before it can parse.
		final BasicParserPool parsers = new BasicParserPool();
		parsers.setNamespaceAware(true);
		parsers.setIgnoreComments(true);

		try {
			parsers.initialize();
			final StringReader sr = new StringReader(authnResponse);

			final XMLObject obj = XMLObjectSupport.unmarshallFromReader(parsers, sr);
			sr.close();

			// The root element is cast to Response, so a SAML Response is expected as the posted
			// document.
			return (Response) obj;
		} catch (final ComponentInitializationException | XMLParserException | UnmarshallingException e) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.XML_PARSE_ERROR);
		}
	}

	/**
	 * Runs every check against one captured instant. The order matters: conditions are checked for
	 * null before the audience is read from them, and the audience must be known before the
	 * metadata can be loaded. That metadata supplies the expected issuer, ACS URL and IdP
	 * certificate.
	 */
	private Document validate(Response response) throws NwException {
		final Instant now = Instant.now();

		validateResponseStatus(response.getStatus());
		validateResponseIssueInstant(response.getIssueInstant(), now);

		final Assertion assertion = response.getAssertions().get(0);

		validateAssertionStatement(assertion, now);
		validateAssertionConditions(assertion, now);

		// The audience URI is the SP entity ID; querySamlMetadata recognizes it by its separator
		// and resolves it to the tenant's stripe and IdP row.
		final String domain = validateAssertionAudience(assertion);
		final Document metadata = querySamlMetadata(domain);

		if (Collections.isEmpty(metadata)) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.METADATA_NOT_FOUND);
		}

		if (!verifyMetadata(metadata)) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.METADATA_MISSING_FIELDS);
		}

		final String spAcs = metadata.getString(SingleSignOnSetup.SPACS_KEY);
		final String idpx509 = metadata.getString(SingleSignOnSetup.X509_CERTIFICATE_KEY);
		final String idpEntityId = metadata.getString(SingleSignOnSetup.IDP_ID_KEY);

		SingleSignOnSetup.validateResponseIssuer(response.getIssuer(), idpEntityId);
		SingleSignOnSetup.validateResponseDestination(response.getDestination(), spAcs);
		SingleSignOnSetup.validateAssertionRecipient(assertion, now, spAcs);
		// The signature is verified last, after every field comparison has passed.
		SingleSignOnSetup.validateSignature(response, assertion, idpx509);

		return metadata;
	}

	/**
	 * Exactly one AudienceRestriction is required, and only its first Audience is returned.
	 */
	private static String validateAssertionAudience(Assertion assertion) throws NwException {
		final Conditions conditions = assertion.getConditions();

		if (conditions.getAudienceRestrictions().size() != 1) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.MULTIPLE_AUDIENCE_FORBIDDEN);
		}

		final AudienceRestriction ar = conditions.getAudienceRestrictions().get(0);
		if (!ar.getAudiences().isEmpty()) {
			return ar.getAudiences().get(0).getAudienceURI();
		}

		throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.AUDIENCE_NOT_FOUND);
	}

	/**
	 * Accepts an assertion IssueInstant that lies within one day plus SLACK of now in either
	 * direction. It then requires both NotBefore and NotOnOrAfter and checks now against that
	 * window widened by SLACK on both sides.
	 */
	private static void validateAssertionConditions(Assertion assertion, Instant now) throws NwException {

		if (assertion.getConditions() == null) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.ASSERTION_MISSING_CONDITIONS);
		}

		final Instant instant = assertion.getIssueInstant();

		if (instant != null) {

			if (instant.isBefore(now.minus(1, ChronoUnit.DAYS).minusSeconds(SingleSignOnSetup.SLACK))) {
				throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.EXPIRED_ISSUE_INSTANT);
			} else if (instant.isAfter(now.plus(1, ChronoUnit.DAYS).plusSeconds(SingleSignOnSetup.SLACK))) {
				throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.FUTURE_ISSUE_INSTANT);
			}
		}

		final Conditions conditions = assertion.getConditions();

		Instant notBefore = conditions.getNotBefore();
		Instant notOnOrAfter = conditions.getNotOnOrAfter();

		if (notBefore == null || notOnOrAfter == null) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.ASSERTION_MISSING_TIME_LIMIT);
		}

		// Example: NotBefore 10:00:00 and NotOnOrAfter 10:05:00 give an accepted range from
		// 09:55:00 through 10:10:00 inclusive, since only times strictly outside the widened
		// bounds fail.
		notBefore = notBefore.minusSeconds(SLACK);
		notOnOrAfter = notOnOrAfter.plusSeconds(SLACK);

		if (now.isBefore(notBefore)) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.ASSERTION_NOTBEFORE_INVALID);
		} else if (now.isAfter(notOnOrAfter)) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.ASSERTION_NOTONORAFTER_INVALID);
		}
	}

	/**
	 * A subject is required, but the recipient check applies only when confirmations exist; with
	 * none, this returns without checking. Otherwise, any confirmation whose NotOnOrAfter plus
	 * SLACK has passed throws, and at least one confirmation must name spAcs as its Recipient.
	 */
	private static void validateAssertionRecipient(Assertion assertion, Instant now, String spAcs)
			throws NwException {

		final Subject subject = assertion.getSubject();

		if (subject == null) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SAML_NO_SUBJECT);
		}

		if (subject.getSubjectConfirmations().isEmpty()) {
			return;
		}

		boolean foundRecipient = false;

		for (final SubjectConfirmation sc : subject.getSubjectConfirmations()) {

			if (sc.getSubjectConfirmationData() == null) {
				continue;
			}

			final SubjectConfirmationData scd = sc.getSubjectConfirmationData();
			if (scd.getNotOnOrAfter() != null) {

				final Instant chkdate = scd.getNotOnOrAfter().plusSeconds(SLACK);
				if (now.isAfter(chkdate)) {
					throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SUBJECT_EXPIRED);
				}
			}

			// Exact string comparison with the ACS URL read from the database.
			if (spAcs.equals(scd.getRecipient())) {
				foundRecipient = true;
			}
		}

		if (!foundRecipient) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SUBJECT_INVALID);
		}
	}

	/**
	 * At least one AuthnStatement is required, and each statement that carries a
	 * SessionNotOnOrAfter must not be more than SLACK seconds past it.
	 */
	private static void validateAssertionStatement(Assertion assertion, Instant now) throws NwException {
		if (assertion.getAuthnStatements().isEmpty()) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.ASSERTION_MISSING_AUTH_STATEMENT);
		}

		for (final AuthnStatement as : assertion.getAuthnStatements()) {
			final Instant sessionTime = as.getSessionNotOnOrAfter();

			if (sessionTime != null) {
				final Instant exp = sessionTime.plusSeconds(SLACK);
				if (now.isAfter(exp)) {
					throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.AUTH_STATEMENT_EXPIRED);
				}
			}
		}
	}

	/**
	 * The Response Destination must equal the ACS URL exactly; a null Destination fails.
	 */
	private static void validateResponseDestination(String acs, String spAcs) throws NwException {
		if (!spAcs.equals(acs)) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.RESPONSE_DESTINATION_INVALID);
		}
	}

	/**
	 * A missing IssueInstant passes. Otherwise it must lie within 86,700 seconds of now, one day
	 * plus SLACK, in either direction.
	 */
	private static void validateResponseIssueInstant(Instant issueInstant, Instant now) throws NwException {
		if (issueInstant != null) {
			if (issueInstant.isBefore(now.minus(1, ChronoUnit.DAYS).minusSeconds(SingleSignOnSetup.SLACK))) {
				throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.RESPONSE_INSTANT_IN_PAST);
			} else if (issueInstant.isAfter(now.plus(1, ChronoUnit.DAYS).plusSeconds(SingleSignOnSetup.SLACK))) {
				throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.RESPONSE_INSTANT_IN_FUTURE);
			}
		}
	}

	/**
	 * The Issuer must be present, and its value must equal the IdP entity ID stored in the
	 * metadata.
	 */
	private static void validateResponseIssuer(Issuer responseIssuer, String idpEntityId)
			throws NwException {

		if (responseIssuer == null) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.RESPONSE_ISSUER_MISSING);
		}

		final String issuer = responseIssuer.getValue();
		if (!issuer.equals(idpEntityId)) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.RESPONSE_ISSUER_INVALID);
		}
	}

	/**
	 * Only the standard Success status code passes; a missing status or status code counts as a
	 * failure.
	 */
	private static void validateResponseStatus(Status status) throws NwException {
		if (status == null || status.getStatusCode() == null
				|| !"urn:oasis:names:tc:SAML:2.0:status:Success".equals(status.getStatusCode().getValue())) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.RESPONSE_REPORTED_STATUS_FAIL);
		}
	}

	/**
	 * Verifies the assertion's signature when it has one, otherwise the response's; when neither
	 * is signed, this throws. The stored IdP certificate may be full PEM or a bare Base64 body,
	 * and a bare body is wrapped in BEGIN/END markers before parsing.
	 */
	private static void validateSignature(Response response, Assertion assertion, String idpx509Cert)
			throws NwException {

		Signature signature = null;

		if (assertion.isSigned()) {
			signature = assertion.getSignature();
		} else if (response.isSigned()) {
			signature = response.getSignature();
		} else {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SAML_RESPONSE_UNSIGNED);
		}

		BasicCredential cred = null;
		// Compares the first 27 characters, which is the length of the BEGIN marker.
		if (!idpx509Cert.substring(0, 27).equals("-----BEGIN CERTIFICATE-----")) {
			final String umId = "-----BEGIN CERTIFICATE-----\r\n";
			final String en = "\r\n-----END CERTIFICATE-----";
			idpx509Cert = umId + idpx509Cert + en;
		}

		try (final InputStream stream = new ByteArrayInputStream(idpx509Cert.getBytes(SingleSignOnSetup.ENCODING))) {

			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			final X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
			cred = new BasicCredential(cert.getPublicKey());
		} catch (CertificateException | IOException e) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.PUBLIC_KEY_GEN_FAILURE);
		}

		// The profile validator checks SAML signature-profile rules before SignatureValidator
		// verifies the signature cryptographically with the IdP public key.
		try {
			final SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
			profileValidator.validate(signature);

			SignatureValidator.validate(signature, cred);
		} catch (final SignatureException e) {
			throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.XML_SIGNATURE_INVALID);
		}

	}

	/**
	 * Returns true only when the seven string fields and the SignedRequests boolean are all
	 * non-null; the login-name and email settings are not checked here.
	 */
	private static boolean verifyMetadata(Document metadata) {
		if (null == metadata.getString(SingleSignOnSetup.ENTITY_ID_KEY)
				|| null == metadata.getString(SingleSignOnSetup.SPACS_KEY)
				|| null == metadata.getString(SingleSignOnSetup.TENANT_STRIPE_KEY)
				|| null == metadata.getString(SingleSignOnSetup.IDP_ID_KEY)
				|| null == metadata.getString(SingleSignOnSetup.IDP_URL_KEY)
				|| null == metadata.getString(SingleSignOnSetup.X509_CERTIFICATE_KEY)
				|| null == metadata.getBoolean(SingleSignOnSetup.SIGNED_REQUESTS_KEY)
				|| null == metadata.getString(SingleSignOnSetup.HTTP_BINDING)) {
			return false;
		}

		return true;
	}
}

/*
 * Records a sent message for later notification handling by tying its message id to an API URL,
 * tenant, zone and user, with a time-to-live and a payload version. The full constructor rejects
 * empty strings and stamps the current PAYLOAD_VERSION. The no-argument constructor leaves every
 * field null.
 */
package net.sysaza.messaging.models;

import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public final class EmailNotificationRegistration {
	/**
	 * Written into each registration made by the full constructor and exposed through getVersion.
	 */
	public static final int PAYLOAD_VERSION = 1;

	@NwDataField(key = "messageId") private String messageId;
	@NwDataField(key = "apiUrl") private String apiUrl;
	@NwDataField(key = "nwTenant") private String tenant;
	@NwDataField(key = "nwZone") private String zone;
	@NwDataField(key = "nwUser") private String user;
	/**
	 * ttl and version are boxed types, so they stay null on instances made with the no-argument
	 * constructor.
	 */
	@NwDataField(key = "ttl", mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION) private Long ttl;
	@NwDataField(key = "version", mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION) private Integer version;

	public EmailNotificationRegistration() {}

	public EmailNotificationRegistration(@NonNull final String messageId, @NonNull final String apiUrl, @NonNull final String tenant, @NonNull final String zone, @NonNull final String user, final long ttl) {
		// These runtime checks back up the @NonNull annotations, which are only static, and also
		// reject empty strings. They run before any field is assigned.
		NwDebugUtils.requireNonEmpty(messageId, "messageId cannot be empty or null");
		NwDebugUtils.requireNonEmpty(apiUrl, "apiUrl cannot be empty or null");
		NwDebugUtils.requireNonEmpty(tenant, "tenant cannot be empty or null");
		NwDebugUtils.requireNonEmpty(zone, "zone cannot be empty or null");
		NwDebugUtils.requireNonEmpty(user, "user cannot be empty or null");
		this.messageId = messageId;
		this.apiUrl = apiUrl;
		this.tenant = tenant;
		this.zone = zone;
		this.user = user;
		this.ttl = ttl;
		this.version = PAYLOAD_VERSION;
	}

	public String getMessageId() { return messageId; }
	public String getApiUrl() { return apiUrl; }
	public String getTenant() { return tenant; }
	public String getZone() { return zone; }
	public String getUser() { return user; }
	public Long getTtl() { return ttl; }
	public Integer getVersion() { return version; }
}

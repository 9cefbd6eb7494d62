/*
 * Records one failed expansion of a calendar event or of a whole zone, keeping the caught
 * exception and whatever identifiers were known, and renders it as one log line through toString.
 * The three-argument constructor is for zone-level failures where only the zone is known, so it
 * leaves the nwId, calId and tenant identifiers null.
 */
package net.sysaza.calendaring.model;

import java.util.Objects;

import net.sysaza.utilities.NwDebugUtils;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CalendarEventDefinitionBlowoutFailure {
	private final Type failureType;
	private final Exception failure;
	private final String nwId, calId, zone, tenant;
	
	public static enum Type {
		EVENT ("Event"),
		ZONE ("Zone");
		
		private String label;

		Type(String label) { this.label = label; }
		public String getLabel() { return label; }
	}
	
	/**
	 * Only failureType is checked; the exception and every identifier may be null.
	 */
	public CalendarEventDefinitionBlowoutFailure(@NonNull Type failureType, Exception failure, String nwId, String calId, String zone, String tenant) {
		Objects.requireNonNull(failureType, "A failure type is required for initialization.");
		
		this.failureType = failureType;
		this.failure = failure;
		this.nwId = nwId;
		this.calId = calId;
		this.zone = zone;
		this.tenant = tenant;
	}
	
	public CalendarEventDefinitionBlowoutFailure(@NonNull Type failureType, Exception failure, String zone) {
		Objects.requireNonNull(failureType, "A failure type is required for initialization.");
		
		this.failureType = failureType;
		this.failure = failure;
		this.nwId = null;
		this.calId = null;
		this.zone = zone;
		this.tenant = null;
	}
	
	@Override
	public String toString() {
		// Each null or empty identifier prints as "????", and so do the message and stack trace
		// when the exception is null, so all seven placeholders are always filled.
		return String.format("%s Blowout Failed (zone: %s, tenant: %s) (nwId: %s, calId: %s) (message: %s, stacktrace: %s)",
				failureType.getLabel(),
				zone != null && !StringUtils.isEmpty(zone) ? zone : "????",
				tenant != null && !StringUtils.isEmpty(tenant) ? tenant : "????",
				nwId != null && !StringUtils.isEmpty(nwId) ? nwId : "????",
				calId != null && !StringUtils.isEmpty(calId) ? calId : "????",
				failure != null ? failure.getMessage() : "????",
				failure != null ? NwDebugUtils.parseStackTrace(failure.getStackTrace()) : "????");
	}
}

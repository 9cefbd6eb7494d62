/*
 * Captures a field's audit metadata (object stamp, owner, status and release) copied from a
 * DataDictBuilder, and turns it into a BSON Document through NwDataUtils. Values come either from
 * the builder constructor or from the no-argument constructor followed by the setters. All four
 * fields are nullable, so a null from the builder is kept as is.
 */
package net.sysaza.metadata.describe;

import java.util.Objects;

import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class DescribeFieldAuditDetails
{
	@NwDataField(key = "ObjectStamp", nullable = true, type = NwDataFieldType.TEXT)
	private String objectStamp;

	@NwDataField(key = "Owner", nullable = true, type = NwDataFieldType.TEXT)
	private String owner;

	@NwDataField(key = "Status", nullable = true, type = NwDataFieldType.TEXT)
	private String status;

	@NwDataField(key = "Release", nullable = true, type = NwDataFieldType.TEXT)
	private String releasedWith;

	public DescribeFieldAuditDetails()
	{
		// Required for NwDataEnabled
	}

	/**
	 * Fails fast with a NullPointerException on a null builder, before any value is read.
	 */
	public DescribeFieldAuditDetails(final @NonNull DataDictBuilder ddb)
	{
		Objects.requireNonNull(ddb, "DataDictBuilder can not be null");
		objectStamp = ddb.getObjectStamp();
		owner = ddb.getObjectOwner();
		status = ddb.getObjectStatus();
		releasedWith = ddb.getReleasedWith();
	}

	public void setObjectStamp(final String objectStamp)
	{
		this.objectStamp = objectStamp;
	}

	public void setOwner(final String owner)
	{
		this.owner = owner;
	}

	public void setStatus(final String status)
	{
		this.status = status;
	}

	public void setReleasedWith(final String releasedWith)
	{
		this.releasedWith = releasedWith;
	}

	public Document toDocument()
	{
		try
		{
			return NwDataUtils.objectToDocument(this);
		}
		catch (final NwSysDataUtilsException ex)
		{
			// A serialization failure is logged at info level and rethrown as an unchecked
			// metadata exception with its own error code, so callers handle no checked exception.
			NwServerLogger.info(() -> "Failed to Serialize DescribeFieldAuditDetails", ex);
			throw new NwMetadataRuntimeException(ex,
					NwMetadataRuntimeException.ErrorCode.DESCRIBE_FIELD_AUDIT_DETAILS_SERIALIZATION_FAILED);
		}
	}
}

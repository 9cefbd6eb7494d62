/*
 * Base for describers that build a MetadataDescription for one metadata object, identified by its
 * type and unique key within a context. getDescriber picks the concrete subclass from the type.
 * Callers must then call validate, which checks authorization and existence, before describe,
 * because describe refuses to run until validate has succeeded. The hasBeenValidated flag is the
 * state shared between these two calls.
 */
package net.sysaza.metadata.describe;

import net.sysaza.metadata.MetadataDescribeType;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class MetadataDescriber
{
	protected MetadataDescribeType type;
	protected String metadataUniqueKey;
	protected NwContext nwCtx;
	/**
	 * Set only at the end of validate, after both checks pass; it stays false if either check
	 * throws.
	 */
	protected boolean hasBeenValidated = false;

	MetadataDescriber(@NonNull final MetadataDescribeType type,
	                  @NonNull final String metadataUniqueKey,
	                  @NonNull final NwContext nwCtx)
	{
		this.type = type;
		this.metadataUniqueKey = metadataUniqueKey;
		this.nwCtx = nwCtx;
	}

	abstract MetadataDescription getDescriptionForType();

	/**
	 * Final so that every subclass keeps the validation gate; the type-specific work is in
	 * getDescriptionForType.
	 */
	public final MetadataDescription describe()
	{
		if (!hasBeenValidated)
		{
			throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.ERROR_DESCRIBE_HAS_NOT_BEEN_VALIDATED,
					String.valueOf(type), metadataUniqueKey);
		}
		return getDescriptionForType();
	}

	public abstract boolean isAuthorized();

	public abstract boolean objectExists();

	public void validate()
	{
		// Authorization is checked before existence, so an unauthorized caller gets the
		// unauthorized error even for a missing object.
		if (!isAuthorized())
		{
			throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_UNAUTHORIZED_FOR_OBJECT,
					String.valueOf(type), metadataUniqueKey);
		}

		if (!objectExists())
		{
			// Only the missing-object error adds the lifecycle from the context.
			throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_OBJECT_MISSING,
					String.valueOf(type), metadataUniqueKey, nwCtx.getLifecycle());
		}

		hasBeenValidated = true;
	}

	public static MetadataDescriber getDescriber(@NonNull final MetadataDescribeType type,
	                                             @NonNull final String metadataUniqueKey,
	                                             @NonNull final NwContext nwCtx,
	                                             @NonNull final Document requestBody)
	{
		final MetadataDescriber describer;
		switch (type)
		{
			case CUBE:
				describer = new CubeDescriber(type, metadataUniqueKey, nwCtx);
				break;

			case TABLE_V1:
				// NOTE: TABLE_V1 ignores the request body and uses the default options
				describer = new TableDescriber(type, metadataUniqueKey, nwCtx, new TableDescribeOptions());
				break;

			case TABLE:
				try
				{
					// The request body is parsed into TableDescribeOptions; a body that cannot be
					// mapped becomes an invalid-request-body error.
					final TableDescribeOptions tableDescribeOptions = NwDataUtils
							.documentToObject(TableDescribeOptions.class, requestBody);
					describer = new TableDescriber(type, metadataUniqueKey, nwCtx, tableDescribeOptions);
				}
				catch (NwSysDataUtilsException ex)
				{
					throw new NwMetadataRuntimeException(ex,
							NwMetadataRuntimeException.ErrorCode.TABLE_DESCRIBE_INVALID_REQUEST_BODY);
				}
				break;

			default:
				// Any type other than CUBE, TABLE_V1 and TABLE is logged and rejected as
				// unsupported.
				NwServerLogger.error("Cannot describe metadata with type " + type + ". Object was " + metadataUniqueKey + " and lifecycle was " + nwCtx.getLifecycle());
				throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_UNSUPPORTED_METADATA_TYPE,
						String.valueOf(type));
		}
		return describer;
	}

}

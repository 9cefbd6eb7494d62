/*
 * Abstract base for metadata descriptions; when a document is read back, the concrete class is
 * chosen from its stored MetadataDescribeType text.
 */
package net.sysaza.metadata.describe;

import net.sysaza.metadata.MetadataDescribeType;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataImplementationClassSupplier;

import org.apache.commons.lang3.EnumUtils;
import org.bson.Document;

@NwDataEnabled
public abstract class MetadataDescription
{
	@NwDataField(key = "MetadataDescribeType", type = NwDataFieldType.TEXT, required = true)
	MetadataDescribeType metadataDescribeType;

	public MetadataDescribeType getMetadataDescribeType()
	{
		return metadataDescribeType;
	}

	@SuppressWarnings("unused")
	@NwDataImplementationClassSupplier
	public static Class<? extends MetadataDescription> supplyImplementationClass(final Document doc)
			throws NwMetadataRuntimeException
	{
		// A missing key gives null and an unknown name fails isValidEnum. Both are rejected here,
		// before valueOf could throw.
		final String strType = doc.getString("MetadataDescribeType");
		if (!EnumUtils.isValidEnum(MetadataDescribeType.class, strType))
			throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_UNSUPPORTED_METADATA_TYPE);
		final MetadataDescribeType type = MetadataDescribeType.valueOf(strType);

		// Each supported type maps to its own subclass, with TABLE_V1 and TABLE kept apart; other
		// enum values are rejected.
		switch (type)
		{
			case CUBE:
				return CubeDescription.class;
			case TABLE_V1:
				return TableDescriptionV1.class;
			case TABLE:
				return TableDescription.class;
			default:
				throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_UNSUPPORTED_METADATA_TYPE);
		}
	}
}

/*
 * Field component whose value is a collection of BSON Documents bound to a data item of a doc
 * source. Its factory accepts only field-type builders with the schema list data type and resolves
 * the table name from the doc source's DSN. It throws if the names are missing or the lookup
 * fails. setValue accepts only Collection values, and the value has no numeric form.
 */
package net.sysaza.logicblocks.components.schemalist;

import java.util.Collection;
import java.util.Objects;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Field;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A class for dealing with object components that have schema list data-type.
 */
public class SchemaListField extends Component implements Field {

	/**
	 * Null until first set.
	 */
	private Collection<Document> value;
	private final String docSourceName;
	private final String tableName;
	private final String dataItemName;

	protected SchemaListField(final String docSourceName, final String tableName, final String dataItemName) {
		this.docSourceName = docSourceName;
		this.tableName = tableName;
		this.dataItemName = dataItemName;
	}

	public static class Factory extends BuilderChain {

		@Override
		public Component createComponent(@NonNull final NwContext nwCtx, final ImmutableBuilder builder, @NonNull final LogicBlockDSNProvider dsnProvider, final LogicBlockComponentProvider componentProvider) {
			if (StringUtils.equalsIgnoreCase(ValueType.FIELD.enumValueFrom(), builder.getValueType())) {
				if (StringUtils.equalsIgnoreCase(builder.getDataType(), LBDataType.SCHEMALIST.getDataType())) {
					// Both names must be non-empty; a matching builder that lacks them throws
					// below rather than passing down the chain.
					if (StringUtils.isNoneEmpty(builder.getDocSourceName(), builder.getDataItemName())) {
						try {
							// The data item is stored from getDataItemName(), the name checked for
							// emptiness. The table name is the schema of the doc source's DSN.
							return new SchemaListField(builder.getDocSourceName(), dsnProvider.getDSN(builder.getDocSourceName()).getTableSchema(), builder.getDataItemName());
						}
						catch (final NwSysLBRunTimeException e) {
							// The DSN failure is kept as the cause, together with the doc source
							// and data item names, for the error message.
							throw new NwLogicBlockComponentException(e, LogicBlockExecutionErrorCode.SCHEMA_LIST_FIELD_CREATION, builder.getDocSourceName(), builder.getDataItemName());
						}
					}
					throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.SCHEMA_LIST_FIELD_CREATION, builder.getDocSourceName(), builder.getDataItemName());
				}
			}
			return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
		}

	}

	@Override
	public String getDisplayValue() {
		// The explicit null check makes an unset value display as null, not the string "null" that
		// Objects.toString would return; a set collection shows in its toString form.
		return (this.value == null) ? null : Objects.toString(this.value);
	}

	@Override
	public Double getNumericValue() {
		return null;
	}

	@Override
	public Object getValue() {
		return this.value;
	}

	@Override
	public void setValue(final Object value) {
		try {
			// Because of type erasure the cast checks only that the object is a Collection; a
			// String, for instance, raises ClassCastException, which is wrapped as an invalid
			// schema list type. A null value passes the cast and clears the field.
			this.value = (Collection<Document>) value;
		}
		catch (final Exception ex) {
			throw new NwLogicBlockComponentException(ex, LogicBlockExecutionErrorCode.INVALID_SCHEMA_LIST_TYPE);
		}
	}

	@Override
	public String getDocSourceName() {
		return this.docSourceName;
	}

	@Override
	public String getTableName() {
		return this.tableName;
	}

	@Override
	public String getDataItemName() {
		return this.dataItemName;
	}

}

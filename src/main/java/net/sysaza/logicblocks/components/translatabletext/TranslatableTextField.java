/*
 * Binds a translatable text to a data item of a document source, recording the source name, the
 * table schema resolved for it and the item name. The nested Factory is one link of a builder
 * chain. It builds this field only for a field value type with one of the three translatable text
 * data types, and hands any other builder to the next link. Language handling comes from the
 * parent class; this class adds only the location getters.
 */
package net.sysaza.logicblocks.components.translatabletext;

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
import org.checkerframework.checker.nullness.qual.NonNull;

public class TranslatableTextField extends TranslatableText implements Field{
	/**
	 * The same name is both checked for emptiness and used to look up the table schema.
	 */
	private final String docSourceName;
	/**
	 * Table schema taken from the DSN provider at creation time, not from the builder.
	 */
	private final String tableName;
	private final String dataItemName;
	
	protected TranslatableTextField(NwContext context, String docSourceName, String tableName, String dataItemName) {
		super(context);
		this.docSourceName = docSourceName;
		this.tableName = tableName;
		this.dataItemName = dataItemName;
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
	
	public static class Factory extends BuilderChain {
		@Override
		public Component createComponent(
				@NonNull NwContext nwCtx,
				net.sysaza.logicblocks.components.Component.ImmutableBuilder builder,
				@NonNull LogicBlockDSNProvider dsnProvider,
				LogicBlockComponentProvider componentProvider) {
			
			// Both comparisons ignore case, so builder values that differ only in case still
			// match.
			if (StringUtils.equalsIgnoreCase(ValueType.FIELD.enumValueFrom(), builder.getValueType())
					&& StringUtils.equalsAnyIgnoreCase(
							builder.getDataType(),
							LBDataType.TRANSLATABLE_TEXT.getDataType(),
							LBDataType.TRANSLATABLE_TEXT_AREA.getDataType(),
							LBDataType.TRANSLATABLE_TEXT_EDITOR.getDataType())) {
				// isNoneEmpty fails if either name is null or empty. A matching builder without
				// both names is an error and is not passed down the chain.
				if (StringUtils.isNoneEmpty(builder.getDocSourceName(), builder.getDataItemName())) {
					try {
						// The DSN lookup may fail; its exception is wrapped together with both
						// names for the report.
						return new TranslatableTextField(
								nwCtx,
								builder.getDocSourceName(),
								dsnProvider.getDSN(builder.getDocSourceName()).getTableSchema(),
								builder.getDataItemName());
					} catch (NwSysLBRunTimeException e) {
						throw new NwLogicBlockComponentException(
								e,
								LogicBlockExecutionErrorCode.TRANSLATABLE_TEXT_FIELD_CREATION,
								builder.getDocSourceName(),
								builder.getDataItemName());
					}
				} else {
					throw new NwLogicBlockComponentException(
							LogicBlockExecutionErrorCode.TRANSLATABLE_TEXT_FIELD_CREATION,
							builder.getDocSourceName(),
							builder.getDataItemName());
				}
			}
			
			// Builders that do not match go to the next factory in the chain.
			return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
		}
	}
}

/*
 * Base for generators that emit SQL text. generateFieldReference turns a field name into a
 * table-qualified field reference. It resolves the name through QueryUtils, using either the
 * view's primary source table or this generator's primary table and field lists. It then splits
 * the result into table and field, and points currency and translatable fields at their value
 * subfields. When addFields is set, it also registers the resolved field with the generator before
 * building the reference from the field's alias.
 */
package net.sysaza.reporting.jrxml;

import java.util.Collections;

import net.sysaza.metadata.listlookups.DataItemType;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

abstract class SqlFragmentGenerator extends ReportBuilderGenerator<String>
{
    /**
     * When true, each generated reference also registers its field through addViewField or
     * addField.
     */
    private final boolean addFields;
    public boolean isAddFields() { return this.addFields; }

    protected SqlFragmentGenerator(@NonNull Document bson, boolean addFields)
    {
        super(bson);

        this.addFields = addFields;
    }

    protected String generateFieldReference(@NonNull String fieldName, boolean isForView)
    {
        String fullFieldName;
        if (isForView)
        {
            fullFieldName = QueryUtils.processFieldName(fieldName,
                    ReportBuilderViewQueryUtilities.getPrimarySourceTableForView(this),
                    Collections.emptyList(), Collections.emptyList());
        }
        else
        {
            fullFieldName = QueryUtils.processFieldName(fieldName,
                    getPrimaryTable(),
                    getFields(), getViewFilterSortFields());
        }
        // The processed name is split at its first underscore, so it must contain one. For
        // example, T1_Amount gives table T1 and field Amount, and the field's type is then looked
        // up under Amount, defaulting to empty.
        String tableName = fullFieldName.substring(0, fullFieldName.indexOf("_"));
        String actualFieldName = fullFieldName.substring(fullFieldName.indexOf("_") + 1);
        String fieldType = getFieldTypes().getString(actualFieldName, "");
        // For currency and translatable text fields, reference their value subfield
        if (fieldType.equals(DataItemType.Currency.getValue()))
        {
            actualFieldName = actualFieldName + "_CurrencyValue";
        }
        else if (fieldType.equals(DataItemType.TranslatableText.getValue()) ||
                fieldType.equals(DataItemType.TranslatableTextArea.getValue()) ||
                fieldType.equals(DataItemType.TranslatableTextEditor.getValue()))
        {
            actualFieldName = actualFieldName + "_translationValue";
        }
        // Registration uses the suffixed name, so a currency field Amount is registered as
        // Amount_CurrencyValue and its field class is looked up under that name.
        if (this.addFields)
        {
            if (isForView)
            {
                addViewField(actualFieldName, tableName);
            }
            else
            {
                addField(actualFieldName, getFieldClasses().getString(actualFieldName), tableName);
            }
        }
        String fieldAlias = getFieldAlias(actualFieldName);
        return QueryUtils.generateFormattedFieldReference(tableName, fieldAlias);
    }
}

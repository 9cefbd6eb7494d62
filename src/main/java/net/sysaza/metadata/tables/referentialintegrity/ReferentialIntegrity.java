package net.sysaza.metadata.tables.referentialintegrity;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A record of the ReferentialIntegrity table: the foreign table whose records the lookup field
 * (RefDataItem) of a base table refers to, and whether deleting a referred record is refused.
 * Generated records are rebuilt from the table schemas; user-defined ones map fields explicitly.
 */
@NwDataEnabled(table = "ReferentialIntegrity")
public class ReferentialIntegrity extends NwGenericObject {

    private static final long serialVersionUID = 1L;

    @NwDataField(key = "RefBaseTable", type = NwDataFieldType.TEXT)
    private String baseTable;

    @NwDataField(key = "RefForeignTable", type = NwDataFieldType.TEXT)
    private String foreignTable;

    @NwDataField(key = "RefDataItem", type = NwDataFieldType.TEXT)
    private String lookup;

    /**
     * Starts as NONE rather than null, so getStatus returns a status even before one is set;
     * setStatus can still store null.
     */
    @NwDataField(key = "RefStatus", type = NwDataFieldType.TEXT)
    private ReferentialIntegrityStatus status = ReferentialIntegrityStatus.NONE;

    @NwDataField(key = "RefSchemaType", type = NwDataFieldType.TEXT)
    private String schemaType;

    @NwDataField(key = "RefBaseFamily", type = NwDataFieldType.TEXT)
    private String baseFamily;

    @NwDataField(key = "RefBaseModule", type = NwDataFieldType.TEXT)
    private String baseModule;

    @NwDataField(key = "RefForeignFamily", type = NwDataFieldType.TEXT)
    private String foreignFamily;

    @NwDataField(key = "RefForeignModule", type = NwDataFieldType.TEXT)
    private String foreignModule;

    @NwDataField(key = "RefNotes", type = NwDataFieldType.TEXTAREA)
    private String notes;

    /**
     * A primitive, so it is false by default and never null.
     */
    @NwDataField(key = "RefIntegrityUserDefined", type = NwDataFieldType.TRUEFALSE)
    private boolean userDefined;

    @NwDataField(key = "RefIntegrityTextLookup", type = NwDataFieldType.TRUEFALSE)
    private boolean textLookup;

    /**
     * Null until the first addFieldMappings call, so getFieldMappings can return null on a record
     * built in code.
     */
    @NwDataField(key = "RefIntegrityFieldMappings", type = NwDataFieldType.SUBTABLE)
    private List<RefIntegrityFieldMappings> fieldMappings;

    @NwDataField(key = "znwSparseOwner", type = NwDataFieldType.TEXT)
    private String sparseOwner;

    /**
     * Delegates the whole mapping to NwDataUtils; the field annotations of this class decide which
     * document keys are read.
     */
    public static @NonNull ReferentialIntegrity fromDoc(@NonNull Document doc) throws NwException {
        return NwDataUtils.documentToObject(ReferentialIntegrity.class, doc);
    }

    /**
     * Counterpart of fromDoc, also delegating to NwDataUtils with this object's annotated fields.
     */
    public @NonNull Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public String getBaseTable() {
        return baseTable;
    }

    public ReferentialIntegrity setBaseTable(String baseTable) {
        this.baseTable = baseTable;
        return this;
    }

    public String getForeignTable() {
        return foreignTable;
    }

    public ReferentialIntegrity setForeignTable(String foreignTable) {
        this.foreignTable = foreignTable;
        return this;
    }

    public String getLookup() {
        return lookup;
    }

    public ReferentialIntegrity setLookup(String lookup) {
        this.lookup = lookup;
        return this;
    }

    public ReferentialIntegrityStatus getStatus() {
        return status;
    }

    public ReferentialIntegrity setStatus(ReferentialIntegrityStatus status) {
        this.status = status;
        return this;
    }

    public ReferentialIntegrity setSchemaType(String schemaType) {
        this.schemaType = schemaType;
        return this;
    }

    public ReferentialIntegrity setBaseFamily(String baseFamily) {
        this.baseFamily = baseFamily;
        return this;
    }

    public ReferentialIntegrity setBaseModule(String baseModule) {
        this.baseModule = baseModule;
        return this;
    }

    public ReferentialIntegrity setForeignFamily(String foreignFamily) {
        this.foreignFamily = foreignFamily;
        return this;
    }

    public ReferentialIntegrity setForeignModule(String foreignModule) {
        this.foreignModule = foreignModule;
        return this;
    }

    public String getNotes() {
        return notes;
    }

    public ReferentialIntegrity setNotes(String notes) {
        this.notes = notes;
        return this;
    }

    /**
     * This class has no setter for userDefined, so a record built only through these chained
     * setters reports false.
     */
    public boolean getUserDefined() {
        return userDefined;
    }

    public ReferentialIntegrity setTextLookup(boolean textLookup) {
        this.textLookup = textLookup;
        return this;
    }

    /**
     * Returns the list itself, not a copy, so changes made by callers alter the record; null until
     * a mapping is added.
     */
    public List<RefIntegrityFieldMappings> getFieldMappings() {
        return fieldMappings;
    }

    public ReferentialIntegrity addFieldMappings(@NonNull RefIntegrityFieldMappings mapping) {
        // Creating the list lazily leaves a record without mappings at null instead of an empty
        // list.
        if (fieldMappings == null) {
            fieldMappings = new ArrayList<>();
        }
        fieldMappings.add(mapping);
        return this;
    }

    /**
     * @param sparseOwner the tenant that owns the record.
     */
    public ReferentialIntegrity setSparseOwner(String sparseOwner) {
        this.sparseOwner = sparseOwner;
        return this;
    }
}

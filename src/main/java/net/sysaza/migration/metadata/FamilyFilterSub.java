/*
 * Carries one system group value for the FamilyFilter table and turns it into a BSON Document and
 * back through NwDataUtils, with a chaining setter and a getTable lookup by class.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "FamilyFilter")
public class FamilyFilterSub {
    public static final String PERSISTED_TABLE_NAME = "FamilyFilter";
    public static final String SYSTEM_GROUP = "SystemGroup";

    /**
     * This is the only field and is marked required = true; the setter itself accepts null, so any
     * enforcement of that flag rests with NwDataUtils.
     */
    @NwDataField(key = FamilyFilterSub.SYSTEM_GROUP, type = NwDataFieldType.TEXT, required = true)
    private String systemGroup;

    public String getSystemGroup() {
        return systemGroup;
    }

    public FamilyFilterSub setSystemGroup(String value) {
        this.systemGroup = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static FamilyFilterSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(FamilyFilterSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(FamilyFilterSub.class);
    }
}

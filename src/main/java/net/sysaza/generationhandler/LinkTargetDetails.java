package net.sysaza.generationhandler;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Data item details used as a link target; each annotated field is filled from the data item
 * record key named in its annotation.
 */
@NwDataEnabled
public class LinkTargetDetails extends NwGenericObject {

    @NwDataField(key = "DataItem", type = NwDataFieldType.TEXT)
    private String dataItemName;

    @NwDataField(key = "DataItemType", type = NwDataFieldType.TEXT)
    private String dataItemType;

    @NwDataField(key = "LookupName", type = NwDataFieldType.TEXT)
    private String lookupName;

    @NwDataField(key = "LookupType", type = NwDataFieldType.TEXT)
    private String lookupType;

    /**
     * Gets an instance of LinkTargetDetails. If the Data Item does not exist return null.
     * 
     * @param nwCtx the context
     * @param dataItemName the data item name
     * @param lifecycle the lifecycle, the context's lifecycle when empty
     * @return the instance
     * @throws NwException
     */
    @Nullable
    public static LinkTargetDetails getInstance(@Nonnull NwContext nwCtx,
                                                @Nonnull String dataItemName,
                                                @Nullable String lifecycle) throws NwException {
        // An empty or null lifecycle falls back to the context's lifecycle, so callers can pass ""
        // for the current one.
        if (StringUtils.isEmpty(lifecycle)) {
            lifecycle = nwCtx.getLifecycle();
        }

        Document dataItemRecord = DataItemUtilities
                .readDataItemIfExists(nwCtx, dataItemName, lifecycle);
        // A missing data item yields null, not an exception, so callers must check the result.
        if (dataItemRecord != null) {
            return NwDataUtils
                    .documentToObject(LinkTargetDetails.class, dataItemRecord);
        }

        return null;
    }

    /**
     * Convert this object to a document
     * 
     * @return the resulting document
     * @throws NwSysDataUtilsException
     */
    public Document toDocument() throws NwSysDataUtilsException {
        return NwDataUtils.objectToDocument(this);
    }

    public String getDataItemName() {
        return dataItemName;
    }

    public String getDataItemType() {
        return dataItemType;
    }

    public String getLookupName() {
        return lookupName;
    }

    public String getLookupType() {
        return lookupType;
    }

}

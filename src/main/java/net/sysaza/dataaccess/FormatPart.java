package net.sysaza.dataaccess;

import java.io.Serializable;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Record representing a single part of a name or address format.
 */
@NwDataEnabled
public record FormatPart(@NwDataField(key = "FormatPart", type = NwDataFieldType.TEXT) String
    partName, @NwDataField(key = "FormatPartRequired", type = NwDataFieldType.TRUEFALSE) boolean
        required, @NwDataField(key = "FormatPartViewExclude", type = NwDataFieldType.TRUEFALSE)
    boolean viewExclude) implements Serializable {

}

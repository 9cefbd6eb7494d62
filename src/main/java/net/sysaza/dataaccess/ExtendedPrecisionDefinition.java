/*
 * Holds one profile group's extended precision settings. Each field carries an NwDataField key and
 * a type: TEXT for the group, NUMBER for the precision and TRUEFALSE for the display flag.
 */
package net.sysaza.dataaccess;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Defines the extended precision for a profile group.
 *
 */
@NwDataEnabled
public class ExtendedPrecisionDefinition {

    @NwDataField(key = "AssociatedProfileGroup", type = NwDataFieldType.TEXT)
    private String associatedProfileGroup;

    /**
     * Boxed Integer, so it stays null until it is set or loaded; callers of getExtendedPrecision
     * must check for null before unboxing.
     */
    @NwDataField(key = "ExtendedPrecision", type = NwDataFieldType.NUMBER)
    private Integer extendedPrecision;
    
    /**
     * Primitive boolean, so it is false whenever no value was supplied.
     */
    @NwDataField(key = "UseExtendedPrecisionOnDisplay", type = NwDataFieldType.TRUEFALSE)
    private boolean useExtendedPrecisionOnDisplay;

    //<editor-fold desc="Getters and Setters" defaultstate="collapsed">
    public String getAssociatedProfileGroup() {
        return associatedProfileGroup;
    }

    public void setAssociatedProfileGroup(String associatedProfileGroup) {
        this.associatedProfileGroup = associatedProfileGroup;
    }

    public Integer getExtendedPrecision() {
        return extendedPrecision;
    }

    /**
     * Takes a primitive int, so this setter can never reset the precision back to null.
     */
    public void setExtendedPrecision(int extendedPrecision) {
        this.extendedPrecision = extendedPrecision;
    }
    
    public boolean getUseExtendedPrecisionOnDisplay() {
        return useExtendedPrecisionOnDisplay;
    }
    
    public void setUseExtendedPrecisionOnDisplay(boolean useExtendedPrecisionOnDisplay) {
        this.useExtendedPrecisionOnDisplay = useExtendedPrecisionOnDisplay;
    }
    
    //</editor-fold>
}

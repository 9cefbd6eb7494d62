package net.sysaza.logicblocks.components.address;

import java.util.HashMap;
import java.util.Map;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.logicblocks.components.text.Text;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Class representing Address subattribute fields.
 */
public class AddressAttribute extends Text {

  /**
   * Maps each attribute name, matched without regard to case, to the address part it reads or
   * writes.
   */
  public enum AddressSubType {
    AddressFull("addressfull"),
    AddressMultiLine("addressmultiline"),
    AddressStreetNumber("addressstreetnumber"),
    AddressStreetDirection("addressstreetdirection"),
    AddressStreetName("addressstreetname"),
    AddressStreetType("addressstreettype"),
    AddressLineAlternate("addresslinealternate"),
    /**
     * Lookups use this exact string, so an attribute must be spelled this way to match.
     */
    AddressPremiseType("addresspremisetype"),
    AddressPremiseIdentifier("addresspremiseidentifier"),
    AddressMajorMunicipality("addressmajormunicipality"),
    AddressMinorMunicipality("addressminormunicipality"),
    AddressGoverningDistrict("addressgoverningdistrict"),
    AddressPostalCode("addresspostalcode"),
    AddressCountry("addresscountry"),
    AddressLine1("addressline1"),
    AddressLine2("addressline2"),
    AddressLine3("addressline3"),
    AddressState("addressstate"),
    AddressCity("addresscity"),
    FormatUsed("formatused"),
    FormatKeyValue("formatkeyvalue");

    private String subType;
    private static final Map<String, AddressSubType> ENTRY_MAP = new HashMap<>();

    static {
      for (AddressSubType e : AddressSubType.values()) {
        ENTRY_MAP.put(e.subType, e);
      }
    }

    // constructor to set sub type for Address Attribute
    AddressSubType(String addressSubType) {
      this.subType = addressSubType;
    }

    public String getSubType() {
      return subType;
    }

    // method to get AddressSubType
    public static AddressSubType getAddressSubType(String type) {
      if (type != null) {
        // Input is lowercased before the lookup, so "AddressCity" and "addresscity" both match;
        // unknown names give null.
        return ENTRY_MAP.get(type.toLowerCase());
      } else {
        return null;
      }
    }
  }

  // field for the attribute type
  final AddressSubType subTypeName;
  private final Address parent;

  /**
   * Representation of the datadocument's data item of type Address.
   *
   * @param parent - the address object this subtype is contained in
   * @param subType - the addressSubType this represents (line1, line2 city etc..)
   */
  private AddressAttribute(Address parent, String subType) {
    // Stores nothing itself; every read and write goes to the parent address.
    super(null, null); // values are delegated to the parent Address
    this.parent = parent;
    this.subTypeName = AddressSubType.getAddressSubType(subType);
  }

  @Override
  public String getLabel(NwContext context) {
    return this.parent.getLabel(context);
  }

  @Override
  public String getName() {
    if (subTypeName != null) {
      // For example a parent named "ship" gives "ship.addresscity".
      return this.parent.getName() + "." + this.subTypeName.getSubType();
    }
    return parent.getName();
  }

  @Override
  public String getDisplayValue() {
    return parent.getSubTypeDisplayValue(this.subTypeName);
  }

  @Override
  public Double getNumericValue() {
    return parent.getSubTypeNumericValue(this.subTypeName);
  }

  @Override
  public String getValue() {
    return parent.getSubTypeDisplayValue(this.subTypeName);
  }

  @Override
  public void setValue(Object value) {
    parent.setSubTypeValue(value, this.subTypeName);
  }

  // Reroute update dataItem calls to nearest Address Data Item
  @Override
  public void setValueFromDSN(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {
    // Syncing reloads the whole parent address, because an attribute has no storage of its own.
    parent.setValueFromDSN(dsnProvider);
  }

  // Reroute update dataItem calls to nearest Address Data Item
  @Override
  public void updateDataSource(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {
    parent.updateDataSource(dsnProvider);
  }

  /**
   * Builder Chain used to create AddressAttribute subfield Components.
   */
  public static class Factory extends BuilderChain {

    /**
     * @param builder immutable builder of a Component
     * @return a new AddressAttribute class typeof field
     */
    @Override
    public Component createComponent(@NonNull NwContext nwCtx,
        Component.ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider,
        LogicBlockComponentProvider componentProvider) {
      // Only address components with a known subtype are built here; all others go on down the
      // chain.
      if (!StringUtils.equalsIgnoreCase(LBDataType.ADDRESS.getDataType(), builder.getDataType())
          || AddressSubType.getAddressSubType(builder.getValueSubType()) == null) {

        return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
      }
      // An attribute needs an Address parent to delegate to; without one creation fails instead of
      // passing on.
      if (builder.getParent() instanceof Address) {
        return new AddressAttribute((Address) builder.getParent(), builder.getValueSubType());
      }

      throw new NwLogicBlockComponentException(
          LogicBlockExecutionErrorCode.ADDRESS_ATTRIBUTE_CREATION);
    }
  } //end Factory

} // end class

/*
 * Holds one address as an AddressObject and exposes it as a Logic Block component. The whole value
 * comes out as a Document, a JSON string or the full display text. Single parts are read and
 * written by sub-type through getSubTypeDisplayValue, getSubTypeNumericValue and setSubTypeValue,
 * which AddressAttribute calls on its parent. setValue accepts a Document, a JSON string or null.
 * Subclasses only add identity: AddressField binds it to a data source item, AddressVariable to a
 * name.
 */
package net.sysaza.logicblocks.components.address;

import net.sysaza.dataaccess.logicblocks.LogicBlockDataUtils;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.CompoundComponent;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.metadata.dataitemtypes.AddressObject;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.BsonInvalidOperationException;
import org.bson.Document;
import org.bson.json.JsonParseException;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract class representing Addresses. 
 */
public abstract class Address extends Component implements CompoundComponent {


  /**
   * A null value means no address is set. Every getter then returns null, whatever sub-type it is
   * asked for.
   */
  protected AddressObject addressValue;

  protected Address() {}

  // Getter Methods

  protected @Nullable String getSubTypeDisplayValue(AddressAttribute.AddressSubType subType) {
    if (addressValue != null) {
      // On read, a null sub-type means the whole address. The setter instead ignores a write with
      // a null sub-type.
      if (subType == null) {
        return this.getDisplayValue();
      }
      switch (subType) {
        case AddressCity:
          return addressValue.getCity();
        case AddressCountry:
          return addressValue.getCountry();
        case AddressGoverningDistrict:
          return addressValue.getGoverningDistrict();
        case AddressLine1:
          return addressValue.getLine1();
        case AddressLine2:
          return addressValue.getLine2();
        case AddressLine3:
          return addressValue.getLine3();
        case AddressLineAlternate:
          return addressValue.getLineAlternate();
        case AddressMajorMunicipality:
          return addressValue.getMajorMunicipality();
        case AddressMinorMunicipality:
          return addressValue.getMinorMunicipality();
        case AddressMultiLine:
          return addressValue.getMultiLine();
        case AddressPremiseIdentifier:
          return addressValue.getPremiseIdentifier();
        case AddressPremiseType:
          return addressValue.getPremiseType();
        case AddressPostalCode:
          return addressValue.getPostalCode();
        case AddressState:
          return addressValue.getState();
        case AddressStreetDirection:
          return addressValue.getStreetDirection();
        case AddressStreetName:
          return addressValue.getStreetName();
        case AddressStreetNumber:
          return addressValue.getStreetNumber();
        case AddressStreetType:
          return addressValue.getStreetType();
        case FormatKeyValue:
          return addressValue.getFormatKeyValue();
        case FormatUsed:
          return addressValue.getFormatUsed();
        // AddressFull has no case of its own, so it lands here and returns the full text.
        default:
          return addressValue.getFull();
      }
    }
    return null;
  }

  @Override
  public String getDisplayValue() {
    return this.addressValue == null ? null : addressValue.getFull();
  }

  @Override
  public @Nullable String getTextValue() throws NwSysLBRunTimeException {
    // Uses the unchecked conversion, so a conversion failure is not caught here, unlike getValue
    // below.
    return this.addressValue == null ? null
        : NwDataUtils.objectToDocumentUnchecked(this.addressValue).toJson();
  }

  protected @Nullable Double getSubTypeNumericValue(AddressAttribute.AddressSubType subType) {
    try {
      // The part's text is parsed as a number. A parse error gives null instead of an exception,
      // so a non-numeric part reads as no number.
      return LogicBlockDataUtils.getSafeNumber(this.getSubTypeDisplayValue(subType));
    } catch (NwSysLBRunTimeException e) {
      return null;
    }
  }

  @Override
  public Double getNumericValue() {
    // The address as a whole never has a numeric value. Numbers are only available per sub-type.
    return null;
  }

  @Override
  public @Nullable Document getValue() {
    if (addressValue != null) {
      try {
        // A conversion failure is logged at info level and reported as null, so callers cannot
        // tell it apart from an unset address.
        return NwDataUtils.objectToDocument(addressValue);
      } catch (NwSysDataUtilsException e) {
        NwServerLogger.info(() -> "Logic Block execution error. "
            + "Failed to convert AddressObject to Document "
            + e.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
        return null;
      }
    }
    return null;
  }

  // Setter Methods

  // setSubTypeValue
  protected void setSubTypeValue(@Nullable Object value, AddressAttribute.AddressSubType subType) {
    // Non-string values are stored by their toString, for example Integer 42 becomes "42".
    String valueString = (value == null) ? null : value.toString();

    // On an unset address, an empty Document is parsed into a blank AddressObject, so the first
    // part written has an object to go into.
    if (addressValue == null) {
      setValue(new Document());
    }

    if (subType == null) {
      return;
    }

    switch (subType) {
      case AddressCity:
        addressValue.setCity(valueString);
        break;
      case AddressCountry:
        addressValue.setCountry(valueString);
        break;
      case AddressGoverningDistrict:
        addressValue.setGoverningDistrict(valueString);
        break;
      case AddressLine1:
        addressValue.setLine1(valueString);
        break;
      case AddressLine2:
        addressValue.setLine2(valueString);
        break;
      case AddressLine3:
        addressValue.setLine3(valueString);
        break;
      case AddressLineAlternate:
        addressValue.setLineAlternate(valueString);
        break;
      case AddressMajorMunicipality:
        addressValue.setMajorMunicipality(valueString);
        break;
      case AddressMinorMunicipality:
        addressValue.setMinorMunicipality(valueString);
        break;
      case AddressMultiLine:
        addressValue.setMultiLine(valueString);
        break;
      case AddressPremiseIdentifier:
        addressValue.setPremiseIdentifier(valueString);
        break;
      case AddressPremiseType:
        addressValue.setPremiseType(valueString);
        break;
      case AddressPostalCode:
        addressValue.setPostalCode(valueString);
        break;
      case AddressState:
        addressValue.setState(valueString);
        break;
      case AddressStreetDirection:
        addressValue.setStreetDirection(valueString);
        break;
      case AddressStreetName:
        addressValue.setStreetName(valueString);
        break;
      case AddressStreetNumber:
        addressValue.setStreetNumber(valueString);
        break;
      case AddressStreetType:
        addressValue.setStreetType(valueString);
        break;
      case FormatKeyValue:
        addressValue.setFormatKeyValue(valueString);
        break;
      case FormatUsed:
        addressValue.setFormatUsed(valueString);
        break;
      case AddressFull:
        addressValue.setFull(valueString);
        break;
      // A null subtype returns before this switch, so the write is ignored, although an empty
      // address may already have been created above.
      default:
        break;
    }
  }

  @Override
  public void setValue(Object value) {
    try {
      if (value instanceof Document) {
        addressValue =
            NwDataUtils.documentToObject(AddressObject.class, (Document) value);
      } else if (value instanceof String) {
        addressValue =
            NwDataUtils.documentToObject(AddressObject.class, (String) value);
      } else if (value != null) {
        throw new NwLogicBlockComponentException(
            LogicBlockExecutionErrorCode.INVALID_ADDRESS_ASSIGNMENT, value.getClass().getSimpleName());
      } else {
        // Assigning null clears the whole address.
        addressValue = null;
      }
    } catch (NwSysDataUtilsException | BsonInvalidOperationException | JsonParseException e) {
      // Only the Document and String branches raise these exceptions, so value is not null when
      // toString is called here.
      throw new NwLogicBlockComponentException(e, LogicBlockExecutionErrorCode.ADDRESS_PARSE_FAILURE, value.toString());
    }
  }
}

/*
 * Turns rows of the FormatDefinitions table into objects and uses them to build display strings
 * for names and addresses. loadByFormatName reads every row sorted by format key and keeps the
 * NAME and ADDR rows in a map keyed by format key. The same map also holds two reserved default
 * entries. The static cache keeps one such map per database key and tenant, and getDefinition
 * reads it to return the requested format or the default for its type. buildNameFormat and
 * buildAddressFormat then walk fixed element orders, emitting only elements that appear in the
 * format's ten lines and are not view-excluded. FormatDefinitionsCacheMethod drops cached maps for
 * one database key, or all of them, when cache messages arrive.
 */
package net.sysaza.dataaccess;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.schemavalidate.NwSysCompositeHandlerException;
import net.sysaza.managedStructures.NextworldCache;
import net.sysaza.managedStructures.NextworldCacheBuilder;
import net.sysaza.managedStructures.NextworldCacheKey;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.metadata.dataitemtypes.AddressObject;
import net.sysaza.metadata.dataitemtypes.NameObject;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A data object to represent the contents of the FormatDefinitions table.
 */
@NwDataEnabled(table = FormatDefinitions.FORMAT_DEFINITIONS_TABLE, uniqueKey = FormatDefinitions.FORMAT_KEY)
public class FormatDefinitions extends NwGenericObject {

  public static final String FORMAT_DEFINITIONS_TABLE = "FormatDefinitions";
  /** The unique key field - {@code FormatKeyValue}. */
  public static final String FORMAT_KEY = "FormatKeyValue";
  /**
   * Format type values; loadByFormatName ignores rows whose FormatType is neither of these.
   */
  public static final String ADDRESS_TYPE = "ADDR";
  public static final String NAME_TYPE = "NAME";

  /**
   * Reserved map keys under which loadByFormatName stores each type's fallback format, and which
   * getDefinition reads when the requested key is absent.
   */
  private static final String DEFAULT_NAME_KEY = "_DefaultNameKey";
  private static final String DEFAULT_ADDRESS_KEY = "_DefaultAddressKey";

  /**
   * Unique key of the row; loadByFormatName also uses it as the map key.
   */
  @NwDataField(key = FORMAT_KEY, type = NwDataFieldType.TEXT)
  protected String key;

  @NwDataField(key = "FormatType", type = NwDataFieldType.TEXT)
  protected String formatType;

  /**
   * Each of the ten line fields holds a data element name. getLines returns them in order, so an
   * element's index in that list is the line it is placed on in a multi-line address.
   */
  @NwDataField(key = "FormatLine01", type = NwDataFieldType.TEXT)
  protected String formatLine1;

  @NwDataField(key = "FormatLine02", type = NwDataFieldType.TEXT)
  protected String formatLine2;

  @NwDataField(key = "FormatLine03", type = NwDataFieldType.TEXT)
  protected String formatLine3;

  @NwDataField(key = "FormatLine04", type = NwDataFieldType.TEXT)
  protected String formatLine4;

  @NwDataField(key = "FormatLine05", type = NwDataFieldType.TEXT)
  protected String formatLine5;

  @NwDataField(key = "FormatLine06", type = NwDataFieldType.TEXT)
  protected String formatLine6;

  @NwDataField(key = "FormatLine07", type = NwDataFieldType.TEXT)
  protected String formatLine7;

  @NwDataField(key = "FormatLine08", type = NwDataFieldType.TEXT)
  protected String formatLine8;

  @NwDataField(key = "FormatLine09", type = NwDataFieldType.TEXT)
  protected String formatLine9;

  @NwDataField(key = "FormatLine10", type = NwDataFieldType.TEXT)
  protected String formatLine10;

  /**
   * In key order, the first row of a type with this flag set becomes that type's default.
   */
  @NwDataField(key = "FormatDefault", type = NwDataFieldType.TRUEFALSE)
  protected boolean isDefault;

  /**
   * Per-part settings read from a sub-table; may be null, in which case nothing is excluded or
   * required.
   */
  @NwDataField(key = "FormatPartConfig", type = NwDataFieldType.SUBTABLE)
  private List<FormatPart> formatPartConfig;

  /**
   * Element order for the normal display name; holds eight entries, one fewer than the inverted
   * order.
   */
  private static final String[] nameNameOrder = { "NameTitleBeforeName", "NameNamesBeforeKeyNames",
      "NamePrefixKeyNames", "NameKeyNames", "NameNamesAfterKeyNames", "NameSuffixAfterKeyNames",
      "NameQualificationsHonorsAfterKeyNames", "NameTitlesAfterNames" };

  /**
   * Order for the inverted name: key names and trailing parts first, then the "," marker, then the
   * leading parts. The "," entry is a separator, not a field name.
   */
  private static final String[] nameNameInvertedOrder = { "NameKeyNames", "NameNamesAfterKeyNames",
      "NameSuffixAfterKeyNames", "NameQualificationsHonorsAfterKeyNames", "NameTitlesAfterNames",
      ",", "NameTitleBeforeName", "NameNamesBeforeKeyNames", "NamePrefixKeyNames" };

  /**
   * Insertion order of this map is the output order of buildAddressFormat. Each value lists the
   * format element names that place the field: the field itself or a composite such as
   * AddrCityStatePostal. An optional lookup table name converts the stored value to its display
   * form.
   */
  private static final Map<String, Document> ADDRESS_ORDER = new LinkedHashMap<>();

  static {
    // For example, AddressCity is emitted when a line holds AddressCity or any of the three city
    // and state composites, so one composite line brings in city, state and postal code together.
    ADDRESS_ORDER.put("AddressStreetNumber", new Document("formats",
        List.of("AddressStreetNumber", "AddrLineDecomp")));
    ADDRESS_ORDER.put("AddressStreetDirection", new Document("formats",
        List.of("AddressStreetDirection", "AddrLineDecomp")).append("lookup", "StreetDirection"));
    ADDRESS_ORDER.put("AddressStreetName", new Document("formats",
        List.of("AddressStreetName", "AddrLineDecomp")));
    ADDRESS_ORDER.put("AddressStreetType", new Document("formats",
        List.of("AddressStreetType", "AddrLineDecomp")).append("lookup", "StreetType"));
    ADDRESS_ORDER.put("AddressLineAlternate", new Document("formats",
        List.of("AddressLineAlternate")));
    ADDRESS_ORDER.put("AddressLine1", new Document("formats", List.of("AddressLine1")));
    ADDRESS_ORDER.put("AddressLine2", new Document("formats", List.of("AddressLine2")));
    ADDRESS_ORDER.put("AddressLine3", new Document("formats", List.of("AddressLine3")));
    ADDRESS_ORDER.put("AddressPremiseType", new Document("formats",
        List.of("AddressPremiseType")).append("lookup", "PremiseType"));
    ADDRESS_ORDER.put("AddressPremiseIdentifier", new Document("formats",
        List.of("AddressPremiseIdentifier")));
    ADDRESS_ORDER.put("AddressMajorMunicipality", new Document("formats",
        List.of("AddressMajorMunicipality")));
    ADDRESS_ORDER.put("AddressMinorMunicipality", new Document("formats",
        List.of("AddressMinorMunicipality")));
    ADDRESS_ORDER.put("AddressGoverningDistrict", new Document("formats",
        List.of("AddressGoverningDistrict")));
    ADDRESS_ORDER.put("AddressCity", new Document("formats", List.of("AddressCity",
        "AddrUsCityStateCountry", "AddrUsCityState", "AddrCityStatePostal")));
    ADDRESS_ORDER.put("AddressState", new Document("formats", List.of("AddressState",
        "AddrUsCityStateCountry", "AddrUsCityState", "AddrCityStatePostal")).append("lookup",
            "States"));
    ADDRESS_ORDER.put("AddressPostalCode", new Document("formats", List.of("AddressPostalCode",
        "AddrCityStatePostal")));
    ADDRESS_ORDER.put("AddressPostalCodePlusFour", new Document("formats", List.of(
        "AddressPostalCodePlusFour")));
    ADDRESS_ORDER.put("AddressCountry", new Document("formats", List.of("AddressCountry",
        "AddrUsCityStateCountry")).append("lookup", "Countries"));
    ADDRESS_ORDER.put("AddressCountryIsoAlpha3", new Document("formats", List.of(
        "AddressCountryIsoAlpha3")).append("lookup", "CountriesIsoAlpha3"));
    ADDRESS_ORDER.put("AddressCountryIsoNumeric", new Document("formats", List.of(
        "AddressCountryIsoNumeric")).append("lookup", "CountryCodesNumeric"));
  }

  /**
   * One map of formats per CacheKey, loaded on a miss through loadByFormatName. The entry limit
   * comes from the FormatDefinitions config property and defaults to 100.
   */
  private static final NextworldCache<CacheKey, Map<String, FormatDefinitions>> cache =
      new NextworldCacheBuilder(NextworldCacheBuilder.CacheType.AUTO,
          FormatDefinitions.class.getSimpleName(), NextworldCacheUtils.generateDeepVersionUId(
              FormatDefinitions.class), false).setCacheLimit(ConfigProperties.getProperty(
                  Integer.class, "FormatDefinitions", 100)).setCacheLoader(
                      key -> loadByFormatName((CacheKey) key)).buildOrGetExisting();

  private static Map<String, FormatDefinitions> loadByFormatName(@NonNull final CacheKey key)
      throws NwException {
    // The context travels in the key only for this load. After this step the key, which the cache
    // keeps, no longer references it, and the null check runs on the local copy.
    NwContext nwCtx = key.getContext();
    key.context = null;
    Objects.requireNonNull(nwCtx, "A context must be specified.");
    // Sorting by key makes the first row seen for each type the one with the alphabetically lowest
    // key, which the fallback below relies on.
    final FetchSpecification fetchSpec = new FetchSpecification.Builder().setTable(
        FORMAT_DEFINITIONS_TABLE).setSortOrder(List.of(FORMAT_KEY)).build();
    final FetchOperation fetch = NateService.getService().createFetchOperation(nwCtx, fetchSpec);
    try (ResultSet resultSet = fetch.execute()) {
      final Map<String, FormatDefinitions> formats = new HashMap<>();
      FormatDefinitions alphabeticalName = null;
      FormatDefinitions alphabeticalAddress = null;
      while (resultSet.hasNext()) {
        final Document next = resultSet.next().getDataDocument();
        if (next != null) {
          final FormatDefinitions format = NwDataUtils.documentToObject(FormatDefinitions.class,
              next);
          if (StringUtils.equals(format.getFormatType(), FormatDefinitions.NAME_TYPE)) {
            // A later row with the same key replaces the earlier one.
            formats.put(format.getKey(), format);
            if (alphabeticalName == null) {
              alphabeticalName = format;
            }
            if (format.isDefault()) {
              // putIfAbsent keeps the first flagged default in key order; later flagged rows of
              // the same type are ignored.
              formats.putIfAbsent(DEFAULT_NAME_KEY, format);
            }
          } else if (StringUtils.equals(format.getFormatType(), FormatDefinitions.ADDRESS_TYPE)) {
            formats.put(format.getKey(), format);
            if (alphabeticalAddress == null) {
              alphabeticalAddress = format;
            }
            if (format.isDefault()) {
              formats.putIfAbsent(DEFAULT_ADDRESS_KEY, format);
            }
          }
        }
      }
      // Fallback when no row of a type is flagged. With NAME rows A and B, where only B is
      // flagged, the default is B. With neither flagged, the default is A.
      if (alphabeticalName != null) {
        formats.putIfAbsent(DEFAULT_NAME_KEY, alphabeticalName);
      }
      if (alphabeticalAddress != null) {
        formats.putIfAbsent(DEFAULT_ADDRESS_KEY, alphabeticalAddress);
      }
      // The map is empty when the table has no NAME or ADDR rows, and every lookup on it then
      // falls through to the errors in getDefinition.
      return formats;
    }
  }

  /**
   * Get a specific format definition.
   *
   * @param key
   *         The format key to attempt to fetch.
   * @param formatType
   *         The format type for this navigation.
   *
   * @return The format definition requested, or the default definition for the format type.
   *
   * @throws NwException
   *         If the format type is invalid or no definition is found.
   */
  public static FormatDefinitions getDefinition(@NonNull final NwContext nwCtx,
      @NonNull final String key, @NonNull final String formatType) throws NwException {
    // cache.get runs loadByFormatName on a miss for this database key and tenant.
    final Map<String, FormatDefinitions> formats = cache.get(new CacheKey(nwCtx));

    // Does it contain the key they are looking for?
    if (formats.containsKey(key)) {
      // An exact key match wins whatever its type, so a key naming an address format is returned
      // even when NAME was requested.
      return formats.get(key);
    }
    // The type is checked only when the key is not found.
    if (!StringUtils.equalsAny(formatType, NAME_TYPE, ADDRESS_TYPE)) {
      throw new NwSysCompositeHandlerException(
          NwSysCompositeHandlerException.ErrorCode.INVALID_FORMAT_TYPE,
          formatType);
    }

    // Was there a default?
    if (formats.containsKey(DEFAULT_NAME_KEY) && StringUtils.equals(formatType, NAME_TYPE)) {
      // Returns the flagged or lowest-key format of the requested type.
      return formats.get(DEFAULT_NAME_KEY);
    }
    if (formats.containsKey(DEFAULT_ADDRESS_KEY) && StringUtils.equals(formatType, ADDRESS_TYPE)) {
      return formats.get(DEFAULT_ADDRESS_KEY);
    }
    // Reached when the type is valid but the table held no rows of that type.
    throw new NwSysCompositeHandlerException(
        NwSysCompositeHandlerException.ErrorCode.MISSING_FORMAT_DEFINITION);
  }

  /**
   * Using this format definition, build the {@link NameObject#getNameName()} and
   * {@link NameObject#getNameNameInverted()} for this object.
   */
  public static void buildNameFormat(@NonNull final NameObject nameObject,
      @NonNull final FormatDefinitions format) {

    // Both strings are built in one pass over the nine-entry inverted order. The i <
    // nameNameOrder.length guard skips the normal order on the last pass, because that array has
    // only eight entries.
    String nameName = "";
    String nameNameInverted = "";
    final List<String> lines = format.getLines();
    final Set<String> viewExcludeElements = format.getViewExcludeFields();

    for (int i = 0; i < nameNameInvertedOrder.length; i++) {
      // An element counts only if some line names it, the name object has a non-null value for it,
      // and it is not view-excluded. Only membership is checked, so which line holds a name
      // element does not matter.
      if (i < nameNameOrder.length && lines.contains(nameNameOrder[i]) && nameObject.getNameField(
          nameNameOrder[i]) != null && !viewExcludeElements.contains(nameNameOrder[i])) {
        nameName += nameObject.getNameField(nameNameOrder[i]) + " ";
      }
      // The separator is appended on every call, even when nothing follows it.
      if (StringUtils.equals(nameNameInvertedOrder[i], ",")) {
        nameNameInverted += ", ";
      } else if (lines.contains(nameNameInvertedOrder[i]) && nameObject.getNameField(
          nameNameInvertedOrder[i]) != null && !viewExcludeElements.contains(
              nameNameInvertedOrder[i])) {
        nameNameInverted += nameObject.getNameField(nameNameInvertedOrder[i]) + " ";
      }
    }
    // Remove any trailing ', ' that didn't have any characters after it.
    nameNameInverted = nameNameInverted.replaceAll(", $", "");
    // Each value is followed by a space, so the separator first appears as " , ". For example,
    // "Smith , John " becomes "Smith, John ". With only key names, "Smith , " loses its trailing
    // ", " above and trims to "Smith".
    nameNameInverted = nameNameInverted.replace(" , ", ", ");
    // trim drops the trailing space left after the last value.
    nameObject.setNameName(nameName.trim());
    nameObject.setNameNameInverted(nameNameInverted.trim());
  }

  /**
   * Using this format definition, build the {@link AddressObject#getFull()} and
   * {@link AddressObject#getMultiLine()} for this object.
   */
  public static void buildAddressFormat(@NonNull final NwContext nwCtx,
      @NonNull final AddressObject addressObject, @NonNull final FormatDefinitions format)
          throws NwException {

    // Build all possible entries.
    String addressFull = "";
    String addressMultiLine = "";
    final List<String> lines = format.getLines();
    // Starts at line index 0, so elements on the first line add no leading newline.
    int currentLine = 0;
    final Set<String> viewExcludeElements = format.getViewExcludeFields();

    // Output follows ADDRESS_ORDER, not line order; the lines decide only inclusion and line
    // breaks, and any change of line index in either direction starts a new line.
    for (final Map.Entry<String, Document> entry : ADDRESS_ORDER.entrySet()) {
      if (!viewExcludeElements.contains(entry.getKey())) {
        final Document addressElement = entry.getValue();
        final List<String> formats = addressElement.getList("formats", String.class);
        final String lookup = addressElement.getString("lookup");
        // Only the first matching format name of a field is used, and the break stops the field
        // from being emitted twice.
        for (final String formatElement : formats) {
          if (lines.contains(formatElement)) {
            // Index 0 to 9 of the first line equal to the element name.
            final int formatLine = lines.indexOf(formatElement);
            if (formatLine != currentLine) {
              currentLine = formatLine;
              addressMultiLine = addressMultiLine.trim();
              addressMultiLine += "\n";
            }
            // The value is read only after the line break is handled, so an empty value can still
            // move to a new line.
            final String currentValue = getAddressFieldValue(nwCtx, addressObject, entry.getKey(),
                lookup);
            if (!StringUtils.isEmpty(currentValue)) {
              addressFull += currentValue + " ";
              addressMultiLine += currentValue + " ";
            }
            // Move along, no more processing for this row is needed.
            break;
          }
        }
      }
    }
    addressObject.setFull(addressFull.trim());
    addressObject.setMultiLine(addressMultiLine.trim());
  }

  /**
   * With a lookup name, the raw field value is passed to LookupProcessor.getLookupDisplay and its
   * display form is returned; otherwise the raw value is returned.
   */
  private static String getAddressFieldValue(@NonNull final NwContext nwCtx,
      @NonNull final AddressObject addressObject, @NonNull final String value,
      @Nullable final String lookup) throws NwException {
    if (!StringUtils.isEmpty(lookup)) {
      return LookupProcessor.getLookupDisplay(nwCtx, lookup, addressObject.getAddressField(value));
    } else {
      return addressObject.getAddressField(value);
    }
  }

  /**
   * Builds a new set on each call from the parts flagged viewExclude; the set is empty when there
   * is no part config.
   */
  public Set<String> getViewExcludeFields() {
    final Set<String> viewExcludeFields = new HashSet<>();
    if (formatPartConfig != null) {
      for (final FormatPart part : formatPartConfig) {
        if (part.viewExclude()) {
          viewExcludeFields.add(part.partName());
        }
      }
    }
    return viewExcludeFields;
  }

  /**
   * Same pattern as getViewExcludeFields, collecting the parts flagged required.
   */
  public Set<String> getRequiredFields() {
    final Set<String> requiredFields = new HashSet<>();
    if (formatPartConfig != null) {
      for (final FormatPart part : formatPartConfig) {
        if (part.required()) {
          requiredFields.add(part.partName());
        }
      }
    }
    return requiredFields;
  }

  public void setFormatPartConfig(final List<FormatPart> formatPartConfig) {
    this.formatPartConfig = formatPartConfig;
  }

  /**
   * Get a list of the dataElements for each line in this format.
   *
   * @return A list of the dataElements for each line in this format.
   */
  public List<String> getLines() {
    // Always ten entries, nulls included, so indexOf positions match line numbers minus one.
    final List<String> lines = new LinkedList<>();
    lines.add(formatLine1);
    lines.add(formatLine2);
    lines.add(formatLine3);
    lines.add(formatLine4);
    lines.add(formatLine5);
    lines.add(formatLine6);
    lines.add(formatLine7);
    lines.add(formatLine8);
    lines.add(formatLine9);
    lines.add(formatLine10);
    return lines;
  }

  /** @see #key */
  public String getKey() {
    return key;
  }

  /** @see #formatType */
  public String getFormatType() {
    return formatType;
  }

  /** @see #isDefault */
  public boolean isDefault() {
    return isDefault;
  }

  // Internal class to represent the cache keys.
  public static class CacheKey implements Serializable, NextworldCacheKey {

    /**
     * Only dbKey and tenant decide equality. The transient context is left out, so keys built from
     * different contexts with the same database and tenant share one cache entry.
     */
    private final String dbKey;
    private final String tenant;
    private transient NwContext context;

    CacheKey(@NonNull final NwContext context) {
      Objects.requireNonNull(context, "Context must be provided.");
      this.context = context;
      // This core cache key is what clearCacheEntry compares against cache messages.
      this.dbKey = context.getZoneData().getDbDetlsCore().getCoreCacheKey();
      this.tenant = context.getTenant();
    }

    public String getDbKey() {
      return dbKey;
    }

    public String getTenant() {
      return tenant;
    }

    public NwContext getContext() {
      return context;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      // getClass equality means a subclass instance never equals a CacheKey.
      if (o == null || this.getClass() != o.getClass()) {
        return false;
      }
      final CacheKey cacheKey = (CacheKey) o;
      return Objects.equals(dbKey, cacheKey.dbKey) && Objects.equals(tenant, cacheKey.tenant);
    }

    @Override
    public int hashCode() {
      return Objects.hash(dbKey, tenant);
    }
  }

  /**
   * Reacts to FORMAT_DEFINITIONS cache messages by dropping cached format maps.
   */
  public static class FormatDefinitionsCacheMethod implements CacheMethod {

    @Override
    public Set<CacheMessageType> getTypes() {
      return Set.of(CacheMessageType.FORMAT_DEFINITIONS);
    }

    @Override
    public void execute(final CacheMessage cacheMessage) {
      // clear the cache for that key only, or if null drop everything.
      clearCacheEntry(cacheMessage.getCoreSchemaCacheKey());
    }

    @Override
    public void clearAll(final boolean clearSys) {
      // drop everything.
      clearCacheEntry(null);
    }

    /**
     * An empty or null dbKey clears the whole cache. Otherwise every key with that dbKey is
     * removed whatever its tenant, and the next getDefinition call reloads from the table.
     */
    private static void clearCacheEntry(final String dbKey) {
      if (StringUtils.isEmpty(dbKey)) {
        cache.clear();
      } else {
        final Iterator<CacheKey> it = cache.getKeys();
        while (it.hasNext()) {
          final CacheKey key = it.next();
          if (StringUtils.equals(key.getDbKey(), dbKey)) {
            cache.remove(key);
          }
        }
      }
    }
  }
}

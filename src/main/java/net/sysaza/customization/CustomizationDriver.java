package net.sysaza.customization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;
import net.sysaza.customization.exceptions.CustomizationMergeException;
import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.customization.pattern.CustomizationPatternHandler;
import net.sysaza.customization.pattern.CustomizationPatternInfo;
import net.sysaza.customization.pattern.CustomizationUIHints;
import net.sysaza.customization.processors.CustomizationSubtableProcessor;
import net.sysaza.customization.unconforming.CustomizationRoleRelationships;
import net.sysaza.customization.utils.CustomizationDBUtils;
import net.sysaza.customization.utils.CustomizationInfo;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.dataaccess.utilities.OMObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A driver class that controls the customization reads and writes.
 */
public final class CustomizationDriver {

  /* Tables that are skipped when saving customizations. */
  private static final Set<String> OBJECTS_TO_SKIP_SAVE = Set.of(
      "WorkflowDetail", "LookupKeys");

  /* Tables that are skipped when merging customizations on load. */
  private static final Set<String> OBJECTS_TO_SKIP_MERGE = Set.of("WorkflowDetail");

  /**
   * Blocks reflective instantiation as well as normal construction; every member is static.
   */
  private CustomizationDriver() {
    throw new AssertionError();
  }

  /**
   * Processes a given object and determines what it is, and processes it as such
   * <b>This pipeline is for reads only</b>.
   *
   * @param nwCtx Request context
   * @param table Name of the database collection
   * @param nwId  Object nwId
   * @param doc   Document to operate on
   * @param bdm   BDM context
   * @throws NwException Framework exception
   */
  public static List<InterfaceHints> processObject(NwContext nwCtx,
      String table, String nwId, Document doc, BdmProcessor bdm) throws NwException {
    // A null document cannot carry the ObjectStatusWork marker set below, so it is rejected before
    // any other check.
    if (doc == null) {
      throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.INVALID_DOC);
    }

    // Order matters: zone freeze is checked before tenant lock and pattern, so a frozen zone
    // always reports TEMPLOCK even for a locked or fully locked object.
    if (ZoneStatusCacheManager.isZoneFrozen(nwCtx.getZone(), nwCtx.getRoleList(),
        nwCtx.getTenant())) {
      List<InterfaceHints> hints = new ArrayList<>();
      hints.add(CustomizationUIHints.createUIHint(StringUtils.EMPTY,
          "DisableApplication", Collections.singletonList("DisableApp")));
      // Each early exit stamps a different ObjectStatusWork value: TEMPLOCK for a frozen zone,
      // BASE for a tenant lock, CUSTOMIZE for a full pattern lock.
      doc.put("ObjectStatusWork", "TEMPLOCK");
      return hints;
    }

    if (CustomizationUtils.isLockedForTenant(nwCtx, doc, table)) {
      List<InterfaceHints> hints = new ArrayList<>();
      // Roles gets field-level disabling instead of disabling the whole application.
      if (StringUtils.equals(table, "Roles")) {
        hints.addAll(CustomizationRoleRelationships.disableGeneralFields(bdm));
      } else {
        hints.add(CustomizationUIHints.createDisableAppHint());
      }
      doc.put("ObjectStatusWork", "BASE");
      return hints;
    }

    CustomizationPatternInfo pattern = CustomizationPatternHandler.getPattern(nwCtx, table, nwId,
        doc, bdm);

    if (pattern.isFullLock()) {
      List<InterfaceHints> hints = new ArrayList<>();
      hints.add(CustomizationUIHints.createUIHint(StringUtils.EMPTY,
          "DisableApplication", Collections.singletonList("DisableApp")));
      doc.put("ObjectStatusWork", "CUSTOMIZE");
      return hints;
    }

    // An owned object is returned unmerged with no hints, and the pattern fetched above goes
    // unused.
    if (CustomizationUtils.isOwned(nwCtx, doc)) {
      return new ArrayList<>();
    }

    // The pattern is passed on so the merge does not compute it a second time; base is null, so
    // the merge fetches it.
    loadCustomization(nwCtx, table, doc, null, pattern);

    return pattern.getHints();
  }

  /**
   * Processes a given object and determines what it is, and processes it as such
   * <b>This pipeline is for writes only</b>.
   *
   * @param nwCtx Request context
   * @param info  CustomizationInfo object that is used to maintain record-specific data
   * @throws NwException Framework exception
   */
  public static void saveCustomization(NwContext nwCtx,
      CustomizationInfo info) throws NwException {
    String table = info.getTable();
    BdmProcessor bdm = info.getBdm();

    // A BDM that is built here is stored back on info so later steps share it.
    if (bdm == null) {
      bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
      info.setBdm(bdm);
    }

    if (info.getCustomObject() == null) {
      throw new NwSysCustomizationException(
          NwSysCustomizationException.ErrorCode.INVALID_UPDATE_DOC);
    }

    if (StringUtils.isEmpty(info.getObjectId())) {
      throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.INVALID_NWID);
    }

    if (ZoneStatusCacheManager.isZoneFrozen(nwCtx.getZone(), nwCtx.getRoleList(),
        nwCtx.getTenant())) {
      throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.ZONE_FROZEN);
    }

    // Ownership, pattern and name are all read from the stored record, not from the incoming
    // update.
    Document originalCustom = CustomizationDBUtils.fetchObjectById(nwCtx, table,
        info.getObjectId());
    if (originalCustom == null) {
      throw new NwSysCustomizationException(
          NwSysCustomizationException.ErrorCode.FETCH_BY_ID_NOT_FOUND, table, info.getName(),
          info.getObjectId());
    }

    Document custom = info.getCustomObject();
    // Set before the early return below so that owned and skipped tables still get the flag.
    custom.put("IsCustomization", CustomizationUtils.isCustomize(originalCustom));

    if (CustomizationUtils.isOwned(nwCtx, originalCustom)
        || OBJECTS_TO_SKIP_SAVE.contains(table)) {
      return;
    }

    CustomizationPatternInfo pattern = CustomizationPatternHandler.getPattern(nwCtx, table,
        null, originalCustom, bdm);

    // LogicBlocks may be saved even when fully locked or when the zone froze after the earlier
    // check.
    if (!StringUtils.equals(table, "LogicBlocks")) {
      if (pattern.isFullLock() || ZoneStatusCacheManager.isZoneFrozen(nwCtx.getZone(),
          nwCtx.getRoleList(), nwCtx.getTenant())) {
        throw new NwSysCustomizationException(
            NwSysCustomizationException.ErrorCode.OBJECT_LOCKED);
      }
    }

    // A pattern with no subtables means nothing is merged or given ownership, so the document is
    // saved as is.
    if (pattern.getSubtables() == null) {
      return;
    }

    String key = OMMap.getOMObject(table).getKey();
    String name = DataUtils.getDocString(originalCustom, key, "");

    // The key field names the object in error messages and is stored on info; an empty value stops
    // the save.
    if (StringUtils.isEmpty(name)) {
      throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.INVALID_NAME,
          key);
    }

    ObjectDefinition objectDefinition = ObjectDefinition.getObjectDefinition(table);
    Document base = objectDefinition.fetchBase(nwCtx, table, originalCustom);

    if (base == null) {
      throw new NwSysCustomizationException(
          NwSysCustomizationException.ErrorCode.NO_BASE_VERSION, table, name);
    }

    // Pattern, base, key, name and lifecycle are set on info here because processSave reads them
    // from info, not from parameters.
    if (bdm.isCustomizable()) {
      info.setPattern(pattern);
      info.setBase(base);
      info.setKey(key);
      info.setName(name);
      info.setLife(DataUtils.getDocString(originalCustom, "Lifecycle", ""));

      if (!bdm.isCustomizable()) {
        // Double-Checking if custom needed
        return;
      }

      mergeForSave(nwCtx, info);
    }

    // This check is always true at this point, because a null subtables list returned earlier.
    if (pattern.getSubtables() != null) {
      CustomizationSubtableProcessor.processOwnership(nwCtx, table, info.getCustomObject());
    }

    // Refresh the custom object, as the save processing may have replaced it
    custom = info.getCustomObject();
    // Re-applied because processSave or processOwnership may have swapped the custom document,
    // which would drop the flag set earlier.
    custom.put("IsCustomization", CustomizationUtils.isCustomize(originalCustom));
  }

  private static void mergeForSave(NwContext nwCtx, CustomizationInfo info)
      throws NwException {
    Document custom = info.getCustomObject();
    Document base = info.getBase();
    String table = info.getTable();

    // WorkflowHeader is merged without a version conflict check
    if (!StringUtils.equals(table, "WorkflowHeader")) {
      // A force save skips the stamp comparison and overwrites changes made to the base since the
      // custom copy was read.
      if (!info.isForceSave()) {
        if (CustomizationUtils.versionsAreDifferent(base, custom)) {
          throw new NwSysCustomizationException(
              NwSysCustomizationException.ErrorCode.BASE_VERSION_CHANGED);
        }
      }
    }

    ObjectDefinition objectDefinition = ObjectDefinition.getObjectDefinition(table);
    objectDefinition.processSave(nwCtx, info);

  }

  /**
   * Processes a given object and determines what it is, and processes it as such
   * <b>This pipeline is for merge only</b>.
   *
   * @param nwCtx   Request context
   * @param table   Name of the database collection
   * @param custom  Document that requires customization
   * @param base Base version of specified object
   * @throws NwException Framework exception
   */
  public static void loadCustomization(@NonNull NwContext nwCtx,
      @NonNull String table, @NonNull Document custom, @Nullable Document base,
      @Nullable CustomizationPatternInfo pattern) throws NwException {
    /* Validation check for this block to ensure values are present */
    if (!ObjectUtils.anyNotNull(nwCtx, custom)) {
      // anyNotNull only fails when both arguments are null, so a null context with a non-null
      // document gets past this check.
      throw new CustomizationMergeException(
          CustomizationMergeException.ErrorCode.CUSTOM_MERGE_NULL_OBJECT_OR_CONTEXT);
    }

    if (CustomizationUtils.isOwned(nwCtx, custom) || OBJECTS_TO_SKIP_MERGE.contains(table)) {
      return;
    }

    OMObject omObject = OMMap.getOMObject(table);

    // Callers may pass a pre-fetched base; otherwise it is looked up, and a missing base is
    // reported with the lookup query.
    if (base == null) {
      ObjectDefinition objectDefinition = ObjectDefinition.getObjectDefinition(table);
      base = objectDefinition.fetchBase(nwCtx, table, custom);
      if (base == null) {
        throw new NwSysCustomizationException(
            NwSysCustomizationException.ErrorCode.NO_BASE_VERSION, table,
            omObject.buildQuery(custom).toString());
      }
    }

    BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

    // When no pattern is given, it is derived from the base document and the base nwId, not from
    // the custom one.
    if (pattern == null) {
      pattern = CustomizationPatternHandler.getPattern(nwCtx, table, base.getString("nwId"),
          base, bdm);
    }

    // Set before the customizable check, so non-customizable tables are still marked CUSTOMIZE.
    custom.put("ObjectStatusWork", "CUSTOMIZE");

    if (bdm.isCustomizable()) {
      ObjectDefinition objectDefinition = ObjectDefinition.getObjectDefinition(table);
      objectDefinition.processLoad(nwCtx, pattern, table, base, custom);
    }

    // Ownership and hints for subtables run even when the BDM is not customizable.
    CustomizationSubtableProcessor.processOwnership(nwCtx, table, custom);
    CustomizationSubtableProcessor.processHints(nwCtx, table, custom);
  }
}

/*
 * Checks a cube app definition and fills in field display settings from the cubes of its data
 * mart. It loads the named data mart, collects query, dimension-related and display-alias field
 * names across all its cubes from the cube cache, then sets a display option on every list field
 * and pins matching detail fields to row and column A. The input document is changed in place and
 * returned.
 */
package net.sysaza.cubes.model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.cubes.cache.CubeCacheManager;
import net.sysaza.metadata.listlookups.ListViewDisplayOption;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemactionvalidation.exceptions.NwSysApplicationValidation;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class CubeAppValidationProcessor {

   private CubeAppValidationProcessor() {
   }

   public static Document processCubeApp(final NwContext nwCtx, final Document inDoc) throws NwException {
      // A missing data mart name fails validation before anything is loaded.
      if (inDoc.getString("DataMartDefinition") == null) {
         throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.CUBE_APP_DATA_MART_EMPTY);
      }
      String dataMartName = inDoc.getString("DataMartDefinition");
      final DataMart dataMart = DataMart.loadAsSystemMetadataViaName(DataMart.class, nwCtx, dataMartName);
      final List<DataMartCube> dataMartCubes = dataMart.getDataMartCubes();

      Set<String> relevantQueryFields = new HashSet<>();
      Set<String> dimensionRelatedFields = new HashSet<>();
      Set<String> displayFields = new HashSet<>();
      for (DataMartCube dataMartCube : dataMartCubes) {
         Cube cube = CubeCacheManager.getCube(nwCtx, dataMartCube.getDataMartCubeName());
         // A cube missing from the cache stops validation, reporting both the cube and the data
         // mart name.
         if (cube == null) {
            throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.CUBE_DOES_NOT_EXIST,
               dataMartCube.getDataMartCubeName(), dataMart.getDataMartName());
         }
         relevantQueryFields.addAll(cube.getRelevantQueryFields());
         dimensionRelatedFields.addAll(cube.getDimensionRelatedFieldNames());
         displayFields.addAll(cube.getDisplayFieldAliasFields());
      }

      List<Document> listFieldSelection = inDoc.getDocumentList("ListFieldSelection");
      List<Document> detailFieldSelection = inDoc.getDocumentList("FieldSelection");

      // Set list fields
      for (Document field : listFieldSelection) {
         // A field entry without a name is read as an empty string, which matches no collected
         // field and so is excluded.
         String fieldName = field.getString("Field", "");
         // A list field is available but hidden when any cube treats it as dimension-related or as
         // a display alias field; every other list field is excluded.
         if (!dimensionRelatedFields.contains(fieldName) && !displayFields.contains(fieldName)) {
            field.put("ListViewDisplayOption"
               , ListViewDisplayOption.EXCLUDED.getValue());
         } else {
            field.put("ListViewDisplayOption"
               , ListViewDisplayOption.AVAILABLE_HIDDEN.getValue());
         }
      }

      // Set detail fields
      for (Document field : detailFieldSelection) {
         String detailFieldName = field.getString("Field", "");
         // Only detail fields used in some cube query are changed: they are placed at row A,
         // column A and not force-hidden.
         if (relevantQueryFields.contains(detailFieldName)) {
            field.put("Row", "A");
            field.put("Column", "A");
            field.put("ForceHide", false);
         }
         //else: Don't alter the value at all, keep the user's input as is
      }
      return inDoc;
   }

}

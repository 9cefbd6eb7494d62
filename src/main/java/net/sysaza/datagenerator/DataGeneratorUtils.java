/*
 * Loads data generation configuration objects by name from the tenant core admin database and
 * picks weighted random values. Each of the four fetch methods opens a connection and queries one
 * collection, filtered on its name field with a limit of one. It then maps the first document to
 * its model class. Try-with-resources closes both the connection and the result set whatever the
 * outcome. The weighted pick does not touch the database and relies only on the thread's random
 * generator.
 */
package net.sysaza.datagenerator;

import java.util.concurrent.ThreadLocalRandom;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.datagenerator.exceptions.DataGeneratorException;
import net.sysaza.datagenerator.model.CustomDistPercentageValuePair;
import net.sysaza.datagenerator.model.DataGenerator;
import net.sysaza.datagenerator.model.DataGeneratorSubtableDetailConfig;
import net.sysaza.datagenerator.model.FieldValueGenerator;
import net.sysaza.datagenerator.model.RecordGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Various data generator utilities.
 */
public class DataGeneratorUtils {
  /**
   * Holds only static methods, and the private constructor stops instantiation.
   */
  private DataGeneratorUtils() {
  }

  /**
   * Paging limits the query to one document, so if several documents share the name, only the
   * first returned is used. An empty result throws FVG_LOAD_NOT_FOUND. Any NwException raised
   * inside the try block, including one from closing the connection or result set, is rethrown as
   * FVG_LOAD_FAILED with the original as its cause. Both errors carry the name as their runtime
   * parameter.
   */
  public static FieldValueGenerator fetchFieldValueGeneratorByName(String dataGenerationFieldValueGeneratorName, NwContext nwCtx) throws DataGeneratorException {
    try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
         NwDbQueryResultSet results = new NwDbQueryStatementHighLevelBuilder(nwCtx, "FieldValueGenerators")
              .setFilterCriteria(new Document("FieldValueGenName", dataGenerationFieldValueGeneratorName))
              .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
              .build().execute(nwDbConn)
    ) {
      if (results.hasNext()) {
        return (FieldValueGenerator) NwDataUtils.documentToObject(FieldValueGenerator.class, results.next());
      } else {
        throw new DataGeneratorException(DataGeneratorException.ErrorCode.FVG_LOAD_NOT_FOUND, dataGenerationFieldValueGeneratorName);
      }
    } catch (NwException e) {
      throw new DataGeneratorException(e, DataGeneratorException.ErrorCode.FVG_LOAD_FAILED, dataGenerationFieldValueGeneratorName);
    }

  }

  /**
   * Uses the same lookup pattern as the field value generator fetch, against the RecordGenerators
   * collection on RecordGenName, with the RG_ error codes.
   */
  public static RecordGenerator fetchRecordGeneratorByName(String dataGenerationRecordGeneratorName, NwContext nwCtx) throws DataGeneratorException {
    try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
         NwDbQueryResultSet results = new NwDbQueryStatementHighLevelBuilder(nwCtx, "RecordGenerators")
              .setFilterCriteria(new Document("RecordGenName", dataGenerationRecordGeneratorName))
              .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
              .build().execute(nwDbConn)
    ) {
      if (results.hasNext()) {
        return (RecordGenerator) NwDataUtils.documentToObject(RecordGenerator.class, results.next());
      } else {
        throw new DataGeneratorException(DataGeneratorException.ErrorCode.RG_LOAD_NOT_FOUND, dataGenerationRecordGeneratorName);
      }
    } catch (NwException e) {
      throw new DataGeneratorException(e, DataGeneratorException.ErrorCode.RG_LOAD_FAILED, dataGenerationRecordGeneratorName);
    }

  }

  /**
   * Uses the same lookup pattern, against DataGenerators on DataGenName, with the DG_ error codes.
   */
  public static DataGenerator fetchDataGeneratorByName(String dataGenerationDataGeneratorName, NwContext nwCtx) throws DataGeneratorException {
    try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
         NwDbQueryResultSet results = new NwDbQueryStatementHighLevelBuilder(nwCtx, "DataGenerators")
              .setFilterCriteria(new Document("DataGenName", dataGenerationDataGeneratorName))
              .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
              .build().execute(nwDbConn)
    ) {
      if (results.hasNext()) {
        return (DataGenerator) NwDataUtils.documentToObject(DataGenerator.class, results.next());
      } else {
        throw new DataGeneratorException(DataGeneratorException.ErrorCode.DG_LOAD_NOT_FOUND, dataGenerationDataGeneratorName);
      }
    } catch (NwException e) {
      throw new DataGeneratorException(e, DataGeneratorException.ErrorCode.DG_LOAD_FAILED, dataGenerationDataGeneratorName);
    }

  }

  /**
   * Uses the same lookup pattern, against DataGeneratorSubtableDetailConfigs on
   * DataGenSubtableDetailConfigName, with the DGSDC_ error codes.
   */
  public static DataGeneratorSubtableDetailConfig fetchDataGeneratorSubtableDetailConfigByName(String dataGenerationSubtableDetailConfigName, NwContext nwCtx) throws DataGeneratorException {
    try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
         NwDbQueryResultSet results = new NwDbQueryStatementHighLevelBuilder(nwCtx, "DataGeneratorSubtableDetailConfigs")
              .setFilterCriteria(new Document("DataGenSubtableDetailConfigName", dataGenerationSubtableDetailConfigName))
              .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
              .build().execute(nwDbConn)
    ) {
      if (results.hasNext()) {
        return (DataGeneratorSubtableDetailConfig) NwDataUtils.documentToObject(DataGeneratorSubtableDetailConfig.class, results.next());
      } else {
        throw new DataGeneratorException(DataGeneratorException.ErrorCode.DGSDC_LOAD_NOT_FOUND, dataGenerationSubtableDetailConfigName);
      }
    } catch (NwException e) {
      throw new DataGeneratorException(e, DataGeneratorException.ErrorCode.DGSDC_LOAD_FAILED, dataGenerationSubtableDetailConfigName);
    }

  }

  /**
   * Walks the pairs in iteration order, keeping a running total of percentages, and returns the
   * first value whose total exceeds a random draw from 0 to 99. For pairs 30 A, 50 B and 20 C the
   * totals are 30, 80 and 100, so a draw of 45 returns B and a draw of 99 returns C. A pair with 0
   * percent is never chosen, and pairs lying wholly past a total of 100 are never reached.
   */
  public static <T> T determineValueGivenCustomDistribution(Iterable<CustomDistPercentageValuePair<T>> customDistributionPercentageValuePairs) throws DataGeneratorException {
    int random = ThreadLocalRandom.current().nextInt(100);
    int curPercentage = 0;
    for (CustomDistPercentageValuePair<T> percentageValuePair : customDistributionPercentageValuePairs) {
      curPercentage += percentageValuePair.getPercentage();
      if (random < curPercentage) {
        return percentageValuePair.getValue();
      }
    }

    // Reached when the draw is at or above the final total, for example with totals ending at 90
    // and a draw of 95. It is also reached on every call when the input is empty.
    throw new DataGeneratorException(DataGeneratorException.ErrorCode.PERCENTAGES_DO_NOT_ADD_UP_TO_100_PERCENT);
  }
}

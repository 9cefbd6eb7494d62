/*
 * Represents one comparison between a filter field and a constant literal, turned into a
 * parameterized Postgres fragment. The constructor stores the parts and marks the field
 * lower-cased for LIKE and NO_CASE. It then validates that the value's shape fits the operator and
 * its type fits the column, which may rewrite an empty IN list. toPostgresStringBuilder appends
 * SQL with ? placeholders. In the same order, it adds bound values to the caller's list through
 * addToValues, which turns id fields into uuid PGobjects and date fields into SQL date-times.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants.ComparisonOperator;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.postgresql.util.PGobject;

public class NwDbConstantLeafOperation implements NwDbOperation
{

   /**
    * Compared case-insensitively in validateFilterValues; these are the only TEXT fields that may
    * take a Timestamp value.
    */
   private static final String NWCREATEDDATE = "nwCreatedDate";
   private static final String NWLASTMODIFIEDDATE = "nwLastModifiedDate";

   private ComparisonOperator comparisonOperator;
   private final NwDbFilterField filterField;
   /**
    * The literal is shared with the caller, and validateParameters may change its value when an
    * empty IN list is replaced.
    */
   private final NwDbLiteral value;

   public NwDbConstantLeafOperation(@NonNull NwDbFilterField inFilterField,
      @NonNull ComparisonOperator inComparisonOperator,
      @NonNull NwDbLiteral inValue) throws NwException
   {

      Objects.requireNonNull(inFilterField,
         "Error : inFilterField is null in NwDbLeafOperation constructor!");
      Objects.requireNonNull(inComparisonOperator,
         "Error : inComparisonOperator is null in NwDbLeafOperation constructor!");
      Objects.requireNonNull(inValue,
         "Error : inValue is null in NwDbLeafOperation constructor!");

      this.comparisonOperator = inComparisonOperator;
      filterField = inFilterField;
      // This alters the caller's field object so it is rendered lower-cased, matching the
      // lower-cased strings bound by buildLikeFilter and buildNoCaseFilter.
      if (comparisonOperator == ComparisonOperator.NO_CASE
         || comparisonOperator == ComparisonOperator.LIKE)
      {
         filterField.setLower(true);
      }
      value = inValue;
      // Validation runs last because it reads both filterField and value.
      validateParameters();
   }

   private void validateParameters() throws NwException
   {
      // List operators require a List value. The List casts in the following checks and in the
      // build methods rely on this check coming first.
      if ((comparisonOperator == ComparisonOperator.MULTI
         || comparisonOperator == ComparisonOperator.MULTI_NOT_IN
         || comparisonOperator == ComparisonOperator.MULTI_AND
         || comparisonOperator == ComparisonOperator.IN
         || comparisonOperator == ComparisonOperator.NOT_IN)
         && !(value.getValue() instanceof List))
      {
         throw new NwSysQueryException(
            NwSysQueryException.ErrorCode.MUST_BE_A_LIST,
            comparisonOperator.toString());
      }

      // IN is left out of this check, so an empty IN list passes and is rewritten below instead of
      // rejected.
      if ((comparisonOperator == ComparisonOperator.MULTI
         || comparisonOperator == ComparisonOperator.MULTI_NOT_IN
         || comparisonOperator == ComparisonOperator.MULTI_AND
         || comparisonOperator == ComparisonOperator.NOT_IN)
         && ((List<?>) value.getValue()).isEmpty())
      {
         throw new NwSysQueryException(
            NwSysQueryException.ErrorCode.MUST_BE_A_NON_EMPTY_LIST,
            comparisonOperator.toString());
      }

      // if IN list is empty, add NULL to the list
      if (comparisonOperator == ComparisonOperator.IN
         && ((List<?>) value.getValue()).isEmpty())
      {
         // A single null element yields col IN ( ? ) bound to NULL. That is valid SQL where IN ( )
         // would not be, and under SQL comparison rules it matches no rows.
         List<?> newList = new ArrayList<>();
         newList.add(null);
         value.setValue(newList);
      }

      // The String casts in buildLikeFilter and buildNoCaseFilter rely on this check. A null value
      // also fails it.
      if ((comparisonOperator == ComparisonOperator.LIKE
         || comparisonOperator == ComparisonOperator.NO_CASE)
         && !(value.getValue() instanceof String))
      {
         throw new NwSysQueryException(
            NwSysQueryException.ErrorCode.INVALID_VALUE_TYPE_LIKE_NO_CASE,
            filterField.getNwFieldName());
      }

      // Not supporting NwDate presently
      if (comparisonOperator != ComparisonOperator.MULTI
         && comparisonOperator != ComparisonOperator.MULTI_NOT_IN
         && comparisonOperator != ComparisonOperator.MULTI_AND
         && comparisonOperator != ComparisonOperator.IN
         && comparisonOperator != ComparisonOperator.NOT_IN
         && comparisonOperator != ComparisonOperator.EMPTY
         && comparisonOperator != ComparisonOperator.NOT_EMPTY
         && comparisonOperator != ComparisonOperator.LIKE
         && comparisonOperator != ComparisonOperator.NO_CASE
         && value.getValue() != null)
      {
         validateFilterValues();
      }
   }

   private void validateFilterValues() throws NwSysQueryException
   {
      // The column type decides which Java types are accepted. TEXT takes a String, or a Timestamp
      // only for the two date fields. DOUBLE_PRECISION takes any Number. BOOLEAN takes a Boolean.
      // Every other column type rejects all scalar comparisons. For example, comparing a TEXT
      // field with Integer 5 throws INVALID_VALUE_TYPE_STRING.
      switch (filterField.getDbFieldType())
      {

         case TEXT:
            // Do not convert timestamp here
            if (!(value.getValue() instanceof String) && !(value.getValue() instanceof Timestamp
               && StringUtils.equalsAnyIgnoreCase(filterField.getNwFieldName(),
                  NWLASTMODIFIEDDATE, NWCREATEDDATE)))
            {
               throw new NwSysQueryException(
                  NwSysQueryException.ErrorCode.INVALID_VALUE_TYPE_STRING,
                  filterField.getNwFieldName());
            }
            break;

         case DOUBLE_PRECISION:
            if (!(value.getValue() instanceof Number))
            {
               throw new NwSysQueryException(
                  NwSysQueryException.ErrorCode.INVALID_VALUE_TYPE_NUMBER,
                  filterField.getNwFieldName());
            }
            break;

         case BOOLEAN:
            if (!(value.getValue() instanceof Boolean))
            {
               throw new NwSysQueryException(
                  NwSysQueryException.ErrorCode.INVALID_VALUE_TYPE_BOOLEAN,
                  filterField.getNwFieldName());
            }
            break;

         default:
            throw new NwSysQueryException(
               NwSysQueryException.ErrorCode.INVALID_VALUE_TYPE,
               filterField.getNwFieldName());
      }
   }

   /**
    * Appends the multi-field form, the operator and an ARRAY of placeholders, one per list
    * element, adding each value in the same order. For example, a two-element list under
    * MULTI_NOT_IN yields NOT (field op ARRAY[ ?, ? ]) with two values added.
    */
   private void buildMultiFilter(StringBuilder result, List<Object> values)
      throws NwException
   {
      Objects.requireNonNull(result,
         "Error : result is null in buildMultiFilter!");
      Objects.requireNonNull(values,
         "Error : values is null in buildMultiFilter!");

      if (comparisonOperator == ComparisonOperator.MULTI_NOT_IN)
      {
         result.append("NOT (");
      }

      // NOT using alias version
      result.append(filterField.toMultiPostgresStringBuilder());
      result.append(comparisonOperator.toString());

      result.append("ARRAY[ ");

      // count only tells the first element from later ones so a comma goes before every
      // placeholder but the first; it never passes 1.
      int count = 0;
      for (Object inValue : (List<?>) value.getValue())
      {
         // Using addToValues to perform part of the logic that takes type
         // into account.
         addToValues(values, inValue);

         if (count == 0)
         {
            result.append("?");
            count++;
         }
         else
         {
            result.append(", ?");
         }
      }

      // close the array
      result.append(" ]");

      if (comparisonOperator == ComparisonOperator.MULTI_NOT_IN)
      {
         result.append(")");
      }

   }

   /**
    * The caller has already appended the field and operator. This adds ( ?, ?, ... ) with one
    * placeholder per element, and at least one, because validateParameters rejected or filled any
    * empty list.
    */
   private void buildInFilter(StringBuilder result, List<Object> values)
      throws NwException
   {
      Objects.requireNonNull(result,
         "Error : result is null in buildMultiFilter!");
      Objects.requireNonNull(values,
         "Error : values is null in buildMultiFilter!");

      result.append("( ");

      int count = 0;
      for (Object inValue : (List<?>) value.getValue())
      {
         // Using addToValues to perform part of the logic that takes type
         // into account.
         addToValues(values, inValue);

         if (count == 0)
         {
            result.append("?");
            count++;
         }
         else
         {
            result.append(", ?");
         }
      }
      // close the list
      result.append(" )");

   }

   /**
    * Builds the LIKE pattern. Underscores are escaped as \_, asterisks become %, a trailing %
    * makes it a prefix match, and the whole pattern is lower-cased. For example, ab_c*D becomes
    * ab\_c%d%. The caller appends the single ? for it.
    */
   private void buildLikeFilter(List<Object> values) throws NwException
   {
      Objects.requireNonNull(values,
         "Error : values is null in buildMultiFilter!");

      Object objectValue = value.getValue();
      String stringValue = (String) objectValue;
      if (stringValue != null)
      {
         // Escape the LIKE '_' characters
         stringValue = stringValue.replaceAll("_", "\\\\_");
         // replaces '*'s with '%'s in the argument
         stringValue = stringValue.replaceAll("\\*", "%");
      }

      // uses the LIKE operator. The LIKE operator is case sensitive.
      addToValues(values, (stringValue + "%").toLowerCase());

   }

   /**
    * Binds the lower-cased string; with the field lower-cased in the constructor, the comparison
    * ignores case.
    */
   private void buildNoCaseFilter(List<Object> values) throws NwException
   {
      Objects.requireNonNull(values,
         "Error : values is null in buildMultiFilter!");

      Object objectValue = value.getValue();
      String stringValue = (String) objectValue;

      addToValues(values, stringValue.toLowerCase());

   }

   @Override
   public StringBuilder toPostgresStringBuilder(List<Object> values)
      throws NwException
   {

      // When the handler enables compare-includes-null and the operator is a less-than operator on
      // a BOOLEAN or TEXT column with a non-null value, the output becomes (condition OR field IS
      // NULL), so rows with null in that column also match.
      SortNullOptionHandler nullOption = new SortNullOptionHandler();
      boolean isIncludeNullEnabled = NwDbConstants.LESS_THAN_OPERATORS
         .contains(comparisonOperator)
         && nullOption.isCompareIncludesNullEnabled()
         && (filterField.getDbFieldType().equals(NwDbConstants.DbFieldType.BOOLEAN)
            || filterField.getDbFieldType().equals(NwDbConstants.DbFieldType.TEXT))
         && value.getValue() != null;

      StringBuilder result = new StringBuilder();
      if (isIncludeNullEnabled)
      {
         result.append("(");
      }

      // EMPTY and NOT_EMPTY bind no values; the field renders its own test, with true meaning
      // NOT_EMPTY.
      if (comparisonOperator == ComparisonOperator.EMPTY
         || comparisonOperator == ComparisonOperator.NOT_EMPTY)
      {
         result.append(filterField.toEmptyPostgresStringBuilder(
            comparisonOperator == ComparisonOperator.NOT_EMPTY));
      }
      else
      {
         if (comparisonOperator == ComparisonOperator.MULTI
            || comparisonOperator == ComparisonOperator.MULTI_NOT_IN
            || comparisonOperator == ComparisonOperator.MULTI_AND)
         {
            buildMultiFilter(result, values);
         }
         else
         {
            // NOT using alias version (i.e. no call to
            // toAliasPostgresStringBuilder)
            result.append(filterField.toPostgresStringBuilder());
            result.append(comparisonOperator.toString());

            if (comparisonOperator == ComparisonOperator.IN
               || comparisonOperator == ComparisonOperator.NOT_IN)
            {
               buildInFilter(result, values);
            }
            else
            {
               if (comparisonOperator == ComparisonOperator.LIKE)
               {
                  buildLikeFilter(values);
               }
               else if (comparisonOperator == ComparisonOperator.NO_CASE)
               {
                  buildNoCaseFilter(values);
               }
               else
               {
                  // Using addToValues to perform part of the logic that
                  // takes type into account.
                  addToValues(values, value.getValue());
               }
               // Every branch reaching here has added exactly one value, matching this single
               // placeholder.
               result.append("?");
            }
         }
      }

      if (isIncludeNullEnabled)
      {
         // The field SQL is repeated here without binding anything, so the values list stays
         // aligned with the placeholders.
         result.append(" OR "
            + filterField.toPostgresStringBuilder() + " IS NULL)");
      }
      return result;
   }

   /**
    * Id fields (nwNateId, nwId, AuditNwId, in any case) are bound as uuid objects, except under
    * LIKE and NO_CASE, where the text pattern is kept. The two date fields go through
    * NwDateUtils.toSQLDateTime. All other values are added unchanged.
    */
   private void addToValues(List<Object> values, Object inValue)
      throws NwException
   {
      if (StringUtils.equalsAnyIgnoreCase(filterField.getNwFieldName(), "nwNateId",
         "nwId", "AuditNwId")
         && (comparisonOperator != ComparisonOperator.LIKE
            && comparisonOperator != ComparisonOperator.NO_CASE))
      {
         checkValidUUIDAndAddToValues(values, inValue);
      }
      else if (StringUtils.equalsAnyIgnoreCase(filterField.getNwFieldName(),
         "nwcreateddate", "nwlastmodifieddate"))
      {
         values.add(NwDateUtils.toSQLDateTime(inValue));
      }
      else
      {
         values.add(inValue);
      }
   }

   private static void checkValidUUIDAndAddToValues(List<Object> values,
      Object inValue) throws NwException
   {
      // A non-String id binds NULL instead of raising an error, so the comparison cannot match a
      // real id.
      if (!(inValue instanceof String s))
      {
         // Invalid UUID, insert null
         values.add(null);
         return;
      }

      // Accepts only the 8-4-4-4-12 hex form, so for example 123e4567-e89b-12d3-a456-426614174000
      // is bound as a uuid while abc binds NULL.
      if (StringUtils.isEmpty(s) || !s.matches(
         "^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}"))
      {
         // Invalid UUID, insert null
         values.add(null);
      }
      else
      {
         PGobject useUUID;
         useUUID = new PGobject();

         // Typing the object as uuid makes the driver send it as a Postgres uuid, so it compares
         // directly with uuid columns.
         useUUID.setType("uuid");
         try
         {
            useUUID.setValue(s);
         }
         catch (Exception ex)
         {
            // The checked exception from setValue is wrapped as ERROR_GENERATING_UUID.
            throw new NwSysJDBCException(ex, true,
               NwSysJDBCException.ErrorCode.ERROR_GENERATING_UUID);
         }

         values.add(useUUID);
      }
   }

}

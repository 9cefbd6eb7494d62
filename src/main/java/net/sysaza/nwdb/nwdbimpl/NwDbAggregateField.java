/*
 * Renders a field wrapped in an aggregate function as Postgres SQL and gives it value equality.
 * toPostgresStringBuilder casts the column inside the aggregate unless the field is an audit
 * field. equals and hashCode use the same three parts, the aggregate, the nw field name and the
 * table name, so two wrappers of one column with one aggregate are interchangeable in hashed
 * collections.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.Objects;

import net.sysaza.nwdb.nwdbimpl.NwDbConstants.AggregateOperation;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 *
 * A wrapper class that wraps the provided {@link NwDbField} with the {@link AggregateOperation}.
 *
 */
public class NwDbAggregateField extends NwDbField
{

   private final AggregateOperation aggregateOp;

   protected NwDbAggregateField(@NonNull NwDbField inNwDbField,
      @NonNull AggregateOperation inAggregateOp) throws NwException
   {

      // The field is validated inside the super argument list because no statement may run before
      // super(); the validated field supplies the table.
      super(validateNwDbField(inNwDbField).getTable(), inNwDbField.getNwFieldName(),
         inNwDbField.getNwFieldType(), inNwDbField.getParentField());

      Objects.requireNonNull(inAggregateOp,
         "inAggregateOp is null in NwDbAggregateField contructor!");
      aggregateOp = inAggregateOp;
   }

   protected @NonNull AggregateOperation getAggregateOperation()
   {
      return aggregateOp;
   }

   @Override
   public StringBuilder toPostgresStringBuilder()
   {

      // Audit fields, matched by lower-cased name against NW_AUDIT_FIELD_LIST, get no CAST. For
      // example, a non-audit field under SUM becomes OP(CAST (alias.column AS DOUBLE PRECISION)),
      // while an audit field becomes OP(alias.column).
      boolean auditField = NwDbConstants.NW_AUDIT_FIELD_LIST
         .contains(getNwFieldName().toLowerCase());

      StringBuilder aggregateStringBuilder = new StringBuilder();
      aggregateStringBuilder.append(aggregateOp.toString());
      aggregateStringBuilder.append("(");
      if (!auditField)
      {
         aggregateStringBuilder.append("CAST (");
      }

      aggregateStringBuilder.append(getTable().getAlias());
      aggregateStringBuilder.append(".");
      aggregateStringBuilder.append(getDbFieldName());

      if (!auditField)
      {
         aggregateStringBuilder.append(" AS ");
         // SUM and AVG always cast to DOUBLE PRECISION. Every other aggregate casts back to the
         // field's own column type.
         if (aggregateOp == AggregateOperation.SUM
            || aggregateOp == AggregateOperation.AVG)
         {
            aggregateStringBuilder.append("DOUBLE PRECISION");
         }
         else
         {
            // TODO is this ever necessary!?
            aggregateStringBuilder.append(getDbFieldType());
         }
         aggregateStringBuilder.append(")");
      }

      aggregateStringBuilder.append(")");

      return aggregateStringBuilder;
   }

   @Override
   public boolean equals(Object obj)
   {

      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;

      NwDbAggregateField aggField = (NwDbAggregateField) obj;

      // The parent field and alias are not compared, only the aggregate, the nw field name and the
      // table name. hashCode hashes the same three, so the two stay consistent.
      return aggregateOp == aggField.aggregateOp
         && super.getNwFieldName().equals(aggField.getNwFieldName())
         && super.getTable().getTableName()
            .equals(aggField.getTable().getTableName());
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(super.getNwFieldName(), super.getTable().getTableName(),
         aggregateOp);
   }

}

/*
 * Describes one table-backed data shape of a report query, with its fields and the shapes joined
 * beneath it, forming a tree. At runtime, nested shapes live in a map keyed by getDataShapeId and
 * in an insertion-ordered set of join details. The pre-serialization hook turns these into a
 * Document and a List that the NwData serializer stores, and the post-deserialization hook
 * rebuilds the map and set from them. addNestedShape grows the tree: it validates each join
 * against both shapes' field lists and keeps the map and the set in step.
 */
package net.sysaza.reporting.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.collections4.set.ListOrderedSet;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public final class NwReportDataShape {

    /**
     * The two-argument constructor sets this to NW_TABLE; the no-argument constructor leaves every
     * field to the deserializer.
     */
    @NwDataField(key = "type", required = true)
    private NwReportDataShapeType type;

    @NwDataField(key = "joinContainerTableName", nullable = true)
    private String joinContainerTableName;

    @NwDataField(key = "name", required = true)
    private String name;

    @NwDataField(key = "alias", nullable = true)
    private String alias;

    @NwDataField(key = "fieldList", required = true, type = NwDataFieldType.SUBTABLE)
    private List<NwReportQueryFieldObject> fieldList;

    /**
     * Serialized form of nestedDataShapes: each key is a nested shape's id, and each value is that
     * shape converted to a Document.
     */
    @NwDataField(key = "nestedDataShapes", nullable = true)
    private @Nullable Document nestedDataShapesDoc;

    /**
     * Runtime map of nested shapes by id; it has no NwDataField annotation and is filled only by
     * postDeserialization or addNestedShape.
     */
    private @Nullable Map<String, NwReportDataShape> nestedDataShapes;

    @NwDataField(key = "nestedDataShapesJoinDetails", nullable = true)
    private @Nullable List<NwReportDataShapeJoinDetail> nestedDataShapesJoinDetailsList;

    /**
     * Runtime join details in the order they were added; the ListOrderedSet drops an entry equal
     * to one it already holds, with equality taken from NwReportDataShapeJoinDetail.equals.
     */
    private @Nullable ListOrderedSet<NwReportDataShapeJoinDetail> nestedDataShapesJoinDetails = null;

    public NwReportDataShape() {
        // Allows the object to be (de)serialized
    }

    public NwReportDataShape(@NonNull String name, @NonNull List<NwReportQueryFieldObject> fieldList) {
        this.type = NwReportDataShapeType.NW_TABLE;
        this.name = name;
        this.fieldList = fieldList;
    }

    @NwDataPreSerialization
    private void preSerialization() {
        // Initialize the join details list when doing serialization. Doing this
        // allows the ListOrderedSet to be used during actual usage, while using
        // a List when serialized to allow proper NwData (de)serialization
        // methods to be used.
        if (nestedDataShapesJoinDetails != null) {
            // The list is overwritten only when the set exists, so a shape with no joins keeps
            // whatever list it already had.
            nestedDataShapesJoinDetailsList = new ArrayList<>(nestedDataShapesJoinDetails.asList());
        }

        if (nestedDataShapes != null) {
            nestedDataShapesDoc = new Document();
            nestedDataShapes.forEach((String key, NwReportDataShape value) -> {
                try {
                    // A checked NwSysDataUtilsException cannot leave a forEach lambda, so it is
                    // rethrown as NwReportingRuntimeException with INVALID_QUERY_OBJECT.
                    nestedDataShapesDoc.put(key, NwDataUtils.objectToDocument(value));
                } catch (NwSysDataUtilsException ex) {
                    throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.INVALID_QUERY_OBJECT);
                }
            });
        }
    }

    @NwDataPostDeserialization
    private void postDeserialization() {
        if (nestedDataShapesJoinDetailsList != null) {
            // Rebuilds the ordered set; a duplicate entry in the stored list is kept once.
            nestedDataShapesJoinDetails = ListOrderedSet.listOrderedSet(nestedDataShapesJoinDetailsList);
        }

        if (nestedDataShapesDoc != null) {
            nestedDataShapes = new HashMap<>();
            nestedDataShapesDoc.forEach((String key, Object value) -> {
                try {
                    // Each value is cast to Document and read back from its JSON into a full
                    // NwReportDataShape; a value that is not a Document makes the cast throw
                    // ClassCastException.
                    nestedDataShapes.put(key, NwDataUtils.documentToObject(NwReportDataShape.class,
                            ((Document) value).toJson()));
                } catch (NwSysDataUtilsException ex) {
                    throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.INVALID_QUERY_OBJECT);
                }
            });
        }
    }

    /**
     * Adds a nested shape and its join details to the current data shape.
     *
     * @param shape      - the shape being joined
     * @param joinDetail - the join details
     */
    public void addNestedShape(@NonNull NwReportDataShape shape, @NonNull NwReportDataShapeJoinDetail joinDetail) {
        // requireNonNull throws NullPointerException on a null argument before validation runs,
        // and a failed validation throws before either collection is touched.
        validateShapeAndParent(this, Objects.requireNonNull(shape), Objects.requireNonNull(joinDetail));

        // If not initialized correctly before, re-init
        if (nestedDataShapes == null) {
            // In case nestedDataShapes is not initialized correctly somehow but not join
            // details: Nullchecking and syncing both would at
            // least ensure nestedDataShapes that didn't have join details at least would
            // still show up
            if (nestedDataShapesJoinDetails != null) {
                NwServerLogger.error("BUG :: nestedDataShapes was null but its corresponding join details were not. "
                        + "shapeId = " + shape.getDataShapeId() + " and parent shapeId = " + this.getDataShapeId());
            }
            nestedDataShapes = new HashMap<>();
            nestedDataShapesJoinDetails = new ListOrderedSet<>();
        } else if (nestedDataShapesJoinDetails == null) {
            // The map exists but the set does not, so the map is kept and an empty set is started;
            // nested shapes added earlier stay in the map without their join details.
            NwServerLogger.error("BUG :: nestedDataShapes' join detail was null but the shape was not. shapeId = "
                    + shape.getDataShapeId() + " and parent shapeId = " + this.getDataShapeId());
            nestedDataShapesJoinDetails = new ListOrderedSet<>();
        }

        // The id is the alias when one is set, otherwise the name, so one table can be joined
        // twice under aliases such as "o1" and "o2". A second shape with an id already present
        // throws ERROR_MULTIPLE_JOINS_SAME_ID and leaves this shape unchanged.
        if (nestedDataShapes.containsKey(shape.getDataShapeId())) {
            throw new NwReportingRuntimeException(ReportingErrorCode.ERROR_MULTIPLE_JOINS_SAME_ID,
                    shape.getDataShapeId());
        }

        nestedDataShapes.put(shape.getDataShapeId(), shape);
        nestedDataShapesJoinDetails.add(joinDetail);
    }

    /**
     * Validates that the join detail refers to the joined shape and that each key pair
     * uses a field of the primary shape and a field of the joined shape.
     *
     * @param primaryShape - the shape being joined to
     * @param joinShape    - the shape being joined
     * @param joinDetail   - the join details
     */
    private static void validateShapeAndParent(@NonNull NwReportDataShape primaryShape,
            @NonNull NwReportDataShape joinShape, @NonNull NwReportDataShapeJoinDetail joinDetail) {
        // The join detail has to name the joined shape by the same id that addNestedShape then
        // uses as the map key.
        if (!StringUtils.equals(joinShape.getDataShapeId(), joinDetail.getDataShapeId())) {
            NwServerLogger.info(() -> "Error adding join to data shape; used shape id " + joinShape.getDataShapeId()
                    + " but join detail used id " + joinDetail.getDataShapeId() + ". Shape name = "
                    + joinShape.getName()
                    + " and shape alias = " + joinShape.getAlias());
            throw new NwReportingRuntimeException(ReportingErrorCode.DATA_SHAPE_VALIDATION_ERROR);
        }

        // Example: primary fields [id, name] and joined fields [customerId]. The pair (id,
        // customerId) passes, while (customerId, id) throws DATA_SHAPE_VALIDATION_ERROR, because
        // the primary key is checked against the primary shape and the foreign key against the
        // joined shape. An empty pair list passes unchecked.
        List<String> primaryShapeFields = primaryShape.getFieldList().stream()
                .map(NwReportQueryFieldObject::getFieldName).collect(Collectors.toList());

        List<String> joinShapeFields = joinShape.getFieldList().stream().map(NwReportQueryFieldObject::getFieldName)
                .collect(Collectors.toList());

        for (NwReportDataShapeJoinKeypair pair : joinDetail.getPrimaryForeignKeyPairs()) {
            if (!primaryShapeFields.contains(pair.getPrimaryKey())) {
                throw new NwReportingRuntimeException(ReportingErrorCode.DATA_SHAPE_VALIDATION_ERROR,
                        primaryShape.getDataShapeId(), joinShape.getDataShapeId());
            }
            if (!joinShapeFields.contains(pair.getForeignKey())) {
                throw new NwReportingRuntimeException(ReportingErrorCode.DATA_SHAPE_VALIDATION_ERROR,
                        primaryShape.getDataShapeId(), joinShape.getDataShapeId());
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the alias if one is set, otherwise the name.
     */
    public String getDataShapeId() {
        // isEmpty treats both null and "" as unset, so an empty alias falls back to the name.
        if (!StringUtils.isEmpty(alias)) {
            return alias;
        }

        return name;
    }

    public NwReportDataShapeType getType() {
        return this.type;
    }

    public String getJoinContainerTableName() {
        return this.joinContainerTableName;
    }

    public String getName() {
        return this.name;
    }

    public String getAlias() {
        return this.alias;
    }

    public List<NwReportQueryFieldObject> getFieldList() {
        return this.fieldList;
    }

    public Map<String, NwReportDataShape> getNestedDataShapes() {
        return this.nestedDataShapes;
    }

    public ListOrderedSet<NwReportDataShapeJoinDetail> getNestedDataShapesJoinDetails() {
        return this.nestedDataShapesJoinDetails;
    }

    public void setJoinContainerTableName(String joinContainerTableName) {
        this.joinContainerTableName = joinContainerTableName;
    }
}

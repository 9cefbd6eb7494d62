package net.sysaza.dataaccess.logicblocks;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class is used for the sorting of simple fields list.
 */
public class LogicBlockSortByField {
    private Map<String, String> sortFields;

    private List<Document> documents;

    private static final String DESCENDING = "sortd";
    private static final String ASCENDING = "sorta";
    
    /**
     * Parameterized constructor. It is used for to pass sorting informations.
     * 
     * @param sortFields Names and types of sorting.
     * @param documents List to Sort.
     */
    public LogicBlockSortByField(
            final Map<String, String> sortFields,
            final List<Document> documents) {
        super();
        this.sortFields = sortFields;
        this.documents = documents;
    }

    /**
     * Parameterized constructor.
     * 
     * @param documents List which will be sort.
     */
    public LogicBlockSortByField(final List<Document> documents) {
        super();
        this.sortFields = new LinkedHashMap<String, String>();
        this.documents = documents;
    }

    /**
     * Default constructor.
     */
    public LogicBlockSortByField() {
        super();
        this.sortFields = new LinkedHashMap<String, String>();
    }

    /**
     * Constructor which takes the list of fields which used to sort.
     * 
     * @param sortFields Names of field which used to sort documents.
     * @param documents List which will be sort.
     */
    public LogicBlockSortByField(final List<String> sortFields, final List<Document> documents) {
        super();
        this.sortFields = new LinkedHashMap<String, String>();

        // Every listed field sorts ascending, in list order, because the map keeps insertion
        // order.
        for (final String temp: sortFields) {
            this.sortFields.put(temp, ASCENDING);
        }

        this.documents = documents;
    }

    /**
     * Constructor which takes the list of fields which used to sort.
     * 
     * @param sortFields Names of field which used to sort documents.
     * @param documents List which will be sort.
     * @param order Order by which documents will be sort.
     */
    public LogicBlockSortByField(final List<String> sortFields, final List<Document> documents,
            final String order) {
        super();
        this.sortFields = new LinkedHashMap<String, String>();

        for (final String temp: sortFields) {
            this.sortFields.put(temp, order);
        }

        this.documents = documents;
    }

    /**
     * Constructor which takes the list of fields which used to sort.
     * 
     * @param sortField Names of field which used to sort documents.
     * @param documents List which will be sort.
     * @param order Order by which documents will be sort.
     */
    public LogicBlockSortByField(final String sortField, final List<Document> documents,
            final String order) {
        super();
        this.sortFields = new LinkedHashMap<String, String>();

        this.sortFields.put(sortField, order);

        this.documents = documents;
    }

    /**
     * Constructor which takes the list of fields which used to sort.
     * 
     * @param sortField Names of field which used to sort documents.
     * @param documents List which will be sort.
     */
    public LogicBlockSortByField(final String sortField, final List<Document> documents) {
        super();
        this.sortFields = new LinkedHashMap<String, String>();

        this.sortFields.put(sortField, ASCENDING);
        this.documents = documents;
    }

    /**
     * This function takes the list of documents and sorts them in place.
     * 
     * @return The list of sorted documents.
     * @throws NwException if there are no documents or the sort fails.
     */
    public @NonNull List<Document> sort() throws NwException {
        if ((this.documents != null)) {

            try {
                if (!this.sortFields.isEmpty()) {
                    // The list is sorted in place, so the caller's list is reordered and the same
                    // instance is returned.
                    this.documents.sort(this.fieldNameComparator);
                }

            } catch (final Exception ex) {
                // Any failure inside the comparator, such as a ClassCastException from mixed value
                // types, surfaces as DOCUMENTS_FAILED_SORT.
                throw new NwSysLBRunTimeException(ex, true,
                        NwSysLBRunTimeException.ErrorCode.DOCUMENTS_FAILED_SORT);
            }

            return this.documents;
        } else {
            // Only a null list reaches here; an empty list is returned unchanged.
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DOCUMENTS_EMPTY);
        }

    }

    private Comparator<Document> fieldNameComparator = new Comparator<Document>() {
        @Override
        public int compare(final Document doc1, final Document doc2) {
            int comparisonValue = 0;

            final Map<String, String> sortFields = LogicBlockSortByField.this.getSortFields();

            // Fields are compared in map order, and the first one that differs decides the result,
            // giving a multi-key sort.
            for (final Map.Entry<String, String> entry: sortFields.entrySet()) {
                comparisonValue = compare(doc1, doc2, entry.getKey(), entry.getValue());

                if (comparisonValue != 0) {
                    return comparisonValue;
                }
            }

            return comparisonValue;
        }

        private int compare(final Document doc1, final Document doc2, String field,
                final String order) {
            String subField = "";
            // A key such as "$ex_Price:CurrencyCode" is split into the field "Price" and the
            // subfield "CurrencyCode".
            if (field.contains("$ex_") && field.contains(":")) {
                subField = field.substring(field.indexOf(':') + 1);
                field = field.substring(field.indexOf('_') + 1, field.indexOf(':'));
            }

            if (doc1.get(field) == null && doc2.get(field) == null) {
                return 0;
            } else if (doc1.get(field) == null && doc2.get(field) != null) {
                // In ascending order a missing value sorts before a present one, except a present
                // Boolean, which comes first; descending flips both cases.
                if (order.equals(ASCENDING)) {
                    return (doc2.get(field) instanceof Boolean) ? 1 : -1;
                } else if (order.equals(DESCENDING)) {
                    return (doc2.get(field) instanceof Boolean) ? -1 : 1;
                }
            } else if (doc1.get(field) != null && doc2.get(field) == null) {
                if (order.equals(ASCENDING)) {
                    return (doc1.get(field) instanceof Boolean) ? -1 : 1;
                } else if (order.equals(DESCENDING)) {
                    return (doc1.get(field) instanceof Boolean) ? 1 : -1;
                }
            } else {
                // The type of doc1's value picks the comparison; if doc2 holds another type, the
                // cast or conversion can fail.
                if (doc1.get(field) instanceof String) {
                    // The order is looked up again by the parsed field name, not by the full
                    // "$ex_" key, so these comparisons may use a different order than the one
                    // passed in.
                    return compareToString(doc1, doc2, field,
                            LogicBlockSortByField.this.sortFields.get(field));
                } else if (doc1.get(field) instanceof Integer || doc1.get(field) instanceof Double
                        || doc1.get(field) instanceof Long || doc1.get(field) instanceof Float) {
                    return compareToNumber(doc1, doc2, field,
                            LogicBlockSortByField.this.sortFields.get(field));
                } else if (doc1.get(field) instanceof Boolean) {
                    return compareToBoolean(doc1, doc2, field,
                            LogicBlockSortByField.this.sortFields.get(field));
                } else if (LogicBlockRunTimeHelpers.isCurrency(doc1.get(field))) {
                    return compareToCurrency(doc1, doc2, field, subField, order);
                }

            }

            return 0;
        }

        private int compareToNumber(final Document doc1, final Document doc2, final String field,
                final String order) {
            try {
                // Any numeric type is widened to Double, so an Integer 3 and a Long 3 compare as
                // equal.
                final Double temp1 = LogicBlockDataUtils.getSafeNumber(doc1.get(field));
                final Double temp2 = LogicBlockDataUtils.getSafeNumber(doc2.get(field));

                int comparison = 0;

                if (order.equals(DESCENDING)) {
                    comparison = temp2.compareTo(temp1);
                } else {
                    comparison = temp1.compareTo(temp2);
                }

                return comparison;
            } catch (final NwException e) {
                // Values that can't be read as numbers are treated as equal.
            }

            return 0;
        }

        private int compareToCurrency(final Document doc1, final Document doc2, final String field,
                final String subField, final String order) {

            int comparison = 0;

            // Without a subfield, or when it is "CurrencyValue", currencies compare by their
            // numeric amount; otherwise they compare by the named text subfield.
            if (StringUtils.isEmpty(subField) || StringUtils.equals(subField, "CurrencyValue")) {
                final Double temp1 = LogicBlockDataUtils
                        .getCurrencyValueAsDouble((Document) doc1.get(field));
                final Double temp2 = LogicBlockDataUtils
                        .getCurrencyValueAsDouble((Document) doc2.get(field));

                if (order.equals(DESCENDING)) {
                    comparison = temp2.compareTo(temp1);
                } else {
                    comparison = temp1.compareTo(temp2);
                }
            } else {
                final String temp1 = doc1.getDocument(field).getString(subField);
                final String temp2 = doc2.getDocument(field).getString(subField);

                if (order.equals(DESCENDING)) {
                    comparison = temp2.compareTo(temp1);
                } else {
                    comparison = temp1.compareTo(temp2);
                }

            }

            return comparison;
        }

        private int compareToString(final Document doc1, final Document doc2, final String field,
                final String order) {

            String temp1 = (String) doc1.get(field);

            // The comparison ignores case, so "apple" and "Apple" compare as equal.
            temp1 = temp1.toLowerCase();

            String temp2 = (String) doc2.get(field);

            temp2 = temp2.toLowerCase();

            int comparison = 0;

            if (order.equals(DESCENDING)) {
                comparison = temp2.compareTo(temp1);
            } else {
                comparison = temp1.compareTo(temp2);
            }

            return comparison;
        }

        private int compareToBoolean(final Document doc1, final Document doc2, final String field,
                final String order) {
            final Boolean temp1 = (Boolean) doc1.get(field);

            final Boolean temp2 = (Boolean) doc2.get(field);

            int comparison = 0;

            if (order.equals(DESCENDING)) {
                comparison = temp2.compareTo(temp1);
            } else {
                comparison = temp1.compareTo(temp2);
            }

            return comparison;
        }
    };

    /**
     * @return The list of sort with information about names and order.
     */
    public Map<String, String> getSortFields() {
        return this.sortFields;
    }

    /**
     * @param sortFields the sortFields to set
     */
    public void setSortFields(final Map<String, String> sortFields) {
        this.sortFields = sortFields;
    }

    /**
     * Add the specific field to sort.
     * 
     * @param field Name of the field.
     * @param order Order by which documents will be sort.
     */
    public void addSortField(final String field, final String order) {
        this.sortFields.put(field, order);
    }

    /**
     * Clear all the fields which used to sort the list.
     */
    public void clearSortFields() {
        this.sortFields.clear();
    }

    /**
     * @return The documents to sort.
     */
    public List<Document> getDocuments() {
        return this.documents;
    }

    /**
     * @param documents The documents to sort.
     */
    public void setDocuments(final List<Document> documents) {
        this.documents = documents;
    }
}

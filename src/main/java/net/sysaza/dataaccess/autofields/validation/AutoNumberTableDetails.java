/*
 * Reads a table definition document's index list and index-field list, and reports which index is
 * unique and which fields it covers. getUniqueIndex builds an IndexDetails for each index record.
 * Each IndexDetails collects its field names by scanning the index-field records for a matching
 * IndexId.
 */
package net.sysaza.dataaccess.autofields.validation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.utilities.DataUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

class AutoNumberTableDetails {

	private static final String INDEX_FIELDS = "IndexFields";
	private static final String INDEXES = "Indexes";
	private static final String INDEX_FIELD = "IndexFieldName";
	private static final String INDEX_ID = "IndexId";

	private final List<Document> indexFieldRecords;
	private final List<Document> indexRecords;

	private IndexDetails uniqueIndex;

	AutoNumberTableDetails(Document doc)
	{
		indexFieldRecords = DataUtils.getDocList(doc, INDEX_FIELDS, new ArrayList<>());
		indexRecords = DataUtils.getDocList(doc, INDEXES, new ArrayList<>());
	}

	IndexDetails getUniqueIndex()
	{
		// If no index is unique, the result stays null and every call repeats the scan. If several
		// indexes are unique, the last one in list order is kept.
		if (uniqueIndex == null) {
			for (Document indexRecord : indexRecords) {
				IndexDetails details = new IndexDetails(indexRecord, this);

				if (details.isUnique()) {
					uniqueIndex = details;
				}
			}
		}

		return uniqueIndex;
	}

	/**
	 * StringUtils.equals is null-safe, so a null index matches the records that have no IndexId.
	 * The set drops duplicate field names.
	 */
	Set<String> getAllFieldsForIndex(String index)
	{
		Set<String> fields = new HashSet<>();

		for (Document indexFieldRecord : indexFieldRecords) {
			String indexId = indexFieldRecord.getString(INDEX_ID);

			if (StringUtils.equals(index, indexId)) {
				fields.add(indexFieldRecord.getString(INDEX_FIELD));
			}
		}

		return fields;
	}

	static class IndexDetails {

		private static final String INDEX_ID = "IndexId";
		private static final String IS_UNIQUE = "Unique";

		private final String indexId;
		private final boolean unique;
		private final Set<String> fields;

		IndexDetails(Document doc, AutoNumberTableDetails table)
		{
			indexId = doc.getString(INDEX_ID);
			// A missing Unique flag is read as false, so the index counts as not unique.
			unique = doc.getBoolean(IS_UNIQUE, false);
			fields = table.getAllFieldsForIndex(indexId);
		}

		String getIndexId()
		{
			return indexId;
		}

		boolean isUnique()
		{
			return unique;
		}

		boolean doesNotContainField(String field)
		{
			// A null or empty field is treated as absent from every index.
			if (StringUtils.isEmpty(field)) {
				return true;
			} else {
				return !fields.contains(field);
			}
		}
	}
}

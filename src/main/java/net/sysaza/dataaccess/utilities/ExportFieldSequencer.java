package net.sysaza.dataaccess.utilities;

import java.util.Comparator;

import net.sysaza.utilities.DataUtils;

import org.bson.Document;

/**
 * Comparator that orders field documents by their Sequence value; fields without one sort last
 */
public class ExportFieldSequencer extends Document implements Comparator<Document> {
	private static final long serialVersionUID = 1L;
	@Override
	public int compare(Document field1, Document field2) {
		//Validate incoming parameters
		if (field1 == null || field2 == null) {
			return 0;
		}
		// A missing Sequence becomes Integer.MAX_VALUE, so unsequenced fields sort last. Ties, and
		// any null argument, compare as equal.
		final Integer field1Seq = DataUtils.getDocInt(field1, "Sequence", Integer.MAX_VALUE);
		final Integer field2Seq = DataUtils.getDocInt(field2, "Sequence", Integer.MAX_VALUE);
		return field1Seq.compareTo(field2Seq);
	}
}

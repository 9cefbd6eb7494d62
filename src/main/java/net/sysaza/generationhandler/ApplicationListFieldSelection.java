package net.sysaza.generationhandler;

import java.util.Comparator;

import net.sysaza.utilities.DataUtils;

import org.bson.Document;

/**
 * Used for ordering the ListView Fields.
 * Order is based on the ListViewDisplayOption field and then the sequence number.
 * Primary Tree, then Primary, then Expansion columns, and then hidden fields appear at the end.
 */

public class ApplicationListFieldSelection extends Document implements Comparator<Document>    {

	private static final long serialVersionUID = 11111112223L;
	
	@Override
    public int compare(Document field1, Document field2) {
     	if (field1 == null || field2 == null) {
     		return 0;
     	};
     	
     	// A missing ListViewDisplayOption reads as "", which sorts ahead of "A" and so before
     	// PrimaryTree fields.
     	String field1V = DataUtils.getDocString(field1, "ListViewDisplayOption", "");
     	String field2V = DataUtils.getDocString(field2, "ListViewDisplayOption", "");
     	// Primary, Available and AvailableHidden share rank "B" and order among themselves by
     	// nw_seq only. Values not listed stay as they are and compare as raw text against the
     	// letters.
     	switch (field1V) {
     	case "PrimaryTree":
     		field1V = "A";
     		break;
     	case "Primary":
     		field1V = "B";
     		break;
     	case "Available":
     		field1V = "B";
     		break;
     	case "AvailableHidden":
     		field1V = "B";
     		break;
     	case "Expansion":
     		field1V = "D";
     		break;
     	case "Hidden":
     		field1V = "F";
     		break;
     	}
     	switch (field2V) {
     	case "PrimaryTree":
     		field2V = "A";
     		break;
     	case "Primary":
     		field2V = "B";
     		break;
     	case "Available":
     		field2V = "B";
     		break;
     	case "AvailableHidden":
     		field2V = "B";
     		break;
     	case "Expansion":
     		field2V = "D";
     		break;
     	case "Hidden":
     		field2V = "F";
     		break;
     	}
     	// The ranks compare as text: "A" < "B" < "D" < "F".
     	int sl = field1V.compareTo(field2V);
     	if (sl == 0) {
     		// Same SL - sort sequence number.
	        if (field1.getInteger("nw_seq", 0) == field2.getInteger("nw_seq", 0)) {
	        	sl = 0;
	        } else if (field1.getInteger("nw_seq", 0) < field2.getInteger("nw_seq", 0)) {
	        	sl = -1;
	        } else {
	        	sl = 1;
	        }
     	}
     	return sl;
    }
	
}

package net.sysaza.generationhandler;

import java.util.Comparator;

import net.sysaza.utilities.DataUtils;

import org.bson.Document;

/**
 * Used for custom sort of DataItems when generating the request. Sort by Schema List first then by sequence number within
 */

public class ApplicationSchemaListFieldSelection extends Document implements Comparator<Document>    {

	private static final long serialVersionUID = 11111112224L;

	
    /**
     * Sorting by SchemaList, then sequence number.
     * 
     */ 
	
	@Override
    public int compare(Document field1, Document field2) {
     	// A null on either side counts as equal to everything.
     	if (field1 == null || field2 == null) {
     		return 0;
     	};
     	
     	// A missing SchemaList reads as "", so those fields sort first.
     	String field1SL = DataUtils.getDocString(field1, "SchemaList", "");
     	String field2SL = DataUtils.getDocString(field2, "SchemaList", "");
     	// SchemaList compares as text, case-sensitive.
     	int sl = field1SL.compareTo(field2SL);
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

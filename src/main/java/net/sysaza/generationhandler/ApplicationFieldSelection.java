package net.sysaza.generationhandler;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Used for custom sort of DataItems when generating the request. Sort in the expected CLC order of the Card_Field.
 */

public class ApplicationFieldSelection extends Document implements Comparator<Document>    {

	private static final long serialVersionUID = 11111112222L;

	
    /**
     * Sorting by Row, then Column, then sequence number.
     * 
     */ 
	
	@Override
    public int compare(Document field1, Document field2) {

     	// A null on either side counts as equal to everything, so nulls stay wherever the sort
     	// leaves them.
     	if (field1 == null || field2 == null) {
     		return 0;
     	};
     	
        String field1Row = field1.getString("Row");
        String field2Row = field2.getString("Row");
        String field1Column = field1.getString("Column");
        String field2Column = field2.getString("Column");

        // A missing nw_seq counts as 0, so it sorts before any positive sequence.
        int field1Seq = field1.getInteger("nw_seq", 0);
        int field2Seq = field2.getInteger("nw_seq", 0);

        /** Assure that Empty Rows and Columns are in the back of the list **/
        
        if (StringUtils.isAnyEmpty(field1Row, field1Column)) {
        	// A field missing either Row or Column loses both, so it sorts after any row name that
        	// compares below "ZZZ".
        	field1Row = "ZZZ"; 
        	field1Column = "ZZZ";
        }
        if (StringUtils.isAnyEmpty(field2Row, field2Column)) {
        	field2Row = "ZZZ"; 
        	field2Column = "ZZZ";
        }

        // Row and Column compare as text, not numbers: "10" sorts before "9".
        int row = field1Row.compareTo(field2Row);
        if (row == 0) {
	        int col = field1Column.compareTo(field2Column);
	        if (col == 0) {
	            // Compared explicitly rather than by subtraction, which could overflow for
	            // sequences far apart.
	            if (field1Seq < field2Seq) {
	                return -1;
	            } else if (field1Seq > field2Seq) {
	                return 1;
	            }
	            return 0;
	        } else {
	        	return col;
	        }        	
        } else {
        	return row;
        }
        
    }
	
}

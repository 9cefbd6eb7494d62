/*
 * Orders BSON documents by their "Row" string so that row entries can be sorted, mirroring
 * PageSelection.
 */
package net.sysaza.generationhandler;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class RowSelection  extends Document implements Comparator<Document> {
    private static final long serialVersionUID = 11111112289L;

    @Override
    public int compare(Document field1, Document field2) {
        String field1Row;
        String field2Row;
        
        int compareVal=0;
        
        // If either document is null the result is 0, so it ranks equal to the other.
        if(field1 == null || field2 == null){
            return compareVal;
        } else {
            field1Row = field1.getString("Row");
            field2Row = field2.getString("Row");

                 // A null row counts as empty, so blank rows sort first. Rows compare as text,
                 // so "10" sorts before "9".
                 field1Row = StringUtils.defaultString(field1Row);
                 field2Row = StringUtils.defaultString(field2Row);

            // Case-sensitive: uppercase letters sort before lowercase, e.g. "B" before "a".
            compareVal=field1Row.compareTo(field2Row);
        }
        return compareVal;
    }
}

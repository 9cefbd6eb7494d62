/*
 * Orders BSON documents by their "Page" string so that page entries can be sorted; the class is
 * itself a Document, but compare never reads its own contents.
 */
package net.sysaza.generationhandler;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class PageSelection extends Document implements Comparator<Document> {
    private static final long serialVersionUID = 11111112233L;

    @Override
    public int compare(Document field1, Document field2) {
        String field1Page;
        String field2Page;
        
        int compareVal=0;
        
        // A null document compares as equal to any other document.
        if(field1 == null || field2 == null){
            return compareVal;
        } else {
            field1Page = field1.getString("Page");
            field2Page = field2.getString("Page");

                 // A null or empty page is treated as "", so blank pages sort before non-blank
                 // ones.
                 if(StringUtils.isAnyEmpty(field1Page, field2Page)) {
                      field1Page = StringUtils.defaultString(field1Page);
                      field2Page = StringUtils.defaultString(field2Page);
                 }

            // Plain lexicographic String comparison, so "Page10" sorts before "Page2".
            compareVal=field1Page.compareTo(field2Page);
        }
        return compareVal;
    }
}

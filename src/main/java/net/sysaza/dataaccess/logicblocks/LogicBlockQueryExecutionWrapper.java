/*
 * Contract for reading query results in batches: fetchNext returns a list of documents and
 * isQueryComplete returns a Boolean.
 */
package net.sysaza.dataaccess.logicblocks;

import java.util.List;

import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.bson.Document;

public interface LogicBlockQueryExecutionWrapper {

    @LogicBlocks
    Boolean isQueryComplete();

    @LogicBlocks
    List<Document> fetchNext() throws NwException;
}

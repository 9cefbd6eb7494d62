/*
 * Reports a single method type, DUMP_MEMORY_DETAILS. Executing it passes the scope "Memory" and
 * the input's ServerName to CacheManagement.comprehensiveCacheClear, then returns the input
 * document unchanged.
 */
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class DumpMemoryDetails implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.DUMP_MEMORY_DETAILS);
        return result;
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        // If ServerName is absent, getString yields null and that null is passed on as the server
        // argument.
        CacheManagement.comprehensiveCacheClear(nwCtx, "Memory", inDoc.getString("ServerName"), null);
        return inDoc;
    }
}

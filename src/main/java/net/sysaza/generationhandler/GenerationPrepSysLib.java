/*
 * Exposes generation preparation as a system library method registered only for VALIDATE_HMD; each
 * call creates a new GenerationPrep and returns its result for the given context and input
 * document.
 */
package net.sysaza.generationhandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class GenerationPrepSysLib implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.VALIDATE_HMD);
        return result;
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtxIn, Document inDoc) throws NwException {
        GenerationPrep gen = new GenerationPrep();
        return gen.execute(nwCtxIn, inDoc);
    }

}

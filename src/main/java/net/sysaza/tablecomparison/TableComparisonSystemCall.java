/*
 * Exposes table comparison as a system library method registered only for the TABLE_COMPARISON
 * type. execute rejects input lacking a run key or either zone name, maps the input document onto
 * a TableComparisonRun, runs it, and returns the input document.
 */
package net.sysaza.tablecomparison;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class TableComparisonSystemCall implements SystemLibraryMethod {

    public static final String COMPARISON_TABLES = "ComparisonTables";

    @Override
    public Collection<MethodType> getTypes() {
        List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.TABLE_COMPARISON);

        return result;
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        String key = inDoc.getString("TableComparisonRun");
        String currentZone = inDoc.getString(TableComparisonRun.CURRENT_ZONE);
        String priorZone = inDoc.getString(TableComparisonRun.PRIOR_ZONE);
        // isAnyEmpty treats null as empty, so a missing key stops the call before the run purges
        // earlier results.
        if (StringUtils.isAnyEmpty(key, currentZone, priorZone)) {
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.MISSING_TABLE_COMP_PARAMS);
        }
        TableComparisonRun run = NwDataUtils.documentToObject(TableComparisonRun.class, inDoc);
        run.execute(nwCtx);

        // Comparison results are stored by the run as records rather than added to this document.
        return inDoc;
    }

}

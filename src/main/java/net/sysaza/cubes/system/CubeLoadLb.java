/*
 * Runs one cube load action built from the input record, either as a normal load or as a rebuild.
 * The action's tenant must match the caller's tenant. Work then runs under a security-skipping
 * system context with two uncached connections, one for the action's table type and one for tenant
 * data. After processing, the input record is overwritten with the action's serialized state,
 * tenant then core changes are committed, and the cube caches are cleared. The cubes logging
 * engine is set for the duration and restored before returning.
 */
package net.sysaza.cubes.system;

import net.sysaza.cubes.CubeLoadActionProcessor;
import net.sysaza.cubes.CubeRuntimeException;
import net.sysaza.cubes.model.CubeLoadAction;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LogicBlockComprehensiveCacheClear;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class CubeLoadLb extends LogicBlockBase {

	@Override
	public LogicBlockOutput execute(LogicBlockInput input) throws NwException {
		// The single-argument entry always runs a normal load; a rebuild needs the two-argument
		// overload.
		return execute(input, false);
	}

	public LogicBlockOutput execute(LogicBlockInput input, boolean rebuild) throws NwException {

		Document inDoc = input.getInputRecordData(); // input doc

		Document outDoc = execute(getNwContext(), inDoc, rebuild);
		return new LogicBlockOutputDefault.Builder().setOutputRecordAltered(true).setOutputRecordData(outDoc).build();
	}

	private static Document execute(NwContext nwCtx, Document inDoc, boolean rebuild) throws NwException {
		final CubeLoadAction cubeLoadAction = CubeLoadAction.fromCubeLoader(nwCtx, inDoc);
		// This check runs before any context or connection is opened. For example, an action for
		// tenant A submitted under a context for tenant B throws with both tenant names.
		if (!StringUtils.equals(cubeLoadAction.getTenantStripe(), nwCtx.getTenant())) {
			throw new CubeRuntimeException(
					CubeRuntimeException.ErrorCode.LOAD_ACTION_TENANT_MISMATCH,
					nwCtx.getTenant(),
					cubeLoadAction.getTenantStripe()
			);
		}
		final NwServerLogger.Engine cachedEngine = NwServerLogger.getEngineContext();
		NwServerLogger.setEngineContext(NwServerLogger.Engine.CUBES);
		// The system context copies user, tenant, zone and lifecycle from the caller but skips
		// security. The context and both connections close when the block ends.
		try (NwContext sysCtx = new NwUserContextBuilder(nwCtx.getUser())
				.setSkipAllSecurity(true)
				.setTenant(nwCtx.getTenant())
				.setZone(nwCtx.getZone())
				.setLifecycle(nwCtx.getLifecycle())
				.setNateId(null)
				.build() ; 
				NwDbConnection coreConn = NwDbConnection.getUncachedConnection(sysCtx, CubeLoadAction.TABLE_TYPE) ;
				NwDbConnection tenantConn = NwDbConnection.getUncachedConnection(sysCtx, BdmType.TENANT)) {
			processLoadAction(sysCtx, coreConn, tenantConn, cubeLoadAction, rebuild);
			// Clearing before refilling means the returned record holds only the action's fields
			// as they stand after processing, with no leftover input keys.
			inDoc.clear();
			inDoc.putAll(NwDataUtils.objectToDocument(cubeLoadAction));
			try {
				// Tenant data is committed before core data. The cache clear in the finally block
				// runs even if either commit throws.
				tenantConn.commit();
				coreConn.commit();
			} finally {
				new LogicBlockComprehensiveCacheClear().execute(SystemLibraryMethod.MethodType.CACHE_CUBES, sysCtx, inDoc);
			}
		}
		NwServerLogger.setEngineContext(cachedEngine);
		return inDoc;
	}
	
	private static void processLoadAction(NwContext sysCtx, NwDbConnection coreConn, NwDbConnection tenantConn, CubeLoadAction cubeLoadAction, boolean rebuild) throws NwException {
		final CubeLoadActionProcessor processor = new CubeLoadActionProcessor()
				.setContext(sysCtx)
				.setCoreConn(coreConn)
				.setTenantConn(tenantConn)
				.setCubeLoadAction(cubeLoadAction);
		// The same processor, wired with the context and both connections, handles either path;
		// the flag only selects the entry method.
		if (rebuild) {
			processor.processRebuild();
		} else {
			processor.process();
		}
	}
}

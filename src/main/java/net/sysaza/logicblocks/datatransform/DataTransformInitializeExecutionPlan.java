/*
 * Logic block that runs when an execution plan record is initialized. It sets DraftMode to true on
 * the incoming record for every tenant and returns that record. When the context's tenant differs
 * from the base tenant, ignoring case, it also adds hints that hide the release, zone group and
 * audit-disable fields. It hides two columns of the zones sub-table as well: TenantID and the
 * lookup-release column.
 */
package net.sysaza.logicblocks.datatransform;

import java.util.List;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DataTransformInitializeExecutionPlan extends LogicBlockBase {

	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
		// Set before the tenant check, so every tenant starts a plan in draft mode.
		logicBlockInput.getInputRecordData().put("DraftMode", true);
        if (!StringUtils.equalsIgnoreCase(this.getNwContext().getTenant(), this.getNwContext().getBaseTenant())) {
        	List<InterfaceHints> hintsList = super.getUiHintsList();
	        // The schema is the simple class name, DataTransformExecutionPlan, and one builder is
	        // reused for every hint below.
	        InterfaceHints.Builder builder =  new InterfaceHints.Builder()
					  .setSchema(DataTransformExecutionPlan.class.getSimpleName())
					  .addHintType("HideField");
	        hintsList.add(builder.setField(DataTransformExecutionPlan.DATA_TRANSFORM_RELEASE)
		        .build()
	        );
	        hintsList.add(builder.setField(DataTransformExecutionPlan.DATA_TRANSFORM_ZONE_GROUP_KEY)
		        .build()
	        );
	        hintsList.add(builder.setField("DataTransformDisableAudit")
		        .build()
	        );
	        // Hides only the TenantID column of the zones sub-table, not the sub-table itself.
	        hintsList.add(builder.setField(DataTransformExecutionPlan.DATA_TRANSFORM_ZONES_SUB_KEY)
		        .setSubTableField("TenantID")
		        .build()
	        );
	        // The column name is joined from two keys, giving
	        // DataTransformLookup_TransformTargetRelease.
	        hintsList.add(builder.setField(DataTransformExecutionPlan.DATA_TRANSFORM_ZONES_SUB_KEY)
		        .setSubTableField(DataTransformExecutionPlan.DATA_TRANSFORM_NAME_KEY + "_" + DataTransformExecutionPlan.DATA_TRANSFORM_RELEASE)
		        .build()
	        );
        }
        // Returns the same input record, now with DraftMode set to true.
        return new LogicBlockOutputDefault.Builder()
		        .setOutputRecordData(logicBlockInput.getInputRecordData())
		        .setUIHints(super.getUiHintsList())
		        .build();
	}
}

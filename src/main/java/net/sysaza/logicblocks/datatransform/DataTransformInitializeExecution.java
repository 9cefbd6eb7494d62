/*
 * Logic block that returns its input record unchanged together with UI hints. When the context's
 * tenant differs from the base tenant, ignoring case, it adds hints that hide the release and
 * audit-disable fields on the header and the TenantID field on the detail of the
 * DataTransformExecutionHD schema.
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

/*
 * Initialize Logic Block for Data Transform Execution header record
 */

public class DataTransformInitializeExecution extends LogicBlockBase {

	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        if (!StringUtils.equalsIgnoreCase(this.getNwContext().getTenant(), this.getNwContext().getBaseTenant())) {
        	List<InterfaceHints> hintsList = super.getUiHintsList();
			// One builder serves all three hints, so the schema and hint type set here apply to
			// each hint built from it.
			InterfaceHints.Builder hintBuilder =  new InterfaceHints.Builder()
					  .setSchema("DataTransformExecutionHD")
					  .addHintType("HideField");
			hintsList.add(hintBuilder.setField(DataTransformExecutionHeader.RELEASE_KEY)
				.setHeaderDetail("header")
				.build());
			hintsList.add(hintBuilder.setField("DataTransformDisableAudit")
				.setHeaderDetail("header")
				.build());
			hintsList.add(hintBuilder.setField("TenantID")
				.setHeaderDetail("Detail")
				.setDetailApplicationName("DataTransformExecutionDetail")
				.build());
        }

		// The record passes through unchanged whichever tenant is active; only the hints differ.
		return new LogicBlockOutputDefault.Builder()
				.setOutputRecordData(logicBlockInput.getInputRecordData())
				.setUIHints(super.getUiHintsList())
				.build();
	}
}

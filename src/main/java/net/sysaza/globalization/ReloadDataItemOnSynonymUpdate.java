package net.sysaza.globalization;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Logic block that reloads data item translations when a synonym changes.
 */
public class ReloadDataItemOnSynonymUpdate extends LogicBlockBase
{
	/**
	 * Executes the method to reload on update.
	 *
	 * @param logicBlockInput input from lb caller
	 * @return LogicBlockOutput with records and metadata
	 */

	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput)
	{
		// Assume to receive a record
		final var driverDoc = logicBlockInput.getInputRecordData();

		// The returned record is the input record, which may have triggered a reload as a side
		// effect.
		return new LogicBlockOutputDefault.Builder().setOutputRecordData(updateTranslationOnSynChange(getNwContext(), driverDoc))
				.build();
	}


	/**
	 * Method to update translation on synonym change. Reloads the data item translations for the driver doc
	 * when its lifecycle is the zone's base lifecycle.
	 *
	 * @param nwCtx  the system context
	 * @param inDoc the driver record
	 * @return the final document returned
	 */
	public static Document updateTranslationOnSynChange(NwContext nwCtx, Document inDoc)
	{
		// StringUtils.equals is null-safe, so a record without Lifecycle just skips the reload.
		if (StringUtils.equals(inDoc.getString("Lifecycle"), nwCtx.getZoneData().getBaseLife()))
		{
			// Reloads only for the base lifecycle; other lifecycles leave translations unchanged.
			ReloadOnUpdate reload = new ReloadOnUpdate();
			reload.reloadOnSynonymChange(nwCtx, inDoc);
		}

		// Returned unchanged whether or not a reload ran.
		return inDoc;
	}

}

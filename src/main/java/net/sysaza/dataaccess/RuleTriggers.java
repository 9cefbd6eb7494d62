package net.sysaza.dataaccess;

import java.io.Serializable;
import java.util.Collection;

import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

// Class for managin the TriggerList uiState elements
//   These determine when to run logic blocks
// 
public class RuleTriggers implements Serializable
{
	protected final boolean forceRollback;
	protected final String ruleName;
	protected final TriggerType triggerType;
	protected final boolean preventRecursion;

	public enum TriggerType
	{
		PRE_INSERT("PRE_INSERT"),
		POST_INSERT("POST_INSERT"),
		PRE_UPDATE("PRE_UPDATE"),
		POST_UPDATE("POST_UPDATE"),
		PRE_DELETE("PRE_DELETE"),
		POST_DELETE("POST_DELETE"),
		VALIDATION("VALIDATION");

		private final String type;

		/*----------------------------------------------------------*
		 *                                                          *
		 *                       Constructor                        *
		 *                                                          *
		 *----------------------------------------------------------*/

		private TriggerType(String type)
		{
			this.type = type;
		}

		public String getType()
		{
			return type;
		}
	}

	/**
	 * Constructor used to create class and set values.
	 * 
	 * @param ruleName         name of the logic block to run
	 * @param type             when the trigger runs
	 * @param force            whether a logic block failure is rethrown
	 * @param preventRecursion whether recursion is prevented
	 */
	RuleTriggers(String ruleName, TriggerType type, boolean force, boolean preventRecursion)
	{
		this.forceRollback = force;
		this.ruleName = ruleName;
		this.triggerType = type;
		this.preventRecursion = preventRecursion;
	}

	/*--------------------------------------------------------------*
	 *                                                              *
	 *                              Getter                          *
	 *                                                              *
	 *--------------------------------------------------------------*/

	public TriggerType getTriggerType()
	{
		return triggerType;
	}

	public String getTriggerTypeName(NwContext nwCtx)
		throws NwException
	{
		return LookupProcessor.getLookupDisplay(nwCtx, "TriggerType", triggerType.getType());
	}

	public String getRuleName()
	{
		return ruleName;
	}

	/*----------------------------------------------------------*
	 *                                                          *
	 *                        Public Methods                    *
	 *                                                          *
	 *----------------------------------------------------------*/

	/**
	 * Handle processing trigger and executing the logic block for bdm.
	 * 
	 * @param nwCtx           NwContext of request
	 * @param bdm             BdmProcessor for bdm being handled
	 * @param baseVersion     baseVersion from uiState (for postSave)
	 * @param doc             Document Record data from client
	 * @param tableSchemaName schema name of the record; replaced by the header schema for header/detail bdms
	 * @param errorDoc        Collection of error messages for trigger
	 * @param uiHintsDoc      Collections of ui hints for trigger
	 * 
	 * @return LogicBlockOutput from the LogicBlock
	 * 
	 * @throws NwException when the logic block fails and the trigger forces rollback
	 */
	public @NonNull LogicBlockOutput process(NwContext nwCtx,
											 BdmProcessor bdm,
											 String baseVersion,
											 Document doc,
											 String tableSchemaName,
											 Collection<FormattedErrorMessage> errorDoc,
											 Collection<InterfaceHints> uiHintsDoc)
		throws NwException
	{
		// Everything pushed or changed from here on is undone in the finally block, so the family
		// stack and the access flags are restored on both the normal path and the error path.
		nwCtx.pushFamily(bdm.getFamily());

		// Captured before the try so the finally block can put back the caller's access flags even
		// if the logic block throws.
		boolean setfullaccess = nwCtx.getFullAccessRead();
		boolean setFullUpdate = nwCtx.getFullAccessUpdate();

		try
		{
			if (bdm.getHeaderDetail())
			{
				// For header/detail bdms the logic block always receives the header schema; any
				// tableSchemaName passed in is ignored.
				tableSchemaName = bdm.getHeaderSchema();
			}
			
			LogicBlockInput lbInput = new LogicBlockInputDefault.Builder()
				.setInputRecordSchemaName(tableSchemaName)
				.setInputRecordVersion(isPostTrigger() ? baseVersion : null)
				.setInputRecordData(doc)
				.build();
			
			LogicBlockServiceOptions lbsOptions = new LogicBlockServiceOptions.Builder()
				.setLogicBlockName(ruleName)
				.setLbMode(triggerTypeToLBMode(triggerType))
				.setThrowErrorsAsException(true)
				.setInternalCall(true)
				.build();

			// Run the logic block with full read and update access
			nwCtx.setFullAccessRead(true);
			nwCtx.setFullAccessUpdate(true);

			LogicBlockOutput lbOutput = LogicBlockService.getService().execute(nwCtx, lbInput, lbsOptions);

			// Save errors and Hints
			errorDoc.addAll(lbOutput.getErrorMessages());
			uiHintsDoc.addAll(lbOutput.getUiHints());

			// Only rollback-forcing triggers return the real output to the caller; the others
			// return an empty default output, so their results can't affect the save.
			if (forceRollback)
			{
				return lbOutput;
			}

			return new LogicBlockOutputDefault.Builder().build();
		}
		catch (Exception ex)
		{
			// Any exception, checked or runtime, becomes an NwException so its messages can be
			// added to errorDoc whether or not it is rethrown.
			NwException throwEx = NwException.checkException(ex);
			errorDoc.addAll(throwEx.getMessageList(nwCtx.getLocale()));

			if (forceRollback)
			{
				// TRIGGER_ERROR names the rule, so the caller can tell which trigger aborted the
				// save.
				throwEx.addFormattedErrorMessage(NwSysLBRunTimeException.ErrorCode.TRIGGER_ERROR, new String[]
				{
					ruleName
				});
				throw throwEx;
			}

			// Okay if it errors and doesn't force rollback
			return new LogicBlockOutputDefault.Builder().build();
		}
		finally
		{
			nwCtx.popFamily();

			// Reset full access to what it was before
			nwCtx.setFullAccessRead(setfullaccess);
			nwCtx.setFullAccessUpdate(setFullUpdate);
		}
	}

	/*----------------------------------------------------------*
	 *                                                          *
	 *                         Local Methods                    *
	 *                                                          *
	 *----------------------------------------------------------*/

	private boolean isPostTrigger()
	{
		switch (triggerType)
		{
			case POST_DELETE:
			case POST_INSERT:
			case POST_UPDATE:
				return true;

			default:
				return false;
		}
	}

	/**
	 * Returns null for VALIDATION, or for any new constant that gets no case here.
	 */
	private static String triggerTypeToLBMode(TriggerType triggerType)
	{
		switch (triggerType)
		{
			case POST_DELETE:
			case PRE_DELETE:
				return "Delete";

			case POST_INSERT:
			case PRE_INSERT:
				return "Create";

			case POST_UPDATE:
			case PRE_UPDATE:
				return "Update";
		
			default:
				break;
		}

		return null;
	}



}

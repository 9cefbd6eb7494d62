package net.sysaza.dataaccess.logicblocks;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.businessevents.BusinessEventService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockCallStack;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.dataaccess.logicblocks.executor.runningstate.LogicBlockErrorMessagesList;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Variable;
import net.sysaza.logicblocks.components.currency.Currency;
import net.sysaza.logicblocks.components.text.TextSystemType;
import net.sysaza.logicblocks.lbcaller.LBFinishedWithErrorsException;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.MessageSource;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwConsumer;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings({"PMD.CommentSize"})
@LogicBlocks
public class LogicBlockRunTimeHelpers {

  @LogicBlocks
  public static void queueBusinessEvent(
      NwContext nwCtx, String eventName, Document eventMappings, String sequentialExecutionKey) {
    final BusinessEvent event = new BusinessEvent(eventName, eventMappings, sequentialExecutionKey);
    BusinessEventService.getService().queueBusinessEvent(nwCtx, event);
  }

  @LogicBlocks
  public static void updateComponentWithMathExpressionResult(
      @NonNull LogicBlockDSNProvider dsnProvider,
      @NonNull Component outputComponent,
      @NonNull BigDecimal expressionResult,
      @Nullable String outputCurrencyCode)
      throws NwSysLBRunTimeException {
    if (outputComponent instanceof Currency) {
      // A currency output cannot be written without a code. Both null and empty codes are
      // rejected.
      if (StringUtils.isEmpty(outputCurrencyCode)) {
        throw new NwSysLBRunTimeException(
            NwSysLBRunTimeException.ErrorCode.MISSING_CURRENCY_CODE, "output");
      }
      ((Currency) outputComponent).setValue(outputCurrencyCode, expressionResult);
    } else {
      outputComponent.setValue(expressionResult);
    }
    // The value is set on the component first, then pushed to the data source.
    outputComponent.updateDataSource(dsnProvider);
  }

  public static @Nullable String getOutputCurrencyCode(
      @NonNull Component outputComponent, @NonNull Iterable<Component> inputComponents)
      throws NwSysLBRunTimeException {
    // Returns null for any output that is not a currency, so non-currency results need no code.
    if (!(outputComponent instanceof Currency)) {
      return null;
    }
    String targetCurrencyCode = null;
    for (Component inputComponent : inputComponents) {
      if (inputComponent instanceof Currency) {
        final Currency currencyComponent = (Currency) inputComponent;
        final String currencyCode = currencyComponent.getCode();
        // A zero-valued currency input may have no code. Any nonzero input must carry one.
        if (currencyComponent.getNumericValue().doubleValue() != 0
            && StringUtils.isEmpty(currencyCode)) {
          throw new NwSysLBRunTimeException(
              NwSysLBRunTimeException.ErrorCode.MISSING_CURRENCY_CODE,
              currencyComponent.getName());
        }
        // The first non-empty input code becomes the target. Every later non-empty code must match
        // it, ignoring case, or the call fails. For example, inputs "usd" and "USD" pass, while
        // "USD" and "EUR" throw a mismatch.
        if (StringUtils.isEmpty(targetCurrencyCode) && StringUtils.isNotEmpty(currencyCode)) {
          targetCurrencyCode = currencyCode;
        }
        if (StringUtils.isNotEmpty(targetCurrencyCode)
            && StringUtils.isNotEmpty(currencyCode)
            && !StringUtils.equalsIgnoreCase(targetCurrencyCode, currencyCode)) {
          throw new NwSysLBRunTimeException(
              NwSysLBRunTimeException.ErrorCode.INPUT_CURRENCY_CODE_MISMATCH,
              outputComponent.getName(),
              targetCurrencyCode,
              currencyCode);
        }
      }
    }
    // Thrown when no currency input carries a code, including when there are no inputs or none of
    // them is a currency.
    if (StringUtils.isEmpty(targetCurrencyCode)) {
      throw new NwSysLBRunTimeException(
          NwSysLBRunTimeException.ErrorCode.MISSING_TARGET_CURRENCY_CODE,
          outputComponent.getName());
    }
    return targetCurrencyCode;
  }

  /**
   * Copy file attachments from the record of the input DSN to the record of the output DSN.
   *
   * @param nwCtx Nextworld context.
   * @param dsnProvider DSN provider.
   * @param inputDSN Input DSN to copy from
   * @param outputDSN Output DSN to copy to
   */
  @LogicBlocks
  public static void copyAttachments(
      NwContext nwCtx, LogicBlockDSNProvider dsnProvider, String inputDSN, String outputDSN)
      throws NwException {
    LogicBlockRunTimeHelpers.errorIfValueIsNull("Data Source Provider", dsnProvider);
    LogicBlockRunTimeHelpers.errorIfStringIsEmpty("Input Data Source", inputDSN);
    LogicBlockRunTimeHelpers.errorIfStringIsEmpty("Output Data Source", outputDSN);
    var input = dsnProvider.getDocumentDSN(inputDSN);
    // Both records must have an id, because attachments are cross-referenced by table schema and
    // id.
    if (StringUtils.isEmpty(input.getNwId())) {
      throw new NwSysLBRunTimeException(
          NwSysLBRunTimeException.ErrorCode.MISSING_NWID_ON_INPUT_DSN);
    }
    var output = dsnProvider.getDocumentDSN(outputDSN);
    if (StringUtils.isEmpty(output.getNwId())) {
      throw new NwSysLBRunTimeException(
          NwSysLBRunTimeException.ErrorCode.MISSING_NWID_ON_OUTPUT_DSN);
    }
    var inputRecord =
        new AttachmentCrossReference(input.getTableSchema(), input.getNwId(), null);
    var outputRecord =
        new AttachmentCrossReference(output.getTableSchema(), output.getNwId(), null);
    // The input record is checked before the output record is read, so a missing input id is
    // reported first.
    AttachmentService.getNateService().copyAttachment(nwCtx, inputRecord, outputRecord);
  }

  /**
   * Returns the target language tag for a translatable text component.
   *
   * @param nwCtx Nextworld context
   *     <p>The input type can be: - Field: returns the value from the specified field -
   *     Variable: returns the value of the variable - Constant: returns the given value -
   *     System: returns the user's or the tenant's default language
   */
  @LogicBlocks
  public static String getTranslationLanguage(
      NwContext nwCtx,
      String inputType,
      String languageValue,
      String docSourceName,
      LogicBlockDSNProvider dsnProvider,
      Map<String, Variable> variables)
      throws NwException {
    // The input type is matched without regard to case. An unknown type throws, and a null type
    // fails before the switch.
    switch (inputType.toLowerCase()) {
      case "field":
        return dsnProvider.getDSN(docSourceName).getString(languageValue);
      case "constant":
        return languageValue;
      case "system":
        if (StringUtils.equalsIgnoreCase(
            TextSystemType.USER_LANGUAGE.getType(), languageValue)) {
          return nwCtx.getLanguageTag();
        } else if (StringUtils.equalsIgnoreCase(
            TextSystemType.TENANT_LANGUAGE.getType(), languageValue)) {
          return nwCtx.getTenantData().getDefaultLanguageTag();
        } else {
          // This will fail for a translatable text set with an invalid system value.
          NwServerLogger.info(
              () ->
                  "Failed to get language for Translatable Text due to"
                      + " invalid system value: "
                      + languageValue);
          throw new NwSysLBRunTimeException(
              NwSysLBRunTimeException.ErrorCode.INVALID_LANGUAGE_SYSTEM_VALUE);
        }
      case "variable":
        // A missing variable throws. A found variable is returned as its toString value.
        var var = variables.get(languageValue);
        if (var != null) {
          return var.toString();
        }
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_LANGUAGE_VARIABLE);
      default:
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_LANGUAGE_INPUT_TYPE);
    }
  }

  /**
   * Given a table name and a list of fields, remove the fields that are not on that table or
   * that are excluded from the fetch list.
   *
   * @param nwCtx Nextworld context.
   * @param tableName Table to examine.
   * @param selectedFields Fields which are selected in the form.
   */
  @LogicBlocks
  public static List<String> filterSelectedFieldsList(
      NwContext nwCtx, String tableName, Iterable<String> selectedFields) throws NwException {
    List<String> fetchFields = new ArrayList<>();

    BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);

    for (String field : selectedFields) {
      // A name with "$" is a join field of the form table$field, split at the first "$". For
      // example, "Orders$total" checks the field "total" on table "Orders".
      if (field.contains("$")) { // join
        String secondaryTable = field.substring(0, field.indexOf('$'));
        String secondaryField = field.substring(field.indexOf('$') + 1);

        BdmProcessor tempBdm = BdmProcessor.createBdmProcessor(nwCtx, secondaryTable);

        // A field is kept only if it exists on its table and is not an audit field excluded from
        // fetches. Duplicate names in the input are kept as given.
        if (tempBdm.getDataItem(secondaryField) != null
            && !NwDbConstants.NW_AUDIT_FIELD_REMOVE_FROM_FETCH_LIST.contains(secondaryField)) {
          fetchFields.add(field);
        }
      } else {
        BdmProcessor primaryBdm;
        // A plain field on a join table is looked up on the primary join table, and on a
        // header-detail table it is looked up on the header schema.
        if (bdm.isJoin()) {
          primaryBdm = BdmProcessor.createBdmProcessor(nwCtx, bdm.getPrimaryJoinTable());
        } else {
          if (bdm.getTableType() == NwTableType.HeaderDetail) {
            primaryBdm = BdmProcessor.createBdmProcessor(nwCtx, bdm.getHeaderSchema());
          } else {
            primaryBdm = bdm;
          }
        }
        if (primaryBdm.getDataItem(field) != null
            && !NwDbConstants.NW_AUDIT_FIELD_REMOVE_FROM_FETCH_LIST.contains(field)) {
          fetchFields.add(field);
        }
      }
    }
    return fetchFields;
  }

  /**
   * Handles the output of a call to another metadata-driven logic block.
   *
   * @param calledLBOutput Output of the called logic block.
   * @param currentLBMessageList Message list of the calling logic block.
   * @param onErrorActions Actions to run when the called logic block failed.
   * @param lbBase Calling logic block.
   * @param preexistingNwContextErrors Context errors present before the call.
   */
  @LogicBlocks
  public static <C extends MetadataDrivenLogicBlock> void postCallLogicBlockOldLame(
      boolean isLogErrors,
      boolean isCallPrimaryLogicBlock,
      boolean isNewTxn,
      LogicBlockOutput calledLBOutput,
      LogicBlockErrorMessagesList currentLBMessageList,
      NwConsumer<C> onErrorActions,
      C lbBase,
      List<FormattedErrorMessage> preexistingNwContextErrors)
      throws NwException {

    if (isCallPrimaryLogicBlock) {

      // reverse-add the messages to the start of the calling LB's message list
      calledLBOutput.getErrorMessages().forEach(e -> currentLBMessageList.add(0, e));

      // if the primary lb failed:
      if (!calledLBOutput.isSuccess()) {

        onErrorActions.accept(lbBase);
      }

      return;
    }

    // Only a call in the same transaction can be stopped here. A call in a new transaction never
    // throws at this step.
    if (!isNewTxn) {
      if (!calledLBOutput.isSuccess()
          && !CollectionUtils.isEmpty(calledLBOutput.getErrorMessages())) {
        // Only the last error message decides whether to stop. Earlier messages with other sources
        // do not matter.
        final MessageSource mostRecentMessageSource =
            calledLBOutput
                .getErrorMessages()
                .get(calledLBOutput.getErrorMessages().size() - 1)
                .getMessageSource();
        // if the most recent error has no source or is a system exception, stop this lb
        if (mostRecentMessageSource == null
            || mostRecentMessageSource == MessageSource.SYSTEM_EXCEPTION) {
          throw new LBFinishedWithErrorsException(calledLBOutput.getErrorMessages());
        }
      }
    }

    // backwards compatibility: adds the called LB's messages to every metadata-driven LB on the
    // call stack
    if (isLogErrors) {
      lbBase
          .getNwContext()
          .getLBContext()
          .getLogicBlockCallStack()
          .getStack()
          .stream()
          .map(LogicBlockCallStack.StackEntry::getLbBase)
          .filter(MetadataDrivenLogicBlock.class::isInstance)
          .map(MetadataDrivenLogicBlock.class::cast)
          .forEach(
              lb ->
                  lb
                      .BACKWARDS_COMPATIBILITY_DO_NOT_USE_OldCallLBAction_UnadoptedLoggedMessagesForFetch
                      .addAll(calledLBOutput.getErrorMessages()));
    }

    // When errors are logged, the called block's messages go only to the compatibility lists on
    // the call stack, not to this block's running list.
    if (!isLogErrors) {
      // reverse-add the messages to the start of the calling LB's message list
      calledLBOutput.getErrorMessages().forEach(e -> currentLBMessageList.add(0, e));
    }

    // if the called lb failed:
    if (!calledLBOutput.isSuccess()) {

      // The error actions run before the called block's messages are removed from this block's
      // list, so those actions can still read them.
      onErrorActions.accept(lbBase);

      // remove the called lb's messages from this lb's list, then drop the errors added to the
      // context since the call
      currentLBMessageList.removeAll(calledLBOutput.getErrorMessages());
      // Keeps only the context errors that existed before the call, so errors the failed call
      // added to the context are dropped. Errors present before the call are never removed.
      lbBase.getNwContext().getErrorDoc().retainAll(preexistingNwContextErrors);
    }
  }

  @LogicBlocks
  @SuppressWarnings({"PMD.AvoidThrowingRawExceptionTypes"})
  public static void moveNewMessagesFromContextToRunningState(
      List<FormattedErrorMessage> preexistingMessages,
      NwContext nwContext,
      LogicBlockErrorMessagesList currentMessageList)
      throws NwException {
    // The context error document is copied here because it is trimmed below, and new messages must
    // be found before that happens.
    final List<FormattedErrorMessage> newMessages = new ArrayList<>(nwContext.getErrorDoc());
    newMessages.removeAll(preexistingMessages);
    currentMessageList.addAll(newMessages);
    // Removes the new messages from the context, leaving only those that existed before, so they
    // are not reported twice.
    nwContext.getErrorDoc().retainAll(preexistingMessages);

    // Throws only after the messages have been moved, so warnings stay in the list and any error
    // still stops the block.
    if (newMessages.stream().anyMatch(FormattedErrorMessage::isError)) {
      throw new NwAppLBRunTimeException(NwAppLBRunTimeException.ErrorCode.LB_SET_MESSAGE_ERROR, "");
    }
  }

  @Deprecated(forRemoval = false)
  @LogicBlocks
  public static Collection<FormattedErrorMessage> oldlbFetchMessages(
      MetadataDrivenLogicBlock lb) {
    final List<FormattedErrorMessage> messageObjectList =
        new ArrayList<>(lb.getLogicBlockMessageListProvider().getMessageList("currentLB"));

    final List<MetadataDrivenLogicBlock> metadataDrivenCallStack =
        lb
            .getNwContext()
            .getLBContext()
            .getLogicBlockCallStack()
            .getStack()
            .stream()
            .map(LogicBlockCallStack.StackEntry::getLbBase)
            .filter(MetadataDrivenLogicBlock.class::isInstance)
            .map(MetadataDrivenLogicBlock.class::cast)
            .collect(Collectors.toUnmodifiableList());

    // Reads the compatibility list from the last metadata-driven entry on the call stack. An empty
    // stack makes this lookup fail.
    final List<FormattedErrorMessage> oldschoolLoggedMessages =
        metadataDrivenCallStack
            .get(metadataDrivenCallStack.size() - 1)
            .BACKWARDS_COMPATIBILITY_DO_NOT_USE_OldCallLBAction_UnadoptedLoggedMessagesForFetch;

    messageObjectList.addAll(oldschoolLoggedMessages);

    return new LogicBlockErrorMessagesList(messageObjectList);
  }

  public static void addAllMessages(
      MetadataDrivenLogicBlock lb, String inputMessageList, String outputMessageList) {
    final LogicBlockErrorMessagesList inputList =
        lb.getLogicBlockMessageListProvider().getMessageList(inputMessageList);
    final LogicBlockErrorMessagesList outputList =
        lb.getLogicBlockMessageListProvider().getMessageList(outputMessageList);
    // Appends the input list to the output list and leaves the input list unchanged. Passing the
    // same name for both appends the list to itself.
    outputList.addAll(inputList);
  }

  @LogicBlocks
  public static void validateTableLabelForMutation(NwContext nwCtx, String tableName)
      throws NwException {
    final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
    // Tables labelled as holding cube decisional data are rejected for mutation. A table with no
    // labels passes.
    if (bdm.getTableLabels() != null
        && bdm.getTableLabels().contains("HOLDS_CUBE_DECISIONAL_DATA")) {
      throw new NwAppLBRunTimeException(
          NwAppLBRunTimeException.ErrorCode.INVALID_TABLE_LABEL_FOR_MUTATION, tableName);
    }
  }
}

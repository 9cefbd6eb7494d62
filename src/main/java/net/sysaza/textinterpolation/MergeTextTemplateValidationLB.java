/*
 * Validates MergeText record data by rebuilding it as a MergeText, parsing the selected template
 * and comparing its input names with the type hints. Missing hints become errors, unused hints
 * warnings, and a template that fails to parse a syntax error. The input data is returned
 * unchanged, so the error list carries the outcome.
 */
package net.sysaza.textinterpolation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.ErrorType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.TranslatedFormattedErrorMessage;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class MergeTextTemplateValidationLB extends LogicBlockBase {
    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

        Document data = logicBlockInput.getInputRecordData();
        // A JSON round trip gives an independent copy, so the substitutions below never reach
        // data, which is what the output returns.
        Document modifiedData = Document.parse(data.toJson());

        String name = data.getString(MergeText.NAME_KEY);
        Object textTranslation = data.get(MergeText.TEXT_TEMPLATE_KEY);
        Object textAreaTranslation = data.get(MergeText.TEXT_AREA_TEMPLATE_KEY);
        Object textEditorTranslation = data.get(MergeText.TEXT_EDITOR_TEMPLATE_KEY);

        // A plain String in a template field is not the translation Document MergeText reads, so
        // the stored template is used instead; if no record has this name, loadViaName throws and
        // the exception leaves execute.
        if (
            (textTranslation instanceof String) ||
            (textAreaTranslation instanceof String) ||
            (textEditorTranslation instanceof String)
        ) {
            MergeText originalMergeText = MergeText.loadViaName(getNwContext(), name);
            // Wraps the stored text under the key getTranslationValue reads, so deserializing
            // modifiedData yields it as the template string.
            Document translationDoc = new Document("TranslationValue", originalMergeText.getTemplateString());
            MergeTextTemplateType type = originalMergeText.getTemplateType();
            // Follows the stored record's type as determineTemplateString does: TEXT_AREA and
            // TEXT_EDITOR have their own fields, anything else uses the text field.
            switch (type) {
                case TEXT_AREA:
                    modifiedData.put(MergeText.TEXT_AREA_TEMPLATE_KEY, translationDoc);
                    break;
                case TEXT_EDITOR:
                    modifiedData.put(MergeText.TEXT_EDITOR_TEMPLATE_KEY, translationDoc);
                    break;
                default:
                    modifiedData.put(MergeText.TEXT_TEMPLATE_KEY, translationDoc);
            }
        }

        MergeText mergeText = NwDataUtils.documentToObject(MergeText.class, modifiedData);

        List<FormattedErrorMessage> errorList = new ArrayList<>();

        try {
            TextInterpolation t = new TextInterpolation(mergeText.getTemplateString());
            Set<String> typeHintKeys = mergeText.getTypeHintMap().keySet();
            // Copied because getInputNames is unmodifiable; after removing hinted names, what
            // remains lacks a hint. For template "${a} ${b}" with hints b and c, this leaves [a],
            // and the next check leaves [c].
            Set<String> inputNames = new HashSet<>(t.getInputNames());
            inputNames.removeAll(typeHintKeys);

            if (!inputNames.isEmpty()) {
                TranslatedFormattedErrorMessage message = new TranslatedFormattedErrorMessage(
                    ErrorType.ERROR.toString(),
                    TextInterpolationRuntimeException.ErrorCode.MISSING_TYPE_HINT,
                    TextInterpolationRuntimeException.ErrorCode.MISSING_TYPE_HINT
                        .getErrorMessage(getNwContext().getLocale(), inputNames.toString()),
                    null
                );
                errorList.add(message);
            }

            // keySet is a view, so this also drops entries from mergeText's map, which nothing
            // reads afterwards.
            typeHintKeys.removeAll(t.getInputNames());

            if (!typeHintKeys.isEmpty()) { // extra type hints are reported as warnings
                TranslatedFormattedErrorMessage message = new TranslatedFormattedErrorMessage(
                    ErrorType.WARNING.toString(),
                    TextInterpolationRuntimeException.ErrorCode.EXTRA_TYPE_HINT,
                    TextInterpolationRuntimeException.ErrorCode.EXTRA_TYPE_HINT
                        .getErrorMessage(getNwContext().getLocale(), typeHintKeys.toString()),
                    null
                );
                errorList.add(message);
            }

        } catch (TextInterpolationRuntimeException tre) {
            // Reached when the constructor rejects an extra-data block as invalid JSON; the hint
            // checks are skipped and one error carries the exception's message.
            TranslatedFormattedErrorMessage message = new TranslatedFormattedErrorMessage(
                ErrorType.ERROR.toString(),
                TextInterpolationRuntimeException.ErrorCode.SYNTAX_INVALID,
                TextInterpolationRuntimeException.ErrorCode.SYNTAX_INVALID
                    .getErrorMessage(getNwContext().getLocale(), tre.getLocalizedMessage()),
                null
            );
            errorList.add(message);
        }

        return new LogicBlockOutputDefault.Builder()
            .setOutputRecordData(data)
            .setErrorMessages(errorList)
            .build();
    }
}

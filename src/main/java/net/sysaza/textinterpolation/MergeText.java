package net.sysaza.textinterpolation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.exceptions.NwAppLoadException;
import net.sysaza.metadata.framework.MetadataObjectBase;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class represents a MergeText template's metadata, which consists of a template, a template type and a set of
 * inputTypeHints. Once loaded, it also holds a TextInterpolation object built from the template.
 * <p>
 * If there's a problem with the template, loading fails with the exception thrown by the TextInterpolation.
 */
@NwDataEnabled(table = "MergeTextTemplates", uniqueKey = "MergeTextTemplateName")
public class
MergeText extends MetadataObjectBase {

    /**
     * Table name used for fetches, kept in step with the table named in the NwDataEnabled
     * annotation above.
     */
    public static final String TABLE_NAME = "MergeTextTemplates";
    protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(MergeText.class);

    /**
     * Key for the unique name, used both as the field key and as the fetch filter in loadViaName.
     */
    public static final String NAME_KEY = "MergeTextTemplateName";
    @NwDataField(key = NAME_KEY, required = true, type = NwDataFieldType.TEXT)
    private String name;

    // whether the userInterpolation template is a text, text area, or text editor.
    @NwDataField(key = "MergeTextTemplateType", required = true, type = NwDataFieldType.TEXT)
    private MergeTextTemplateType templateType;

    public static final String TEXT_TEMPLATE_KEY = "MergeTextTemplateText";
    @NwDataField(key = TEXT_TEMPLATE_KEY, type = NwDataFieldType.TRANSLATABLE_TEXT)
    private Document textTemplate;

    public static final String TEXT_AREA_TEMPLATE_KEY = "MergeTextTemplateTextArea";
    @NwDataField(key = TEXT_AREA_TEMPLATE_KEY, type = NwDataFieldType.TRANSLATABLE_TEXT_AREA)
    private Document textAreaTemplate;

    public static final String TEXT_EDITOR_TEMPLATE_KEY = "MergeTextTemplateTextEditor";
    @NwDataField(key = TEXT_EDITOR_TEMPLATE_KEY, type = NwDataFieldType.TRANSLATABLE_TEXT_EDITOR)
    private Document textEditorTemplate;

    // type input hint for each input (provided so that processing/display for that input can be done properly)
    @NwDataField(key = "MergeTextTemplateTypeHints", type = NwDataFieldType.SUBTABLE)
    private List<MergeTextTypeHint> typeHints;
    // type hints as a map
    private Map<String, MergeTextTemplateInputType> typeHintMap;
    // template string selected according to the template type
    private String templateString;

    // transient stuff which is used for the MergeText itself, which will be provided to the executors via a getter on
    // this class.
    private transient TextInterpolation textInterpolation;

    /**
     * Loads a MergeText object via its name.
     * @param nwCtx the context used for database interaction.
     * @param name the name of the MergeText object to load.
     * @return the MergeText object that has been loaded.
     * @throws NwException thrown in the event that the database interaction has an issue.
     */
    public static MergeText loadViaName(NwContext nwCtx, String name) throws NwException {

        // Filled by addLifecycleQuery together with the filter, so the lifecycle rules can set
        // both criteria and ordering before the spec is built.
        List<String> sort = new ArrayList<>();
        Document filter = new Document(NAME_KEY, name);
        MetadataQuery.addLifecycleQuery(nwCtx, nwCtx.getLifecycle(), filter, sort);

        FetchSpecification spec = new FetchSpecification.Builder()
            .setTable(TABLE_NAME)
            .setFilterCriteria(filter)
            .setSortOrder(sort)
            .build();

        FetchOperation fetch = NateService.getService().createFetchOperation(nwCtx, spec);
        // The formatted identifier is only used in the not-found message, e.g. "{
        // MergeTextTemplateName: greeting}".
        return fetchFromOp(nwCtx, fetch, String.format("{ %s: %s}", NAME_KEY, name));
    }

    /**
     * Loads a MergeText object via its NwId.
     * @param nwCtx the context used for database interaction.
     * @param nwId the NwId of the MergeText object to load.
     * @return the MergeText object that has been loaded.
     * @throws NwException thrown in the event that the database interaction has an issue.
     */
    public static MergeText loadViaNwId(NwContext nwCtx, String nwId) throws NwException {
        // Passes null as the last argument; the fetch is by table and NwId only.
        FetchOperation fetch = NateService.getService().createIdentityFetchOperation(nwCtx, TABLE_NAME, nwId, null);
        return fetchFromOp(nwCtx, fetch, String.format("{ nwId: %s}", nwId));
    }

    /**
     * Initialize the object once it's been deserialized.
     */
    @NwDataPostDeserialization
    private void init() {
        // Collectors.toMap throws IllegalStateException when two hints share an input name, so
        // duplicate inputs make deserialization fail. A null typeHints list fails here too.
        typeHintMap = typeHints.stream().collect(Collectors
            .toMap(MergeTextTypeHint::getInput, MergeTextTypeHint::getType));
        // Runs after typeHints are mapped; it needs templateType to be set, and a null
        // templateType throws in the switch.
        determineTemplateString();
    }


    /**
     * @return the name of the MergeText record.
     */
    public @NonNull String getName() {
        return name;
    }

    /**
     * @return returns the type of the MergeText record.
     */
    public MergeTextTemplateType getTemplateType() {
        return this.templateType;
    }

    /**
     * @return the list of type hint objects attached to the MergeText record.
     */
    public List<MergeTextTypeHint> getTypeHintList() {
        return this.typeHints;
    }

    /**
     * @return the type hints of the MergeText presented as a map, where the key is the interpolation token and the
     * value is the type hint for that token.
     */
    public Map<String, MergeTextTemplateInputType> getTypeHintMap() {
        return typeHintMap;
    }

    /**
     * @return the template string for the MergeText interpolation object. If the translation document is null, an
     * empty string is returned.
     */
    public String getTemplateString() {
        return templateString;
    }

    /**
     * @return the TextInterpolation object associated with the template.
     */
    public TextInterpolation getTextInterpolation() {
        return this.textInterpolation;
    }

    /**
     * Executes a record fetch operation and serializes data into this object.
     * @param nwCtx the context used for database interaction.
     * @param fetch the fetch operation to run.
     * @param uniqueIdentify Id to be used for the not found message
     * @return the first result returned from the fetch operation.
     * @throws NwException thrown in the event that the database interaction has an issue.
     */
    private static MergeText fetchFromOp(
        NwContext nwCtx,
        FetchOperation fetch,
        String uniqueIdentify
    ) throws NwException {

        // Security is skipped only for this fetch and restored in the finally block, even when the
        // record is missing or conversion throws.
        boolean previousSecurity = nwCtx.isSkipAllSecurity();
        try {
            nwCtx.setSkipAllSecurity(true);
            try (ResultSet result = fetch.execute()) {
                if (!result.hasNext()) {
                    throw NwAppLoadException.forNoSuchRecord(TABLE_NAME, uniqueIdentify);
                }
                // Only the first result is used; any further matches are ignored, so the lifecycle
                // sort order decides which record wins.
                Document doc = result.next().getDataDocument();
                MergeText t = NwDataUtils.documentToObject(MergeText.class, doc);
                // Built after deserialization because templateString is only set by the
                // post-deserialization init. A bad template makes the load throw
                // TextInterpolationRuntimeException.
                t.textInterpolation = new TextInterpolation(t.templateString);
                return t;
            }
        } finally {
            nwCtx.setSkipAllSecurity(previousSecurity);
        }
    }

    /**
     * Only the template field matching templateType is read; the other two are ignored. Any type
     * other than TEXT_AREA or TEXT_EDITOR falls back to the plain text template.
     */
    private void determineTemplateString() {
        switch (this.templateType)  {
            case TEXT_AREA:
                this.templateString = getTranslationValue(this.textAreaTemplate);
                break;
            case TEXT_EDITOR:
                this.templateString = getTranslationValue(this.textEditorTemplate);
                break;
            default:
                this.templateString = getTranslationValue(this.textTemplate);
        }
    }

    /**
     * Obtains the translation value from a translation document. If the doc is null, we default to an empty string.
     * @param translationDoc the translation Document to get the value from.
     * @return the translation value that we found, or the default, which is an empty string.
     */
    private static String getTranslationValue(Document translationDoc) {
        // A missing document gives "", which parses to a template with no inputs.
        if (translationDoc != null) {
            // Throws ClassCastException if TranslationValue holds a non-string, and returns null
            // if the key is absent.
            return (String) translationDoc.get("TranslationValue");
        }
        return "";
    }
}

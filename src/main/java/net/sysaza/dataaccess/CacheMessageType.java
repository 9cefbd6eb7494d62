/*
 * Maps each kind of cache message to the string that identifies it in messages, and turns a
 * received string back into its constant. The lookup map is built once from values() when the
 * class initializes. After that, valueOfType is a single exact, case-sensitive lookup that returns
 * null for an unknown string.
 */
package net.sysaza.dataaccess;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Types of cache message that are able to be created, sent, and received.
 */
public enum CacheMessageType {
    /**
     * The string in parentheses is the value that valueOfType matches, and it need not follow the
     * constant name; for example, OPTIN is matched by "OptInFeature".
     */
    APP_SETTING("AppSetting"),
    ATS_HOT_RESET("ATSHotRest"),
    BATCH_JOB_TYPES("BatchJobTypes"),
    CUBES("Cubes"),
    CURRENCY_CONFIG("CurrencyConfig"),
    ENDPOINTS("Endpoints"),
    ENDPOINT_JWT("EndpointJWT"),
    ENDPOINT_RESPONSES("EndpointResponses"),
    ENDPOINT_SECRETS("EndpointSecrets"),
    EXT_TABLES("ExtTables"),
    FORMAT_DEFINITIONS("FormatDefinitions"),
    LOCALIZATION_DEF("LocalizationDefinition"),
    LOOKUPS("Lookups"),
    OAUTHCONFIG("OAuthConfig"),
    OPTIN("OptInFeature"),
    PERMISSIONS("Permissions"),
    RESTRICTED_FIELDS("RestrictedField"),
    ROLES("Roles"),
    SOLUTION_DEF("SolutionDefinition"),
    SHUTDOWN_NOTIFY("ShutdownNotify"),
    SHUTDOWN_UNDO("ShutdownUndo"),
    SPECIALIZATION_RELATIONSHIPS("SpecializationRelationships"),
    TAGS("Tags"),
    TENANT_SOLUTIONS("TenantSolutions"),
    SPECIALIZATION_HEADER("SpecializationHeader"),
    TEST("Test"),
    TRANSLATION_APP("TranslationApp"),
    TRANSLATION_DATA_ITEM("TranslationDataItem"),
    TRANSLATION_RELOAD("TranslationReload"),
    USER_CONFIG("UserConfig"),
    WORKFLOW_ORCHESTRATION("WorkflowOrchestration"),
    WORKFLOW_SECURITY("WorkflowSecurity"),
    WORKFLOW_HEADER("WorkflowHeader"),
    WORKFLOW_FIELD_SECURITY("WorkflowField"),
    ZONE_STATUS("ZoneStatus"),
    ZONE_OVERRIDE_ASSIGNMENTS("ZoneOverrideAssignments"),
    ZONE_OVERRIDE_CONFIG_DETAIL("ZoneOverrideConfigDetails");

    /**
     * This runs after every constant exists, because an enum's static fields initialize after its
     * constants. toUnmodifiableMap throws IllegalStateException when two constants share a type
     * string, and that would fail class initialization, so each new string must be unique.
     */
    private static final Map<String, CacheMessageType> CACHE_MESSAGE_TYPE_MAP = Stream.of(CacheMessageType.values())
            .collect(Collectors.toUnmodifiableMap(CacheMessageType::getType, Function.identity()));

    private final String type;

    CacheMessageType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Case sensitive match on value of {@link CacheMessageType} from the passed in type
     * 
     * @param type
     *        string value of type to match
     * @return matching {@link CacheMessageType} or <b>null</b> if no match was found
     */
    public static @Nullable CacheMessageType valueOfType(@NonNull String type) {
        // For example, "Cubes" yields CUBES, while "cubes" or "CUBES" yields null, because the
        // keys are the exact type strings rather than the constant names.
        return CACHE_MESSAGE_TYPE_MAP.get(type);
    }
}

/*
 * Defines a BDM validation exception for the app layer. Its nested ErrorCode enum maps each
 * failure to a BDMV code string, and that string is returned as the resource bundle key. Each code
 * also reports a log severity, using its own value when one is set and otherwise the class-wide
 * INFO default. Its error type is derived from the enclosing class name. The constructors only
 * forward the code, an optional cause and the message arguments to NwAppException.
 */
package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.app.NwAppException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Extension of NwAppException specific to BDM validation 
 */
public class NwAppBdmValidateException extends NwAppException
{

    /**
     * Default severity for every code whose own severity is null. The enum reaches it by qualified
     * name because its instance field of the same name hides it.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase
    {
        /**
         * Passing null explicitly leaves the per-code severity unset, so DEFAULT logs at INFO
         * exactly like the codes built with the one-argument constructor.
         */
        DEFAULT("BDMV-00000", null),
        
        REQUIRED_FIELD_IS_MISSING("BDMV-00001"),
        CORE_FIELD_VALIDATION_FAILED("BDMV-00002"),
        MISSING_CURRENCY_CODE("BDMV-00003"),
        MISSING_REQUIRED_FIELD_FROM_SUBTABLE("BDMV-00004"),
        NON_LIST_TYPE_ERROR("BDMV-00005"),
        SUBTABLE_SIZE_LIMIT_EXCEEDED("BDMV-00006"),
        RELATION_PRIMARY_KEY_VALUE_ALREADY_EXISTS("BDMV-00007"),
        INVALID_NUMBER_OF_SELECTIONS("BDMV-00008"), 
        INCORRECT_DEPENDENT_VALUES_IN_LIST_LOOKUPS("BDMV-00009"), 
        SHOW_ALL_OPTIONS_NOT_SET("BDMV-00010"),
        INVALID_NUMBER_OF_SELECTIONS_SINGLE("BDMV-00011"), 
        RELATED_TABLE_RECORD_DOES_NOT_EXIST("BDMV-00012"),
        INVALID_LOOKUP_VALUE("BDMV-00013"),
        INVALID_LOOKUP_VALUE_FOR_FILTERED_TL("BDMV-00015"),
        INVALID_FIELD_TYPE_STRING("BDMV-00016"),
        INVALID_FIELD_TYPE_NUMBER("BDMV-00017"),
        INVALID_FIELD_TYPE_BOOLEAN("BDMV-00018"),
        UNSUPPORTED_FIELD_TYPE("BDMV-00019"),
        INVALID_FIELD_TYPE_LIST_STRING("BDMV-00020"),
        FIELD_DOES_NOT_EXIST_ON_TABLE("BDMV-00021"),
        INVALID_PARAMETERS_IN_BUILDDEPENDENTFIELDCONDITION("BDMV-00023"),
        INVALID_COMPOSITE_FIELD_MISSING_OBJECT_SCHEMA("BDMV-00024"),
        INVALID_COMPOSITE_FIELD_MISSING_PRIMARY_LOOKUP("BDMV-00025"),
        INVALID_COMPOSITE_FIELD_FIELD_DOESNT_EXISIT_ON_TABLE("BDMV-00026"),
        MISSING_DIRECTORY_RECORD("BDMV-00027"),
        MISSING_USER_DIRECTORY_ID("BDMV-00028"),
        INVALID_FIELD_TYPE_DOCUMENT("BDMV-00029"),
        INVALID_FTLU_DMO_SHAPE("BDMV-00030"),
        INVALID_LOOKUP_VALUE_TYPE("BDMV-00034"),
        INVALID_FILTERED_TLU("BDMV-00035");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value)
        {
            this.value = value;
        }

        ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity)
        {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        public @NonNull String getResourceBundleKey()
        {
            return this.value;
        }

        /**
         * Returns the per-code severity if one was given, else the class default. Every constant
         * here is built with null or with no severity, so each one currently resolves to INFO.
         */
        public @Nullable ErrorLogSeverity getErrorLogSeverity()
        {
            return this.errorLogSeverity == null ? NwAppBdmValidateException.errorLogSeverity : this.errorLogSeverity;
        }
        
        @Override
        public @NonNull String getErrorType()
        {
            // Steps from the constant to the ErrorCode enum and then to its enclosing class,
            // yielding "NwAppBdmValidateException" with its case kept, unlike the lowercased names
            // in most of the system-level exceptions.
            return getDeclaringClass().getDeclaringClass().getSimpleName();
        }
    }

    public NwAppBdmValidateException(ErrorCode errorCode, @Nullable String... args)
    {
        super(errorCode, args);
    }
    
    public NwAppBdmValidateException(@NonNull Throwable cause, ErrorCode errorCode,
            @Nullable String... args)
    {
        super(cause, errorCode, args);
    }

    /**
     * The protected overloads accept any ErrorCodeBase so subclasses can raise their own code
     * enums, while the public ones restrict callers to this ErrorCode. The public displayCausedBy
     * overload is the one exception: it takes any ErrorCodeBase.
     */
    protected NwAppBdmValidateException(@NonNull Throwable cause, ErrorCodeBase errorCode,
            @Nullable String... args)
    {
        super(cause, errorCode, args);
    }
    
    public NwAppBdmValidateException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCodeBase errorCode, @Nullable String... args)
    {
        super(cause, displayCausedBy, errorCode, args);
    }

    protected NwAppBdmValidateException(ErrorCodeBase errorCode, @Nullable String... args)
    {
        super(errorCode, args);
    }
}

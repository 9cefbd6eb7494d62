/*
 * Holds the options of a table describe request, filled from the keys LookupExpansionDepth,
 * Application and AttributeCategoriesToInclude through the NwData field annotations. validate
 * checks these options against a user context. A named application that cannot be found or fetched
 * raises an exception. An out-of-range depth or a repeated category makes validate return false.
 */
package net.sysaza.metadata.describe;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.sysaza.applications.api.appservice.ApplicationService;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

import static net.sysaza.metadata.exceptions.NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_APPLICATION_DOES_NOT_EXIST;
import static net.sysaza.metadata.exceptions.NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_APPLICATION;
import static net.sysaza.metadata.exceptions.NwMetadataRuntimeException.ErrorCode.TABLE_DESCRIBE_INVALID_REQUEST_BODY;
import static net.sysaza.utilities.data.NwDataFieldType.NUMBER;
import static net.sysaza.utilities.data.NwDataFieldType.TEXT;

/**
 * Options of a table describe request.
 * <p>
 * [
 * LookupExpansionDepth: 0 - 2 (Inclusive)
 * Application: String
 * ]
 */

@NwDataEnabled
public class TableDescribeOptions {

    /**
     * Inclusive bounds checked by validate; a depth of 3 or -1 makes validate return false.
     */
    public static final int LOOKUP_DEPTH_MAX = 2;
    public static final int LOOKUP_DEPTH_MIN = 0;

    @NwDataField(key = "LookupExpansionDepth", type = NUMBER)
    private int lookupExpansionDepth;

    @NwDataField(key = "Application", type = TEXT, nullable = true)
    private String application;

    /**
     * Final and never reassigned here; an empty list means no categories were given and passes the
     * duplicate check.
     */
    @NwDataField(key = "AttributeCategoriesToInclude", nullable = true)
    private final List<TableDescribeAttributeCategory> attributeCategoriesToInclude = new LinkedList<>();

    public TableDescribeOptions() {
        this.lookupExpansionDepth = 0;
    }

    public void setLookupExpansionDepth(final int lookupExpansionDepth) {
        this.lookupExpansionDepth = lookupExpansionDepth;
    }

    public int getLookupExpansionDepth() {
        return lookupExpansionDepth;
    }

    public @Nullable String getApplication() {
        return application;
    }

    /**
     * Returns the stored list itself, so entries a caller adds are seen by later validate calls.
     */
    public List<TableDescribeAttributeCategory> getAttributeCategoriesToInclude() {
        return attributeCategoriesToInclude;
    }

    public boolean validate(@NonNull NwContext nwCtx) throws NwMetadataRuntimeException {

        try {
            // Only a non-empty application name is looked up; null or an empty string skips the
            // lookup. A lookup that returns null throws rather than making validate return false.
            if (StringUtils.isNotEmpty(application) &&
                    ApplicationService.getInstance().fetchUnProcessedApplication(nwCtx, application) == null) {
                throw new NwMetadataRuntimeException(DESCRIBE_ERROR_APPLICATION_DOES_NOT_EXIST, application);
            }

            // EnumSet.copyOf rejects an empty collection that is not an EnumSet, so the empty case
            // gets a HashSet; the set drops repeated categories for the size check below.
            final Set<TableDescribeAttributeCategory> categorySet = attributeCategoriesToInclude.isEmpty() ? new HashSet<>()
                    : EnumSet.copyOf(attributeCategoriesToInclude);

            // A list [A, A] gives a set of size 1 against a list of size 2, so repeated categories
            // return false, as does any depth outside 0 to 2.
            return lookupExpansionDepth >= LOOKUP_DEPTH_MIN && lookupExpansionDepth <= LOOKUP_DEPTH_MAX
                    && (categorySet.size() == attributeCategoriesToInclude.size());
        } catch (NwException ex) {
            // An NwException from the application lookup is logged and turned into a
            // DESCRIBE_ERROR_FETCHING_APPLICATION runtime exception carrying the application name.
            NwServerLogger.info(() -> String.format("Error fetching application: [%1$s] by name. About to throw [%2$s]",
                    application, TABLE_DESCRIBE_INVALID_REQUEST_BODY.name()), ex);
            throw new NwMetadataRuntimeException(DESCRIBE_ERROR_FETCHING_APPLICATION, application);
        }
    }
}

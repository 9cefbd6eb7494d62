/*
 * Validates a list lookup document before it is saved, when called as a system library method of
 * the list-lookup-validation type. execute runs validate, returns the input document unchanged,
 * and stops at the first failed rule with an exception. The checks run in a fixed order: duplicate
 * LookupKeys, judged by the key fields of the shared HANDLER definition; then extension rules;
 * then the rule that at most one key is marked default.
 */
package net.sysaza.systemactionvalidation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.customization.deltaengine.objectdefinitions.CustomizableListLookup;
import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemactionvalidation.exceptions.NwSysListLookupValidationException;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ListLookupValidation implements SystemLibraryMethod  {

    /** Customizable List Lookup */
    private static final ObjectDefinition HANDLER = CustomizableListLookup.getInstance();

    @Override
    public Collection<MethodType> getTypes() {
        final List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.LIST_LOOKUP_VALIDATION);
        return result;
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        // validate throws when a rule fails, so the return is only reached when every check
        // passes.
        validate(nwCtx, inDoc);
        return inDoc;
    }

    private static void validate(NwContext nwCtx, Document doc) throws NwException {
        // A document without LookupKeys gives an empty list, so the duplicate check finds nothing.
        List<Document> lookupKeys = DataUtils.getDocList(doc, "LookupKeys", new ArrayList<>());
        CustomizationUtils.validateDuplicateRecords(HANDLER, "LookupKeys", lookupKeys);
        extensionValidations(nwCtx, doc);
        validateNoDuplicateDefaultValues(doc);
    }

    private static void extensionValidations(NwContext nwCtx, Document doc) throws NwException {
        // A missing IsExtension flag counts as false, so these checks are skipped.
        if (doc.getBoolean("IsExtension", false)) {
            if (StringUtils.equals(nwCtx.getTenant(), nwCtx.getBaseTenant())){
                throw new NwSysListLookupValidationException(NwSysListLookupValidationException.ErrorCode.BASE_TENANT_CANNOT_EXTEND);
            }
            List<Document> lookupKeys = DataUtils.getDocList(doc, "LookupKeys", new ArrayList<>());
            String namespace = nwCtx.getNameSpace();
            for (Document lookupKey : lookupKeys) {
                String lookupValue = lookupKey.getString("LookupValue", "");
                // Each key must start with the context namespace. For example, with namespace
                // "abc_", "abc_Red" passes and "Red" throws.
                if (!StringUtils.startsWith(lookupValue, namespace)) {
                    throw new NwSysListLookupValidationException(NwSysListLookupValidationException.ErrorCode.MUST_NAMESPACE_EXTENDED_LOOKUP_KEYS);
                }
            }
        }
    }

    /**
     * Validate that only one key in a list lookup is marked as the default value.
     * @param listLookupToVerify The list lookup provided by the user
     * @throws NwSysListLookupValidationException Exception when validation fails
     */
    private static void validateNoDuplicateDefaultValues(Document listLookupToVerify) throws NwSysListLookupValidationException {
        final List<Document> lookupKeys = listLookupToVerify.getDocumentList("LookupKeys");
        // A null or empty key list cannot hold two defaults.
        if(CollectionUtils.isEmpty(lookupKeys)) {
            return;
        }
        boolean foundDefaultValue = false;
        for(Document lookupKey : lookupKeys) {
            // A missing flag counts as not default. The exception fires on the second default
            // found: for flags true, false, true it fails at the third key.
            if(lookupKey.getBoolean("ListLookupDefault", false)) {
                if(foundDefaultValue) {
                    throw new NwSysListLookupValidationException(NwSysListLookupValidationException.ErrorCode.CANNOT_HAVE_TWO_KEYS_AS_DEFAULT);
                } else {
                    foundDefaultValue = true;
                }
            }
        }
    }
}

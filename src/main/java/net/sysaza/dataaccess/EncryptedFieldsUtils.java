package net.sysaza.dataaccess;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.EncryptData;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwSysUtilErrorCode;
import net.sysaza.utilities.NwSysUtilRuntimeException;
import net.sysaza.utilities.PasswordHash;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public final class EncryptedFieldsUtils {

    private EncryptedFieldsUtils() {
    }

    private static final String ENCRYPTION_DISPLAY_STRING = "******";

    /**
     * Encrypt the encrypted hidden values.
     * Throw an exception if an attempt is made to save a hidden value during an insert.
     * Hidden values will either be empty string or ENCRYPTION_DISPLAY_STRING (******)
     *
     * @param bdm The BdmProcessor of the table/bdm with secure fields.
     * @param dataDoc The Document from which the secure field value will be retrieved.
     * @param isInsert Indicates whether this is an insert or not
     * @throws NwException Thrown when saving a hidden value during insert.
     */
    public static void encryptSecureFields(BdmProcessor bdm, Document dataDoc, boolean isInsert) throws NwException {
        Map<String, BdmProcessor.EncryptMode> secureFields = bdm.getSecuredItemList();
        if (secureFields != null && secureFields.size() > 0) {
            for (Map.Entry<String, BdmProcessor.EncryptMode> entry : secureFields.entrySet()) {
                String name = entry.getKey();
                BdmProcessor.EncryptMode key = entry.getValue();
                Object value = dataDoc.get(name);
                if (value instanceof String) {
                    String fieldValue = (String) value;
                    // On insert there is no stored value for the mask to stand for, so saving the
                    // display mask is rejected.
                    if (isInsert && fieldValue.equals(ENCRYPTION_DISPLAY_STRING)) {
                        throw new NwSysUtilRuntimeException(NwSysUtilErrorCode.CANNOT_SAVE_HIDDEN_VALUE_IN_ENCRYPTED_FIELD, new String[] {bdm.getbdmName(), name});
                    }
                    if (key.isHash()) {
                        // The mask or an empty string means the value was not changed, so the
                        // field is removed and the stored hash is left as it is.
                        if (fieldValue.equals(ENCRYPTION_DISPLAY_STRING) || fieldValue.isEmpty()) {
                            dataDoc.remove(name);
                        } else {
                            // Any other string is replaced by its salted hash.
                            dataDoc.put(name, PasswordHash.getSaltedHash(fieldValue));
                        }
                    } else {
                        // Reversible fields follow the same rule: the mask or an empty string
                        // removes the field, anything else is encrypted under the field name.
                        if (!fieldValue.equals(ENCRYPTION_DISPLAY_STRING)) {
                            if (!fieldValue.isEmpty()) {
                                try {
                                    dataDoc.put(name, EncryptData.genEncryptedValue(name, fieldValue));
                                } catch (Exception ex) {
                                    throw new NwSysUtilRuntimeException(ex, true, NwSysUtilErrorCode.ERROR_GETTING_ENCRYPTED_VALUE, new String[] {bdm.getbdmName()});
                                }
                            } else {
                                dataDoc.remove(name);
                            }
                        } else {
                            dataDoc.remove(name);
                        }
                    }
                } else if (value != null) {// log details of the unexpected type before failing
                    NwServerLogger.warning(() -> String.format("Bad encryption data type found, table=%s, nwId=%s, field=%s, foundType=%s", bdm.getbdmName(), dataDoc.getString("nwId"), name, value.getClass().getName()));
                    if (value instanceof Document) {
                        StringBuilder builder = new StringBuilder("Value is of type Document, keys=[");
                        ((Document) value).keySet().forEach(k -> builder.append(k).append(","));
                        builder.append("]");
                        NwServerLogger.warning(builder::toString);
                    }
                    throw new NwSysUtilRuntimeException(NwSysUtilErrorCode.BAD_ENCRYPTION_DATA_TYPE, new String[] {bdm.getbdmName(), name});
                }
            }
        }
    }

    /**
     *  Mask secure fields in the document if they are marked MASK or HASH, otherwise decrypt them.
     *
     * @param ctx THe context in which to run.
     * @param bdm The BDM object
     * @param dataDoc The document with encrypted fields, that will be updated.
     * @throws NwException If there is an error getting the secure field list.
     */
    public static void maskSecureFields(NwContext ctx, BdmProcessor bdm, Document dataDoc) throws NwException {
        Map<String, BdmProcessor.EncryptMode> secureFields = getSecureFields(ctx, bdm);
        if (secureFields != null && secureFields.size() > 0) {
            for (Map.Entry<String, BdmProcessor.EncryptMode> entry : secureFields.entrySet()) {
                String name = entry.getKey();
                if (!dataDoc.containsKey(name)) {
                    continue;
                }
                BdmProcessor.EncryptMode key = entry.getValue();
                if (key.isMask() || key.isHash()) {
                    if (dataDoc.get(name) != null) {
                        dataDoc.put(name, ENCRYPTION_DISPLAY_STRING);
                    }
                } else {
                    // In joins secured fields of non-primary tables are keyed table$field, so the
                    // part after the dollar sign is used as the encryption key; for example
                    // Orders$Card gives Card.
                    String fieldKey = name.contains("$") ? name.split("\\$")[1] : name;
                    Object encrypted = dataDoc.get(name);
                    // A string holding serialized encrypted JSON is parsed into a Document before
                    // decrypting.
                    if (encrypted != null && encrypted.getClass() == String.class && ((String)encrypted).toLowerCase().contains("\"nw_encrypted\": true")) {
                        Document encryptedDocument = Document.parse((String) encrypted);
                        dataDoc.put(name, EncryptData.getDecryptedValue(fieldKey, encryptedDocument, fieldKey));
                    } else {
                        dataDoc.put(name, EncryptData.getDecryptedValue(fieldKey, encrypted, fieldKey));
                    }
                }
            }
        }
        // These user fields are always removed before the document is returned.
        if (StringUtils.equals(bdm.getbdmName(), "znwUsers")) {
            dataDoc.remove("PriorPasswords");
            dataDoc.remove("MultiFactorDevices");
        }
    }

    /**
     * Mask or decrypt the secure fields of the old and new documents for auditing, marking
     * changed masked values in the old document.
     *
     * @param bdm The BdmProcessor of the table/bdm with secure fields.
     * @param oldDoc The document before the change, that will be updated.
     * @param newDoc The document after the change, that will be updated.
     * @param hideStorageFields Whether encrypted storage fields are masked instead of decrypted.
     * @throws NwException
     */
    public static void maskAndCompareSecureFieldsForAudit(BdmProcessor bdm, Document oldDoc, Document newDoc, boolean hideStorageFields) throws NwException {
        Map<String, BdmProcessor.EncryptMode> secureFields = bdm.getSecuredItemList();
        if (secureFields != null && secureFields.size() > 0) {
            for (Map.Entry<String, BdmProcessor.EncryptMode> entry : secureFields.entrySet()) {
                String name = entry.getKey();
                if (!oldDoc.containsKey(name) && !newDoc.containsKey(name)) {
                    continue;
                }
                BdmProcessor.EncryptMode key = entry.getValue();
                boolean fieldPresentInBoth = (oldDoc.containsKey(name) && newDoc.containsKey(name));
                if (key.isMask() || key.isHash()) {
                    boolean nonStorageValueChanged = true;
                    if (fieldPresentInBoth) {
                        // The old and new values are compared null-safely when the field is
                        // present in both documents.
                        nonStorageValueChanged = !Objects.equals(oldDoc.get(name), newDoc.get(name));
                    }
                    if (oldDoc.get(name) != null) {
                        if (nonStorageValueChanged && fieldPresentInBoth) {
                            // The trailing backtick marks a masked value that changed, so audits
                            // can tell it apart from an unchanged mask.
                            oldDoc.put(name, "******`");
                        } else {
                            oldDoc.put(name, ENCRYPTION_DISPLAY_STRING);
                        }
                    }
                    if (newDoc.get(name) != null) {
                        newDoc.put(name, ENCRYPTION_DISPLAY_STRING);
                    }
                } else {
                    // Storage fields are compared on decrypted values and then masked, so the
                    // change marker works for them too.
                    if (hideStorageFields) {
                        String oldDecoded = EncryptData.getDecryptedValue(name, oldDoc.get(name), name);
                        String newDecoded = EncryptData.getDecryptedValue(name, newDoc.get(name), name);
                        boolean storageValueChanged = true;
                        // Assumes the old decrypted value is non-null when the field is present in
                        // both documents.
                        if (fieldPresentInBoth && oldDecoded.equals(newDecoded)) {
                            storageValueChanged = false;
                        }
                        if (oldDoc.get(name) != null) {
                            if (storageValueChanged && fieldPresentInBoth) {
                                oldDoc.put(name, "******`");
                            } else {
                                oldDoc.put(name, ENCRYPTION_DISPLAY_STRING);
                            }
                        }
                        if (newDoc.get(name) != null) {
                            newDoc.put(name, ENCRYPTION_DISPLAY_STRING);
                        }
                    } else {
                        if (oldDoc.get(name) != null) {
                            oldDoc.put(name, EncryptData.getDecryptedValue(name, oldDoc.get(name), name));
                        }
                        if (newDoc.get(name) != null) {
                            newDoc.put(name, EncryptData.getDecryptedValue(name, newDoc.get(name), name));
                        }
                    }
                }
            }
        }
        if (StringUtils.equals(bdm.getbdmName(), "znwUsers")) {
            oldDoc.remove("PriorPasswords");
            oldDoc.remove("MultiFactorDevices");
            newDoc.remove("PriorPasswords");
            newDoc.remove("MultiFactorDevices");
        }
    }

    /**
     * Decrypt the secure fields of the document that are not hashed.
     *
     * @param ctx The Context in which to run.
     * @param bdm The BdmProcessor
     * @param dataDoc The document with encrypted fields, that will be updated.
     * @throws NwException
     */
    public static void decryptSecureFields(NwContext ctx, BdmProcessor bdm, Document dataDoc) throws NwException {
        Map<String, BdmProcessor.EncryptMode> secureFields = getSecureFields(ctx, bdm);
        if (secureFields != null && secureFields.size() > 0) {
            for (Map.Entry<String, BdmProcessor.EncryptMode> entry : secureFields.entrySet()) {
                String name = entry.getKey();
                BdmProcessor.EncryptMode key = entry.getValue();
                // Hashed fields cannot be decrypted and are left as stored.
                if (!key.isHash() && dataDoc.containsKey(name)) {
                    String fieldKey = name.contains("$") ? name.split("\\$")[1] : name;
                    dataDoc.put(name, EncryptData.getDecryptedValue(fieldKey, dataDoc.get(name), fieldKey));
                }
            }
        }
    }

    /**
     * Retrieve the set of secured fields. If it's a single table, it's the single table list.
     * If it's a join, the the secured items for the primary table are returned unprefixed but the secured
     * items from all other tables are prefixed with tablename$.
     *
     * @param ctx The Context in which to run.
     * @param bdm The BdmProcessor
     * @return A map containing secured fields and their encryption method.
     * @throws NwException Exceptions encountered parsing the BDM.
     */
    private static Map<String, BdmProcessor.EncryptMode> getSecureFields(NwContext ctx, BdmProcessor bdm) throws NwException {
        Map<String, BdmProcessor.EncryptMode> secureFields;
        if (bdm.isJoin()) {
            secureFields = new HashMap<>();
            String primaryTable = bdm.getPrimaryJoinTable();
            Set<String> joinTables = new HashSet<>(bdm.getJoinTables());
            for (String tableName : joinTables) {
                BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(ctx, tableName);
                Map<String, BdmProcessor.EncryptMode> securedItems = tableBdm.getSecuredItemList();
                if (securedItems != null && !securedItems.isEmpty()) {
                    if (tableName.equals(primaryTable)) {
                        secureFields.putAll(securedItems);
                    } else {
                        // Non-primary join tables are prefixed so fields of the same name in
                        // different tables do not collide.
                        securedItems.forEach((k,v) -> secureFields.put(tableName + "$" + k, v));
                    }
                }
            }
        } else {
            // For a single table the BdmProcessor's map is returned directly and may be null.
            secureFields = bdm.getSecuredItemList();
        }
        return secureFields;
    }
}

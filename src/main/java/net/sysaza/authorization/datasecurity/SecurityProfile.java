package net.sysaza.authorization.datasecurity;

import java.util.List;
import java.util.function.Supplier;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public interface SecurityProfile {
    static SecurityProfile buildSecurityProfile(@NonNull String table, @NonNull String nwId) {
        // The profile starts with no sub-profiles and is marked dirty, so it counts as changed
        // before any check runs.
        return new SecurityProfileImpl(table, nwId);
    }

    static SecurityProfile buildSecurityProfile(@NonNull Document record) throws NwSysDataUtilsException {
        // Fills a SecurityProfileImpl from the document using the keys in its NwDataField
        // annotations. Conversion failures surface as NwSysDataUtilsException.
        return NwDataUtils.documentToObject(SecurityProfileImpl.class, record);
    }

    void hasLessAccess(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm, @NonNull SecurityProfile secProfile, @NonNull Supplier<Document> liveRecordSupplier) throws NwException;

    void hasUpdateAccess(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm, @NonNull Supplier<Document> liveRecordSupplier) throws NwException;

    void hasDeleteAccess(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm, @NonNull Supplier<Document> liveRecordSupplier) throws NwException;

    void trackSkipInsertSecurity(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm) throws NwException;

    void checkInsertRestrictedFields(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm, @NonNull Document insertDoc) throws NwException;

    /**
     * In the implementation this is true only while no insert profile has been built.
     */
    boolean skipInsertSecurity();

    void checkUpdateRestrictedFields(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm, @NonNull Supplier<Document> liveRecordSupplier, @NonNull Document updateDoc) throws NwException;

    /**
     * In the implementation this does nothing when the RestrictedFieldErrors property is off or no
     * update profile exists yet.
     */
    void updateCachedRecord(NwContext nwCtx, Document updateDoc);

    boolean isDirty();

    Document toDocument() throws NwSysDataUtilsException;

    List<InterfaceHints> getUserInterfaceHints(NwContext nwCtx, BdmProcessor bdm, Supplier<Document> liveRecordSupplier) throws NwException;

    List<String> getUpdateRestrictedFields(BdmProcessor bdm, NwContext nwCtx);
}

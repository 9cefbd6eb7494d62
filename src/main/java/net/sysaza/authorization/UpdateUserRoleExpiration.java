/*
 * Sets a new expiration date on a user's assigned role. execute passes the input record to
 * updateRoleExpirationDate, which checks the date and user name first, loads the user through
 * fetchRecord, stamps the date on every matching role entry, and saves the user through
 * updateRoleRecord. The input document is returned unchanged as the output record.
 */
package net.sysaza.authorization;

import java.util.List;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Role Driver logic block. Checks to see if a role is assigned to the user
 * and updates the role's corresponding expiration date if a new expiration date is given.
 *
 */
public class UpdateUserRoleExpiration extends LogicBlockBase {
    public static final String USERS_TABLE             = "znwUsers";
    public static final String ROLES_TABLE             = "AssignedRoles";
    public static final String EXPIRATION_DATE_KEY     = "ExpirationDate";
    public static final String ZONE_KEY                = "Zone";
    public static final String ROLE_KEY                = "Role";

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        Document inDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(updateRoleExpirationDate(getNwContext(), inDoc)).build();

    }

    /**
     * Updates the user's expiration date for the given role and zone.
     * @throws NwException
     */
   protected static Document updateRoleExpirationDate(NwContext nwCtx, Document inDoc) throws NwException {
       // A null result from the date conversion is reported with the raw input value, before any
       // database work is done.
       String date = NwDateUtils.toISOSimpleDate(inDoc.getString(EXPIRATION_DATE_KEY));
       if (date == null) {
           throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_EXPIRATION_DATE, inDoc.getString(EXPIRATION_DATE_KEY));
       }

       String username = inDoc.getString("UserName", "");
       if (StringUtils.isEmpty(username)) {
           throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.USERNAME_NOT_FOUND);
       }

       // fetchRecord throws when no user matches, so userRec is never null here.
       NateRecord userRec = fetchRecord(nwCtx, USERS_TABLE, new Document("UserName", username));
       Document data = userRec.getDataDocument();
       List<Document> roleDocs = data.getDocumentList(ROLES_TABLE);

       String inZone = inDoc.getString(ZONE_KEY, "");
       String role = inDoc.getString(ROLE_KEY);
       boolean roleFound = false;

       for (int i = 0; i < roleDocs.size(); i++) {
           Document roleDoc = roleDocs.get(i);
           String recordRole = roleDoc.getString(ROLE_KEY);
           String recordZone = roleDoc.getString(ZONE_KEY, "");
           // The role must match exactly. A role entry with an empty zone matches any input zone;
           // otherwise the zones must be equal. For example, with input Role=A and Zone=East, an
           // entry with Role=A and Zone="" matches, but an entry with Role=A and Zone=West does
           // not.
           if (StringUtils.equals(recordRole, role) &&
               (StringUtils.isEmpty(recordZone) || StringUtils.equals(recordZone, inZone))) {
               // The loop does not stop at the first match, so every matching entry gets the date.
               // The entries belong to the user record's data document and are edited in place.
               roleDocs.get(i).put(EXPIRATION_DATE_KEY, date);
               roleFound = true;
           }
       }

       // Nothing is saved unless at least one entry matched.
       if (!roleFound) {
           throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.ASSIGNED_ROLE_RECORD_NOT_FOUND, role);

       }

       updateRoleRecord(nwCtx, userRec, roleDocs);
       // The output is the caller's input, not the saved user record.
       return inDoc;
   }

    private static void updateRoleRecord(NwContext nwCtx, NateRecord userRec, List<Document> roleDoc)
            throws NwException {

        userRec.dataDocumentPut(ROLES_TABLE, roleDoc);
        // The disposition is set before the update operation is built, which marks the record as
        // changed.
        userRec.setDisposition(NateDisposition.UPDATED);
        NateService.getService().createUpdateOperation(nwCtx, userRec).execute();
    }

    /**
     * @return The specified record.
     * @throws NwException If the record is not found.
     */
    private static NateRecord fetchRecord(NwContext nwCtx, String table, Document filterCriteria) throws NwException {
        final FetchSpecification fetchSpecification = new FetchSpecification.Builder()
                .setTable(table)
                .setFilterCriteria(filterCriteria)
                .build();

        // Only the first fetched record is used. The error carries the UserName from the filter,
        // or an empty string if the filter has none.
        return NateService.getService().createFetchOperation(nwCtx, fetchSpecification)
                .findFirst().orElseThrow(()-> new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.TABLE_RECORD_NOT_FOUND,
                        filterCriteria.getString("UserName", "")));
    }
}

/*
 * Serves the DECISIONS_VALIDATE system library call: execute turns the incoming BSON document into
 * an NwDecision and hands it to NwDecisionLoader.validate. Deserialization failures are rethrown
 * as NwDecisionValidationException with a matching DESERIALIZATION__ code, while other errors
 * propagate as thrown. Any other method type is only logged as a warning. In every case that does
 * not throw, the same input document object is returned.
 */
package net.sysaza.decisions.system;

import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.decisions.NwDecision;
import net.sysaza.decisions.NwDecisionLoader;
import net.sysaza.decisions.exceptions.NwDecisionValidationException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

public class DecisionSystemLibraryMethod implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        // This is the single type reported here, yet execute still guards against any other type
        // by logging a warning.
        return List.of( MethodType.DECISIONS_VALIDATE );
    }

    @Override
    public Document execute( MethodType methodType, NwContext nwContext, Document inDoc) throws NwException {
        if (methodType == MethodType.DECISIONS_VALIDATE) {
            validateDecision( nwContext, inDoc);
        } else {
            NwServerLogger.warning( () -> String.format("A Decisions System Library Call was made (%s), but no implementation is defined.", methodType.toString()));
        }
        return inDoc;
    }

    public void validateDecision( NwContext userContext, Document inDoc) throws NwException {
        // Document.getString yields null when DecisionName is absent, so the trace then shows
        // null.
        NwServerLogger.trace(() -> "Decisions: validating Decision with name: " + inDoc.getString("DecisionName"));

        try {
            NwDecision nwDecision = NwDataUtils.documentToObject(NwDecision.class, inDoc );
            NwDecisionLoader.validate(nwDecision, userContext);
        } catch ( NwSysDataUtilsException e ) {
            // This call always throws, so validateDecision returns normally only when both
            // deserialization and validation succeed.
            checkDeserializationErrors( e );
        }

    }

    // Translates a deserialization failure into the matching validation error
    private static void checkDeserializationErrors( NwSysDataUtilsException e ) throws NwDecisionValidationException {
        ErrorCodeBase errorCode = e.getErrorCode();
        // With no code the cause cannot be classified, so the failure maps to the unknown error
        // and keeps the original exception as its cause.
        if ( errorCode == null ) {
            throw new NwDecisionValidationException( e, NwDecisionValidationException.ErrorCode.DESERIALIZATION__UNKNOWN_ERROR );
        } else if ( errorCode.equals( NwSysDataUtilsException.ErrorCode.DESERIALIZATION__UNSUPPORTED_DATA_TYPE ) ) {
            // Known codes carry the string form of the failing fields as the message argument, so
            // a missing field yields DVE-202, but the original exception is not attached.
            throw new NwDecisionValidationException( NwDecisionValidationException.ErrorCode.DESERIALIZATION__UNSUPPORTED_DATA_TYPE, e.getFieldsCausingFailure().toString() );
        } else if ( errorCode.equals( NwSysDataUtilsException.ErrorCode.DESERIALIZATION__MISSING_FIELD ) ) {
            throw new NwDecisionValidationException( NwDecisionValidationException.ErrorCode.DESERIALIZATION__MISSING_FIELD, e.getFieldsCausingFailure().toString() );
        } else if ( errorCode.equals( NwSysDataUtilsException.ErrorCode.DESERIALIZATION__ILLEGALLY_NULL_FIELD ) ) {
            throw new NwDecisionValidationException( NwDecisionValidationException.ErrorCode.DESERIALIZATION__ILLEGALLY_NULL_FIELD, e.getFieldsCausingFailure().toString() );
        } else {
            throw new NwDecisionValidationException( e, NwDecisionValidationException.ErrorCode.DESERIALIZATION__UNKNOWN_ERROR );
        }
    }
}

/*
 * Marker type over ErrorCodeBase that limits which codes NwExternalDocumentServiceException
 * constructors accept.
 */
package net.sysaza.callouts.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;

public interface NwEndpointErrorCode extends ErrorCodeBase {

}

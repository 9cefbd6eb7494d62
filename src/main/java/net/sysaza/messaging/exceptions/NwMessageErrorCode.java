package net.sysaza.messaging.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;

/**
 * Used to implement the signatures which prevent using the generic error code in the constructor of the {@link MessageRuntimeException}.
 */
@SuppressWarnings("unused")
interface NwMessageErrorCode extends ErrorCodeBase {

}

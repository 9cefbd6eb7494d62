/*
 * Marker interface that puts the reporting error code enums under ErrorCodeBase; it adds no
 * members.
 */
package net.sysaza.reporting.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;

public interface NwReportingErrorCode extends ErrorCodeBase {}

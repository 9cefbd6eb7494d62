package net.sysaza.dataaccess.nate;

/**
 * Encapsulate all processing related to the update of a NwRecord via NATE.
 *
 */
public interface UpdateOperation extends MutationOperation {
}

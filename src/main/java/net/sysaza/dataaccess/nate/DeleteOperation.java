/*
 * Marker type for delete operations; it adds nothing to MutationOperation.
 */
package net.sysaza.dataaccess.nate;

public interface DeleteOperation extends MutationOperation {
}

/*
 * Holds the before and after versions of one updated record.
 */
package net.sysaza.cubes.model;

import org.bson.Document;

public record CubeMutationUpdatePair(Document originalRecord, Document updatedRecord)
{
}

/*
 * Chooses whether any update, or only a change to one field, fires a trigger.
 */
package net.sysaza.cubes.model;

public enum CubeMutationTriggerType
{
	ALL, FIELD;
}

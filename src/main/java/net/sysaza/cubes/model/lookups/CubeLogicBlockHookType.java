/*
 * Lists the two cube logic block hook types, PRE_ADD and PRE_SUB.
 */
package net.sysaza.cubes.model.lookups;

public enum CubeLogicBlockHookType {
  PRE_ADD,
  PRE_SUB;
}

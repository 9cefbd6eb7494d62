/*
 * Declares CompoundComponent, an empty marker interface with no methods.
 */
package net.sysaza.logicblocks.components;

public interface CompoundComponent {
}

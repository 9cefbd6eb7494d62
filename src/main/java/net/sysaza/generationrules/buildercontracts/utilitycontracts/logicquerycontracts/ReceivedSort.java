package net.sysaza.generationrules.buildercontracts.utilitycontracts.logicquerycontracts;

import net.sysaza.utilities.data.NwDataEnabled;

/**
 * Reuses the sort the logic block received from its caller; it carries nothing beyond its type.
 */
@NwDataEnabled
public class ReceivedSort extends LogicQuery<ReceivedSort> {
}

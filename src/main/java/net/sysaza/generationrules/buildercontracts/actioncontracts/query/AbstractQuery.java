package net.sysaza.generationrules.buildercontracts.actioncontracts.query;

import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.utilities.data.NwDataEnabled;

/**
 * Contract base of the fetches: each record its expressions select on its table is held in turn
 * under its doc source name while its true actions run.
 */
@NwDataEnabled
public abstract class AbstractQuery extends LBActionContractBase {

    /**
     * @return the table read
     */
    public String getTable() {
        return getLogicSchema();
    }
}

package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Maps this class to the DashboardList table through the reflective data utilities.
 */
@NwDataEnabled(table = DashboardListSub.PERSISTED_TABLE_NAME)
public class DashboardListSub
{

    /**
     * Persisted table name.
     */
    public static final String PERSISTED_TABLE_NAME = "DashboardList";

    /**
     * Dashboard page name key.
     */
    public static final String DASHBOARD_PAGE_NAME = "DashboardPageName";

    /**
     * Dashboard page name.
     */
    @NwDataField(key = DASHBOARD_PAGE_NAME, type = NwDataFieldType.TEXT)
    private String dashboardPageName;

    /**
     * Include dashboard cards.
     */
    @NwDataField(key = "IncludeDashboardCards", type = NwDataFieldType.TRUEFALSE)
    private boolean includeDashboardCards;

    /**
     * Returns dashboard page name.
     * 
     * @return
     */
    public String getDashboardPageName()
    {
        return this.dashboardPageName;
    }

    /**
     * Sets dashboard page name.
     * 
     * @param dashboardDetailName
     * @return
     */
    public DashboardListSub setDashboardPageName(final String dashboardDetailName)
    {
        this.dashboardPageName = dashboardDetailName;
        return this;
    }

    /**
     * Returns include dashboard cards.
     * 
     * @return
     */
    public boolean isIncludeDashboardCards()
    {
        return this.includeDashboardCards;
    }

    /**
     * Sets include dashboard cards.
     * 
     * @param includeDashboardCards
     * @return
     */
    public DashboardListSub setIncludeDashboardCards(final boolean includeDashboardCards)
    {
        this.includeDashboardCards = includeDashboardCards;
        return this;
    }

    /**
     * Converts to document.
     */
    public Document toDoc() throws NwException
    {
        return NwDataUtils.objectToDocument(this);
    }

    /**
     * Converts from bson document to DashboardListSub.
     * 
     * @param document
     * @return
     */
    public static DashboardListSub fromDoc(Document document) throws NwException
    {
        return NwDataUtils.documentToObject(DashboardListSub.class, document);
    }

    /**
     * Returns the persistence table name.
     */
    public String getTable() throws NwException
    {
        return NwDataUtils.getPersistenceTable(DashboardListSub.class);
    }
}

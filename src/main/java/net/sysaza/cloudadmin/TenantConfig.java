/*
 * Resolves the display theme, time zone and outbound mail settings for one tenant and zone. The
 * constructor seeds theme and time zone from the CloudTenants record, then reads at most one
 * TenantConfig row whose TenantConfigZone or Zone matches the zone. Any non-empty values in that
 * row override the seeded ones. Query failures are logged and leave the tenant defaults in place,
 * so construction does not throw NwException. The static getters expose the table name, type,
 * entry and field types.
 */
package net.sysaza.cloudadmin;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class TenantConfig {

    private static final String TENANT_CONFIG_ZONE_FIELD = "TenantConfigZone";
    private static final String ZONE_FIELD = "Zone";
    private static final String DEFAULT_THEME = "DefaultTheme";
    private static final String TIME_ZONE = "TimeZone";
    private final static String OUTBOUND_MAIL = "OutboundMail";
    private static final String OUTBOUND_REDIRECT_ADDRESS = "OutboundRedirectAddress";

    private static final String TABLE_NAME = "TenantConfig";
    private static final BdmType TABLE_TYPE = BdmType.CLOUDTENANTADMIN;
    private static final Map.Entry<String, BdmType> TABLE_ENTRY = Map
            .entry(TABLE_NAME, TABLE_TYPE);
    /**
     * Types the fields used by the filter and sort, plus nwTenantStripe, all as text.
     */
    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = Map.of(
            TENANT_CONFIG_ZONE_FIELD, NwDataFieldType.TEXT,
            ZONE_FIELD, NwDataFieldType.TEXT,
            "nwTenantStripe", NwDataFieldType.TEXT);


    private String defaultTheme;
    private String defaultTimeZone;
    /**
     * Stays null unless the row's OutboundMail value exactly matches a known label.
     */
    private OutboundEmail outboundMail;
    /**
     * Stored whenever present, but returned by getRedirectAddress only under REDIRECT_GLOBAL.
     */
    private String outboundRedirectAddress;

    public TenantConfig(NwContext nwCtx, CloudTenants tenant, String zone) {
        defaultTheme = tenant.getDefaultTheme();
        defaultTimeZone = tenant.getDefaultTimeZone();
        NwServerLogger.verbose(() -> String.format("CloudTenants values: theme - %s", defaultTheme));

        // Both filters use the same zone value and are combined with $or, so a row whose Zone
        // matches qualifies even when its TenantConfigZone differs.
        Document tenantConfigZoneFilter = new Document(TENANT_CONFIG_ZONE_FIELD, zone);
        Document zoneFiler = new Document(ZONE_FIELD, zone);
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, TABLE_TYPE)) {
            // Sorting by TenantConfigZone then Zone, with a limit of one row, decides which record
            // wins when several match.
            NwDbQueryStatement query =
                    new NwDbQueryStatementLowLevelBuilder(
                            nwCtx, TABLE_ENTRY)
                            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                            .setFilterCriteria(new Document("$or",
                                    List.of(tenantConfigZoneFilter, zoneFiler)))
                            .setSortOrder(List.of(TENANT_CONFIG_ZONE_FIELD, ZONE_FIELD))
                            .setFieldTypeMap(FIELD_TYPE_MAP)
                            .build();
            try (NwDbQueryResultSet resultSet = query.execute(connect)) {
                if (resultSet.hasNext()) {
                    Document data = resultSet.next();
                    NwServerLogger.verbose(() -> "Found tenant config record: " + data.toJson());
                    // A mismatch means the row was matched through its Zone field. The row is
                    // still used; only a warning is logged.
                    if (!StringUtils.equals(data.getString(TENANT_CONFIG_ZONE_FIELD), zone)) {
                        NwServerLogger.warning(() -> "tenant config zone does not match zone: " + zone);
                    }
                    String theme = data.getString(DEFAULT_THEME);
                    // An empty or missing theme keeps the value from CloudTenants; the same rule
                    // applies to the time zone below.
                    if (!StringUtils.isEmpty(theme)) {
                        defaultTheme = theme;
                    }
                    String timeZone = data.getString(TIME_ZONE);
                    if (!StringUtils.isEmpty(timeZone)) {
                        defaultTimeZone = timeZone;
                    }
                    String outbound = data.getString(OUTBOUND_MAIL);
                    // Unlike theme, an empty string is not skipped here; it goes through
                    // getEnumFromLabel and maps to null.
                    if (outbound != null ) {
                        outboundMail = OutboundEmail.getEnumFromLabel(outbound);
                    }
                    String redirectAddress = data.getString(OUTBOUND_REDIRECT_ADDRESS);
                    if (redirectAddress != null) {
                        outboundRedirectAddress = redirectAddress;
                    }
                } else {
                    NwServerLogger.verbose(
                            () -> String.format("No tenant config record found for tenant %s and zone %s",
                                    nwCtx.getTenant(), zone));
                }
            }
        } catch (NwException ex) {
            // Only NwException is caught. The object keeps whatever values were set before the
            // failure, at least the CloudTenants theme and time zone.
            NwServerLogger.info(() -> "A tenant config table query exception was thrown:" +
                    ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE) +
                    " Zone: " + nwCtx.getZone());
        }
    }

    public enum OutboundEmail {
        OFF("Off"),
        REDIRECT_GLOBAL("Redirect Global");

        private final String label;

        OutboundEmail(String label) {
            this.label = label;
        }

        /**
         * Matching is exact and case-sensitive: "Redirect Global" gives REDIRECT_GLOBAL, while
         * "redirect global" or any unknown label gives null.
         */
        private static OutboundEmail getEnumFromLabel(String label) {
            if (label.equals(OFF.label)) {
                return OFF;
            } else if (label.equals(REDIRECT_GLOBAL.label)) {
                return REDIRECT_GLOBAL;
            }
            return null;
        }
    }

    public static Map.Entry<String, BdmType> getTableEntry() {
        return TABLE_ENTRY;
    }

    public static Map<String, NwDataFieldType> getFieldTypeMap() {
        return FIELD_TYPE_MAP;
    }

    public static BdmType getTableType() {
        return TABLE_TYPE;
    }

    public static String getTenantConfigZoneField() {
        return TENANT_CONFIG_ZONE_FIELD;
    }

    public static String getZoneField() {
        return ZONE_FIELD;
    }

    public String getDefaultTheme() {
        return defaultTheme;
    }

    public String getDefaultTimeZone() {
        return defaultTimeZone;
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    public OutboundEmail getOutboundEmail() {
        return outboundMail;
    }

    public String getRedirectAddress() {
        // Returns null when the mode is OFF or null, and also when no address was stored.
        if (outboundMail == OutboundEmail.REDIRECT_GLOBAL) {
            return outboundRedirectAddress;
        }
        return null;
    }
}

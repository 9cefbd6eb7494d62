/*
 * Applies a ReportSetting to a report-builder JSON document, changing that document in place.
 * process() first writes the report-wide values, then calls applyFormats. Those values are a
 * watermark stored as the single background content item, a paper size and currency options under
 * the page document, and an emptied appLinks list. applyFormats works through each section format
 * of the setting. For each one it gathers content items from the report sections and keeps those
 * matching the format's selector. It then writes style keys into each kept item's style document.
 * The per-section item lists are read lazily and cached in contentItemsCache for the life of the
 * instance.
 */
package net.sysaza.reporting.jrxml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static net.sysaza.reporting.reportbuilder.ReportBuilderConstants.CURRENCY_OPTIONS;
import static net.sysaza.reporting.reportbuilder.ReportBuilderConstants.DISPLAY_CURRENCY_SYMBOL;
import static net.sysaza.reporting.reportbuilder.ReportBuilderConstants.HIDE_CURRENCY_CODE;
import static net.sysaza.reporting.reportbuilder.ReportBuilderConstants.NEGATIVE_SYMBOL;

import net.sysaza.reporting.NwReportUtils;
import net.sysaza.reporting.executions.ReportSetting;
import net.sysaza.reporting.executions.ReportSettingFormat;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ReportSettingPreProcessor
{
    private static final String PAGE_JSON_KEY = "page";
    private static final String COLUMN_JSON_KEY = "column";
    // Report section json keys
    private static final String FOOTER_JSON_KEY = "footer";
    private static final String HEADER_JSON_KEY = "header";
    private static final String GROUP_JSON_KEY = "groups";
    private static final String DETAIL_JSON_KEY = "detail";
    private static final String TITLE_JSON_KEY = "title";
    private static final String SUMMARY_JSON_KEY = "summary";
    private static final String LAST_PAGE_FOOTER_JSON_KEY = "lastPageFooter";
    private static final String APP_LINKS = "appLinks";

    // Content items json keys
    private static final String STYLE_JSON_KEY = "style";
    private static final String CALCULATION_JSON_KEY = "calculation";
    private static final String CONTENT_TYPE_JSON_KEY = "type";

    // Style JSON key
    private static final String BOLD_JSON_KEY = "bold";
    private static final String FONT_JSON_KEY = "Font";
    private static final String FONT_SIZE_JSON_KEY = "size";
    private static final String FONT_COLOR_JSON_KEY = "color";
    private static final String BACKGROUND_COLOR_JSON_KEY = "backgroundColor";
    private static final String ITALIC_JSON_KEY = "italic";
    private static final String UNDERLINE_JSON_KEY = "underline";

    // Calculation JSON key
    private static final String TOTAL_JSON_KEY = "total";
    private static final String SUB_TOTAL_JSON_KEY = "subtotal";

    // Type JSON key
    private static final String FORMULA_JSON_KEY = "formula";

    /**
     * These are the sections content items can be read from. getContentItems maps each section to
     * a key path in the report JSON. The two group sections gather items from every entry of the
     * groups list instead of from one path.
     */
    public enum AvailableReportSections
    {
        PAGE_HEADER, PAGE_FOOTER, LAST_PAGE_FOOTER, COLUMN_HEADER, COLUMN_FOOTER,
                GROUP_HEADER, GROUP_FOOTER, TITLE, DETAIL, REPORT_SUMMARY
    }

    private final ReportSetting setting;
    private final Document reportJson;

    /**
     * Holds one list per section, filled on the first request by getContentItems and reused
     * afterwards. A section's items are therefore read from reportJson once per instance, and
     * later changes to that section are not seen by a later lookup.
     */
    private final Map<AvailableReportSections, List<Document>> contentItemsCache = new EnumMap<>(AvailableReportSections.class);

    /**
     * Both arguments are required. The document is kept by reference, not copied, and process()
     * changes it directly.
     */
    public ReportSettingPreProcessor(@NonNull ReportSetting setting, @NonNull Document reportJson)
    {
        Objects.requireNonNull(setting, "ReportSetting can not be null");
        Objects.requireNonNull(reportJson, "reportJson can not be null");

        this.setting = setting;
        this.reportJson = reportJson;
    }

    /**
     * Each part takes effect only when it is set in the setting. An empty watermark or paper size,
     * a null currency format, or a false disableAppLinks leaves that part of the JSON untouched.
     * Formats are applied last, after the report-wide updates.
     */
    public void process()
    {
        if (StringUtils.isNotEmpty(this.setting.getWatermark()))
        {
            // The watermark text is used as both the key and the value of a static text item.
            var backgroundContent = new Document();
            backgroundContent.put("key", this.setting.getWatermark());
            backgroundContent.put("value", this.setting.getWatermark());
            backgroundContent.put(CONTENT_TYPE_JSON_KEY, "staticText");

            updateBackgroundContentItem(backgroundContent, this.reportJson);
        }

        if (StringUtils.isNotEmpty(this.setting.getPaperSize()))
        {
            updatePaperSize(this.setting.getPaperSize(), this.reportJson);
        }

        if (this.setting.getCurrencyFormat() != null)
        {
            updateCurrencyOptions(this.setting.getCurrencyFormat(), this.reportJson);
        }

        if (this.setting.isDisableAppLinks())
        {
            // This replaces any existing links with an empty list rather than removing the key.
            this.reportJson.put(APP_LINKS, Collections.emptyList());
        }

        applyFormats();
    }

    /**
     * Makes the given item the only background content. It creates the background document when
     * absent, then either clears and refills an existing content list or puts a new one.
     */
    private static void updateBackgroundContentItem(@NonNull Document contentItem, @NonNull Document reportBuilderJson)
    {
        var backgroundContent = ((Document) reportBuilderJson.computeIfAbsent("background", f -> new Document())).getDocumentList("content");
        if (backgroundContent != null)
        {
            // Clearing first drops any earlier background items, so the watermark is always the
            // single entry.
            backgroundContent.clear();
            backgroundContent.add(contentItem);
        }
        else
        {
            // A mutable list, so a later call on this document can clear and refill it.
            reportBuilderJson.getDocument("background").put("content", new ArrayList<>(List.of(contentItem)));
        }
    }

    private static void updatePaperSize(@NonNull String size, @NonNull Document reportBuilderJson)
    {
        // Creates the page document when the JSON has none, so the paper size is stored even for a
        // report without page settings.
        var pageDoc = (Document) reportBuilderJson.computeIfAbsent(PAGE_JSON_KEY, f -> new Document());

        pageDoc.put("paperSize", size);
    }

    /**
     * Rebuilds the currency options from scratch on each call and replaces any value already under
     * the page document. For example, a list holding HIDE_CURRENCY_CODE and "-" gives
     * {HIDE_CURRENCY_CODE: true, NEGATIVE_SYMBOL: "-"}. An empty list stores an empty options
     * document.
     */
    private static void updateCurrencyOptions(@NonNull List<String> option, @NonNull Document reportBuilderJson)
    {
        var pageDoc = (Document) reportBuilderJson.computeIfAbsent(PAGE_JSON_KEY, f -> new Document());

        // A listed hideCurrencyCode or displayCurrencySymbol is on; another entry is the negative symbol.
        var currencyOptions = new Document();
        for (String entry : option)
        {
            if (HIDE_CURRENCY_CODE.equals(entry) || DISPLAY_CURRENCY_SYMBOL.equals(entry))
            {
                currencyOptions.put(entry, true);
            }
            else
            {
                // Each non-flag entry overwrites the previous one, so when several are listed only
                // the last negative symbol is kept.
                currencyOptions.put(NEGATIVE_SYMBOL, entry);
            }
        }
        pageDoc.put(CURRENCY_OPTIONS, currencyOptions);
    }

    /**
     * For each format key, this collects the items of the key's report section and narrows them by
     * the key's selector. Each match is styled with that key's format. An item matched by more
     * than one entry receives each format in the order the map yields entries, and later formats
     * overwrite style keys set by earlier ones.
     */
    private void applyFormats()
    {
        for (var entry : this.setting.getFormatsBySection().entrySet())
        {
            var selectedContentItems = filterContentItemsBySelector(entry.getKey().selector(),
                    getContentItemsByFormatSection(entry.getKey().reportSection()));

            selectedContentItems.forEach(item -> applyFormatToContentItem(entry.getValue(), item));
        }
    }

    /**
     * Writes only the parts of the format that are set. An empty font or color string is skipped,
     * a negative font size is skipped, and INHERIT stylings are skipped. A style document is
     * created on the item even when nothing is then written into it.
     */
    private static void applyFormatToContentItem(@NonNull ReportSettingFormat format, @NonNull Document contentItem)
    {
        Objects.requireNonNull(format, "ReportSettingFormat can not be null");
        Objects.requireNonNull(contentItem, "ContentItem document can not be null");

        var styleDoc = (Document) contentItem.computeIfAbsent(STYLE_JSON_KEY, f -> new Document());
        if (StringUtils.isNotEmpty(format.getFont()))
        {
            styleDoc.put(FONT_JSON_KEY, format.getFont());
        }

        if (StringUtils.isNotEmpty(format.getFontColor()))
        {
            styleDoc.put(FONT_COLOR_JSON_KEY, format.getFontColor());
        }

        if (StringUtils.isNotEmpty(format.getBackgroundColor()))
        {
            styleDoc.put(BACKGROUND_COLOR_JSON_KEY, format.getBackgroundColor());
        }

        // A font size of zero passes this check and is written; only values below zero mean "no
        // size".
        if (format.getFontSize() > -1)
        {
            styleDoc.put(FONT_SIZE_JSON_KEY, format.getFontSize());
        }

        applyStyleFormat(format.getBold(), contentItem, BOLD_JSON_KEY);
        applyStyleFormat(format.getUnderline(), contentItem, UNDERLINE_JSON_KEY);
        applyStyleFormat(format.getItalic(), contentItem, ITALIC_JSON_KEY);
    }

    /**
     * ALL is the only section value this switch handles. It concatenates the items of every
     * AvailableReportSections value in declaration order, so each format is matched against items
     * from all sections.
     */
    private List<Document> getContentItemsByFormatSection(ReportSettingFormat.ReportSection section)
    {
        return switch (section)
        {
            case ALL ->
                Stream.of(AvailableReportSections.values())
                        .map(this::getContentItems)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
        };
    }

    /**
     * Each section's list is read on the first request through NwReportUtils.getContentItems,
     * using that section's key path, and then stored in contentItemsCache. For example,
     * PAGE_HEADER reads page > header and COLUMN_FOOTER reads column > footer.
     */
    private List<Document> getContentItems(AvailableReportSections section)
    {
        return switch (section)
        {
            case PAGE_HEADER ->
            {
                yield this.contentItemsCache.computeIfAbsent(section,
                        f -> NwReportUtils.getContentItems(this.reportJson, List.of(PAGE_JSON_KEY, HEADER_JSON_KEY)));
            }
            case PAGE_FOOTER ->
            {
                yield this.contentItemsCache.computeIfAbsent(section,
                        f -> NwReportUtils.getContentItems(this.reportJson, List.of(PAGE_JSON_KEY, FOOTER_JSON_KEY)));
            }
            case LAST_PAGE_FOOTER ->
            {
                yield this.contentItemsCache.computeIfAbsent(section,
                        f -> NwReportUtils.getContentItems(this.reportJson, List.of(PAGE_JSON_KEY, LAST_PAGE_FOOTER_JSON_KEY)));
            }
            case COLUMN_HEADER ->
            {
                yield this.contentItemsCache.computeIfAbsent(section,
                        f -> NwReportUtils.getContentItems(this.reportJson, List.of(COLUMN_JSON_KEY, HEADER_JSON_KEY)));
            }
            case COLUMN_FOOTER ->
            {
                yield this.contentItemsCache.computeIfAbsent(section,
                        f -> NwReportUtils.getContentItems(this.reportJson, List.of(COLUMN_JSON_KEY, FOOTER_JSON_KEY)));
            }
            // Group sections have no single path. Their items come from the header or footer of
            // every group, gathered by getGroupContentItems.
            case GROUP_HEADER ->
            {
                yield this.contentItemsCache.computeIfAbsent(section,
                        f -> getGroupContentItems(HEADER_JSON_KEY));
            }
            case GROUP_FOOTER ->
            {
                yield this.contentItemsCache.computeIfAbsent(section,
                        f -> getGroupContentItems(FOOTER_JSON_KEY));
            }
            case TITLE ->
            {
                yield this.contentItemsCache.computeIfAbsent(section,
                        f -> NwReportUtils.getContentItems(this.reportJson, List.of(TITLE_JSON_KEY)));
            }
            case DETAIL ->
            {
                yield this.contentItemsCache.computeIfAbsent(section,
                        f -> NwReportUtils.getContentItems(this.reportJson, List.of(DETAIL_JSON_KEY)));
            }
            case REPORT_SUMMARY ->
            {
                yield this.contentItemsCache.computeIfAbsent(section,
                        f -> NwReportUtils.getContentItems(this.reportJson, List.of(SUMMARY_JSON_KEY)));
            }
        };
    }

    /**
     * Concatenates the items found under the given key of every document in the groups list, in
     * list order. A missing or empty groups list gives an immutable empty list, and that empty
     * list is what gets cached for the section.
     */
    private List<Document> getGroupContentItems(String key)
    {
        var keyList = List.of(key);
        if (CollectionUtils.isNotEmpty(this.reportJson.getDocumentList(GROUP_JSON_KEY)))
        {
            var groups = this.reportJson.getDocumentList(GROUP_JSON_KEY);
            List<Document> contentItems = new ArrayList<>(groups.size());

            groups.forEach(group -> contentItems.addAll(NwReportUtils.getContentItems(group, keyList)));

            return contentItems;
        }

        return Collections.emptyList();
    }

    /**
     * TOTAL and SUBTOTAL match on the item's calculation value, while FORMULA matches on its type
     * value. Each call returns a new list holding the matching items.
     */
    private static List<Document> filterContentItemsBySelector(ReportSettingFormat.Selector selector, List<Document> contentItems)
    {
        return switch (selector)
        {
            case TOTAL -> filterContentItemsByCalculation(contentItems, TOTAL_JSON_KEY);
            case SUBTOTAL -> filterContentItemsByCalculation(contentItems, SUB_TOTAL_JSON_KEY);
            case FORMULA -> filterContentItemsByType(contentItems, FORMULA_JSON_KEY);
        };
    }

    /**
     * StringUtils.equals with a non-null target is false for a null value, so items without a
     * calculation key are dropped.
     */
    private static List<Document> filterContentItemsByCalculation(List<Document> contentItems, String calcValue)
    {
        return contentItems.stream()
                .filter(content -> StringUtils.equals(calcValue, content.getString(CALCULATION_JSON_KEY)))
                .collect(Collectors.toList());
    }

    private static List<Document> filterContentItemsByType(List<Document> contentItems, String fieldType)
    {
        return contentItems.stream()
                .filter(content -> StringUtils.equals(fieldType, content.getString(CONTENT_TYPE_JSON_KEY)))
                .collect(Collectors.toList());
    }

    /**
     * INHERIT leaves the style untouched. APPLY writes true, and any other value, including null,
     * writes false. So any non-INHERIT styling sets the key explicitly.
     */
    private static void applyStyleFormat(ReportSettingFormat.Styling formattingStyle, @NonNull Document contentItem, String styleKey)
    {
        Objects.requireNonNull(contentItem, "ContentItem document can not be null");

        if (formattingStyle != ReportSettingFormat.Styling.INHERIT)
        {
            var styleDoc = (Document) contentItem.computeIfAbsent(STYLE_JSON_KEY, f -> new Document());
            styleDoc.put(styleKey, formattingStyle == ReportSettingFormat.Styling.APPLY);
        }
    }

    public ReportSetting getSetting()
    {
        return setting;
    }

    public Document getReportJson()
    {
        return reportJson;
    }

    /**
     * Returns a map of only the sections read so far. Neither the map nor its lists can be
     * modified through it, but each list is a read-only view of the cached list rather than a
     * copy.
     */
    public Map<AvailableReportSections, List<Document>> getContentItemsCache()
    {
        return this.contentItemsCache.entrySet()
                .stream()
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> Collections.unmodifiableList(entry.getValue())));
    }
}

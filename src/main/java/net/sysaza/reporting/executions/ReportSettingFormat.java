/*
 * Describes the text styling for one report section and selector (bold, italic and underline
 * states, font, size and colors) and merges two such descriptions, with the first taking
 * precedence. The three styles are held as Styling values in memory but stored as their text keys;
 * the pre-serialization hook writes the keys and the post-deserialization hook reads them back. An
 * unset value is marked by null or empty text, a font size of -1, or the INHERIT style, and
 * mergeFormat fills only those unset values from the second format.
 */
package net.sysaza.reporting.executions;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class ReportSettingFormat {

    public enum ReportSection{
        ALL
    }

    public enum Selector{
        TOTAL, SUBTOTAL, FORMULA
    }

    public enum Styling{
        APPLY("APPLY"),
        DO_NOT_APPLY("DO_NOT_APPLY"),
        /**
         * INHERIT has the empty key, so a missing or empty stored value reads back as INHERIT.
         */
        INHERIT("");

        private final String val;
        /**
         * Maps each stored key to its constant; the keys are all distinct, which toUnmodifiableMap
         * requires.
         */
        private static final Map<String, Styling> ENUMS_BY_LOOKUP_KEY =
                Stream.of(Styling.values()).collect(Collectors.toUnmodifiableMap(Styling::getKey, type -> type));

        Styling(@Nullable String input){
            this.val = StringUtils.isEmpty(input) ? "" : input;
        }

        @NwDataEnumValueFrom
        public String getKey() {
            return val;
        }

        @NwDataEnumValueOf
        public static @Nullable Styling getEnum(@Nullable String input) {
            // Null is treated as the empty key and gives INHERIT; an unrecognised key gives null.
            return ENUMS_BY_LOOKUP_KEY.get(Objects.requireNonNullElse(input, ""));
        }

    }

    @NwDataField(key = "ReportSection", type = NwDataFieldType.TEXT)
    private ReportSection reportSection;

    @NwDataField(key = "ContentItemSelector", type = NwDataFieldType.TEXT)
    private Selector selector;

    @NwDataField(key = "BoldReportStyling", type = NwDataFieldType.TEXT)
    private String boldString;
    /**
     * Not stored directly: it is derived from boldString after loading and written back to it
     * before saving, and underline and italic work the same way.
     */
    private Styling bold;

    @NwDataField(key = "UnderlineReportStyling", type = NwDataFieldType.TEXT)
    private String underlineString;
    private Styling underline;

    @NwDataField(key = "ItalicReportStyling", type = NwDataFieldType.TEXT)
    private String italicString;
    private Styling italic;

    @NwDataField(key = "ReportSettingContentItemFont", type = NwDataFieldType.TEXT, nullable = true)
    private String font;

    @NwDataField(key = "ReportSettingContentItemFontSize", type = NwDataFieldType.TEXT, nullable = true)
    private Integer fontSize;

    @NwDataField(key = "FontColorReportStyling", type = NwDataFieldType.COLOR, nullable = true)
    private String fontColor;

    @NwDataField(key = "BackgroundReportStyling", type = NwDataFieldType.COLOR, nullable = true)
    private String backgroundColor;

    @NwDataPreSerialization
    public void preSerialization(){
        boldString = bold.getKey();
        underlineString = underline.getKey();
        italicString = italic.getKey();
    }

    @NwDataPostDeserialization
    public void postDeserialization(){
        bold = Styling.getEnum(boldString);
        italic = Styling.getEnum(italicString);
        underline = Styling.getEnum(underlineString);
    }

    public ReportSettingFormat() {}

    /**
     * Used by mergeFormat so that the merged result keeps the primary's section and selector.
     */
    private ReportSettingFormat(ReportSection section, Selector selector){
        this.reportSection = section;
        this.selector = selector;
    }

    public ReportSettingFormat mergeFormat(@Nullable ReportSettingFormat secondary) {
        if (secondary == null) {
            return this;
        }
        final ReportSettingFormat mergedFormat = new ReportSettingFormat(reportSection, selector);
        mergedFormat.font = StringUtils.isNotEmpty(this.font) ? this.font : secondary.font;
        mergedFormat.fontColor = StringUtils.isNotEmpty(this.fontColor) ? this.fontColor : secondary.fontColor;
        mergedFormat.backgroundColor = StringUtils.isNotEmpty(this.backgroundColor) ? this.backgroundColor : secondary.backgroundColor;
        // An unset size is null, which reads as -1; e.g. a primary with no size and a secondary
        // size of 12 gives 12, and when both are unset the result stores -1 instead of null.
        mergedFormat.fontSize =  this.getFontSize() > -1 ? this.fontSize : secondary.getFontSize();
        mergedFormat.bold = mergeStyle(this.bold, secondary.bold);
        mergedFormat.italic = mergeStyle(this.italic, secondary.italic);
        mergedFormat.underline = mergeStyle(this.underline, secondary.underline);
        return mergedFormat;
    }

    private static Styling mergeStyle(Styling primary, Styling secondary){
        // Only INHERIT defers to the secondary; APPLY, DO_NOT_APPLY and a null primary are kept
        // unchanged.
        return primary == Styling.INHERIT ? secondary : primary;
    }

    public ReportSection getReportSection() {
        return reportSection;
    }

    public Selector getSelector() {
        return selector;
    }

    public Styling getBold() {
        return bold;
    }

    public Styling getUnderline() {
        return underline;
    }

    public Styling getItalic() {
        return italic;
    }

    public String getFont() {
        return font;
    }

    public String getFontColor() {
        return fontColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public int getFontSize() {
        // -1 stands for no font size, so mergeFormat and equals compare against it instead of
        // null.
        return Objects.requireNonNullElse(fontSize, -1);
    }

    @Override
    public int hashCode() {
        // Uses getFontSize so that a null size and a size of -1 hash alike, which matches equals.
        return Objects.hash(reportSection, selector, bold, underline, italic, font, getFontSize(), fontColor,
                backgroundColor);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReportSettingFormat that = (ReportSettingFormat) o;
        // Enums compare by identity, and StringUtils.equals treats two null strings as equal.
        return reportSection == that.reportSection && selector == that.selector && bold == that.bold
                && underline == that.underline && italic == that.italic && getFontSize() == that.getFontSize()
                && StringUtils.equals(font, that.font) && StringUtils.equals(fontColor, that.fontColor) && StringUtils.equals(backgroundColor, that.backgroundColor);
    }
}

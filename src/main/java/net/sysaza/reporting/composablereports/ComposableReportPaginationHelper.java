/*
 * Computes the text and position of the page count stamped into a composed report's footer. A
 * builder collects the footer layout in the report's own units, and the font is attached afterward
 * through setPageCountFont. calculatePageCountPlacement combines both: it places the count box
 * inside the footer, shifts the text within the box by the chosen alignments, then scales the
 * point from layout units to the page's crop box. getPageCountText supplies the string that the
 * placement measures.
 */
package net.sysaza.reporting.composablereports;

import java.io.IOException;
import java.util.Map;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

public class ComposableReportPaginationHelper {

    /**
     * References a footer content item may use; each also selects its text format below.
     */
    public enum PageCountType {
        nwsvpagenumberofcount,
        nwsvpagenumber
    }

    public enum TextAlignmentType {
        Center,
        Justified,
        Left,
        Right
    }

    public enum VerticalAlignmentType {
        Bottom,
        Justified,
        Middle,
        Top
    }

    /**
     * %1$s takes the page number and %2$s the total, which the single-number format ignores.
     */
    private static final Map<PageCountType, String> pageCountFormatMap = Map.of(
            PageCountType.nwsvpagenumberofcount, "Page %1$s of %2$s",
            PageCountType.nwsvpagenumber, "Page %1$s"
    );
    /**
     * Not set by the builder; must be assigned through setPageCountFont before any placement,
     * since both text measurements use it.
     */
    private PDFont pageCountFont;
    /**
     * One size in points for drawing and measuring, so the measured width matches the drawn text.
     */
    private static final float pageCountFontSize = 10.0F;
    /**
     * Layout values below are in the report definition's units; pageWidth and pageHeight give the
     * full page size used to scale them to the crop box.
     */
    private int pageWidth;
    private int pageHeight;
    private int topMargin;
    private int bottomMargin;
    private int leftMargin;
    private int rightMargin;
    private int footerHeight;
    private int pageCountX;
    private int pageCountY;
    private int pageCountHeight;
    private int pageCountWidth;
    private TextAlignmentType pageCountTextAlignment;

    private VerticalAlignmentType pageCountVerticalAlignment;
    private PageCountType pageCountType;

    public ComposableReportPaginationHelper(ComposableReportPaginationHelperBuilder builder) {

        this.pageWidth = builder.getPageWidth();
        this.pageHeight = builder.getPageHeight();
        this.topMargin = builder.getTopMargin();
        this.bottomMargin = builder.getBottomMargin();
        this.leftMargin = builder.getLeftMargin();
        this.rightMargin = builder.getRightMargin();
        this.footerHeight = builder.getFooterHeight();
        this.pageCountX = builder.getPageCountX();
        this.pageCountY = builder.getPageCountY();
        this.pageCountHeight = builder.getPageCountHeight();
        this.pageCountWidth = builder.getPageCountWidth();
        this.pageCountTextAlignment = builder.getPageCountTextAlignment();
        this.pageCountVerticalAlignment = builder.getPageCountVerticalAlignment();
        this.pageCountType = builder.getPageCountType();

    }

    /**
     * For page 3 of 12 this gives "Page 3 of 12", or "Page 3" for the single-number type.
     */
    public String getPageCountText(int pageNumber, int totalPages) {

        return String.format(pageCountFormatMap.get(pageCountType), pageNumber, totalPages);

    }

    /**
     * Returns where the text baseline starts, as {x, y} in the PDF coordinates of the given crop
     * box.
     */
    public float[] calculatePageCountPlacement(String pageCountText, PDRectangle pageDimensions) throws IOException {

        // Box left edge: the item's x offset counted from the left margin.
        double x = getPageCountX() + getLeftMargin();
        // PDF y grows upward, so the box bottom sits above the bottom margin by the footer height
        // less the box height and its top offset; footer 50, box height 20, offset 10 and margin
        // 30 give 50 - 20 - 10 + 30 = 50.
        double y = getFooterHeight() - getPageCountHeight() - getPageCountY() + getBottomMargin();
        
        // font units are 1/1000 of the font size
        double textWidth = pageCountFont.getStringWidth(pageCountText) * (double) getPageCountFontSize() / 1000;
        
        switch (getPageCountTextAlignment()) {
            case Center :
                // Width 100 and text 40 wide add 30.
                x += (getPageCountWidth() - textWidth) / 2;
                break;
            case Right :
                // Ends the text at the box's right edge; text wider than the box gives a negative
                // shift, starting it left of the box.
                x += getPageCountWidth() - textWidth;
                break;
            case Justified :
            case Left :
                // Left and Justified need no horizontal offset.
            default :
                break;
        }
        
        // Cap height stands for the text's height above the baseline; on the same 1/1000 scale a
        // cap height of 700 at size 10 gives 7.
        double textHeight = pageCountFont.getFontDescriptor().getCapHeight() * (double) getPageCountFontSize() / 1000;
        
        switch (getPageCountVerticalAlignment()) {
            case Middle :
                // Box 20 and text 7 raise the baseline by 6.5.
                y += (getPageCountHeight() - textHeight) / 2;
                break;
            case Justified :
                // Justified is not supported for vertical alignment. This case is handled as though it's Top.
            case Top :
                // Raises the baseline so capitals end at the box top; Bottom leaves the baseline
                // on the box bottom.
                y += getPageCountHeight() - textHeight;
                break;
            case Bottom : 
            default :
                break;
        }

        // A 612-point crop box over a page width of 816 gives 0.75, so x = 130 becomes 97.5.
        double conversionProportionX = (double) pageDimensions.getWidth() / getPageWidth();
        double conversionProportionY = (double) pageDimensions.getHeight() / getPageHeight();
        // Adding the crop box's lower-left corner keeps placement right when the box does not
        // start at the origin.
        x = (x * conversionProportionX) + pageDimensions.getLowerLeftX();
        y = (y * conversionProportionY) + pageDimensions.getLowerLeftY();

        return new float[] {(float) x, (float) y};

    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public int getFooterHeight() {
        return footerHeight;
    }

    public int getPageCountX() {
        return pageCountX;
    }

    public int getPageCountY() {
        return pageCountY;
    }

    public int getPageCountHeight() {
        return pageCountHeight;
    }

    public int getPageCountWidth() {
        return pageCountWidth;
    }

    public TextAlignmentType getPageCountTextAlignment() {
        return pageCountTextAlignment;
    }

    public VerticalAlignmentType getPageCountVerticalAlignment() {
        return pageCountVerticalAlignment;
    }

    public PageCountType getPageCountType() {
        return pageCountType;
    }

    public float getPageCountFontSize() {
        return pageCountFontSize;
    }

    public PDFont getPageCountFont() {
        return pageCountFont;
    }

    /**
     * Must be called before calculatePageCountPlacement.
     */
    public void setPageCountFont(PDFont font) {
        pageCountFont = font;
    }

    /**
     * Fluent builder; a setter never called leaves 0 or null, and the helper's constructor copies
     * the values once, so later setter calls don't change a built helper.
     */
    public static class ComposableReportPaginationHelperBuilder {

        private int pageWidth;
        private int pageHeight;
        private int topMargin;
        private int bottomMargin;
        private int leftMargin;
        private int rightMargin;
        private int footerHeight;
        private int pageCountX;
        private int pageCountY;
        private int pageCountHeight;
        private int pageCountWidth;
        private TextAlignmentType pageCountTextAlignment;

        private VerticalAlignmentType pageCountVerticalAlignment;
        private PageCountType pageCountType;

        public ComposableReportPaginationHelper build() {

            return new ComposableReportPaginationHelper(this);
        }

        public ComposableReportPaginationHelperBuilder setPageWidth(int pageWidth) {

            this.pageWidth = pageWidth;
            return this;

        }

        public ComposableReportPaginationHelperBuilder setPageHeight(int pageHeight) {

            this.pageHeight = pageHeight;
            return this;

        }

        public ComposableReportPaginationHelperBuilder setTopMargin(int topMargin) {

            this.topMargin = topMargin;
            return this;

        }

        public ComposableReportPaginationHelperBuilder setBottomMargin(int bottomMargin) {

            this.bottomMargin = bottomMargin;
            return this;

        }

        public ComposableReportPaginationHelperBuilder setLeftMargin(int leftMargin) {

            this.leftMargin = leftMargin;
            return this;

        }

        public ComposableReportPaginationHelperBuilder setRightMargin(int rightMargin) {

            this.rightMargin = rightMargin;
            return this;

        }

        public ComposableReportPaginationHelperBuilder setFooterHeight(int footerHeight) {

            this.footerHeight = footerHeight;
            return this;

        }

        public ComposableReportPaginationHelperBuilder setPageCountX(int pageCountX) {

            this.pageCountX = pageCountX;
            return this;

        }

        public ComposableReportPaginationHelperBuilder setPageCountY(int pageCountY) {

            this.pageCountY = pageCountY;
            return this;

        }

        public ComposableReportPaginationHelperBuilder setPageCountHeight(int pageCountHeight) {

            this.pageCountHeight = pageCountHeight;
            return this;

        }

        public ComposableReportPaginationHelperBuilder setPageCountWidth(int pageCountWidth) {

            this.pageCountWidth = pageCountWidth;
            return this;

        }

        public ComposableReportPaginationHelperBuilder setPageCountTextAlignment(TextAlignmentType pageCountTextAlignment) {

            this.pageCountTextAlignment = pageCountTextAlignment;
            return this;

        }

        public ComposableReportPaginationHelperBuilder setPageCountVerticalAlignment(VerticalAlignmentType pageCountVerticalAlignment) {

            this.pageCountVerticalAlignment = pageCountVerticalAlignment;
            return this;

        }

        public ComposableReportPaginationHelperBuilder setPageCountType(PageCountType pageCountType) {

            this.pageCountType = pageCountType;
            return this;

        }

        public int getPageWidth() {
            return pageWidth;
        }

        public int getPageHeight() {
            return pageHeight;
        }

        public int getTopMargin() {
            return topMargin;
        }

        public int getBottomMargin() {
            return bottomMargin;
        }

        public int getLeftMargin() {
            return leftMargin;
        }

        public int getRightMargin() {
            return rightMargin;
        }

        public int getFooterHeight() {
            return footerHeight;
        }

        public int getPageCountX() {
            return pageCountX;
        }

        public int getPageCountY() {
            return pageCountY;
        }

        public int getPageCountHeight() {
            return pageCountHeight;
        }

        public int getPageCountWidth() {
            return pageCountWidth;
        }

        public TextAlignmentType getPageCountTextAlignment() {
            return pageCountTextAlignment;
        }

        public VerticalAlignmentType getPageCountVerticalAlignment() {
            return pageCountVerticalAlignment;
        }

        public PageCountType getPageCountType() {
            return pageCountType;
        }
    }
}

/*
 * Produces the final outputs of a composable report from a list of resolvers and the report's JSON
 * definition. generatePdf pulls PDF streams from every resolver in list order and merges them into
 * one temp file. It then passes that file to addGlobalPagination, which stamps a page count on
 * each page when the JSON footer asks for one. generateHtml converts such a finished PDF, and
 * generateXlsx merges only the XLSX streams of report resolvers. Every temp file created here is
 * recorded in generatedTempFiles, so one deleteLocalTempFiles call after the outputs are used
 * removes them all.
 */
package net.sysaza.reporting.composablereports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.exceptions.ComposableReportErrorCode;
import net.sysaza.reporting.exceptions.NwComposableReportRuntimeException;
import net.sysaza.utilities.NwFile;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.util.Matrix;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.fit.pdfdom.PDFDomTree;

public class ComposableReportGenerator {

    /**
     * Sources of the report's parts; their order sets the page order of the merged PDF and the
     * input order of the XLSX merge.
     */
    private final List<ComposableReportResolver> resolvers;
    /**
     * Report definition; only its page, footer and footer content settings are read, and
     * addGlobalPagination may write default alignments into it.
     */
    private final Document composableReportJson;
    /**
     * Absolute paths of every temp file this instance creates; the list grows with each generate
     * call until cleanup.
     */
    private final List<String> generatedTempFiles = new ArrayList<String>();

    public ComposableReportGenerator(@NonNull List<ComposableReportResolver> resolvers, @NonNull Document composableReportJson) {

        this.resolvers = resolvers;
        this.composableReportJson = composableReportJson;

    }

    /**
     * Asks all resolvers before creating any file, so a resolver failure leaves no temp file
     * behind; returns the paginated PDF, or the plain merge when pagination does not apply.
     */
    public File generatePdf(NwContext nwContext) throws NwException, InterruptedException {

        PDFMergerUtility merger = new PDFMergerUtility();

        for (ComposableReportResolver resolver : resolvers) {

            List<InputStream> resolvedStreams = resolver.resolve(nwContext, ReportOutputType.PDF);

            for (InputStream stream : resolvedStreams) {
                // The merger keeps sources in the order added, so pages follow resolver order and
                // then each resolver's stream order.
                merger.addSource(stream);
            }

        }

        String outputFileName = "composableReport_" + Instant.now().toString() + ".pdf";
        NwFile aNwFile = new NwFile.NwFileBuilder().setName(outputFileName).build();
        File mergeFile;
        try {
            // createTempFile adds a unique part to the name, so two reports made in the same
            // instant still get separate files; recording the path at once lets cleanup find it
            // even if the merge fails.
            mergeFile = File.createTempFile("nw_temp_" + aNwFile.getParent() + "_", "." + aNwFile.getExtension());
            addGeneratedTempFile(mergeFile.getAbsolutePath());
        } catch (IOException e) {
            throw new NwComposableReportRuntimeException(e, ComposableReportErrorCode.ERROR_CREATING_TEMP_FILE);
        }

        try (FileOutputStream os = new FileOutputStream(mergeFile)) {
            merger.setDestinationStream(os);
            // Buffers the merge in temp files rather than main memory, capped at the JVM's free
            // memory measured at this moment.
            merger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly(Runtime.getRuntime().freeMemory()));
        } catch (IOException e) {
            throw new NwComposableReportRuntimeException(e, ComposableReportErrorCode.ERROR_GENERATING_PDF_OUTPUT);
        }

        // The merged file stays tracked even when pagination writes a new file, so cleanup removes
        // both.
        return addGlobalPagination(mergeFile);

    }

    /**
     * Converts an already generated PDF, normally the result of generatePdf, to HTML in a new
     * tracked temp file; input that can't be read as a PDF raises the conversion error.
     */
    public File generateHtml(File composableReportPdfOutput) {

        try (PDDocument pdf = PDDocument.load(composableReportPdfOutput)) {

            String outputFileName = "composableReport_" + Instant.now().toString() + ".html";
            NwFile aNwFile = new NwFile.NwFileBuilder().setName(outputFileName).build();
            File htmlFile = File.createTempFile("nw_temp_" + aNwFile.getParent() + "_", "." + aNwFile.getExtension());

            addGeneratedTempFile(htmlFile.getAbsolutePath());

            Writer output = new PrintWriter(htmlFile, "utf-8");
            // If writeText throws, the writer stays open, because only the success path closes
            // output.
            new PDFDomTree().writeText(pdf, output);

            output.close();

            return htmlFile;

        } catch (IOException e) {
            throw new NwComposableReportRuntimeException(e, ComposableReportErrorCode.ERROR_CONVERTING_TO_HTML);
        }

    }

    /**
     * The output file is created and tracked before any resolver runs; resolvers of any type other
     * than report resolvers, such as attachment resolvers, contribute nothing here.
     */
    public File generateXlsx(NwContext nwContext) throws InterruptedException, NwException {

        String outputFileName = "composableReport_" + Instant.now().toString() + ".xlsx";
        NwFile aNwFile = new NwFile.NwFileBuilder().setName(outputFileName).build();
        File xlsxOutput;
        try {
            xlsxOutput = File.createTempFile("nw_temp_" + aNwFile.getParent() + "_", "." + aNwFile.getExtension());
        } catch (IOException e) {
            throw new NwComposableReportRuntimeException(e, ComposableReportErrorCode.ERROR_CREATING_TEMP_FILE);
        }
        addGeneratedTempFile(xlsxOutput.getAbsolutePath());
        List<InputStream> xlsxFiles = new ArrayList<InputStream>();

        for (ComposableReportResolver resolver : resolvers) {

            // Compares against the enum constant's name, the same string that maps a JSON type to
            // ReportResolver.
            if (resolver.type.equals(ComposableReportResolver.Type.REPORT_RESOLVER.toString())) {
                List<InputStream> resolvedStreams = resolver.resolve(nwContext, ReportOutputType.XLSX);
                xlsxFiles.addAll(resolvedStreams);
            }
        }

        ExcelMergerUtils.mergeExcelFiles(xlsxOutput, xlsxFiles);

        return xlsxOutput;

    }

    /**
     * Returns mergedFile unchanged when the footer holds no content item; otherwise the footer
     * settings must supply a style document and each integer read below, since the builder takes
     * plain ints.
     */
    public File addGlobalPagination(File mergedFile) {

        if (shouldPlaceGlobalPagination()) {

            Document jsonPage = composableReportJson.getDocument("page");
            // Exactly one item exists here, because shouldPlaceGlobalPagination throws for more
            // and returns false for none.
            Document content = jsonPage.getDocument("footer").getDocumentList("content").get(0);
            Document style = content.getDocument("style");

            // Missing alignments default to Left and Top and are written into the report JSON
            // itself, so later calls see them too.
            if (StringUtils.isEmpty(style.getString("textAlignment"))) {
                style.put("textAlignment", ComposableReportPaginationHelper.TextAlignmentType.Left.toString());
            }

            if (StringUtils.isEmpty(style.getString("verticalAlignment"))) {
                style.put("verticalAlignment", ComposableReportPaginationHelper.VerticalAlignmentType.Top.toString());
            }

            // valueOf needs exact, case-sensitive constant names such as Center or Middle; the
            // reference was already checked to be one of the two page count types.
            ComposableReportPaginationHelper paginationHelper = new ComposableReportPaginationHelper.ComposableReportPaginationHelperBuilder()
                    .setPageWidth(jsonPage.getInteger("width"))
                    .setPageHeight(jsonPage.getInteger("height"))
                    .setTopMargin(jsonPage.getInteger("topMargin"))
                    .setBottomMargin(jsonPage.getInteger("bottomMargin"))
                    .setLeftMargin(jsonPage.getInteger("leftMargin"))
                    .setRightMargin(jsonPage.getInteger("rightMargin"))
                    .setFooterHeight(jsonPage.getDocument("footer").getInteger("height"))
                    .setPageCountX(content.getInteger("x"))
                    .setPageCountY(content.getInteger("y"))
                    .setPageCountHeight(content.getInteger("height"))
                    .setPageCountWidth(content.getInteger("width"))
                    .setPageCountTextAlignment(ComposableReportPaginationHelper.TextAlignmentType.valueOf(style.getString("textAlignment")))
                    .setPageCountVerticalAlignment(ComposableReportPaginationHelper.VerticalAlignmentType.valueOf(style.getString("verticalAlignment")))
                    .setPageCountType(ComposableReportPaginationHelper.PageCountType.valueOf(content.getString("reference")))
                    .build();

            try (PDDocument doc = PDDocument.load(mergedFile)) {

                // The font is embedded into this document and given to the helper before any
                // placement, since calculatePageCountPlacement measures text with it.
                PDFont font = PDType0Font.load(doc, ClassLoader.getSystemResourceAsStream("fonts/IBMPlexSans/IBMPlexSans-Regular.ttf"));
                paginationHelper.setPageCountFont(font);
                int currentPage = 1;

                for (PDPage page : doc.getPages()) {

                    // Pages are numbered from 1; the third of twelve pages gets "Page 3 of 12" or
                    // "Page 3".
                    String pageCountText = paginationHelper.getPageCountText(currentPage, doc.getNumberOfPages());

                    // Appends to the existing content with compression; the last true resets the
                    // graphics state first, so transforms left by the page's own content don't
                    // move the stamped text.
                    try (PDPageContentStream contentStream = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {

                        contentStream.beginText();
                        contentStream.setFont(font, paginationHelper.getPageCountFontSize());

                        // Placement uses each page's own crop box, so pages of different sizes get
                        // the count scaled to their own area.
                        float[] pageCountPosition = paginationHelper.calculatePageCountPlacement(pageCountText, page.getCropBox());

                        contentStream.setTextMatrix(Matrix.getTranslateInstance(pageCountPosition[0], pageCountPosition[1]));
                        contentStream.showText(pageCountText);
                        contentStream.endText();

                    }

                    currentPage++;

                }

                String outputFileName = "composableReport_" + Instant.now().toString() + ".pdf";
                NwFile aNwFile = new NwFile.NwFileBuilder().setName(outputFileName).build();
                File outFile;
                try {
                    outFile = File.createTempFile("nw_temp_" + aNwFile.getParent() + "_", "." + aNwFile.getExtension());
                    addGeneratedTempFile(outFile.getAbsolutePath());
                } catch (IOException e) {
                    throw new NwComposableReportRuntimeException(e, ComposableReportErrorCode.ERROR_CREATING_TEMP_FILE);
                }

                // Saving to a new file leaves mergedFile untouched.
                doc.save(outFile);

                return outFile;

            } catch (IOException e) {
                throw new NwComposableReportRuntimeException(e, ComposableReportErrorCode.ERROR_PLACING_GLOBAL_PAGINATION);
            }

        }

        return mergedFile;

    }

    public void addGeneratedTempFile(String absolutePath) {

        generatedTempFiles.add(absolutePath);

    }

    public void deleteLocalTempFiles() {

        ReportUtilities.deleteLocalFileOutput(generatedTempFiles);

    }

    /**
     * False when page, footer or its content list is missing or the list is empty; true for a
     * single system item referencing one of the two page count types; any other single item, or
     * more than one item, throws with the reference or the count.
     */
    private boolean shouldPlaceGlobalPagination() {

        Document page = composableReportJson.getDocument("page");

        if (page != null) {

            Document footer = page.getDocument("footer");

            if (footer != null) {

                List<Document> content = footer.getDocumentList("content");

                if (content != null) {

                    if (content.size() > 1) {
                        throw new NwComposableReportRuntimeException(ComposableReportErrorCode.INVALID_NUMBER_OF_FOOTER_CONTENT_ITEMS,
                                String.valueOf(content.size()));
                    } else if (content.isEmpty()) {
                        return false;
                    } else {

                        Document contentItem = content.get(0);
                        String reference = contentItem.getString("reference");

                        if (contentItem.getString("type").equals("system")) {

                            if (reference.equals(ComposableReportPaginationHelper.PageCountType.nwsvpagenumberofcount.toString())
                                    || reference.equals(ComposableReportPaginationHelper.PageCountType.nwsvpagenumber.toString())) {
                                return true;
                            } else {
                                throw new NwComposableReportRuntimeException(ComposableReportErrorCode.INVALID_CONTENT_ITEM_IN_FOOTER, reference);
                            }

                        } else {
                            throw new NwComposableReportRuntimeException(ComposableReportErrorCode.INVALID_CONTENT_ITEM_IN_FOOTER, reference);
                        }

                    }
                }

            }
        }

        return false;

    }

}

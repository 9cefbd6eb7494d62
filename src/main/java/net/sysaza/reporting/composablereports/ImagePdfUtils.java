package net.sysaza.reporting.composablereports;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Utility for handling image to PDF transforms.
 */
public class ImagePdfUtils {

	/**
	 * Letter page size in inches (8.5 * 11)
	 */
	private static final PDRectangle PAGE_SIZE_8_X_11 = new PDRectangle(8.5f, 11f);

	/**
	 * default margin
	 */
	private static final double DEFAULT_MARGIN_INCHES = 0.5;

	/**
	 * 
	 * @param nwCtx
	 * @param imageAttachment the image attachment data to convert
	 * @throws IOException for IO errors
	 * @return the converted image as PDF
	 * 
	 */
	public static InputStream centerImageOnPDF(NwContext nwCtx, AttachmentCrossReference imageAttachment)
			throws IOException {
		// Uses the PDFBox LETTER size in points together with the same page in inches, so the page
		// is 612 x 792 points and 8.5 x 11 inches.
		return centerImageOnPDF(nwCtx, imageAttachment, PDRectangle.LETTER, PAGE_SIZE_8_X_11, DEFAULT_MARGIN_INCHES);

	}

	/**
	 * 
	 * @param imageAttachmentName the image name (used to assign type)
	 * @param imageAttachmentStream the image inputstream data to convert
	 * @throws IOException for IO errors
	 * @return the converted image as PDF
	 * 
	 */
	public static InputStream centerImageOnPDF(String imageAttachmentName, InputStream imageAttachmentStream)
			throws IOException {
		return centerImageOnPDF(imageAttachmentName, imageAttachmentStream, PDRectangle.LETTER, PAGE_SIZE_8_X_11,
				DEFAULT_MARGIN_INCHES);

	}

	/**
	 * Converts the given image to a pdf
	 * 
	 * @param nwCtx
	 * @param imageAttachment the image attachment data to convert
	 * @param pageSize        the size of the output page (usually A4 or LETTER)
	 * @param pageSizeInches  the size of the output page in inches
	 *                        (required to calculated actual PPI (pixels per inch))
	 * @param marginInches    a minimal margin around the image
	 * @throws IOException for IO errors
	 * @see {@link PDPage}
	 * @return the converted image PDF
	 * 
	 */
	public static InputStream centerImageOnPDF(NwContext nwCtx, AttachmentCrossReference imageAttachment,
			PDRectangle pageSize, PDRectangle pageSizeInches, double marginInches) throws IOException {
		// The downloaded stream is closed by this method once it has been read.
		try (InputStream attachmentStream = AttachmentService.getService().downloadAttachment(nwCtx,
				imageAttachment)) {
			return ImagePdfUtils.centerImageOnPDF(imageAttachment.getAttachmentName(), attachmentStream, pageSize,
					pageSizeInches, marginInches);
		}
	}

	/**
	 * Converts the given image to a pdf
	 * 
	 * @param imageAttachmentName  the image name (used to assign type)
	 * @param attachmentInputStream    the image inputstream
	 * @param pageSize        the size of the output page (usually A4 or LETTER)
	 * @param pageSizeInches  the size of the output page in inches
	 *                        (required to calculated actual PPI (pixels per inch))
	 * @param marginInches    a minimal margin around the image
	 * @throws IOException for IO errors
	 * @see {@link PDPage}
	 * @return the converted image PDF
	 * 
	 */
	public static InputStream centerImageOnPDF(String imageAttachmentName, InputStream attachmentInputStream,
			PDRectangle pageSize, PDRectangle pageSizeInches, double marginInches) throws IOException {

		ByteArrayOutputStream newPdfStream = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {

			PDPage page = new PDPage(pageSize);

			// Add the page that will hold the image
			doc.addPage(page);

			
			// The trim box is the page size in PDF points (1/72 inch), floored to whole units.
			int actualPdfWidth = (int) Math.floor(page.getTrimBox().getWidth());
			int actualPdfHeight = (int) Math.floor(page.getTrimBox().getHeight());

			// Margin for out-set when possible, pixel count
			int pixelMargin = inchesToPixels(marginInches,
					calculatePPI(new Dimension(actualPdfWidth, actualPdfHeight), pageSizeInches));
			// Final dimension
			int widthWithMargin = actualPdfWidth - (2 * pixelMargin);
			// If the margin is too large for the page, these values can drop to zero or below.
			int heightWithMargin = actualPdfHeight - (2 * pixelMargin);


			// Create the image
			PDImageXObject pdImage = PDImageXObject.createFromByteArray(doc,
					IOUtils.toByteArray(attachmentInputStream), imageAttachmentName);

			// Drawing must finish before doc.save, and the try-with-resources here closes the
			// content stream first so that it does.
			try (PDPageContentStream contentStream = new PDPageContentStream(doc, page)) {

				// Shrink the image to fit within the margins, keeping its aspect ratio
				Dimension scaledDim = ImagePdfUtils.scaleDimensionToFit(new Dimension(pdImage.getWidth(), pdImage.getHeight()), new Dimension(widthWithMargin, heightWithMargin));

				// Center the image on the page
				int x = (actualPdfWidth - scaledDim.width) / 2;
				// Integer division puts any odd leftover unit on the far side. PDF y is measured
				// from the bottom, but centering makes that irrelevant.
				int y = (actualPdfHeight - scaledDim.height) / 2;

				// draw the image
				contentStream.drawImage(pdImage, x, y, scaledDim.width, scaledDim.height);
			}

			// Write to our output stream
			doc.save(newPdfStream);

		}
		// The whole PDF is held in memory; the returned stream needs no closing for resources.
		return new ByteArrayInputStream(newPdfStream.toByteArray());
	}

	/**
	 * Scale the given dimension to fit into the boundary
	 * 
	 * @param dimension the original dimension
	 * @param boundary  the boundary to fit into
	 * @return scaled dimension to fit the boundary
	 */
	private static Dimension scaleDimensionToFit(Dimension dimension, Dimension boundary) {
		// Integer math truncates. Example: a 2000x1000 image in a 540x720 box becomes 540x270.
		int original_width = dimension.width;
		int original_height = dimension.height;
		int bound_width = boundary.width;
		int bound_height = boundary.height;

		int new_width = original_width;
		int new_height = original_height;
		// first check if we need to scale width
		if (original_width > bound_width) {
			// scale width to fit
			new_width = bound_width;
			// scale height to maintain aspect ratio
			new_height = (new_width * original_height) / original_width;
		}
		// then check if we need to scale even with the new height
		if (new_height > bound_height) {
			// scale height to fit instead
			new_height = bound_height;
			// scale width to maintain aspect ratio
			new_width = (new_height * original_width) / original_height;
		}
		// Images smaller than the boundary are never enlarged, only shrunk.
		return new Dimension(new_width, new_height);
	}

	/**
	 * @param inches
	 * @param ppi    printer/scanner/digitizer pixels-per-inch. Note, if 72 this is
	 *               ALREADY equal to 1 PDF IMAGE unit (here called <i>pixel</i>)-
	 *               @see {@link PDPage}
	 * @return pixel count
	 */
	private static int inchesToPixels(double inches, double ppi) {
		// Floors the result. Example: 0.5 inch at 72 PPI is 36 units.
		return (int) Math.floor(inches * ppi);
	}

	/**
	 * @param pixels
	 * @param inches
	 * @return ppi pixels per inch (ratio of the pixel length to the length in
	 *         inches)
	 */
	private static double calculatePPI(Dimension2D pixels, PDRectangle inches) {

		// Pixels
		double pixelLength = java.lang.Math.sqrt(Math.pow(pixels.getHeight(), 2) + Math.pow(pixels.getHeight(), 2));
		// Inches
		double inchesLength = java.lang.Math.sqrt(Math.pow(inches.getHeight(), 2) + Math.pow(inches.getHeight(), 2));

		// Both diagonals are built from the height twice, so this is effectively the height ratio.
		// For LETTER that is 792 / 11 = 72, matching the PDF point.
		return pixelLength / inchesLength;
	}

	/**
	 * private constructor
	 */
	private ImagePdfUtils() {

	}

}

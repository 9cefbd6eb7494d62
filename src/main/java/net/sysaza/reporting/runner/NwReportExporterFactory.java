/*
 * Builds a JasperReports exporter that writes an already-filled report to a caller's output
 * stream, choosing the exporter by the requested output type. getExporter dispatches to one
 * private helper per format, and each helper creates the exporter and binds its output to the
 * stream. The PDF exporter is an anonymous subclass with its own handling for links that open in a
 * blank target. The HTML exporter also gets a header read from a classpath template, with the
 * output encoding filled in. The caller still has to set the exporter input and call exportReport.
 */
package net.sysaza.reporting.runner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;
import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.HyperlinkUtil;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JsonMetadataExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.type.HyperlinkTargetEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.util.JRStringUtil;
import net.sf.jasperreports.export.PdfReportConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleJsonExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.pdf.PdfChunk;

final class NwReportExporterFactory
{
	/**
	 * Classpath template read on every HTML export; any "____ENCODING____" marker in it is
	 * replaced with the output encoding, and a template without the marker is used unchanged.
	 */
	public static final String HTML_HEADER_RESOURCE = "/net/sysaza/reporting/export/htmlHeader.txt";

	/**
	 * Private so the class is only used through its static methods.
	 */
	private NwReportExporterFactory()
	{
	}

	/**
	 * Any type not named in a case, including PDF itself, gets the PDF exporter; a null outputType
	 * makes the enum switch throw NullPointerException.
	 */
	static JRAbstractExporter getExporter(final ReportOutputType outputType, final OutputStream out)
	{
		return switch (outputType) {
			case JSON -> getJsonExporter(out);
			case HTML -> getHtmlExporter(out);
			case CSV -> getCsvExporter(out);
			case XLSX -> getXlsxExporter(out);
			case DOCX -> getDocxExporter(out);
			default -> getPdfExporter(out);
		};
	}

	private static JRAbstractExporter getXlsxExporter(final OutputStream out)
	{
		final JRXlsxExporter xlsxExporter = new JRXlsxExporter();
		xlsxExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
		return xlsxExporter;
	}

	private static JRAbstractExporter getCsvExporter(final OutputStream out)
	{
		final JRCsvExporter csvExporter = new JRCsvExporter();
		// CSV is text, so it gets a writer-based output over the stream, while the binary formats
		// use SimpleOutputStreamExporterOutput.
		csvExporter.setExporterOutput(new SimpleWriterExporterOutput(out));
		return csvExporter;
	}

	private static JRAbstractExporter getPdfExporter(final OutputStream out)
	{
		final JRPdfExporter pdfExporter = new JRPdfExporter()
		{
			@Override
			protected boolean setHyperlinkInfo(PdfChunk chunk, JRPrintHyperlink link)
			{
				if (link != null)
				{
					// honor the ignore tag
					// this is a constant check on every hyperlink, but the instance of the tag should be 
					// almost universally lower than the instance of any hyperlink found -- let's keep it simple
					Boolean ignoreHyperlink = HyperlinkUtil.getIgnoreHyperlink(PdfReportConfiguration.PROPERTY_IGNORE_HYPERLINK, link);
					// A hyperlink property on the link itself takes precedence, and only when that
					// is absent does the current item's export configuration decide.
					if (ignoreHyperlink == null)
					{
						ignoreHyperlink = getCurrentItemConfiguration().isIgnoreHyperlink();
					}

					// Only a REFERENCE link with a non-null reference and a BLANK target is
					// handled here; for example, reference "x" with target BLANK sets the chunk
					// anchor to "x" and returns true. Ignored links and every other link go to the
					// superclass, which makes its own decision.
					if (!ignoreHyperlink 
							&& link.getHyperlinkTypeValue() == HyperlinkTypeEnum.REFERENCE 
							&& link.getHyperlinkReference() != null 
							&& link.getHyperlinkTargetValue() == HyperlinkTargetEnum.BLANK)
					{
						// our modification to open the link in a new window
						chunk.setAnchor(link.getHyperlinkReference());
						return true;
					}
					else
					{
						return super.setHyperlinkInfo(chunk, link);
					}
				}
				// With no link there is nothing to attach, so false is returned.
				return false;
			}
			
		};
		
		pdfExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
		return pdfExporter;
	}

	private static JRAbstractExporter getJsonExporter(OutputStream out)
	{
		final JsonMetadataExporter jsonMetadataExporter = new JsonMetadataExporter();
		jsonMetadataExporter.setExporterOutput(new SimpleJsonExporterOutput(out));
		return jsonMetadataExporter;
	}

	private static JRAbstractExporter getHtmlExporter(OutputStream out)
	{
		HtmlExporter htmlExporter = new HtmlExporter();
		// Images are embedded in the HTML itself rather than written as separate resources.
		htmlExporter.getPropertiesUtil().setProperty("net.sf.jasperreports.export.html.embed.image", Boolean.TRUE.toString());

		SimpleHtmlExporterOutput output = new SimpleHtmlExporterOutput(out);
		htmlExporter.setExporterOutput(output);

		// The encoding is read from the output object so that the header declares the same
		// encoding the output writes with, which means the output must be created first.
		String htmlHeader = getHtmlHeader(output.getEncoding());
		SimpleHtmlExporterConfiguration exportConfig = new SimpleHtmlExporterConfiguration();
		exportConfig.setHtmlHeader(htmlHeader);
		htmlExporter.setConfiguration(exportConfig);

		return htmlExporter;
	}

	private static JRAbstractExporter getDocxExporter(OutputStream out)
	{
		JRDocxExporter docxExporter = new JRDocxExporter();
		docxExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
		return docxExporter;
	}

	private static String getHtmlHeader(String encoding)
	{
		try (InputStream is = NwReportExporterFactory.class.getResourceAsStream(HTML_HEADER_RESOURCE))
		{
			// A missing template is logged and thrown as EXPORT_FAILED, so HTML exporter creation
			// fails before anything is written.
			if (is == null)
			{
				NwServerLogger.error(() -> "Reporting export HTML header not found [" + HTML_HEADER_RESOURCE + "]");
				throw new NwReportingRuntimeException(ReportingErrorCode.EXPORT_FAILED, "Reporting export HTML header not found [" + HTML_HEADER_RESOURCE + "]");
			}
			else
			{
				// The template bytes are decoded with the platform default charset. The encoding
				// is escaped as an XML attribute value before it replaces every occurrence of the
				// marker.
				return new String(is.readAllBytes()).replace("____ENCODING____", JRStringUtil.encodeXmlAttribute(encoding));
			}
		}
		catch (IOException e)
		{
			// Read and close failures are both wrapped with their cause and the message of the
			// IOException.
			NwServerLogger.error(() -> "Error reading reporting export HTML header [" + HTML_HEADER_RESOURCE + "]");
			throw new NwReportingRuntimeException(e, ReportingErrorCode.EXPORT_FAILED, "Error reading reporting export HTML header [" + HTML_HEADER_RESOURCE + "]: " + e.getMessage());
		}
	}

}

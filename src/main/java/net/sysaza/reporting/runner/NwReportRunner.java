/*
 * Compiles a set of JRXML sources, fills the main report against a tenant database connection, and
 * keeps the resulting JasperPrint for export in one of several formats. runReport must finish
 * successfully before export, which throws IllegalStateException otherwise. A static block
 * configures the process-wide default Jasper context. Each runner compiles and fills through its
 * own context layered on that default, and the NwContext is injected there only when the
 * parameters ask for it. All compiled reports other than the main one are passed to the fill as
 * the "__NW_SUBREPORTS" parameter. A progress listener, if set, receives messages for compiling,
 * running and each generated page.
 */
package net.sysaza.reporting.runner;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.SimpleJasperReportsContext;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.FillListener;
import net.sf.jasperreports.engine.fill.JRFiller;
import net.sf.jasperreports.engine.fill.ReportFiller;
import net.sf.jasperreports.engine.util.JEditorPaneMarkupProcessor;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.export.SimpleExporterInput;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwReportRunner
{
	/**
	 * To be used to request that the NwContext be loaded into the Jasper context
	 */
	public static final String NW_CONTEXT_PARAM_KEY = "__NW_CONTEXT";
	/**
	 * The HTML markup processor factory key is mapped to the JEditorPane-based HTML factory in the
	 * default context.
	 */
	private static final String HTML_MARKUP_PROCESSOR_FACTORY_KEY = "net.sf.jasperreports.markup.processor.factory.html";
	private static final String HTML_MARKUP_PROCESSOR_FACTORY_CLASSNAME = JEditorPaneMarkupProcessor.HtmlFactory.class.getName();

	// The NwContext to run in.
	private final NwContext nwContext;
	// The name of the main (top level) report
	private final String reportName;
	// The JasperReportsContext, created per runner so special objects can be injected into it.
	private final JasperReportsContext jasperReportsContext;
	/**
	 * May be null; when present it is asked for a virtualizer once per runReport call.
	 */
	private final Supplier<JRVirtualizer> virtualizerSupplier;
	private FillListener fillListener = null;
	private Consumer<String> progressListener = null;
	/**
	 * Stays null until a fill succeeds (or a subclass calls setJasperPrint), and export checks
	 * this.
	 */
	private JasperPrint jasperPrint = null;

	/**
	 * Runs once when the class loads and changes the shared DefaultJasperReportsContext singleton,
	 * so the settings apply to all Jasper use in the JVM. Both "sql" and "SQL" map to the custom
	 * query executer so that either spelling of the query language in a JRXML uses it.
	 */
	static
	{
		DefaultJasperReportsContext defaultContext = DefaultJasperReportsContext.getInstance();
		defaultContext.setProperty("net.sf.jasperreports.extensions.registry.class", NwExtensionsRegistry.class.getName());
		defaultContext.setProperty(HTML_MARKUP_PROCESSOR_FACTORY_KEY, HTML_MARKUP_PROCESSOR_FACTORY_CLASSNAME);
		defaultContext.setProperty("net.sf.jasperreports.query.executer.factory.sql", CustomJdbcQueryExecuterFactory.class.getName());
		defaultContext.setProperty("net.sf.jasperreports.query.executer.factory.SQL", CustomJdbcQueryExecuterFactory.class.getName());
		defaultContext.setProperty("net.sf.jasperreports.text.save.line.breaks", "true");
		defaultContext.setProperty("net.sf.jasperreports.awt.ignore.missing.font", "true");
	}

	/**
	 * @param nwContext the NwContext to run in
	 * @param reportName the name of the top level report to run
	 * @param virtualizerSupplier a Supplier of JRVirtualizer. The supplier should return a Virtualizer for every new report to be run.
	 * May be null
	 */
	public NwReportRunner(@NonNull final NwContext nwContext, 
			@NonNull String reportName,
			@Nullable Supplier<JRVirtualizer> virtualizerSupplier)
	{
		this.nwContext = Objects.requireNonNull(nwContext, "nwContext is required");
		// Lookups of the main report use the escaped name, so the keys in the JRXML map must be in
		// the same escaped form.
		this.reportName = ReportUtilities.escapeJrsInvalidChars(Objects.requireNonNull(reportName, "reportName is required"));
		// Per-runner context with the default as its parent, so values set here are seen by this
		// runner's compile and fill.
		this.jasperReportsContext = new SimpleJasperReportsContext(DefaultJasperReportsContext.getInstance());
		this.virtualizerSupplier = virtualizerSupplier;
	}

	/**
	 * A non-null listener is wrapped in a FillListener that relays page events, and null clears
	 * both. fill reads fillListener when it starts, so this must be called before runReport to
	 * take effect.
	 */
	public void setProgressListener(Consumer<String> progressListener)
	{
		this.progressListener = progressListener;
		if (this.progressListener != null)
		{
			fillListener = new FillListener()
			{
				@Override
				public void pageGenerated(JasperPrint jasperPrint, int pageIndex)
				{
					NwReportRunner.this.setProgress("Generated Page " + pageIndex);

				}

				@Override
				public void pageUpdated(JasperPrint jasperPrint, int pageIndex)
				{
				}
			};
		}
		else
		{
			fillListener = null;
		}
	}

	private void setProgress(String progress)
	{
		if (progressListener != null)
		{
			progressListener.accept(progress);
		}
	}

	protected @Nullable FillListener getFillListener()
	{
		return fillListener;
	}

	protected String getReportName()
	{
		return reportName;
	}

	protected NwContext getNwContext()
	{
		return nwContext;
	}

	protected JasperReportsContext getJasperReportsContext()
	{
		return jasperReportsContext;
	}

	/**
	 * Lets a subclass that overrides fill store its result where export will find it.
	 */
	protected void setJasperPrint(JasperPrint jasperPrint)
	{
		this.jasperPrint = jasperPrint;
	}

	/**
	 * reportParams must be mutable. It is changed in place: values are converted and the subreport
	 * map, the user context and possibly a virtualizer are added.
	 */
	public void runReport(Supplier<Map<String, String>> jrxmls, Map<String, Object> reportParams)
	{
		// Compile all jasper reports
		setProgress("Compiling report");
		Map<String, JasperReport> reportMap = compileReports(jrxmls);
		// Remove the main report from the list of sub reports
		JasperReport mainReport = reportMap.remove(this.reportName);

		// convert parameters -- need to know report parameter types to ensure they are compatible with our incoming JSON data
		convertParameters(mainReport, reportParams);
		
		// various report set up
		reportParams.put("__NW_SUBREPORTS", reportMap);
		setProgress("Running report");
		// If they've asked for the NwContext, inject it into the Jasper context
		if (reportParams.containsKey(NW_CONTEXT_PARAM_KEY))
		{
			getJasperReportsContext().setValue(NW_CONTEXT_PARAM_KEY, getNwContext());
		}
		// Always set, so it overwrites any caller value under this key.
		reportParams.put("_rbNwUserCtx", getNwContext());

		if (virtualizerSupplier != null)
		{
			JRVirtualizer virtualizer = virtualizerSupplier.get();
			if (virtualizer != null)
			{
				// A virtualizer supplied by the caller wins, although the supplier is still
				// invoked.
				reportParams.putIfAbsent(JRParameter.REPORT_VIRTUALIZER, virtualizer);
			}
		}

		// Fill/generate/run the report
		fill(mainReport, reportParams);
	}

	/** Sometimes JSON values aren't quite the same as their Java equivalents, so we need to "convert" them into the ones Jasper expects
	 * 
	 * @param report the report whose parameter types are used
	 * @param parameters the incoming parameter values, converted in place
	 */
	private static void convertParameters(JasperReport report, Map<String, Object> parameters)
	{
		// Only parameters declared by the report are visited, so undeclared entries pass through
		// unchanged, and null or absent values are never converted.
		for (JRParameter jrParameter : report.getParameters())
		{
			Class<?> jrParameterClass = jrParameter.getValueClass();
			String jrParameterName = jrParameter.getName();
			
			// we only attempt to convert params that were passed in
			Object paramVal = parameters.get(jrParameterName);
			if (paramVal != null)
			{
				parameters.replace(jrParameterName, NwParameterConverter.convertParameter(jrParameterClass, paramVal));
			}
		}
		
	}

	private Map<String, JasperReport> compileReports(Supplier<Map<String,String>> jrxmls)
	{
		Map<String, JasperReport> reportMap = new HashMap<>();

		// The supplier is called once. The first report that fails to compile aborts the whole run
		// with ERROR_COMPILING_REPORT naming that report, and the reports already compiled are
		// discarded.
		jrxmls.get().forEach((name, jrxml) -> {
			NwServerLogger.debug(() -> "compiling jrxml for report " + name + ": " + jrxml);

			JasperReport jasperReport;
			try
			{
				NwServerLogger.debug(() -> "Loading JasperDesign");
				// The JRXML text is turned into bytes with the platform default charset.
				final JasperDesign jasperDesign = JRXmlLoader.load(new ByteArrayInputStream(jrxml.getBytes()));
				// Every report, main or sub, gets a Map parameter "__NW_SUBREPORTS" if it doesn't
				// declare one, so the subreport map can be passed to any of them.
				if (!jasperDesign.getParametersMap().containsKey("__NW_SUBREPORTS"))
				{
					final JRDesignParameter parameter = new JRDesignParameter();
					parameter.setName("__NW_SUBREPORTS");
					parameter.setValueClassName("java.util.Map");
					jasperDesign.addParameter(parameter);
				}
				
				
				// Replace DATE(...) default values of Date parameters with java.sql.Date constructor expressions
				jasperDesign.getParametersMap().values()
					.stream()
					.filter(jrParameter -> jrParameter instanceof JRDesignParameter && Date.class.equals(jrParameter.getValueClass()))
					.filter(jrParameter -> {
						JRExpression defaultValueExpression = jrParameter.getDefaultValueExpression();
						if (defaultValueExpression != null)
						{
							// Only Date parameters whose default expression text starts with
							// "DATE(" are rewritten, and replace changes every "DATE(" in the
							// text; for example "DATE(x)" becomes "new java.sql.Date(x)".
							return defaultValueExpression.getText().startsWith("DATE(");
						}
							
						return false;
					})
					.forEach((jrParameter) -> {
						JRExpression jrExpression = jrParameter.getDefaultValueExpression();
						// Only design expressions have settable text; other expression types are
						// left as they are.
						if (jrExpression instanceof JRDesignExpression)
						{
							JRDesignExpression expression = (JRDesignExpression)jrExpression;
							String newExpression = expression.getText().replace("DATE(", "new java.sql.Date(");
						
							expression.setText(newExpression);
						}
					})
				;
				
				NwServerLogger.debug(() -> "Getting JasperCompileManager instance");
				// The compile manager is built on this runner's context, so the per-runner and
				// default properties apply.
				final JasperCompileManager compileManager = JasperCompileManager.getInstance(jasperReportsContext);
				NwServerLogger.debug(() -> "Compiling JasperDesign");

				jasperReport = compileManager.compile(jasperDesign);
				NwServerLogger.debug(() -> "Compile JasperDesign complete");
			}
			catch (final JRException | JRRuntimeException ex)
			{
				NwServerLogger.debug(() -> "ERROR compiling jrxml for report " + name + ": " + ex.getMessage(), ex);

				throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_COMPILING_REPORT, name);
			}
			reportMap.putIfAbsent(name, jasperReport);
		});

		return reportMap;
	}

	protected void fill(final JasperReport report, final Map<String, Object> params)
	{
		// Uncached tenant connection, closed by try-with-resources after the fill; the cast
		// requires the JDBC implementation.
		try (NwDbConnection dbConn = NwDbConnection.getUncachedConnection(nwContext, BdmType.TENANT);)
		{
			final Connection conn = ((NwDbJDBCConnection)dbConn).getDbConnection();
			ReportFiller filler = JRFiller.createReportFiller(jasperReportsContext, report);
			if (fillListener != null)
			{
				filler.addFillListener(fillListener);
			}
			// jasperPrint is only replaced when the fill succeeds; on failure it keeps its
			// previous value, which is null for a fresh runner.
			jasperPrint = filler.fill(params, conn);
		}
		catch (final NwException ex)
		{
			// Connection failures and fill failures both surface as ERROR_RUNNING_REPORT for the
			// main report name.
			NwServerLogger.info(() -> "Connection error", ex);
			throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_RUNNING_REPORT, getReportName());
		}
		catch (final JRException ex)
		{
			NwServerLogger.info(() -> "Fill error", ex);
			throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_RUNNING_REPORT, getReportName());
		}
	}

	public void export(final ReportOutputType outputType, final OutputStream out)
	{
		if (jasperPrint == null)
		{
			throw new IllegalStateException("Attempted to export a report that was not successfully executed");
		}
		
		// NWJSON bypasses the Jasper exporters: the JasperPrint is walked with a content listener
		// that writes to a writer over the stream.
		if (outputType == ReportOutputType.NWJSON)
		{
			OutputStreamWriter writer = new OutputStreamWriter(out);
	        JasperPrintProcessor.process(new NwContentExportListener(writer), jasperPrint);
		}
		else
		{
			// The factory binds only the output, so the filled report is set as input here before
			// exporting.
			final JRAbstractExporter exporter = NwReportExporterFactory.getExporter(outputType, out);
			exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
			try
			{
				exporter.exportReport();
			}
			catch (final JRException ex)
			{
				NwServerLogger.debug(() -> "Error exporting", ex);
				throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.EXPORT_FAILED);
			}
		}
	}

}

/*
 * Holds one report app link read from a BSON document. fromDocument maps the keys named by the
 * @NwDataField annotations into the fields. The URL parameters are not read from the document;
 * code in this package sets them afterwards through setUrlParameters.
 */
package net.sysaza.reporting.jrxml;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class NwReportAppLink {

	@NwDataField(key = "dataMappings")
	private List<NwReportDataMapperObject> dataMappings;

	@NwDataField(key = "destination")
	private String destination;

	@NwDataField(key = "form")
	private String form;

	@NwDataField(key = "name")
	private String name;

	@NwDataField(key = "appSetting")
	private String appSetting;

	/**
	 * Not mapped from the document; it stays null until setUrlParameters is called, and
	 * getUrParameters then returns an empty map.
	 */
	private Map<String, Document> urlParameters = null;

	public String getDestination() {
		return destination;
	}

	public String getForm() {
		return form;
	}

	public String getAppSetting() {
		return appSetting;
	}

	public String getName() {
		return name;
	}

	public @Nullable List<NwReportDataMapperObject> getDataMappings() {
		return dataMappings;
	}

	public @NonNull Map<String, Document> getUrParameters() {
		return Objects.requireNonNullElseGet(urlParameters, Collections::emptyMap);
	}

	void setUrlParameters(@NonNull Map<String, Document> urlParameters) {
		this.urlParameters = urlParameters;
	}

	public static NwReportAppLink fromDocument(Document document) {
		try {
			// Turns appSetting into its string form in the caller's document, so that it fits the
			// String field. A present key with a null value would throw here.
			if (document.containsKey("appSetting")) {
                document.put("appSetting", document.get("appSetting").toString());
            }
			return NwDataUtils.documentToObject(NwReportAppLink.class, document, new Object[0]);
		} catch (NwSysDataUtilsException e) {
			throw new NwReportingRuntimeException(ReportingErrorCode.FAILED_TO_DESERIALIZE,
					NwReportAppLink.class.getSimpleName(), document.toJson());
		}		
	}
}

/*
 * Collects the outcome of each object handled by a customization merge into four section documents
 * (merged, skipped, failed and corrupt) and keeps a running count for each. Every section is
 * nested zone, then tenant, then table, then a list of status entries. The add methods read the
 * current zone, tenant and table from the driver at call time, so the driver must already be on
 * the right table before each call. buildReport gathers the counts and sections into one document,
 * and buildNotification renders a short HTML summary of the counts and the driver's status.
 */
package net.sysaza.customization.mergeutility;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.sysaza.utilities.DataUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class CustomizationMergeReport {

	/**
	 * Supplies the current zone, tenant and table for new entries, plus the name, status, draft
	 * and verbose flags shown in both outputs.
	 */
	private CustomizationMergeDriver driver;
	private String fatalMessage;

	/**
	 * Lets a caller pick a section document by constant; each constant holds a getter that is
	 * applied to whichever report is passed in.
	 */
	public enum Section {
		MERGED(CustomizationMergeReport::getMergedObjects),
		FAILED(CustomizationMergeReport::getFailedObjects),
		SKIPPED(CustomizationMergeReport::getSkippedObjects),
		CORRUPT(CustomizationMergeReport::getCorruptObjects);

		private Function<CustomizationMergeReport, Document> get;

		Section(Function<CustomizationMergeReport, Document> get) {
			this.get = get;
		}

		public Document getSection(CustomizationMergeReport report) {
			return get.apply(report);
		}
	}

	/**
	 * The counters count add calls, not distinct names, so recording the same object name twice
	 * adds two entries and raises the count by two.
	 */
	private Document mergedObjects = new Document();
	private int numberMerged = 0;

	private Document skippedObjects = new Document();
	private int numberSkipped = 0;

	private Document failedObjects = new Document();
	private int numberFailed = 0;

	private  Document corruptObjects = new Document();
	private int numberCorrupt = 0;

	CustomizationMergeReport(CustomizationMergeDriver driver) {
		this.driver = driver;
	}

	public Document getFailedObjects() {
		return failedObjects;
	}

	public Document getMergedObjects() {
		return mergedObjects;
	}

	public Document getCorruptObjects() {
		return corruptObjects;
	}

	public Document getSkippedObjects() {
		return skippedObjects;
	}

	public int getNumberMerged() {
		return numberMerged;
	}

	public int getNumberFailed() {
		return numberFailed;
	}

	public int getNumberCorrupt() {
		return numberCorrupt;
	}

	public int getNumberSkipped() {
		return numberSkipped;
	}

	public String getFatalMessage() {
		return fatalMessage;
	}

	void setFatalMessage(String fatalMessage) {
		this.fatalMessage = fatalMessage;
	}

	void addMergedObject(String name, Document object, Document changes) {
		addObjectStatus(mergedObjects, name, object, changes, null);
		numberMerged++;
	}

	void addCorruptObject(String name, Document object, String message) {
		addObjectStatus(corruptObjects, name, object, null, message);
		numberCorrupt++;
	}

	void addSkippedObject(String name, Document object, String message) {
		addObjectStatus(skippedObjects, name, object, null, message);
		numberSkipped++;
	}

	void addFailedObject(String name, Document object, String error) {
		addObjectStatus(failedObjects, name, object, null, error);
		numberFailed++;
	}

	/**
	 * Creates any missing zone document, tenant document and table list with computeIfAbsent
	 * before reading each level back. Each add therefore appends to the list for the driver's
	 * current position, rather than replacing earlier entries.
	 */
	private void addObjectStatus(Document section, String objectName, Document object, Document changes, String message) {
		section.computeIfAbsent(driver.getCurrentZone(), val -> new Document());
		Document zoneDoc = section.getDocument(driver.getCurrentZone());

		zoneDoc.computeIfAbsent(driver.getCurrentTenant(), val -> new Document());
		Document tenantDoc = zoneDoc.getDocument(driver.getCurrentTenant());

		tenantDoc.computeIfAbsent(driver.getCurrentTable(), val -> new ArrayList<>());
		List<Document> tableObjects = DataUtils.getDocList(tenantDoc, driver.getCurrentTable(), new ArrayList<>());

		// Every entry has a Name. Message is added only when it is non-null, and Lifecycle only
		// when the object has a non-empty one.
		Document objectStatus = new Document("Name", objectName);

		if (message != null) {
			objectStatus.put("Message", message);
		}

		String life = DataUtils.getDocString(object, "Lifecycle", "");

		if (!StringUtils.isEmpty(life)) {
			objectStatus.put("Lifecycle", life);
		}

		// Only addMergedObject passes changes, so only merged entries can carry Changes, and only
		// in verbose mode.
		if (driver.isVerbose() && changes != null) {
			objectStatus.put("Changes", changes);
		}

		tableObjects.add(objectStatus);
	}

	/**
	 * Fatal Error appears only when a fatal message is set. Each count is stored under its section
	 * constant's name and is followed by that section's detail document under keys "*" to "****",
	 * in the order merged, corrupt, failed, skipped.
	 */
	public Document buildReport() {
		Document report = new Document();

		if (StringUtils.isNotEmpty(fatalMessage)) {
			report.put("Fatal Error", fatalMessage);
		}

		report.put("Name", driver.getName());
		report.put("Status", driver.getStatus().toString());
		report.put("Draft Mode", driver.isDraftMode());
		report.put("Verbose Mode", driver.isVerbose());

		report.put(Section.MERGED.name(), getNumberMerged());

		report.put("*", getMergedObjects());

		report.put(Section.CORRUPT.name(), getNumberCorrupt());

		report.put("**", getCorruptObjects());

		report.put(Section.FAILED.name(), getNumberFailed());

		report.put("***", getFailedObjects());

		report.put(Section.SKIPPED.name(), getNumberSkipped());

		report.put("****", getSkippedObjects());

		return report;
	}

	/**
	 * Lines end with <br>. The draft and verbose lines appear only when those modes are on, and
	 * the fatal message, when non-empty, sits between two horizontal rules above the counts.
	 */
	public String buildNotification() {
		StringBuilder message = new StringBuilder();
		message.append("Name: ").append(driver.getName()).append("<br>");

		if (driver.isDraftMode()) {
			message.append("Draft Mode: ").append("On").append("<br>");
		}

		if (driver.isVerbose()) {
			message.append("Verbose Mode: ").append("On").append("<br>");
		}

		message.append("<strong>Status: ").append(driver.getStatus().toFormattedString()).append("</strong><br>");
		message.append("<hr width='100%'>");

		if (!StringUtils.isEmpty(getFatalMessage())) {
			message.append(getFatalMessage());
			message.append("<hr width='100%'>");
		}

		message.append("Merged: ").append(getNumberMerged()).append("<br>");
		message.append("Corrupt ").append(getNumberCorrupt()).append("<br>");
		message.append("Skipped: ").append(getNumberSkipped()).append("<br>");
		message.append("Failed: ").append(getNumberFailed()).append("<br>");

		return message.toString();
	}

}

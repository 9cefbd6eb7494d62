package net.sysaza.escalationconfigs;

import java.util.Collections;
import java.util.List;

import net.sysaza.metadata.objects.NwLoadableTenantObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Each record is keyed by its name, so the name field below is required and its key doubles as the
 * unique key.
 */
@NwDataEnabled(table = EscalationConfig.TABLE_NAME, uniqueKey = EscalationConfig.ESCALATION_CONFIG_NAME)
public class EscalationConfig extends NwLoadableTenantObject<EscalationConfig> {
	public static final String ESCALATION_CONFIG_NAME = "EscalationConfigName";
	public static final String TABLE_NAME = "EscalationConfig";

	@NwDataField(key = ESCALATION_CONFIG_NAME, type = NwDataFieldType.TEXT, required = true)
	private String name;

	@NwDataField(key = "EscalationConfigDelegate", type = NwDataFieldType.SUBTABLE)
	private List<EscalationConfigDelegate> escalationConfigDelegatesList;

	public String getName() {
		return name;
	}

	public void setName(String escalationConfigName) {
		name = escalationConfigName;
	}

	public List<EscalationConfigDelegate> getEscalationConfigDelegatesList() {
		// The caller gets a read-only view and cannot add or remove delegates; changes to the
		// stored list still show through it. A config without delegates gives an empty list.
		return escalationConfigDelegatesList == null ? Collections.emptyList()
				: Collections.unmodifiableList(escalationConfigDelegatesList);
	}

	/**
	 * The given list is stored as is, not copied, so a caller that keeps it can still change the
	 * delegates.
	 */
	public void setEscalationConfigDelegatesList(List<EscalationConfigDelegate> delegateList) {
		this.escalationConfigDelegatesList = delegateList;
	}
}

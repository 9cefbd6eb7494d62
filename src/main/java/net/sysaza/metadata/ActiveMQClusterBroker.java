/*
 * Data-enabled row of the cluster's broker sub-table. It holds a required broker name and a
 * required endpoint URI, and the endpoint becomes one entry in the cluster's failover URI.
 */
package net.sysaza.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public class ActiveMQClusterBroker {

	@NwDataField(key = "MQClusterBrokerName", type = NwDataFieldType.TEXT, required = true, nullable = false)
	private String name;
	
	@NwDataField(key = "MQClusterBrokerEndpoint", type = NwDataFieldType.TEXT, required = true, nullable = false)
	private String uri;
	
	
	// getters
	
	public String getName() {
		return this.name;
	}
	
	public String getUri() {
		return this.uri;
	}

}

/*
 * Describes one message-broker cluster as a stored record: a unique name, a flag for randomizing
 * the first connection, the name of a secret, and a sub-table of brokers. The static loaders fetch
 * a record by name or by id through the generic loaders of the parent class.
 * generateConnectionPoolConfig combines the broker endpoints and the secret into the settings used
 * to build a connection pool.
 */
package net.sysaza.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sysaza.authentication.SecretManager;
import net.sysaza.managedStructures.activeMQ.NwActiveMQConnectionPoolConfig;
import net.sysaza.metadata.objects.NwLoadableCloudAuthObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled(table = "znwMQClusters", uniqueKey = ActiveMQCluster.NAME_KEY)
public class ActiveMQCluster extends NwLoadableCloudAuthObject<ActiveMQCluster> {

	/**
	 * Field-to-type map, built by reflection over this class's annotated fields.
	 */
	protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(ActiveMQCluster.class);
	public static final String NAME_KEY = "MQClusterName";

	@NwDataField(key = NAME_KEY, type = NwDataFieldType.TEXT, required = true, nullable = false)
	private String name;
	
	@NwDataField(key = "MQClusterRandomizeInitConn", type = NwDataFieldType.TRUEFALSE)
	private boolean randInitConn;
	
	@NwDataField(key = "SecretName", type = NwDataFieldType.TEXT, required = true, nullable = false)
	private String secretName;
	
	/**
	 * Holds the rows of the broker sub-table. It starts as an empty list so that a cluster with no
	 * broker rows still has a list that can be iterated.
	 */
	@NwDataField(key = "znwMQClusterBrokers", type = NwDataFieldType.SUBTABLE)
	private @NonNull List<ActiveMQClusterBroker> brokers = new ArrayList<ActiveMQClusterBroker>();
	
	
	// static load methods
	
	public static ActiveMQCluster loadViaName(@NonNull NwContext context, @NonNull final String name) throws NwException {
		// Passes this class as the type token so that the generic loader of the parent class
		// returns an ActiveMQCluster.
		return ActiveMQCluster.loadViaName(ActiveMQCluster.class, context, name);
	}
	
	public static ActiveMQCluster loadViaNwId(@NonNull NwContext context, @NonNull final String nwId) throws NwException {
		return ActiveMQCluster.loadViaNwId(ActiveMQCluster.class, context, nwId);
	}
	
	// getters
	
	public String getName() {
		return this.name;
	}
	
	public boolean isRandInitConn() {
		return this.randInitConn;
	}
	
	public String getSecretName() {
		return this.secretName;
	}
	
	public List<ActiveMQClusterBroker> getBrokers() {
		// Returns a read-only view, so callers cannot add or remove brokers. The view still
		// reflects the list that backs it.
		return Collections.unmodifiableList(this.brokers);
	}
	
	// other
	
	public NwActiveMQConnectionPoolConfig generateConnectionPoolConfig() throws NwException {
		StringBuilder uri = new StringBuilder();
		uri.append("failover:(");
		for(int i = 0; i < this.brokers.size(); i++) {
			uri.append(this.brokers.get(i).getUri());
			// A comma goes only between endpoints, so the list has no trailing separator.
			if(i < this.brokers.size() - 1)
				uri.append(",");
		}
		uri.append(")");
		uri.append("?randomize=").append(this.randInitConn);
		uri.append("&maxReconnectAttempts=").append("0");
		
		// The named secret supplies both the key and the secret value passed to the pool config.
		SecretManager secret = SecretManager.getSecretManager(this.secretName);
		return new NwActiveMQConnectionPoolConfig(uri.toString(), secret.getSecretKey(), secret.getSecret());
	}

}

/*
 * Returns the given base tenant name unchanged; holds no state.
 */
package net.sysaza.cloudadmin;

public class CloudBaseTenantHandler {

	private CloudBaseTenantHandler() {
		
	}
	
	public static String getBaseTenant(String baseTenant) {		
		return baseTenant;
	}
}

/*
 * Lists the change states a metadata object can be in, each tied to the display string that is
 * stored and read back through the NwData enum hooks.
 */
package net.sysaza.dataaccess.objectlifecycle.workbench;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

@NwDataEnabled
public enum MetadataObjectChangeState {
    
    NEW("New"),
    CHECKED_OUT("Checked out"),
    CHECKED_IN("Checked in"),
    LOCKED("Locked"),
    UNLOCKED("Unlocked"),
    BRANCHED("Branched"),
    MERGED("Merged"),
    CUSTOMIZED("Customized"),
    COPIED("Copied"),
    NA("NA");
    
    final String key;
	
    MetadataObjectChangeState(String key) {
        this.key = key;
    }
    
    public String getKey() {
        return key;
    }
	
    /**
     * Built once from every constant; toMap would throw on a repeated key, so each key must stay
     * distinct.
     */
    private static final Map<String, MetadataObjectChangeState> MAPPING;
    static {
        MAPPING = Arrays.stream(values())
                .collect(Collectors.toMap(MetadataObjectChangeState::getKey, s -> s));
    }    
	
	/**
	 * Returns null for a null key and also for any string that matches no key, such as one in a
	 * different letter case.
	 */
	@NwDataEnumValueOf
	public static MetadataObjectChangeState fromValue(String key) {		
        if (key == null) {
            return null;
        }
        return MAPPING.get(key);
	}

	@Override
	@NwDataEnumValueFrom
	public String toString() {
		return key;
	}
}

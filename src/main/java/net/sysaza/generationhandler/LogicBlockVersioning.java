package net.sysaza.generationhandler;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.generationrules.actiontype.exception.NwAppLBGenerationException;
import net.sysaza.nwcontext.NwContext;

import org.bson.Document;

public class LogicBlockVersioning {

	  
	private static final String NW_GEN_DRIVER_LB_VERSION = "LogicBlockVersion";

    private LogicBlockVersioning() {}

    /**
	 *  LB versioning follows the following rules
	 * 
	 * 1. If the LB version is not present treat the LB version as 2000.1
	 * 2. Versions are compared place by place with the release of the zone, missing zone places count as 0
	 * 3. If a place of the LB version is greater than the zone's, reject
	 * 4. If a place of the LB version is smaller than the zone's, accept
	 * 5. If a place is equal, move on to the next place
     */

    /**
     * Check if the LB version is valid or not.
     * @param nwUserCtx
     * @param logicBlockData
     * @throws net.sysaza.generationrules.actiontype.exception.NwAppLBGenerationException
     */
    protected static void validateLogicBlockVersion(NwContext nwUserCtx, Document logicBlockData) throws NwAppLBGenerationException {
        //Get the server version
        String lbServerVersion = nwUserCtx.getZoneData().getRelease();
        // The server release is parsed first, so a malformed or null zone release fails before the
        // logic block is read or changed.
        List<Integer> lbServerVersionBreakdown = parsedLogicBlockVersion(lbServerVersion);
        
        //Get the LB version
        String lbVersion = logicBlockData.getString(NW_GEN_DRIVER_LB_VERSION);
        if(lbVersion == null) {
            //No version specified, so set it to 2000.1
            lbVersion = "2000.1";
            // This writes the default back into the caller's document, so later readers of
            // logicBlockData see "2000.1" as if it had been set.
            logicBlockData.putIfAbsent(NW_GEN_DRIVER_LB_VERSION, lbVersion);
        }
        List<Integer> lbVersionBreakdown = parsedLogicBlockVersion(lbVersion);
        //We have the LB and Server version breakdown
        //If they don't match, attempt to expand so they match
        if(lbVersionBreakdown.size() > lbServerVersionBreakdown.size()){
            //The LBversion breakdown has more places set, so pad the server with 0s
            for(int i=lbServerVersionBreakdown.size(); i<lbVersionBreakdown.size(); ++i) {
                // Padding only the server list is enough: if the server has more places, the loop
                // stops at the LB length and the extra server places are never compared, so "2024"
                // passes against "2024.1".
                lbServerVersionBreakdown.add(0);
            }
        }
        //Now that the breakdowns are the same size, iterate over each place and compare the numbers
        boolean lbVersionValid = false;
        // The loop stops at the first smaller place. If every place is equal it runs out and the
        // version is accepted; e.g. LB 2024.1 against release 2024.1.0 passes.
        for(int i = 0; i < lbVersionBreakdown.size() && lbVersionValid == false; ++i){
            // Integer comparison, not string: 2024.10 is greater than 2024.9 here.
            if(lbVersionBreakdown.get(i) > lbServerVersionBreakdown.get(i)) {
                //LB version is higher than the server, so not allowed
                throw new NwAppLBGenerationException(NwAppLBGenerationException.ErrorCode.INVALID_LB_VERSION,
                        new String[] {lbVersion, lbServerVersion});
            } else if(lbVersionBreakdown.get(i) < lbServerVersionBreakdown.get(i)) {
                //The LB version is less than server, so the load is allowed
                lbVersionValid = true;
            }
        }
        //If we get to here it's a pass
    }

    /**
     * Parse the LB version format must be digits separated by periods e.g.  : "2024.1.2" 
     * @param lbVersion
     * @return
     * @throws NwAppLBGenerationException
     */
    private static List<Integer> parsedLogicBlockVersion(String lbVersion) throws NwAppLBGenerationException {
        // The pattern allows only digits and single dots, with no sign, spaces or empty places, so
        // split never yields an empty part.
        String lbVersionRegex = "^\\d+(\\.\\d+)*$";
        List<Integer> parsedLbVersion = new ArrayList<>();

        if(lbVersion == null) {
            //Null version, throw
            throw new NwAppLBGenerationException(NwAppLBGenerationException.ErrorCode.LB_VERSION_NULL, new String[0]);
        }
        if(!lbVersion.matches(lbVersionRegex)){
            //Bad version number
            throw new NwAppLBGenerationException(NwAppLBGenerationException.ErrorCode.LB_VERSION_WRONG_FORMAT, 
                    new String[] {lbVersion});
        }
        //This is a valid format, so split it up
    	String[] lbVersionParts = lbVersion.split("\\.");
    	for( int i = 0; i < lbVersionParts.length; i++) {
    		// Leading zeros are dropped, so "2024.01" equals "2024.1". A place too large for an
    		// int makes parseInt throw NumberFormatException, not the format error above.
    		parsedLbVersion.add(Integer.parseInt(lbVersionParts[i]));
    	}
        return parsedLbVersion;
    }

}

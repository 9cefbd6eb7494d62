/*
 * Loads the rule snippet texts named in RulesSnippetEnums from the classpath and fingerprints
 * them. generateRulesSnippets returns a map in enum declaration order, keyed by "br:" names.
 * getLbSnippetHash then concatenates the values in the map's iteration order and returns a
 * lowercase hex SHA-256 digest, so the hash depends on both the snippet text and the order of the
 * map it is given.
 */
package net.sysaza.generationhandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.generationhandler.exception.NwSysRulesSnippetLoaderException;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;

public class RulesSnippetLoader {
    private static final String BR_ORIG = "br:";
    private static final String BR_FILE = "br_";
    /**
     * Utility class, not to be instantiated
     */
    private RulesSnippetLoader() {}

    public static Map<String, String> generateRulesSnippets() throws NwSysRulesSnippetLoaderException {
        // Resources are looked up through the current thread's context class loader, so the
        // snippets must be visible to that loader when this runs.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        
        //Fetch the enum values
        String snippetsFolder = "snippets";
        RulesSnippetEnums.snippetFiles[] resourceFolderFiles = RulesSnippetEnums.snippetFiles.values();
        List<RulesSnippetEnums.snippetFiles> resourceFolderFileNameList = new ArrayList<>();
        Collections.addAll(resourceFolderFileNameList, resourceFolderFiles);
        // Enum natural order is declaration order, so this sort leaves the list as declared;
        // together with the LinkedHashMap it fixes the order of the hash input.
        Collections.sort(resourceFolderFileNameList);

        Map<String, String> rulesSnippetsMap = new LinkedHashMap<>();
                
        for(RulesSnippetEnums.snippetFiles fileEnum : resourceFolderFileNameList) {
            String file = fileEnum.toString();
            InputStream inStream = loader.getResourceAsStream(snippetsFolder + "/" + file);
            if(inStream == null) {
                //Not a valid snippet
                NwServerLogger.fatal("Invalid snippet file: " + file);
                // A single missing file aborts the whole load; no partial map is returned.
                throw new NwSysRulesSnippetLoaderException(NwSysRulesSnippetLoaderException.ErrorCode.INVALID_SNIPPET_FILE, file);
            }
            byte[] docIn;
            try {
                docIn = inStream.readAllBytes();
            } catch (IOException ex) {
                NwServerLogger.fatal("Error reading snippet file: " + file);
                throw new NwSysRulesSnippetLoaderException(NwSysRulesSnippetLoaderException.ErrorCode.BYTE_ERROR, file);
            }

                // Only the first "br_" is replaced, e.g. br_nonleafcalllbdynamic_post becomes
                // br:nonleafcalllbdynamic_post. The bytes are decoded with the JVM default
                // charset.
                rulesSnippetsMap.put(StringUtils.replaceOnce(file, BR_FILE, BR_ORIG), new String(docIn));

        }
        return rulesSnippetsMap;
    }

    /**
     * Computes a SHA-256 hex hash over the snippet contents, concatenated in map order.
     *
     * @param snippetMap
     * @return
     */

    public static String getLbSnippetHash(Map<String, String> snippetMap) throws NwSysRulesSnippetLoaderException {
        MessageDigest digest;

	    try {
        	digest = MessageDigest.getInstance("SHA-256");
    	} catch (NoSuchAlgorithmException nsaEx) {
            throw new NwSysRulesSnippetLoaderException(nsaEx, NwSysRulesSnippetLoaderException.ErrorCode.ERROR_COMPUTING_CHECKSUM);
        }

        // Only values are hashed, not keys, so renaming a key alone leaves the hash unchanged. A
        // null value is appended as the text "null", and an empty map hashes zero bytes.
        Iterator<String> snippetMapIterator=snippetMap.keySet().iterator();
        StringBuilder concatenatedSnippetsBuilder = new StringBuilder();
        while(snippetMapIterator.hasNext()) {
            String snippetKey = snippetMapIterator.next();
           concatenatedSnippetsBuilder.append(snippetMap.get(snippetKey));
        }
        String concatenatedSnippets = concatenatedSnippetsBuilder.toString();
        return bytesToHex(digest.digest(concatenatedSnippets.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * This method converts a byte[] array into a string hex Id
     * 
     * @param hash
     * @return
     */
    private static String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xff turns the signed byte into 0 to 255, e.g. byte -1 becomes 255 and
            // prints as "ff".
            String hex = Integer.toHexString(0xff & hash[i]);
            // Single-digit values get a leading zero, e.g. 10 prints as "a" and is written "0a",
            // so the 32-byte SHA-256 digest always yields 64 characters.
            if(hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }
}

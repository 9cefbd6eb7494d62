package net.sysaza.textinterpolation;

import org.bson.Document;

/**
 * A processor for an interpolated value. As well as the value itself, it also receives a Document for any other data
 * provided in the template for that value.
 */
public interface TextInterpolationProcessor {
    /**
     * Processes and returns an interpolated value, together with any JSON data the design provided for that value.
     *
     * @param interpolatedValue interpolated value to transform.
     * @param dataProvided any other data provided interlaced in the REGEX.
     * @return the post-processed interpolated value.
     */
    String process(String interpolatedValue, Document dataProvided);
}

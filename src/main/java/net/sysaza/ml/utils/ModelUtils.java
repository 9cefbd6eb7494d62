package net.sysaza.ml.utils;

import weka.core.Instance;
import weka.core.Instances;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.Remove;

/**
 * This class provides utility methods to be used by different supervised algorithm implementations
 *
 */
public class ModelUtils {

	private ModelUtils() {
	}

	/**
	 * This method provides the index of a Weka Attribute based on the input attribute name
	 *
	 * @param insts     The dataset for which the attribute has to be searched
	 * @param attribute The attribute name
	 * @return Weka Attribute index
	 */
	public static int getAttributeIndex(Instances insts, String attribute) {
		return insts.attribute(attribute).index();

	}

	/**
	 * This method provides index of Weka Instance object based on the input recordId
	 *
	 * @param insts    The dataset for which the instance has to be searched
	 * @param recordId The instance id
	 * @return Weka Instance object index
	 */
	public static int getInstanceIndex(Instances insts, String recordId) {
		// Every dataset passed here must have an "nwId" attribute; its values are compared as
		// strings.
		int attrIndex = getAttributeIndex(insts, "nwId");
		for (int i = 0; i < insts.size(); i++) {
			Instance inst = insts.instance(i);
			if (inst.stringValue(attrIndex).equals(recordId)) {
				return i;
			}
		}
		// -1 means no instance has the given record id; only the first match is ever returned.
		return -1;
	}

	/**
	 * This method provides Weka Instance object based on the input recordId
	 *
	 * @param insts    The dataset for which the instance has to be searched
	 * @param recordId The instance id
	 * @return Weka Instance object
	 */
	public static Instance getInstance(Instances insts, String recordId) {
		int instIndex = getInstanceIndex(insts, recordId);
		// If the record id is not found the index is -1, which the get call rejects rather than
		// returning null.
		return insts.get(instIndex);
	}

	/**
	 * Removes record id attribute from the instances for model evaluation
	 *
	 * @param insts Insances from which record id attribute is to be removed
	 * @return Instances without record id attribute
	 */
	public static Instances removeIdFromInstances(Instances insts) {
		try {
			Remove removeFilter = new Remove();
			// Only the "nwId" attribute is removed; the filter output format is fixed by
			// setInputFormat, which must come before useFilter.
			removeFilter.setAttributeIndicesArray(new int[]{getAttributeIndex(insts, "nwId")});
			removeFilter.setInputFormat(insts);
			insts = Filter.useFilter(insts, removeFilter);
		} catch (Exception ex) {
			// on failure the instances are returned unchanged
		}
		// On any filter error the same instances that were passed in are returned, still
		// containing "nwId".
		return insts;
	}

	/**
	 * This method returns filter attribute range
	 *
	 * @return attribute range string
	 */
	public static String getFilterRange(Instances insts) {
		// Builds a Weka 1-based index list of every attribute except "nwId".
		int idAttrIndex = getAttributeIndex(insts, "nwId");
		StringBuilder range = new StringBuilder();
		for (int i = 0; i < insts.numAttributes(); i++) {
			if (i == idAttrIndex) {
				continue;
			}
			// Weka ranges count from 1, so index i is written as i + 1; with four attributes and
			// "nwId" at index 0 the result is "2,3,4".
			range.append(i + 1).append(",");
		}
		// Drops the trailing comma; if "nwId" is the only attribute the builder is empty and this
		// throws.
		range.deleteCharAt(range.length() - 1);
		return range.toString();
	}
}

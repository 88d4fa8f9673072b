/*
 * Looks up sets of meta data for an object id, filtered by class key and dynamic flag.
 */
package zalmerio.eye.logic;

import java.util.HashSet;

public interface LogicMetaDataManager {
	public HashSet getMetaDatasByXplgObject(String xplgObjectId, String metaDataClassKey, boolean isDynamic);
	public HashSet getMetaDatasByXplgObject(String xplgObjectId, String metaDataClassKey, boolean isDynamic, boolean orderByEnd);
}

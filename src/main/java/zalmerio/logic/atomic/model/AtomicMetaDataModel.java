/*
 * Read-only view of a model's metadata: its keys, each key's property value and a string
 * rendering.
 */
package zalmerio.logic.atomic.model;

import java.util.Collection;

public interface AtomicMetaDataModel
{
	public abstract Collection getKeys();

	public abstract String getProperty( String key );

	public abstract String getMetaDataAsString();

}

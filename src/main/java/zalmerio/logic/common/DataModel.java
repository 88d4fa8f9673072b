package zalmerio.logic.common;

import java.io.Serializable;

/**
 * Data carried by a node; implementations must be Serializable, since this interface extends it.
 */
public interface DataModel extends Serializable{
	
	/**
	 * This method create the key of the data.
	 * If the datamodel have full key in this case the method return the version of the full key
	 * In other case the datamodel most have a other field as part of the key
	 * @return the generated key from the data
	 */
	public String createKey();
	
	/**
	 * 
	 * @return the data of the datamodel as string
	 */
	public String getData();
	
	/**
	 * 
	 * @return the datamodel fields as Object
	 */
	public Object getDataObject();
	
	/**
	 * 
	 * @param dataModel merge the dataModel to this datamodel.
	 */
	public void merge( DataModel dataModel );
}

package zalmerio.logic.sources;

/**
 * This class is responsible for holding the meta-data names of all parameters
 * required to resolve the atomic.
 * 
 */
public class MetaDataParams {
	//data source id, key in the meta-data map
    public final static String DATA_SOURCE_ID = "DS_ID";

}

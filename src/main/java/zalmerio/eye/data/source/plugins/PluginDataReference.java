/*
 * Extends the base data reference with a plugin data source reference string. getKeyParameters
 * writes it as one extra key parameter after the superclass's parameters, and initFromKey reads it
 * back as the next token, so the two methods must stay in step.
 */
package zalmerio.eye.data.source.plugins;

import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSourceReference;

import java.util.StringTokenizer;

import zalmerio.eye.data.source.DataReference;

public class PluginDataReference extends DataReference {

	private static final long serialVersionUID = 4370697690957595843L;
	private DataSourceReference dataSourceReference;
	
	public PluginDataReference(){
		
	}
	
	public PluginDataReference(DataSourceReference dataSourceReference){
		this.dataSourceReference = dataSourceReference;
	}
	
    /**
     * @return key for identification of the potential result.
     */
    protected String getKeyParameters(){
    	StringBuffer result = new StringBuffer(super.getKeyParameters());
    	// A missing reference object or reference string is written as an empty parameter, so the
    	// key always has the same number of parameters.
    	addParameterToKey(result, dataSourceReference != null && dataSourceReference.getReference() != null ? dataSourceReference.getReference() : "");
    	return result.toString();
    }
    
    public void initFromKey(StringTokenizer tokens){
    	super.initFromKey(tokens);
    	// Reads the token that follows the superclass's own tokens; StringTokenizer throws
    	// NoSuchElementException if none remain.
    	String pluginRef = tokens.nextToken();
    	if(pluginRef == null){
    		pluginRef = "";
    	}
    	// Any existing reference object is replaced by a new one that holds only the parsed
    	// string.
    	dataSourceReference = new DataSourceReference();
    	dataSourceReference.setReference(pluginRef);
    }

	public DataSourceReference getDataSourceReference() {
		return dataSourceReference;
	}

	public void setDataSourceReference(DataSourceReference dataSourceReference) {
		this.dataSourceReference = dataSourceReference;
	}
}

/*
 * A MetaData used as a search query: it carries the inherited properties plus an int operator,
 * which is 0 when only properties are given.
 */
package zalmerio.eye.meta;

import java.util.Properties;

public class MetaDataSearchQuery extends MetaData{
	
	public static final String META_DATA_SEARCH_QUERY = "MetaDataSearchQuery";
	public static final String META_DATA_USER_CONTEXT = "MetaDataUserContext";
	
	protected int operator;
	
	public MetaDataSearchQuery(){
	}
	
	public MetaDataSearchQuery(Properties properties){
		this(properties, 0);				
	}
	
	public MetaDataSearchQuery(Properties properties,int operator){
		this();
		this.properties = properties;
		this.operator = operator;		
	}

	public int getOperator() {
		return operator;
	}
	public void setOperator(int operator) {
		this.operator = operator;
	}
	
	
}

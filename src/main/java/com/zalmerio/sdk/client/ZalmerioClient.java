/*
 * Base client: setProperties stores the properties and then calls the init hook, so subclasses can
 * read prop there. Connect and close do nothing by default.
 */
package com.zalmerio.sdk.client;

import java.util.Properties;

public abstract class  ZalmerioClient  {

	protected Properties prop;
	public void setProperties(Properties prop)throws Exception{		
		this.prop = prop;
		init();	
	}	
	
	protected void init() throws Exception{		
	}
	
	public void connect() throws Exception{		
	}
		
	public abstract ZalmerioManagementClient getClientManagement();

	public void close(){
		
	}
}

/*
 * Creates an admin builder for a data-source type by looking up its class name and instantiating
 * it through Configurator.createInstance; the static block registers "file" and "ssh".
 */
package zalmerio.eye.logcollection.admin.builders;

import java.util.HashMap;

import zalmerio.eye.util.Configurator;

public class DSColAdpterBuildersFactory {
	protected static HashMap buildersMap = new HashMap();
	
	static{
		buildersMap.put("file", "zalmerio.eye.logcollection.admin.builders.DefaultDSCollectionAdapterBuilder");
		buildersMap.put("ssh", "zalmerio.eye.logcollection.admin.builders.SshDSCollectionAdapterBuilder");
	}
	

	
	public static DSCollectionAdapterBuilder getBuilderByType(String type){
		String cls = (String)buildersMap.get(type);
		if(cls != null){
			return (DSCollectionAdapterBuilder)Configurator.createInstance(cls);
		}
		// Unknown or null types yield null.
		return null;
	}

}

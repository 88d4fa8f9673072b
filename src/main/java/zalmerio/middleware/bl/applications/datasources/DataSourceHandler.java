/*
 * Converts between a single data-source name string and the core data-sources container, in both
 * directions. A null input gives null either way.
 */
package zalmerio.middleware.bl.applications.datasources;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.util.datasources.ZalmerioDataSource;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

/**
 * Used for convertions between dataSource model and service entity.
 */
public class DataSourceHandler {
	
	/**
	 * Wraps the name in one source with an empty type and adds it with false as the second
	 * argument. Null gives null, but an empty string still yields a one-source container.
	 */
	public static ZalmerioDataSources convertToCoreModel(String model){
		ZalmerioDataSources result = null;
		if(model != null){
			result = new ZalmerioDataSources();
			
			ZalmerioDataSource zalmerioDataSource = new ZalmerioDataSource();
			zalmerioDataSource.setSourceName(model);
			zalmerioDataSource.setSourceType("");
			
			result.addDataSource(zalmerioDataSource, false);
		}
		
		return result;
	}
	
	
	/**
	 * Returns null when the container, the map, or every list is null or empty. Entries are
	 * visited in the map's own order. With A=[x, y] visited before B=[z], the result is z.
	 */
	public static String convertCoreModel(ZalmerioDataSources model){
		String result = null;
		
		if(model != null){
			Map<String,List<ZalmerioDataSource>> dataSourcesMap = model.getRequiredSources();
			if(dataSourcesMap != null){
				// the first source of the last non-empty entry wins
				for(Map.Entry<String,List<ZalmerioDataSource>> entry : dataSourcesMap.entrySet()){
					List<ZalmerioDataSource> dataSources = entry.getValue();
					if(dataSources != null){
						Iterator iterator = dataSources.iterator();
						if(iterator.hasNext()){
							ZalmerioDataSource zalmerioDataSource = (ZalmerioDataSource)iterator.next();
							result = DataSourceHandler.convertCoreModel(zalmerioDataSource);
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Keeps only the source name and drops the type. A null source gives null.
	 */
	public static String convertCoreModel(ZalmerioDataSource model){
		String result = null;
		
		if(model != null){
			result = model.getSourceName();
		}
		
		return result;
	}
}

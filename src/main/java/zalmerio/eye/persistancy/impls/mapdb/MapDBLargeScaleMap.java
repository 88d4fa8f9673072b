/*
 * Map that backs the large scale map with a MapDB-based map built from the parent's init request.
 */
package zalmerio.eye.persistancy.impls.mapdb;

import java.util.Map;

import zalmerio.eye.persistancy.LargeScaleMapInitRequest;
import zalmerio.eye.persistancy.map.XPLGLargeScaleMap;

public class MapDBLargeScaleMap<K, V> extends XPLGLargeScaleMap<K, V> {

	public MapDBLargeScaleMap(LargeScaleMapInitRequest<K, V> initRequest) {
		super(initRequest);
	}

	@Override
	protected Map<K, V> createLargeScaleMap() {
		try{
			MapDBMapImpl<K, V> map = new MapDBMapImpl<>(this.initRequest);
			return map;
		}catch(Throwable t){
			log.error("Could not init map db map", t);
			return createBasicMap();
		}
	}
}

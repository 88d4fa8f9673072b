package zalmerio.eye.persistancy.map;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import zalmerio.config.Configuration;
import zalmerio.eye.persistancy.Disposable;
import zalmerio.eye.persistancy.LargeScaleMapInitRequest;

/**
 * Conditional large scale map. This class should be used when a map can have dynamic size and we should convert to large scale only in case we exceed some threshold
 * 
 *
 * @param <K> key part
 * @param <V> value part
 */
public abstract class XPLGLargeScaleMap<K,V> implements Map<K,V>, Disposable{

	protected transient Logger log = Logger.getLogger(this.getClass());
	protected boolean largeScaleEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("largeScaleCollections.enabled", true);
	protected boolean largeScaleMapEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("largeScaleCollections.map.enabled" , true);
	protected int maxSizeBeforePersisting  = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("largeScaleCollections.map.size" , 50000);
	
	protected boolean isInLargeScale = false;
	protected Map<K, V> delegateMap = null;
	
	protected LargeScaleMapInitRequest<K,V> initRequest = null;
	
	/**
	 * Constructor for map
	 * @param initRequest init request value object that wraps all required information for map creation. 
	 */
	public XPLGLargeScaleMap(LargeScaleMapInitRequest<K,V> initRequest){
		this.initRequest = initRequest;
		// A negative configured size skips the min, so the configured value stays in force and any
		// existing map is larger than it, making every non-empty existing map migrate at once.
		if (maxSizeBeforePersisting >= 0){
			/**
			 * use the smaller of the configured maximum size and the one requested by the init request
			 */
			maxSizeBeforePersisting = Math.min(initRequest.getMaxSizeBeforePersisting(), maxSizeBeforePersisting);
		}
		Map<K, V> existingMap = initRequest.getExistingMap();
		// The map starts in large scale only when both switches are on and either the request
		// forces it or the existing map already exceeds the threshold; otherwise it starts in
		// memory, holding a copy of any existing entries.
		if (largeScaleEnabled && largeScaleMapEnabled  && ( initRequest.isForceLargeScale() || 
				( existingMap != null && existingMap.size() > maxSizeBeforePersisting))){
			delegateMap = createLargeScaleMap();
			if (existingMap != null){
				delegateMap.putAll(existingMap);
			}
			setInLargeScale(true);
		} else {
			delegateMap = createBasicMap();
			if (existingMap != null){
				delegateMap.putAll(existingMap);
			}
		}
	}

	/**
	 * Creates map for normal scale (in memory). 
	 * may be overridden in order to create a different in memory map
	 * 
	 * @return map
	 */
	protected Map<K,V> createBasicMap() {
		return new HashMap<K,V>();
	}
	
	/**
	 * should perform large scale map creation. 
	 * 
	 * @return map
	 */
	protected abstract  Map<K,V> createLargeScaleMap();

	/**
	 * Migration needs the current delegate to be a HashMap, so an override of createBasicMap
	 * returning another map type never migrates.
	 */
	private boolean shouldMigrate() {
		return largeScaleEnabled && 
				largeScaleMapEnabled  && !isInLargeScale() && 
				 delegateMap.size() > maxSizeBeforePersisting  && delegateMap instanceof HashMap;
	}
	
	private void migrateToLargeMap(){
		// Checked once without the lock and again inside it, so only one thread builds and fills
		// the large scale map.
		if (shouldMigrate()){
			synchronized (this) {
				if (shouldMigrate()){
					Map<K, V> largeScaleMap = createLargeScaleMap();
					largeScaleMap.putAll(delegateMap);
					delegateMap = largeScaleMap;
					setInLargeScale(true);
				}
			}
		}
	}
	
	@Override
	public int size() {
		return delegateMap.size();
	}
	@Override
	public boolean isEmpty() {
		return delegateMap.isEmpty();
	}
	@Override
	public boolean containsKey(Object key) {
		return delegateMap.containsKey(key);
	}
	@Override
	public boolean containsValue(Object value) {
		return delegateMap.containsValue(value);
	}
	@Override
	public V get(Object key) {
		return delegateMap.get(key);
	}
	@Override
	@Nullable
	public V put(K key, V value) {
		// Migration runs before the insert, so the map holds one entry above the threshold before
		// it switches: with a threshold of 3 the fifth put triggers it.
		migrateToLargeMap();
		return delegateMap.put(key, value);
	}
	@Override
	public V remove(Object key) {
		return delegateMap.remove(key);
	}
	@Override
	public void putAll(@NotNull Map<? extends K, ? extends V> m) {
		// The size check ignores the incoming map, so a large putAll on a small map stays in
		// memory until the next put.
		migrateToLargeMap();
		delegateMap.putAll(m);
	}
	@Override
	public void clear() {
		delegateMap.clear();
	}
	
	@Override
	@NotNull
	public Set<K> keySet() {
		return delegateMap.keySet();
	}
	@Override
	@NotNull
	public Collection<V> values() {
		return delegateMap.values();
	}
	@Override
	@NotNull
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return delegateMap.entrySet();
	}
	@Override
	public boolean equals(Object o) {
		return delegateMap.equals(o);
	}
	@Override
	public int hashCode() {
		return delegateMap.hashCode();
	}

	@Override
	public void dispose() {
		// Only a disposable delegate has anything to release; an in-memory map is left as is.
		if (delegateMap instanceof Disposable){
			((Disposable)delegateMap).dispose();
		}
	}
	
	public boolean isInLargeScale() {
		return isInLargeScale;
	}
	
	public void setInLargeScale(boolean inLargeScale) {
		this.isInLargeScale = inLargeScale;
	}

}

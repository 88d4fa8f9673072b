/*
 * Holds mutable settings for building a large scale map: an optional starting map, a size
 * threshold, a force flag and optional key and value comparators. Callers set values through the
 * setters, or copy all of them from another request with the copy constructor.
 */
package zalmerio.eye.persistancy;

import java.util.Comparator;
import java.util.Map;

/**
 * Base map initialization request with default values used in large scale maps.
 * @param <K> The key type
 * @param <V> The value type
 * @see zalmerio.eye.persistancy.map.XPLGLargeScaleMap
 */
public class LargeScaleMapInitRequest <K, V> {

	/**
	 * The defaults are no existing map, a threshold of -1, not forced and no comparators, and the
	 * no-argument constructor leaves them all in place.
	 */
	protected transient Map<K, V> existingMap = null;
	protected int maxSizeBeforePersisting = -1;
	protected boolean isForceLargeScale = false;
	protected Comparator<K> keyComparator = null;
	protected Comparator<V> valueComparator = null;

	public LargeScaleMapInitRequest(){
	}

	/**
	 * Copies each field through its setter. The existing map is copied by reference, so both
	 * requests share one map object. A null argument keeps all defaults.
	 */
	public LargeScaleMapInitRequest(LargeScaleMapInitRequest<K, V> other){
		if(other != null){
			setForceLargeScale(other.isForceLargeScale());
			setExistingMap(other.getExistingMap());
			setKeyComparator(other.getKeyComparator());
			setValueComparator(other.getValueComparator());
			setMaxSizeBeforePersisting(other.getMaxSizeBeforePersisting());
		}
	}

	public Map<K, V> getExistingMap() {
		return existingMap;
	}

	public void setExistingMap(Map<K, V> existingMap) {
		this.existingMap = existingMap;
	}

	public int getMaxSizeBeforePersisting() {
		return maxSizeBeforePersisting;
	}

	public void setMaxSizeBeforePersisting(int maxSizeBeforePersisting) {
		this.maxSizeBeforePersisting = maxSizeBeforePersisting;
	}

	public boolean isForceLargeScale() {
		return isForceLargeScale;
	}

	public void setForceLargeScale(boolean forceLargeScale) {
		isForceLargeScale = forceLargeScale;
	}

	public Comparator<K> getKeyComparator() {
		return keyComparator;
	}

	public void setKeyComparator(Comparator<K> keyComparator) {
		this.keyComparator = keyComparator;
	}

	public Comparator<V> getValueComparator() {
		return valueComparator;
	}

	public void setValueComparator(Comparator<V> valueComparator) {
		this.valueComparator = valueComparator;
	}
}

package zalmerio.eye.persistancy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.persistancy.impls.mapdb.MapDBLargeScaleList;
import zalmerio.eye.persistancy.impls.mapdb.MapDBLargeScaleMap;
import zalmerio.eye.persistancy.map.LargeScaleMapDBMapInitRequest;

/**
 * The factory class which is in charge in instantiating the preferred large scale collections implementation of the system.
 *
 * Large scale collections can be enabled or disabled based on dedicated properties.
 *
 */
public class XPLGLargeScaleCollectionsFactory {

	/**
	 * A single shared default request, reused for every default list, so it must never be changed.
	 */
	private static final LargeScaleListInitRequest DEFAULT_LARGE_SCALE_LIST_INIT_REQUEST = LargeScaleListInitRequest.builder().build();
	public static final LargeScaleMapDBMapInitRequest DEFAULT_LARGE_SCALE_MAP_INIT_REQUEST = new LargeScaleMapDBMapInitRequest<>();
	/**
	 * Read once at class load; changing these properties later has no effect until restart. Both
	 * the global and the per-type flag must be true.
	 */
	protected static boolean largeScaleEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("largeScaleCollections.enabled", true);
	protected static boolean largeScaleListEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("largeScaleCollections.list.enabled", true);
	protected static boolean largeScaleMapEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("largeScaleCollections.map.enabled", true);

	/**
	 * Create the default implementation for the large scale collections via a default initialization request
	 * @param <E> The generic type for the desired list
	 * @return ArrayList implementation of the desired large scale list or a basic ArrayList if the large scale list is disabled.
	 */
	public static <E> ArrayList<E> createLargeScaleList(){
		if(largeScaleEnabled && largeScaleListEnabled) {
			return createLargeScaleList(DEFAULT_LARGE_SCALE_LIST_INIT_REQUEST);
		}
		return new ArrayList<>();
	}

	/**
	 * Creates a large scale list based on the actual implementation used.
	 * Use the initRequest input to create and customize the desired list.
	 * @param initRequest {@link LargeScaleListInitRequest}
	 * @param <E> The generic type
	 * @return ArrayList of the desired and actual implementation
	 */
	public static <E> ArrayList<E> createLargeScaleList(LargeScaleListInitRequest<E> initRequest){
		// Always builds a MapDB backed list, ignoring the enable flags; only the no-argument
		// overload checks them.
		return new MapDBLargeScaleList<>(initRequest);
	}

	/**
	 * Create the default implementation for the large scale collections via a default initialization request
	 *
	 * @param <K> The key type for the desired map
	 * @param <V> The value type for the desired map
	 * @return Map implementation of the desired large scale map or a basic HashMap if the large scale map is disabled.
	 */
	public static <K, V> Map<K, V> createLargeScaleMap(){
		if(largeScaleEnabled && largeScaleMapEnabled) {
			return createLargeScaleMap(DEFAULT_LARGE_SCALE_MAP_INIT_REQUEST);
		}
		return new HashMap<>();
	}

	/**
	 * Get a large scale map instance
	 *
	 * @param initRequest The large scale map initialization request
	 * @param <K> The key type for the desired map
	 * @param <V> The value type for the desired map
	 *
	 * @return Map implementation of the desired large scale map.
	 */
	public static <K, V> Map<K, V> createLargeScaleMap(LargeScaleMapDBMapInitRequest<K, V> initRequest){
		// Always builds a MapDB backed map, ignoring the enable flags; only the no-argument
		// overload checks them.
		return new MapDBLargeScaleMap<>(initRequest);
	}

}

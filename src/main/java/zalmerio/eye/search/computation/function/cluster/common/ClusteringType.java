/*
 * Maps configured algorithm names to the handler classes that run them, and creates a new handler
 * on demand. ALL names the base handler class and is left out of the set of actual handlers, so
 * callers wanting every algorithm can iterate that set instead. Name lookup falls back to
 * configuration when the input is unknown.
 */
package zalmerio.eye.search.computation.function.cluster.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.cluster.ClusteringHandler;
import zalmerio.eye.search.computation.function.cluster.impl.DBScanClusteringHandler;
import zalmerio.eye.search.computation.function.cluster.impl.FuzzyKMeansClusteringHandler;
import zalmerio.eye.search.computation.function.cluster.impl.KMeansClusteringHandler;
import zalmerio.eye.search.computation.function.cluster.impl.MultiKMeansClusteringHandler;

public enum ClusteringType {
	KMeansPlusPlus("kmeans", KMeansClusteringHandler.class),
	MultiKMeansPlusPlus("multikmeans", MultiKMeansClusteringHandler.class),
	FuzzyKMeans("fuzzy", FuzzyKMeansClusteringHandler.class),
	DBScan("dbscan", DBScanClusteringHandler.class),
	ALL("all", ClusteringHandler.class);

	private static Map<String, ClusteringType> map;
	private static Collection<ClusteringType> allActualHandlers;

	static {
		map = new HashMap<>();
		for(ClusteringType value : ClusteringType.values()) {
			map.put(value.type, value);
		}
		// Collected into a Set, so the four handlers come back in no fixed order.
		allActualHandlers = map.values().stream().filter(clusteringType -> clusteringType != ALL).collect(Collectors.toSet());
	}
	public static ClusteringType fromString(String key) {
		// The check uses the key as given, before lowercasing: fromString("dbscan") returns
		// DBScan, while "DBSCAN" is not a key and so yields the configured algorithm. Only that
		// configured value reaches the lowercased lookup; if it names no type, the result is null.
		if(key == null || ! map.containsKey(key)) {
			key = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.cluster.algo", ALL.type);
		}
		return map.get(key.toLowerCase());
	}
	public static Collection<ClusteringType> getAllActualHandlers() {
		return allActualHandlers;
	}

	private String type;
	private Class<? extends ClusteringHandler> clazz;


	ClusteringType(String type, Class<? extends ClusteringHandler> clazz) {
		this.type = type;
		this.clazz = clazz;
	}

	public Class<? extends ClusteringHandler> getClazz() {
		return clazz;
	}

	public ClusteringHandler getClusteringHandler() throws IllegalAccessException, InstantiationException {
		// Each call builds a fresh instance through the public no-argument constructor, so no two
		// calls return the same handler object; for ALL it instantiates the base class.
		return clazz.newInstance();
	}

}

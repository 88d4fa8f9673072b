/*
 * Names the distance measures a clustering run can use and resolves a name to one of them, using
 * configuration when the name is unknown. Each constant creates its measure once, when the enum
 * loads, so every request and handler that picks the same type uses that one instance.
 */
package zalmerio.eye.search.computation.function.cluster.common;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.ml.distance.CanberraDistance;
import org.apache.commons.math3.ml.distance.ChebyshevDistance;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.apache.commons.math3.ml.distance.EarthMoversDistance;
import org.apache.commons.math3.ml.distance.EuclideanDistance;
import org.apache.commons.math3.ml.distance.ManhattanDistance;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.cluster.impl.distance.KendallsCorrelationDistance;
import zalmerio.eye.search.computation.function.cluster.impl.distance.PearsonsCorrelationDistance;
import zalmerio.eye.search.computation.function.cluster.impl.distance.SpearmansCorrelationDistance;

public enum DistanceType {
	Manhattan("manhattan", new ManhattanDistance()),
	Euclidean("euclidean", new EuclideanDistance()),
	Chebyshev("chebyshev", new ChebyshevDistance()),
	EarthMovers("earthmovers", new EarthMoversDistance()),
	Canberra("canberra", new CanberraDistance()),
	Pearsons("pearson", new PearsonsCorrelationDistance()),
	Spearmans("spearman", new SpearmansCorrelationDistance()),
	Kendalls("kendall", new KendallsCorrelationDistance());

	private final String type;
	private final DistanceMeasure distanceMeasure;

	/**
	 * Keyed by the lowercase names passed to the constructors, and filled in the static block,
	 * which runs only after all constants exist.
	 */
	private static Map<String, DistanceType> map;
	static {
		map = new HashMap<>();
		for(DistanceType value : DistanceType.values()) {
			map.put(value.type, value);
		}
	}
	public static DistanceType fromString(String type) {
		// The lookup is case-sensitive on the argument: "pearson" gives Pearsons, but "Pearson" or
		// null gives the configured distance, which defaults to euclidean and is lowercased before
		// lookup; a configured name that matches no type returns null.
		if(type == null || ! map.containsKey(type)) {
			type = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.cluster.distance", Euclidean.type);
		}
		return map.get(type.toLowerCase());
	}

	DistanceType(String type, DistanceMeasure distanceMeasure) {
		this.type = type;
		this.distanceMeasure = distanceMeasure;
	}

	public String getType() {
		return type;
	}

	public DistanceMeasure getDistanceMeasure() {
		return distanceMeasure;
	}
}

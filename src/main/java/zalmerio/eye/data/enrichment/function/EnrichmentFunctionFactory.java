/*
 * Maps short function names to class names and creates instances through
 * Configurator.createInstance. Input names are "regexp" and "contains"; output names are "simple",
 * "regexp", "map" and "replaceall". The tables are public, static and mutable, and the static
 * block fills them once, so callers can add or replace entries at run time. Lookup is
 * case-sensitive.
 */
package zalmerio.eye.data.enrichment.function;

import java.util.HashMap;

import zalmerio.eye.util.Configurator;

public class EnrichmentFunctionFactory {

	public static HashMap<String, String> functionsInputClasses = new HashMap<String, String>();
	public static HashMap<String, String> functionsOutputClasses = new HashMap<String, String>();
	static {
		functionsInputClasses.put("regexp", "zalmerio.eye.data.enrichment.function.InputEnrichmentRegexpFunction");
		functionsInputClasses.put("contains", "zalmerio.eye.data.enrichment.function.InputEnrichmentContainsFunction");

		functionsOutputClasses.put("simple", "zalmerio.eye.data.enrichment.function.OutputEnrichmentSimpleFunction");
		functionsOutputClasses.put("regexp", "zalmerio.eye.data.enrichment.function.OutputEnrichmentRegexpFunction");
		functionsOutputClasses.put("map", "zalmerio.eye.data.enrichment.function.OutputEnrichmentMapFunction");
		functionsOutputClasses.put("replaceall", "zalmerio.eye.data.enrichment.function.OutputEnrichmentReplaceAllFunction");
	}

	/**
	 * An unknown or blank key yields null. The factory never calls init, so callers must call
	 * init(options) before using the returned function.
	 */
	public static InputEnrichmentFunction createInputFunction(String key) {
		String classKey = functionsInputClasses.get(key);
		if (classKey == null || classKey.length() <= 0) {
			return null;
		}
		return (InputEnrichmentFunction) Configurator.createInstance(classKey);
	}
	/**
	 * Same rules as the input side; a created object that is not an OutputEnrichmentFunction makes
	 * the cast throw ClassCastException.
	 */
	public static OutputEnrichmentFunction createOutputFunction(String key) {
		String classKey = functionsOutputClasses.get(key);
		if (classKey == null || classKey.length() <= 0) {
			return null;
		}
		return (OutputEnrichmentFunction) Configurator.createInstance(classKey);
	}
}

/*
 * Base for extractors that turn an update request into per-column update results.
 */
package zalmerio.eye.data.util.records;

public abstract class DataPatternExtractor {
	public abstract DataPatternUpdateResult getDataPatternUpdate(DataPatternUpdateRequest updateRequest);
}

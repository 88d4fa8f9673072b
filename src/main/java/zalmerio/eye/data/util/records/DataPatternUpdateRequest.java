package zalmerio.eye.data.util.records;

/**
 * The request a DataPatternExtractor answers with a DataPatternUpdateResult (one column result per
 * column index). Extractors that need more input subclass it.
 */
public class DataPatternUpdateRequest {

	public DataPatternUpdateRequest() {
		
	}
}

/*
 * Per-log answer built by getCompuationLogInfo: the log's cached computation serialization plus,
 * for partial multi-source results, either a rebuilt external function or a multi meta reference
 * still to be read. Every field starts as null, so callers must check each one. The list of
 * several external functions is created only on the first add.
 */
package zalmerio.eye.search.shredder.models.transformers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.computation.SearchComputationSerialiaze;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencyMultiMeta;

public class ExternalSearchComputationTransformerLogInfo {
	
	/**
	 * Set when the per-source function source was not a multi meta and could be rebuilt; it can be
	 * null when no function could be built.
	 */
	protected SearchDataComputationFunction externalFunction = null;
	protected List<SearchDataComputationFunction> multiExternalFunction = null;
	protected SearchComputationSerialiaze computationSer = null;
	/**
	 * Set instead of the external function when the per-source function source is a multi meta,
	 * leaving the read to the caller.
	 */
	protected ShredderReaderPersistencyMultiMeta multiMeta = null;
	
	public SearchDataComputationFunction getExternalFunction() {
		return externalFunction;
	}
	public void setExternalFunction(SearchDataComputationFunction externalFunction) {
		this.externalFunction = externalFunction;
	}
	public SearchComputationSerialiaze getComputationSer() {
		return computationSer;
	}
	public void setComputationSer(SearchComputationSerialiaze computationSer) {
		this.computationSer = computationSer;
	}
	public List<SearchDataComputationFunction> getMultiExternalFunction() {
		return multiExternalFunction;
	}
	public void setMultiExternalFunction(List<SearchDataComputationFunction> multiExternalFunction) {
		this.multiExternalFunction = multiExternalFunction;
	}
	
	/**
	 * Creates the list on first use, so the getter returns null until a function has been added.
	 */
	public void addMultiExternalFunction(SearchDataComputationFunction func) {
		if(multiExternalFunction == null) {
			multiExternalFunction = new ArrayList<>();
		}
		multiExternalFunction.add(func);
	}
	public ShredderReaderPersistencyMultiMeta getMultiMeta() {
		return multiMeta;
	}
	public void setMultiMeta(ShredderReaderPersistencyMultiMeta multiMeta) {
		this.multiMeta = multiMeta;
	}
	
	
}

/*
 * Holds the output of a shredder run: data models keyed by repository key, the consumer references
 * involved, and optional metadata. Results from several runs are combined through mergeDataModels,
 * and the metadata is created lazily by getOrCreateMeta.
 */
package zalmerio.eye.shredder.impl.handler;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.shredder.impl.LogShredderDataConsumerRef;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

public class ShredderDataResults implements Serializable {

	private static final long serialVersionUID = 1452644941181957589L;
	protected ArrayList<LogShredderDataConsumerRef> consumerRefList = new ArrayList<LogShredderDataConsumerRef> ();
	protected Map<String, ShredderDataModel> dataModelsResults = new HashMap<String, ShredderDataModel> ();
	
	protected ShredderDataResultsMeta meta = null;

	public Map<String, ShredderDataModel> getDataModelsResults() {
		return dataModelsResults;
	}

	public void setDataModelsResults(Map<String, ShredderDataModel> dataModelsResults) {
		this.dataModelsResults = dataModelsResults;
	}

	public void addShredderDataModel(String repositoryKey, ShredderDataModel model) { 
		// A model for a key that is already present replaces the earlier one.
		dataModelsResults.put(repositoryKey, model);
	}
	
	public ArrayList<LogShredderDataConsumerRef> getConsumerRefList() {
		return consumerRefList;
	}

	public void setConsumerRefList(ArrayList<LogShredderDataConsumerRef> consumerRefList) {
		this.consumerRefList = consumerRefList;
	}
	
	public void addConsumerRef(LogShredderDataConsumerRef ref) {
		
		// Null references are ignored, so this method never adds null to the list.
		if(ref != null) {
			consumerRefList.add(ref);
		}
	}

	public ShredderDataResultsMeta getMeta() {
		return meta;
	}

	public void setMeta(ShredderDataResultsMeta meta) {
		this.meta = meta;
	}

	/**
	 * Hidden from Jackson, so serializing the object neither exposes an extra property nor creates
	 * meta as a side effect.
	 */
	@JsonIgnore
	public ShredderDataResultsMeta getOrCreateMeta() {
		if(meta == null) {
			meta = new ShredderDataResultsMeta();
		}
		
		return meta;
	}
	
	public void mergeDataModels(ShredderDataResults anotherResult) {
		// For keys present in both maps, anotherResult's model wins; anotherResult's consumer refs
		// and meta are not merged.
		dataModelsResults.putAll(anotherResult.getDataModelsResults());
	}
}

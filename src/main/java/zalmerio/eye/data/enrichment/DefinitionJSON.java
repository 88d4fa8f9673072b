/*
 * Plain bean that the JSON mapper fills from definition.json; its data list holds one entry per
 * CSV file and log-type set.
 */
package zalmerio.eye.data.enrichment;

import java.util.List;

public class DefinitionJSON {
	private List<DefinitionJSONEntry> data;

	public List<DefinitionJSONEntry> getData() {
		return data;
	}

	public void setData(List<DefinitionJSONEntry> data) {
		this.data = data;
	}

	
	
}

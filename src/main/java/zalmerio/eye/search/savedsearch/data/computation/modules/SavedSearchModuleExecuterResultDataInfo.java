/*
 * Serializable base type for the data info attached to a result info, read and written by Jackson
 * as a polymorphic type. The "type" property selects the subclass: "result_log" maps to the
 * final-result data info, and any other or missing value maps to this class. Null and empty fields
 * are left out on write.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import zalmerio.eye.search.savedsearch.data.computation.modules.common.PerisistencyResultInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.finalresults.SavedSearchFinalResultDataInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property="type", visible=true, defaultImpl=SavedSearchModuleExecuterResultDataInfo.class)
@JsonSubTypes(value={
			@JsonSubTypes.Type(name= "result_log", value=SavedSearchFinalResultDataInfo.class),
		})
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SavedSearchModuleExecuterResultDataInfo implements Serializable {

	private static final long serialVersionUID = -8756823419850673415L;
	
	// Because the type property is declared visible, Jackson also sets this field from the JSON on
	// read, so the name that chose the subclass stays available.
	protected String type = null;
		
	protected PerisistencyResultInfo persistencyInfo = null;
	
	public void setType(String type) {
		this.type = type;
	}
	public String getType() {
		return type;
	}
	public PerisistencyResultInfo getPersistencyInfo() {
		return persistencyInfo;
	}
	public void setPersistencyInfo(PerisistencyResultInfo persistencyInfo) {
		this.persistencyInfo = persistencyInfo;
	}

}

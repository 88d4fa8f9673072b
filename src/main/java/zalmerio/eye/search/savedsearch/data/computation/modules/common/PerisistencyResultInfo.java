package zalmerio.eye.search.savedsearch.data.computation.modules.common;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.eye.search.savedsearch.core.write.SavedSearchLogWriterLastRef;

/**
 * Reference to the point a persistence writer reached, kept with a module result so the next run
 * can continue from it. The "type" property selects the writer's own reference class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true, defaultImpl = PerisistencyResultInfo.class)
@JsonSubTypes(value = {
		@JsonSubTypes.Type(name = SavedSearchLogWriterLastRef.TYPE, value = SavedSearchLogWriterLastRef.class),
})
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PerisistencyResultInfo implements Serializable {

	private static final long serialVersionUID = 3154478290021764381L;

	protected String type = null;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}

package zalmerio.eye.search.savedsearch.data.computation.conf;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.eye.search.savedsearch.data.computation.conf.log.SavedSearchModuleLogPersistence;

/**
 * Where a saved-search module writes its output. The "type" property selects the subclass when a
 * module conf is parsed; unknown types stay this base class, whose className may still name the
 * writer to use.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true, defaultImpl = SavedSearchModulePersistence.class)
@JsonSubTypes(value = {
		@JsonSubTypes.Type(name = SavedSearchModuleLogPersistence.TYPE, value = SavedSearchModuleLogPersistence.class),
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class SavedSearchModulePersistence {
    protected String type;
    /**
     * Writer class for this persistence; empty means the built-in writer of the type.
     */
    protected String className;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}

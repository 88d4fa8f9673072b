/*
 * Holds, for each source type, the search source summary shown in the sources panel. The
 * constructor supplies an empty HashMap, which callers can fill through the getter, and the setter
 * can swap it for another map.
 */
package zalmerio.eye.search.ui.cep.drilldown.models;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.middleware.bl.search.pojo.SearchSource;
import zalmerio.middleware.bl.search.pojo.enums.SourceType;

public class CEPNodeSourcesDataModel extends UIDataModel {


    protected Map<SourceType, SearchSource> typeToSearchSource;

    public CEPNodeSourcesDataModel() {
        // Callers such as the sources updater read this map and put entries into it directly, so
        // it must exist before the getter is used.
        typeToSearchSource = new HashMap<>();
    }

    public Map<SourceType, SearchSource> getTypeToSearchSource() {
        return typeToSearchSource;
    }

    public void setTypeToSearchSource(Map<SourceType, SearchSource> typeToSearchSource) {
        this.typeToSearchSource = typeToSearchSource;
    }

}

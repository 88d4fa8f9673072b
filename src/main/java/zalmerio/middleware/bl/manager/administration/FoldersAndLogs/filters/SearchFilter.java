/*
 * Accepts tree nodes whose data has a searchable string field containing the filter text, ignoring
 * case. The searchable field names come from the headers of the model configuration named by
 * modelConfKey and are cached per data class. filterExp and modelConfKey must therefore be set
 * before the first accept call. Null objects and objects that are not tree nodes are rejected, and
 * a failure during the lookup accepts the node.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.commons.Accept;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.configuration.ModelConfiguration;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.commons.util.BEUtil;

public class SearchFilter implements Accept<Object>{

    /**
     * Keyed by the class's toString text, e.g. "class ...FoldersAndLogs"; a null list is cached
     * too when the configuration has no headers.
     */
    protected Map<String, List<String>> objectsToFieldNames = new HashMap<>();
    private String filterExp;
    private String modelConfKey;


    @Override
    public boolean accept(Object object) {
        boolean result = false;
        if(object == null){
            return false;
        }
        if (object instanceof TreeNodeDataModel){
            Object data = ((TreeNodeDataModel)object).getData();
            // Runs outside the try, so a null filterExp throws out of accept; the lowercased text
            // is stored back, so getFilterExp returns lowercase after the first call.
            this.filterExp = this.filterExp.toLowerCase();
            try{
                List<String> fieldsNames = this.objectsToFieldNames.get(data.getClass().toString());
                if(fieldsNames == null){
                    ModelConfiguration modelConf = ModelConfigurationManager.getInstance().getModelConfigurationByKey(this.modelConfKey);
                    Header[] headers = modelConf.getHeaders();
                    if(headers != null){
                        fieldsNames = new ArrayList<String>();
                        for(Header header : headers){
                            if(header.isSearchable()){
                                fieldsNames.add(header.getFieldName());
                            }
                        }
                    }
                    // The cache key ignores modelConfKey, so changing the key later keeps the
                    // field list first found for that class.
                    this.objectsToFieldNames.put(data.getClass().toString(), fieldsNames);
                }
                Map<String, Object> values = BEUtil.getValuesForFieldsNames(fieldsNames, data);
                for(Map.Entry<String, Object> entry : values.entrySet()){
                    Object valueObj = entry.getValue();
                    // Non-string values are skipped, and the OR means one match is enough, e.g.
                    // filter "err" accepts a node whose name is "Error Logs".
                    if(valueObj != null && valueObj instanceof String){
                        String value = (String)valueObj;
                        result |= value.toLowerCase().contains(this.filterExp);
                    }
                }
            }catch(Exception e){
                // Errors inside the try, such as null node data or a null configuration, accept
                // the node instead of hiding it.
                return true;
            }
        }
        return result;
    }


    public String getFilterExp() {
        return filterExp;
    }


    public void setFilterExp(String filterExp) {
        this.filterExp = filterExp;
    }


    public String getModelConfKey() {
        return modelConfKey;
    }


    public void setModelConfKey(String modelConfKey) {
        this.modelConfKey = modelConfKey;
    }
}

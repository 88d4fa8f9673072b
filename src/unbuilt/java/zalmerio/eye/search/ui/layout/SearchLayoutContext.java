/*
 * Applies text substitutions to a layout's widget JSON. Callers register property-to-value pairs,
 * set a layout, then call updateLayoutWithProps. For a StructureLayout, this rewrites each widget
 * in the widgets map with the substituted, re-parsed JSON. Any other layout type is left
 * untouched. Parse failures surface as IOException and are rethrown unchecked.
 */
package zalmerio.eye.search.ui.layout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import zalmerio.middleware.bl.commons.layout.pojo.Layout;
import zalmerio.middleware.bl.commons.layout.pojo.StructureLayout;

public class SearchLayoutContext {

	/**
	 * One static mapper, shared by all instances, parses the rewritten widget text.
	 */
	public static ObjectMapper objectMapper = new ObjectMapper();
	
    protected Layout layout;
    
    /**
     * HashMap order is undefined, so substitutions may chain. With "A"→"B" and "B"→"C", an "A"
     * ends as "B" or "C" depending on iteration order.
     */
    protected Map<String, String> propsForReplacement = new HashMap<String, String>();
    
    public SearchLayoutContext(){
    	
    }
    
    public void addPropForReplacment(String prop, String value){
    	propsForReplacement.put(prop, value);
    }
    
    public void updateLayoutWithProps(){
    	if ( layout instanceof StructureLayout){
    		try {
				updateFromProperties(((StructureLayout)layout).getWidgets());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
    	}
    }
    
    //replaces every property key in each widget's JSON with its value and re-parses the widget
    private void updateFromProperties(Map<String, ObjectNode> widgets) throws IOException{
    	Set<Map.Entry<String, ObjectNode>> entries = widgets.entrySet();
    	for ( Map.Entry<String, ObjectNode> widgetEntry : entries){
    		String jsonString = widgetEntry.getValue().toString();
    		Set<Map.Entry<String, String>> propsEntries = propsForReplacement.entrySet();
    		for ( Map.Entry<String, String> propsEntry : propsEntries){
    			// Plain text replacement matches anywhere in the serialized JSON, including field
    			// names and quoting.
    			jsonString = jsonString.replace(propsEntry.getKey(), propsEntry.getValue());
    		}
    		// The replaced text must still parse as a JSON object; otherwise the cast to
    		// ObjectNode throws.
    		widgetEntry.setValue((ObjectNode)objectMapper.readTree(jsonString));
    	}
    }

	public Layout getLayout() {
		return layout;
	}

	public void setLayout(Layout layout) {
		this.layout = layout;
	}

	public Map<String, String> getPropsForReplacement() {
		return propsForReplacement;
	}

	public void setPropsForReplacement(Map<String, String> propsForReplacement) {
		this.propsForReplacement = propsForReplacement;
	}
    
}

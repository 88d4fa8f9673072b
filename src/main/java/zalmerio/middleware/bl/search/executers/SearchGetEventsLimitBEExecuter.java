/*
 * Returns a copy of the layout's events-limit widget with the current limit marked as selected.
 * The limit value comes from the context's "events-limit-context" component or, when that is
 * absent, from the default property. In the copied widget, each list entry of the first input gets
 * a "selected" flag that is true only where the entry's value equals the limit. The result is null
 * when the value, the layout context, a StructureLayout or the widget is missing.
 */
package zalmerio.middleware.bl.search.executers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.context.SearchUIInputQueryReplaceContext;
import zalmerio.eye.search.ui.layout.SearchLayoutContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.layout.pojo.Layout;
import zalmerio.middleware.bl.commons.layout.pojo.StructureLayout;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SearchGetEventsLimitBEExecuter extends SearchBEExecuter {
    public SearchGetEventsLimitBEExecuter(HttpServletRequest request, SearchConfigWrapper config) {
        super(request, config);
    }

    protected Object executeSearchProcess() throws Exception {
        ObjectNode ret = null;
        String value = null;
        // getSearchContext throws when there is no model, so the null check below only covers a
        // model that returns no context.
        SearchContext context = getSearchContext();
        if (context != null) {
            // The cast assumes the component is a SearchUIInputQueryReplaceContext; any other type
            // throws ClassCastException.
            SearchUIInputQueryReplaceContext limitContext = (SearchUIInputQueryReplaceContext) context
                    .getComponentContext("events-limit-context");
            if (limitContext == null) {
                // The property is split on '#' and its second part is used, e.g. the default
                // "first3000#first 3000" gives value "first 3000". Any split that does not yield
                // exactly two parts leaves value null, and the method then returns null.
                String key = Configuration.getInstance().getPropertiesManager().getProperty("trix.event.limitation.key.default", "first3000#first 3000");
                if (StringUtil.isNotEmpty(key)) {
                    String[] arr = key.split("#");
                    if (arr.length == 2) {
                        value = arr[1]; 
                    }
                }
            } else {
                value = limitContext.getValue();
            }
            SearchLayoutContext layoutContext = context.getLayoutContext();
            if (value != null && layoutContext != null) {
                Layout layout = layoutContext.getLayout();
                if (layout instanceof StructureLayout) {
                    StructureLayout structureLayout = (StructureLayout) layout;
                    Map<String, ObjectNode> widgets = structureLayout.getWidgets();
                    ObjectNode defaultEventsLimitInputsWidgetIdObj = widgets.get("DEFAULT_EVENTS_LIMIT_INPUTS_WIDGET_ID");
                    if (defaultEventsLimitInputsWidgetIdObj != null) {
                        JsonNode inputsNode;
                        ArrayNode inputsArray;
                        
                        // Works on a deep copy, so setting the selected flags never changes the
                        // widget stored in the layout.
                        ret = defaultEventsLimitInputsWidgetIdObj.deepCopy();
                        inputsNode = ret.get("inputs");
                        // Only the first input of the widget is updated; an empty or non-array
                        // "inputs" returns the copy unchanged.
                        if (inputsNode instanceof ArrayNode && (inputsArray = (ArrayNode) inputsNode).size() > 0) {
                            JsonNode limitInput, listEntriesNode;
                            ArrayNode listEntries;
                            limitInput = inputsArray.get(0);
                            listEntriesNode = limitInput.get("listEntries");
                            if (listEntriesNode instanceof ArrayNode) {
                                for (JsonNode listEntry: (listEntries = (ArrayNode) listEntriesNode)) {
                                    ObjectNode listEntryObj = (ObjectNode) listEntry;
                                    // Each entry must be an ObjectNode with a "value" field; a
                                    // missing field makes get return null and throws here. Several
                                    // matching entries are all selected, and no match leaves every
                                    // entry unselected.
                                    listEntryObj.put("selected", value.equals(listEntryObj.get("value").asText()));
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return ret;
    }
}

/*
 * Turns one CEP search-result graph node into a UI node view. createNode starts from the default
 * node and appends a list of entries: label text, capped event count, min time, an optional
 * "others" multi-value list, and click triggers. It also sets colors, icon and tooltip in uiPrefs.
 * The instance keeps startTime between calls: the first node it builds becomes the time baseline
 * and every later node shows its offset from it, so build nodes in display order on a fresh
 * instance per graph. buildNodeTriggers fills the click URL template from the inherited extraData
 * map.
 */
package zalmerio.middleware.bl.graph.view.cep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.graph.pojos.GraphNodeData;
import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.view.common.operation.NotificationTrigger;
import zalmerio.middleware.bl.commons.view.common.operation.URLTrigger;
import zalmerio.middleware.bl.commons.view.graph.data.GraphEntityData;
import zalmerio.middleware.bl.commons.view.graph.data.GraphNodeView;
import zalmerio.middleware.bl.graph.GraphViewUtil;
import zalmerio.middleware.bl.graph.view.DefaultNodeCreator;
import zalmerio.middleware.bl.graph.view.TimeFormatHelper;

public class CepNodeCreator extends DefaultNodeCreator {

    /**
     * Keys read from (and, for BODY, written to) the inherited extraData map.
     */
    public static final String URL_PARAMS = "urlParams";
    public static final String BODY = "body";
    public static final String HTTP_METHOD_TYPE = "httpMethodType";
    public static final String ACTUAL_CEP_VIEW_MODE = "actualCepViewMode";

    /**
     * Baseline minTime for this instance; -1 means no node has been built yet.
     */
    protected long startTime = -1;
    /**
     * Click URL template read from configuration when the instance is created; bracketed
     * placeholders are replaced from the urlParams entry of extraData.
     */
    protected String nodeOnClickTriggerUrl = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.flow.nodeTriggerUrl", "rest/trix/v1.0/search/[xplg_searchId]/cep/[xplg_cepId]/selectedNode");

    @Override
    public GraphNodeView createNode(CreateNodeRequest request) {
        GraphNodeView node = super.createNode(request);
        // Nothing is built when the default node is null, the request has no search node, or
        // currSize is negative.
        if(node == null)
            return null;
        SearchResultGraphNode<?> searchResultGraphNode = request.getSearchResultGraphNode();
        int currSize = request.getCurrSize();

        if(searchResultGraphNode == null || currSize < 0)
            return null;

        GraphNodeData<?> graphNodeData = (GraphNodeData<?>)searchResultGraphNode.getData();
        // create a text data to be used at ui
        GraphEntityData nodeTextData = new GraphEntityData();
        nodeTextData.setType("text");
        String nodeText = graphNodeData.getPropertyValue("value");
        nodeTextData.setValue(nodeText);
        // create a text number(count) data to be used at ui
        GraphEntityData nodeCountData = new GraphEntityData();
        nodeCountData.setType("text");
        String countStr = graphNodeData.getPropertyValue("count");
        try{
            // Counts above 100 display as "100+", for example "250", while "42" stays "42"; a
            // count that fails to parse leaves this entry without a value.
            int nodeCount = Integer.parseInt(countStr);
            if(nodeCount > 100)
                nodeCountData.setValue("100+");
            else
                nodeCountData.setValue(countStr);
        }
        catch(Exception e){}          
        // load min and max time of the node
        GraphEntityData nodeTimeData = new GraphEntityData();
        String nodeTimeDataType = "multitext";
        try{
            // One event (count below 2) gets a single text time; two or more, or an unparsable
            // count, keep "multitext" so the tooltip can show both min and max.
            int count = Integer.parseInt(countStr);
            if(count < 2)
                nodeTimeDataType = "text";
        }
        catch(Exception e){}
        nodeTimeData.setType(nodeTimeDataType);
        // get minTime info
        String minTime = graphNodeData.getPropertyValue("minTime");
        // format min time
        // tooltip=date
        String tooltipMinTime = TimeFormatHelper.formatDateTime(minTime);
        long time = 0;
        // An unparsable minTime leaves time at 0, which then serves as the baseline or gives the
        // delta.
        try{
            time = Long.parseLong(minTime);
        }
        catch(Exception e){}
        // if starttime(min time for all nodes) not decided, set it to
        // the current node's min time
        if (startTime < 0) {
            // For example, a first node with minTime 1000 sets the baseline and shows its own
            // formatted time; a later node with minTime 4000 shows formatDeltaTime(3000).
            startTime = time;
            minTime = TimeFormatHelper.formatTime(minTime);
        } else {
            // delta time
            long delta = time - startTime;
            minTime = TimeFormatHelper.formatDeltaTime(delta);
        }

        // get maxTime info
        String maxTime = graphNodeData.getPropertyValue("maxTime");
        // format max time
        // tooltip=date
        String tooltipMaxTime = TimeFormatHelper.formatDateTime(maxTime);
        // The displayed value holds only the min time (absolute or delta); maxTime appears only in
        // the tooltip.
        List<String> times = StringUtil.convertToNonEmptyStringList(minTime);
        nodeTimeData.setValue(times);
        // Multitext tooltips list the formatted min and max dates, single text tooltips only the
        // min date.
        List<String> tooltipTimes = "multitext".equals(nodeTimeDataType) ? StringUtil.convertToNonEmptyStringList(tooltipMinTime, tooltipMaxTime) : StringUtil.convertToNonEmptyStringList(tooltipMinTime);
        nodeTimeData.setUiPrefs(Map.of("tooltip", tooltipTimes));

        List<String> othersValues = null;
        GraphEntityData nodeOtherMultiValuesData = null;
        // get others values info
        String multiValuesStr = graphNodeData.getPropertyValue("values");
        if(StringUtil.isNotEmpty(multiValuesStr)) {
            // A comma-separated "values" property, such as "a,b,c", marks this node as an
            // aggregated "others" node with those three values.
            String[] multiValues = multiValuesStr.split(",");
            othersValues = Arrays.asList(multiValues);
            // create a text multi value data to be used at ui
            nodeOtherMultiValuesData = new GraphEntityData();
            nodeOtherMultiValuesData.setType("multitext");
            nodeOtherMultiValuesData.setUiPrefs(Map.of("tooltip", othersValues));
        }
        boolean isOtherNode = nodeOtherMultiValuesData != null;
        String iconName = null;
        if(extraData != null)
        {
            // BODY is stored before buildNodeTriggers runs so a POST click trigger can send this
            // node's type and value, or "others" for a group node.
            extraData.put(BODY, Map.of("type", searchResultGraphNode.getType(), "value", isOtherNode ? "others" : nodeText));
            Object actualNodeTypeObj = extraData.get(ACTUAL_CEP_VIEW_MODE);
            if(actualNodeTypeObj != null){
                // The icon comes from the view mode named in extraData; an unknown mode name
                // leaves the icon unset.
                CEPFlowViewMode cepFlowViewMode = CEPFlowViewMode.getCepFlowViewMode(actualNodeTypeObj.toString());
                if (cepFlowViewMode != null) {
                    iconName = cepFlowViewMode.getDetailedIcon();
                }
            }
        }


        //node triggers
        GraphEntityData nodeTriggersData = buildNodeTriggers(extraData);
        //build the final view object, add all info as a list
        List<GraphEntityData> nodeTextDatas = new ArrayList<>();
        nodeTextDatas.add(nodeTextData);
        nodeTextDatas.add(nodeCountData);
        nodeTextDatas.add(nodeTimeData);
        if(isOtherNode) {
            // Group nodes show no count; their size is given by the values list instead.
            nodeCountData.setValue("");
            nodeTextDatas.add(nodeOtherMultiValuesData);
            // set the node type as group
            node.setType("group");
        }

        nodeTextDatas.add(nodeTriggersData);
        node.setData(nodeTextDatas);
        //configure the ui info for the node
        String iconColor = isOtherNode ? GraphViewUtil.OTHERS_ICON_COLOR_TOKEN : GraphViewUtil.ICON_COLOR_TOKENS[currSize % GraphViewUtil.ICON_COLOR_TOKENS.length];
        String textColor = isOtherNode ? GraphViewUtil.OTHERS_TEXT_COLOR_TOKEN : GraphViewUtil.TEXT_COLOR_TOKENS[currSize % GraphViewUtil.TEXT_COLOR_TOKENS.length];
        JSONObject nodeTooltip = new JSONObject();
        // The tooltip describes a group node by its joined values and other nodes by their label;
        // "events" always carries the raw count string.
        nodeTooltip.put("description", isOtherNode ? String.join(",", othersValues) : nodeText);
        nodeTooltip.put("events", countStr);
        Map<String, Object> uiPrefs = new HashMap<>();
        if(iconName != null)
            uiPrefs.put("icon", iconName);
        uiPrefs.put("iconBackground", iconColor);
        uiPrefs.put("tooltip", nodeTooltip);
        uiPrefs.put("color", textColor);
        node.setUiPrefs(uiPrefs);

        return node;
    }

    private GraphEntityData buildNodeTriggers(Map<String, Object> extraData) {
        GraphEntityData triggersData = new GraphEntityData();
        triggersData.setType("triggers");
        String url = nodeOnClickTriggerUrl;
        String httpMethodType = "get";
        Map<String, Object> body = null;
        // Without a urlParams map the template keeps its placeholders and the method stays "get"
        // with no body.
        if (MapUtils.isNotEmpty(extraData) && extraData.get(URL_PARAMS) instanceof Map) {
            Map<String,String> urlParamsMap = (Map<String, String>) extraData.get(URL_PARAMS);
            for(Map.Entry<String,String> entry : urlParamsMap.entrySet()) {
                // Each key is replaced literally wherever it occurs, for example "[xplg_searchId]"
                // with "s1".
                url = url.replace(entry.getKey(), entry.getValue());
            }
            Object requestTypeObject = extraData.get(HTTP_METHOD_TYPE);
            // A non-string method entry is ignored and "get" stays.
            httpMethodType = requestTypeObject instanceof String requestTypeFromData
                ? requestTypeFromData : httpMethodType;
            boolean isPost = "POST".equalsIgnoreCase(httpMethodType);
            // A body is attached only for POST, matched case-insensitively, and only when BODY
            // holds a map.
            if(isPost && MapUtils.isNotEmpty(extraData) && extraData.get(BODY) instanceof Map) {
                body = (Map<String,Object>)extraData.get(BODY);
            }
        }
        // Clicking both calls the URL and raises a "cepNodeClicked" notification.
        NotificationTrigger notificationOnClick = new NotificationTrigger(List.of("cepNodeClicked"));
        URLTrigger triggerOnClick = new URLTrigger(url, body, httpMethodType, notificationOnClick);
        Map<String, Object> triggersMap = Map.of("onClick", triggerOnClick);
        triggersData.setValue(triggersMap);
        return triggersData;
    }

    /**
     * Matches the type reported by CepEdgeCreator.
     */
    @Override
    public String getType() {
        return  "cep";
    }

}

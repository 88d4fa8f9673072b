/*
 * Loads graph chart styles from JSON files under the configured style directory and applies them
 * to nodes and edges being rendered. When a configuration flag allows it, construction walks each
 * log type directory: a defaults folder gives base styles per grouping state, an edges folder
 * gives edge styles, and each other folder holds files whose styles are merged with those defaults
 * and indexed by grouping state, graph type and an optional property name and value. The update
 * methods look these styles up, give nodes, edges and labels style names, and record each named
 * style in a map the caller supplies. reload swaps in a freshly loaded instance.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;
import zalmerio.eye.graph.enums.NodeGroupingState;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureNode;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureProperty;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureStyle;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartEdge;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartNode;
import zalmerio.eye.site.ui.charts.view.data.graph.enums.ShapeType;
import zalmerio.eye.site.ui.charts.view.data.graph.enums.StyleType;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.Border;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.D3GraphChartEdge;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.D3GraphChartNode;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.GridFill;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.GridFillImageStyle;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.GridStyle;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.Label;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.LogTypeStyles;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.NodeStyleInfo;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.Style;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.StylesWrapper;
import zalmerio.eye.site.widgets.data.handler.graph.GraphStructuresManager;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;

public class GraphStylesManager {
    private static final Logger log = Logger.getLogger(GraphStylesManager.class);
    
    public static final String DEFAULTS_DIR_NAME = "defaults";
    public static final String DEFAULT_STYLE_KEY = "@default";
    public static final String DEFAULT_EDGE_STYLE_NAME_ATT = "@default";
    public static final String DEFAULT_SUPPORTED_AGGREGATION_ATT = "@default";

    /**
     * Splits style file names into grouping state and graph type, and property keys into property
     * name and value.
     */
    private static final String JSON_KEY_NAME_SEPARATOR = "@";

    public static final String GROUPED_SEPARATOR = "...";
    public static final String LEAF_SEPARATOR = ",";

    private static final String ICON_LABEL_TEXT = "";
    private static final String EMPTY_LABEL_TEXT = "";
    
    private static final String STYLE_CONFIGURATION_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/graph/style";

    /**
     * Edge styles keyed by the lowercased file name without extension, so a file
     * edges/edge_label.json is found under edge_label.
     */
    private Map<String, Style> edgesStyles = new HashMap<>();
    /**
     * Node styles grouped by log type, where the log type is the name of the directory the files
     * were read from.
     */
    private Map<String, LogTypeStyles> logTypeToStyles = new HashMap<>();

    /**
     * The holder class is initialised on the first getInstance call, so styles are read from disk
     * only when the manager is first used.
     */
    private static class InstanceHolder {
        private static GraphStylesManager instance = new GraphStylesManager();
    }

    public static GraphStylesManager getInstance() {
        return GraphStylesManager.InstanceHolder.instance;
    }
    
    /**
     * Builds a new instance, reading the style files again, and publishes it through the holder;
     * the instance this is called on keeps its old maps.
     */
    public void reload() {
        GraphStylesManager.InstanceHolder.instance = new GraphStylesManager();
    }

    /**
     * If the graph.load.styles property is absent or false, both maps stay empty, so node style
     * lookups return null and edge lookups find nothing.
     */
    private GraphStylesManager() {
        boolean loadGraphStyles = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("graph.load.styles", false);
        if (!loadGraphStyles) {
            return;
        }
        init();
    }

    private void init() {
        // Nothing is loaded when the style directory does not exist.
        File stylesDir = new File(STYLE_CONFIGURATION_PATH);
        if (stylesDir.exists()) {
            // Only the entry named audit is taken as a log type directory.
            File[] logTypeDirs = stylesDir.listFiles((dir, name) -> {
                return name.equals("audit");
            });
            
            // listFiles returns null when the path cannot be listed as a directory.
            if (logTypeDirs == null) {            	
            	log.error("can't load graph styles, no context dir");
            	return;
            }
            
            ObjectMapper mapper = new ObjectMapper();
            JSONParser parser = new JSONParser();
            for (File logTypeDir : logTypeDirs) {
                try {
                    // Defaults are read first because every non-edge style in this log type is
                    // merged with them.
                    Map<String, StylesWrapper> groupingStateToDefaultStylesWrapper = getGroupingStateToDefaultStylesWrapper(logTypeDir, mapper, parser);
                    String logType = logTypeDir.getName();
                    // Everything except the defaults folder is considered; plain files are skipped
                    // by the directory check below.
                    File[] dirsByStyleType = logTypeDir.listFiles((dir, name) -> {
                        return !name.equals(DEFAULTS_DIR_NAME);
                    });

                    for (File dirForStyledType : dirsByStyleType) {
                        if (dirForStyledType.isDirectory()) {
                            if ("edges".equals(dirForStyledType.getName())) {
                                File[] edgesJsons = dirForStyledType.listFiles(new JsonFileFilter());
                                for (File edgesJson : edgesJsons) {
                                    try {
                                        Style edgeStyle = mapper.readValue(edgesJson, Style.class);
                                        // A failing edge file is logged and skipped, so the
                                        // remaining edge files still load.
                                        edgesStyles.put(getFileNameWithoutExtension(edgesJson.getName()).toLowerCase(), edgeStyle);
                                    } catch (IOException e) {
                                        log.error("Failed to load graph edge style", e);
                                    }
                                }
                            } else {
                                loadNonEdgeJsonsStyles(dirForStyledType, mapper, logType, groupingStateToDefaultStylesWrapper);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any failure in one log type directory is logged and loading moves on to the
                    // next directory.
                    log.error("Error while loading graph styles + " + logTypeDir, t);
                }
            }
        }
    }

    /**
     * Returns grouping state name to default styles, empty when there is not exactly one defaults
     * entry or it cannot be listed.
     */
    private Map<String, StylesWrapper> getGroupingStateToDefaultStylesWrapper(File logTypeDir, ObjectMapper mapper, JSONParser parser) {
        Map<String, StylesWrapper> groupingStateToDefaultStylesWrapper = new HashMap<>();
        File[] defaultsDirList = logTypeDir.listFiles((dir, name) -> name.equals(DEFAULTS_DIR_NAME));
        File defaultsDir = null;
        if (defaultsDirList != null && defaultsDirList.length == 1) {
            defaultsDir = defaultsDirList[0];
        }
        if (defaultsDir == null) {
            return groupingStateToDefaultStylesWrapper;
        }

        File[] defaultsFiles = defaultsDir.listFiles();
        if (defaultsFiles == null) {
            return groupingStateToDefaultStylesWrapper;
        }
        // Each file is read without a JSON filter; a file named grouped.json yields key grouped.
        for (File defaultsFile : defaultsFiles) {
            try {
                StylesWrapper defaultStylesWrapper = new StylesWrapper();
                // The top level keys name style types and each value is one style object.
                JSONObject oneLevelObj = (JSONObject) parser.parse(new FileReader(defaultsFile));
                oneLevelObj.keySet().forEach(key -> {
                    StyleType styleType = StyleType.getStyleType((String) key);
                    JSONObject styleAsObj = (JSONObject) oneLevelObj.get(key);
                    try {
                        // The json-simple object is written back to text and read by Jackson,
                        // turning the generic map into a Style; a failure skips only that style
                        // type.
                        String styleAsString = mapper.writeValueAsString(styleAsObj);
                        Style style = mapper.readValue(styleAsString, Style.class);
                        defaultStylesWrapper.addStyle(styleType, style);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
                String groupingState = getFileNameWithoutExtension(defaultsFile.getName());
                groupingStateToDefaultStylesWrapper.put(groupingState, defaultStylesWrapper);
            } catch (ParseException | IOException e) {
                log.error("Failed to load default styles", e);
            }
        }

        return groupingStateToDefaultStylesWrapper;
    }

    /**
     * Registers merged node styles for one log type from every JSON file in the given folder.
     */
    private void loadNonEdgeJsonsStyles(File dir, ObjectMapper mapper, String logType, Map<String, StylesWrapper> groupingStateToDefaultStyles) {
        File[] logTypeStylesFiles = dir.listFiles(new JsonFileFilter());
        if (logTypeStylesFiles == null) {
            return;
        }

        // Several folders may feed one log type, so the holder is created once and reused.
        logTypeToStyles.putIfAbsent(logType, new LogTypeStyles());
        Map<NodeStyleInfo, StylesWrapper> nodeStyleDataToStylesWrapper = logTypeToStyles.get(logType).getNodeStyleInfoToStylesWrapper();

        JSONParser parser = new JSONParser();
        for (File jsonFile : logTypeStylesFiles) {
            try {
                JSONObject oneJsonObj = (JSONObject) parser.parse(new FileReader(jsonFile));
                // Each top level key is either the default key or a property key, and its value
                // maps style type names to style objects.
                oneJsonObj.keySet().forEach(propertyKey -> {
                    JSONObject stylesForOneProperty = (JSONObject) oneJsonObj.get(propertyKey);
                    stylesForOneProperty.keySet().forEach(styleTypeKey -> {
                        JSONObject styleAsObj = (JSONObject) stylesForOneProperty.get(styleTypeKey);
                        try {
                            String styleAsString = mapper.writeValueAsString(styleAsObj);
                            Style overridingStyle = mapper.readValue(styleAsString, Style.class);

                            String actualFileName = getFileNameWithoutExtension(jsonFile.getName());
                            String[] groupingStateStrVsGraphType = actualFileName.split(JSON_KEY_NAME_SEPARATOR);

                            String groupingState = groupingStateStrVsGraphType[0];
                            String graphType = groupingStateStrVsGraphType[1];

                            NodeStyleInfo nodeStyleInfo = new NodeStyleInfo(groupingState, graphType);
                            // A property key such as status@open restricts the style to nodes
                            // whose status property is open; the default key leaves the property
                            // unset.
                            if (!DEFAULT_STYLE_KEY.equals(propertyKey)) {
                                String propertyKeyAsStr = (String) propertyKey;
                                String[] propertyNameVsPropertyValue = propertyKeyAsStr.split(JSON_KEY_NAME_SEPARATOR);
                                nodeStyleInfo.setPropertyName(propertyNameVsPropertyValue[0]);
                                nodeStyleInfo.setPropertyValue(propertyNameVsPropertyValue[1]);
                            }

                            // If no defaults file matched this grouping state the wrapper is null
                            // and the resulting exception is caught below, skipping only this
                            // style type.
                            StylesWrapper defaultStylesWrapper = groupingStateToDefaultStyles.get(groupingState);
                            StyleType styleType = StyleType.getStyleType((String) styleTypeKey);
                            Style defaultStyle = defaultStylesWrapper.getStyle(styleType);
                            // TODO - check if we can move this outside of the loop to increase performance?
                            Class<? extends Style> clazz = styleType.getClazz();
                            // The default and overriding styles are combined into the concrete
                            // class tied to the style type.
                            Style mergedStyle = JSONUtil.mergeTwoObjects(mapper, parser, clazz, defaultStyle, overridingStyle);
                            // Several property keys and style types fill the same wrapper, so it
                            // is created once per distinct key.
                            nodeStyleDataToStylesWrapper.putIfAbsent(nodeStyleInfo, new StylesWrapper());
                            nodeStyleDataToStylesWrapper.get(nodeStyleInfo).addStyle(styleType, mergedStyle);
                        } catch (Throwable t) {
                            log.error("could not load json data from styleTypeKey = " + styleTypeKey + " and json file = " + jsonFile, t);
                        }
                    });
                });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Gives the node a style name and three labels, top, center and bottom in that order, and adds
     * each style it names to allStyles; it returns true in every case.
     */
    public boolean updateNodeWithStylesAndText(D3GraphChartNode d3Node, GraphChartNode node, String logType, Map<String, Style> allStyles) {
        NodeGroupingState groupingState = node.getGroupingState();
        String graphType = node.getType();

        // getting the property name/value for styling
        String propertyNameInUI = null;
        String propertyValueFromUI = null;
        // The graph structure may name one property per grouping state whose values pick a
        // property specific style.
        Map<String, GraphStructureStyle> styles = GraphStructuresManager.getInstance().getGraphStructureNodeStyles(logType, graphType);
        outerloop:
        if (styles != null) {
             GraphStructureStyle style = styles.get(groupingState.getValue());
             if (style != null) {
                 propertyNameInUI = style.getPropertyNameInUI();
                 List<String> propertyValuesFromNode = node.getPropertiesForUI().get(propertyNameInUI);
                 List<String> propertyValuesFromStyleStructure = style.getPropertyValuesInUI();
                 // The first configured value that the node also carries wins, checked in the
                 // configured order.
                 if (CollectionUtils.isNotEmpty(propertyValuesFromNode) && CollectionUtils.isNotEmpty(propertyValuesFromStyleStructure)) {
                     for (String propertyValueFromStyleStructure : propertyValuesFromStyleStructure) {
                         if (propertyValuesFromNode.contains(propertyValueFromStyleStructure)) {
                             propertyValueFromUI = propertyValueFromStyleStructure;
                             // Breaking the labelled if block leaves the search once a value
                             // matched.
                             break outerloop;
                         }
                     }
                 }
             }
        }


        // Graph type is lowercased to match the keys built from lowercase file names; the property
        // part is kept only when both name and value were found.
        NodeStyleInfo nodeStyleInfo = new NodeStyleInfo(groupingState, graphType.toLowerCase());
        if (StringUtil.isNotEmpty(propertyNameInUI) && StringUtil.isNotEmpty(propertyValueFromUI)) {
            nodeStyleInfo.setPropertyName(propertyNameInUI);
            nodeStyleInfo.setPropertyValue(propertyValueFromUI);
        }

        // Returns null when no style matches, and that null is still stored under the style name
        // below.
        Style nodeStyle = getStyle(nodeStyleInfo, StyleType.NODE, logType);
        // The style name comes from grouping state, graph type and style type, plus the property
        // name and value when a property style matched, so nodes with different property styles
        // get different names.
        String nodeStyleName = getStyleName(groupingState, graphType, StyleType.NODE);
        if (StringUtil.isNotEmpty(propertyNameInUI) && StringUtil.isNotEmpty(propertyValueFromUI)) {
            // For a base name grouped_host_node with property status and value open this gives
            // grouped_host_node_status_open; the property part is not lowercased.
            nodeStyleName = String.format("%s_%s_%s", nodeStyleName, propertyNameInUI, propertyValueFromUI);
        }
        d3Node.setStyle(nodeStyleName);
        allStyles.put(nodeStyleName, nodeStyle);

        Style iconStyle = getStyle(nodeStyleInfo, StyleType.ICON, logType);
        Style textStyle = getStyle(nodeStyleInfo, StyleType.TEXT, logType);
        Style numberStyle = getStyle(nodeStyleInfo, StyleType.NUMBER, logType);

        Label topLabel = new Label();
        Label centerLabel = new Label();
        Label bottomLabel = new Label();
        
        // Top level and grouped nodes show the icon on top and the grouped node count in the
        // center.
        if (NodeGroupingState.TOP_LEVEL == groupingState || NodeGroupingState.GROUPED == groupingState) {
            addTextAndStyle(topLabel, iconStyle, ICON_LABEL_TEXT, groupingState, graphType, StyleType.ICON, allStyles);
            addTextAndStyle(centerLabel, numberStyle, String.valueOf(node.getNumOfGroupedNodes()), groupingState, graphType, StyleType.NUMBER, allStyles);
        } else if (NodeGroupingState.LEAF == groupingState) {
            topLabel.setText(EMPTY_LABEL_TEXT);
            topLabel.setStyle(EMPTY_LABEL_TEXT);
            addTextAndStyle(centerLabel, iconStyle, ICON_LABEL_TEXT, groupingState, graphType, StyleType.ICON, allStyles);
        }
        
        // The bottom label always carries the node text and text style.
        addTextAndStyle(bottomLabel, textStyle, getNodeText(node, groupingState, logType), groupingState, graphType, StyleType.TEXT, allStyles);

        d3Node.addLabel(topLabel);
        d3Node.addLabel(centerLabel);
        d3Node.addLabel(bottomLabel);
        return true;
    }

    /**
     * Sets the label text, names the label's style and records the style under that name so the
     * caller's map holds every style referenced.
     */
    private void addTextAndStyle(Label label, Style style, String text, NodeGroupingState groupingState, String graphType, StyleType styleType, Map<String, Style> allStyles){
        label.setText(text);
        String styleName = getStyleName(groupingState, graphType, styleType);
        label.setStyle(styleName);
        allStyles.put(styleName, style);
    }

    /**
     * Joins grouping state value, graph type and style type value with underscores and lowercases
     * the result, so values grouped, Host and node give grouped_host_node.
     */
    public String getStyleName(NodeGroupingState groupingState, String graphType, StyleType styleType) {
        return String.format("%s_%s_%s", groupingState.getValue(), graphType, styleType.getValue()).toLowerCase();
    }

    /**
     * Reads through getInstance, so after reload node lookups use the new instance even when
     * called on an older one.
     */
    private LogTypeStyles getLogTypeStyles(String logType) {
        return getInstance().logTypeToStyles.get(logType);
    }

    /**
     * Returns null when the log type has no styles or no wrapper exists for this exact grouping
     * state, graph type and property combination.
     */
    private Style getStyle(NodeStyleInfo nodeStyleInfo, StyleType styleType, String logType) {
        LogTypeStyles logTypeStyles = getLogTypeStyles(logType);
        if (logTypeStyles == null) {
            return null;
        }
        StylesWrapper stylesWrapper = logTypeStyles.getStylesWrapper(nodeStyleInfo);
        if (stylesWrapper == null) {
            String msg = "no style wrapper for logType = " + logType + ", styleType = " + styleType.getValue() + ", nodeStyleInfo" + nodeStyleInfo;
            System.out.println(msg);
            log.error(msg);
            return null;
        }
        return stylesWrapper.getStyle(styleType);
    }

    /**
     * Top level nodes show the configured display name, others a text built from their properties.
     */
    private String getNodeText(GraphChartNode node, NodeGroupingState groupingState, String logType) {
        GraphStructureNode nodeStructure = GraphStructuresManager.getInstance().getGraphStructureNode(logType, node.getType());
        if (groupingState == NodeGroupingState.TOP_LEVEL) {
            return nodeStructure.getTopLevelDisplayName();
        }
        return getTextFromProperties(node, groupingState, nodeStructure);
    }

    /**
     * Writes each property with a UI name as its capitalised name, a colon and its values, in the
     * iteration order of the structure's property map.
     */
    private String getTextFromProperties(GraphChartNode node, NodeGroupingState groupingState, GraphStructureNode nodeStructure) {
        StringBuilder sb = new StringBuilder();
        Map<String, List<String>> propertiesForUI = node.getPropertiesForUI();

        Map<String, GraphStructureProperty> properties = nodeStructure.getProperties();

        // TODO - here i assume that graph strcuture props are iterated in order of their configuration in conf file. this must be tested!
        properties.forEach((nodePropertyId, nodeProperty) -> {
            String propertyNameInUI = nodeProperty.getPropertyNameInUI();
            if (StringUtil.isEmpty(propertyNameInUI)) {
                return;
            }
            sb.append(StringUtil.capitalizeFirstLetter(propertyNameInUI)).append(": ");
            List<String> propertyValues = propertiesForUI.get(propertyNameInUI);
            // A property with no values keeps its name prefix but gets no values.
            if (CollectionUtils.isEmpty(propertyValues)) {
                return;
            }
            boolean isGroupingState = groupingState == NodeGroupingState.GROUPED;
            // if not grouped, then this will be a leaf node, and in this case we will have only one property at a time
            sb.append(StringUtils.join(propertyValues, isGroupingState ? GROUPED_SEPARATOR : LEAF_SEPARATOR));
        });
        return sb.toString();
    }

    /**
     * Gives the edge one label whose style is the edge_label entry of the edge styles and whose
     * text is the numOfGeids value, then returns true.
     */
    public boolean updateEdgeWithStylesAndText(D3GraphChartEdge d3Edge, String logType, GraphChartEdge edge, Map<String, Style> allStyles) {
        Label label = new Label();
        String edge_label = "edge_label";
        label.setStyle(edge_label);
        // The lookup returns null when no edges/edge_label.json was loaded, and that null is still
        // recorded.
        Style style = edgesStyles.get(edge_label);
        allStyles.put(edge_label, style);
        
        Map<String, Object> data = edge.getData();
        // String.valueOf turns a missing count into the text null.
        label.setText(String.valueOf(data.get("numOfGeids")));
        
        d3Edge.setLabel(label);
        
        Object edgeStyleName = data.get("edgeStyleName");
        // The edge style name is applied only when the data holds it as a String; otherwise the
        // edge keeps whatever style it had.
        if (edgeStyleName instanceof String) {
            d3Edge.setStyle((String) edgeStyleName);
        }
        
        return true;
    }

    /**
     * Copies every loaded edge style into the caller's map, replacing entries with the same names.
     */
    public void loadEdgeStylesIntoMap(Map<String, Style> styles) {
        styles.putAll(edgesStyles);
    }

    /**
     * Cuts at the first dot, so a.b.json gives a, and a name with no dot makes substring throw.
     */
    private String getFileNameWithoutExtension(String name) {
        return name.substring(0, name.indexOf("."));
    }

    private class JsonFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".json");
        }
    }

    /**
     * Builds a fresh white grid style with no border shape on each call, so callers may change the
     * result.
     */
    public GridStyle getDefaultGridStyle() {
        GridStyle gridStyle = new GridStyle();
        gridStyle.setBorder(new Border(ShapeType.NONE, "#ffffff", 0.0, 0.0));
        GridFill fill = new GridFill(new GridFillImageStyle("center"), "#ffffff");
        gridStyle.setFill(fill);
        return gridStyle;
    }

    /**
     * Forces the singleton to be built, which loads the styles when the configuration flag allows
     * it.
     */
    public static void main(String[] args) {
        getInstance();
        System.out.println("");
    }

}

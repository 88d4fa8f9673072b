/*
 * Collects the graph structures that data consumers declare, keyed by log type, and answers
 * lookups on them. The constructor builds everything only when the "graph.writeToDB" property is
 * true, in a fixed order. It first gathers the structures and merges each node and edge over the
 * structure's defaults. It then indexes nodes and edges by graph type, derives node type lists,
 * and builds a UI inputs query and record mask from node properties that carry an input key. Later
 * steps read what earlier steps stored on each wrapper. The public getters find the wrapper by log
 * type. A single instance sits in a lazy holder class, and reload swaps in a freshly built one.
 */
package zalmerio.eye.site.widgets.data.handler.graph;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.consumers.DataConsumerInfo;
import zalmerio.eye.data.consumers.DataConsumerManager;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.graph.pojos.aggregation.GraphStructureAggregation;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructure;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureDefaults;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureEdge;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureEntity;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureNode;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureProperty;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureStyle;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureUIInput;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureWrapper;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;

public class GraphStructuresManager
{
    protected static Logger log = Logger.getLogger(GraphStructuresManager.class);

    /**
     * Holds one wrapper per log type, carrying the structure and every lookup derived from it; it
     * stays empty when graph writing is off, so every lookup by log type then misses.
     */
    private Map<String, GraphStructureWrapper> logTypeToWrapper = new HashMap<>();


    /**
     * Private, so instances come only from InstanceHolder and reload.
     */
    private GraphStructuresManager()
    {
        // An unset property counts as false, so structures load only when it is explicitly
        // enabled.
        boolean writeToGraphDB = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("graph.writeToDB", false);
        if (!writeToGraphDB)
        {
            log.error("Not loading graph structures as graph.writeToDB is false");
            return;
        }

        // The order matters: node types are read from the merged node list set in the previous
        // step, and record masks read the graph-type-to-node map built there too.
        this.extractGraphStructuresFromAllDataConsumers();

        this.updateLogTypeVsGraphTypeToStructure();
        this.updateLogTypeVsNodeTypes();

        this.updateRecordMasks();
    }

    /**
     * Keeps only consumers that are GraphStructure instances; if one log type has several, each
     * put overwrites the last, so only the final one in its list survives. A null map from the
     * consumer manager leaves no structures.
     */
    private void extractGraphStructuresFromAllDataConsumers()
    {
        Map<String, List<DataConsumerInfo>> logTypeVsDataConsumerInfo = DataConsumerManager.getInstance().getLogTypeVsDataConsumerInfo();
        if (logTypeVsDataConsumerInfo != null)
        {
            Set<Map.Entry<String, List<DataConsumerInfo>>> entries = logTypeVsDataConsumerInfo.entrySet();
            for (Map.Entry<String, List<DataConsumerInfo>> entry : entries)
            {
                for (DataConsumerInfo dataConsumerInfo : entry.getValue())
                {
                    if (dataConsumerInfo instanceof GraphStructure)
                    {
                        logTypeToWrapper.put(entry.getKey(), new GraphStructureWrapper((GraphStructure) dataConsumerInfo));
                    }
                }
            }
        }
    }

    private void updateLogTypeVsGraphTypeToStructure()
    {
        try
        {
            // One mapper and parser are created here and shared by every merge of every log type.
            ObjectMapper mapper = new ObjectMapper();
            JSONParser parser = new JSONParser();

            logTypeToWrapper.forEach((logType, wrapper) -> {

                GraphStructure graphStructure = wrapper.getGraphStructure();
                GraphStructureDefaults defaults = graphStructure.getDefaults();

                // Defaults are optional; with no default, entities pass through unmerged.
                GraphStructureNode defaultStructureNode = null;
                GraphStructureEdge defaultStructureEdge = null;
                if (defaults != null)
                {
                    defaultStructureNode = defaults.getNode();
                    defaultStructureEdge = defaults.getEdge();
                }

                List<GraphStructureNode> newNodes = getMergedStructures(graphStructure.getNodes(), defaultStructureNode, GraphStructureNode.class, logType, mapper, parser);
                // Duplicate graph types keep the later entity in the map, e.g. two "host" nodes
                // map to the second, while the merged list still holds both.
                Map<String, GraphStructureNode> graphTypeToGraphStructureNode = newNodes.stream().collect(Collectors.toMap(GraphStructureEntity::getGraphType, Function.identity(), (oldVal, newVal) -> newVal));
                wrapper.setGraphTypeVsNodeStructure(graphTypeToGraphStructureNode);
                // Replaces the structure's own list with the merged one, which drops entities
                // whose merge failed, so getGraphStructure and later steps see only merged
                // entities.
                graphStructure.setNodes(newNodes);

                List<GraphStructureEdge> newEdges = getMergedStructures(graphStructure.getEdges(), defaultStructureEdge, GraphStructureEdge.class, logType, mapper, parser);
                Map<String, GraphStructureEdge> graphTypeToGraphStructureEdges = newEdges.stream().collect(Collectors.toMap(GraphStructureEntity::getGraphType, Function.identity(), (oldVal, newVal) -> newVal));
                wrapper.setGraphTypeVsEdgeStructure(graphTypeToGraphStructureEdges);
                graphStructure.setEdges(newEdges);
            });
        }
        catch (Throwable t)
        {
            // A Throwable thrown for one log type ends the whole forEach, so log types not yet
            // visited keep no node or edge maps; it is logged, not rethrown.
            log.error("something went wrong while loading node and edge structures", t);
        }
    }

    /**
     * Builds, per log type, the array of node types shown in the UI and the array of all node
     * types, both in node list order and keeping duplicates.
     */
    private void updateLogTypeVsNodeTypes()
    {
        logTypeToWrapper.forEach((logType, wrapper) -> {

            List<GraphStructureNode> graphStructureNodes = wrapper.getGraphStructure().getNodes();

            List<String> onlyUiNodeTypes = new LinkedList<>();
            List<String> allNodeTypes = new LinkedList<>();

            for (GraphStructureNode graphStructureNode : graphStructureNodes)
            {
                // nodes without an explicit includeInUi flag are shown in the UI
                if (graphStructureNode.getIncludeInUi() == null || graphStructureNode.getIncludeInUi())
                    onlyUiNodeTypes.add(graphStructureNode.getGraphType());

                allNodeTypes.add(graphStructureNode.getGraphType());
            }
            wrapper.setOnlyUiNodeTypes(onlyUiNodeTypes.toArray(new String[0]));
            wrapper.setAllNodeTypes(allNodeTypes.toArray(new String[0]));
            // Called only after both arrays are stored on the wrapper.
            wrapper.setTimeNodeSpecified();
        });
    }

    // builds a single query and record mask per log type from all node properties that have a UI input key
    private void updateRecordMasks()
    {
        // Separator placed between the clauses of one log type's query.
        String AND = " AND ";
        logTypeToWrapper.values().forEach(wrapper -> {

            List<String> clauses = new LinkedList<>();
            Map<String, GraphStructureUIInput> inputKeyVsInput = new HashMap<>();
            Map<String, GraphStructureNode> graphTypeVsNodeStructure = wrapper.getGraphTypeVsNodeStructure();
            // Each node property with a non-empty input key becomes one clause and one UI input;
            // clause order follows the iteration order of the node map and of each node's
            // properties.
            graphTypeVsNodeStructure.forEach((graphType, graphStructureNode) -> {

                List<GraphStructureProperty> nodePropertiesWithInputs = graphStructureNode.getProperties()
                        .values()
                        .stream()
                        .filter(graphStructureProperty -> {
                            return StringUtil.isNotEmpty(graphStructureProperty.getInputKey());
                        }).collect(Collectors.toList());

                nodePropertiesWithInputs.stream()
                        .map(nodePropertiesWithInput -> GraphStructureUIInput.of(graphType, nodePropertiesWithInput.getPropertyNameInGraph(), nodePropertiesWithInput.getInputKey()))
                        .forEach(graphStructureUIInput -> {
                            // A repeated input key overwrites the earlier input in the map, yet
                            // both clauses stay in the query.
                            inputKeyVsInput.put(graphStructureUIInput.getInputKey(), graphStructureUIInput);
                            clauses.add(convertUIInputToClause(graphStructureUIInput));
                        });
            });

            wrapper.setInputKeyVsInput(inputKeyVsInput);

            String query = StringUtil.getDelimitedListFromCollection(clauses, "", "", AND);
            wrapper.setUiInputsQuery(query);

            // A parse failure is only printed to standard error; the column names are still read
            // from the parser afterwards.
            QueryFilterParser parser = new QueryFilterParser();
            try
            {
                parser.parseQuery(query);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            String[] columnNamesArr = parser.getColumnNamesArr();

            // The mask gets one column per parsed column name, in the same order, with only the
            // name set.
            RecordMask recordMask = new RecordMask();
            MaskColumn[] maskColumns = new MaskColumn[columnNamesArr.length];
            for (int i = 0; i < columnNamesArr.length; i++)
            {
                String columnName = columnNamesArr[i];
                maskColumns[i] = new MaskColumn();
                maskColumns[i].setName(columnName);
            }
            recordMask.setColumns(maskColumns);

            wrapper.setRecordMask(recordMask);
        });
    }

    /**
     * Joins a graph type to a property name in each clause.
     */
    private String DOT = ".";

    /**
     * E.g. graph type "host", property "ip" and input key "hostIp" give "host.ip = [XI:hostIp]".
     */
    private String convertUIInputToClause(GraphStructureUIInput graphStructureUIInput)
    {
        return graphStructureUIInput.getGraphType() + DOT + graphStructureUIInput.getPropertyNameInGraph() + getXI(graphStructureUIInput.getInputKey());
    }

    /**
     * Wraps the input key in an XI placeholder after an equality sign, e.g. "hostIp" gives " =
     * [XI:hostIp]".
     */
    private String getXI(String inputKey)
    {
        return " = [XI:" + inputKey + "]";
    }


    /**
     * Merges each entity over the default in list order; entities whose merge yields null are
     * logged and left out, so the result can be shorter than the input.
     */
    private <T> List<T> getMergedStructures(List<T> graphEntityStructures, T defaultEntityStructure, Class<T> clazz, String logType, ObjectMapper mapper, JSONParser parser)
    {
        List<T> newEntities = new LinkedList<>();

        for (T graphEntityStructure : graphEntityStructures)
        {
            T structureEntity = mergeStructureWithDefaultOrNew(graphEntityStructure, defaultEntityStructure, clazz, mapper, parser);
            if (structureEntity == null)
            {
                log.error(String.format("error in loading entity structure, logType = [%s], structureEntity = [null], clazz = [%s]", logType, clazz));
                continue;
            }
            newEntities.add(structureEntity);
        }

        return newEntities;
    }

    /**
     * Returns null when the merge throws, which getMergedStructures treats as a failed entity;
     * with no default, the given object itself is returned.
     */
    private <T> T mergeStructureWithDefaultOrNew(T newValue, T defaultValue, Class<T> clazz, ObjectMapper mapper, JSONParser parser)
    {
        T structureObj = null;
        if (defaultValue != null) // a default exists, merge the structure over it
        {
            try
            {
                // The default is passed before the entity, so the merge starts from the default
                // and takes the entity's values over it.
                structureObj = JSONUtil.mergeTwoObjects(mapper, parser, clazz, defaultValue, newValue, false, true);
            }
            catch (Throwable throwable)
            {
                log.error(String.format("can't merge clazz = [%s] structure with it's default", clazz), throwable);
            }
        }
        else // no default, the structure is used as is
        {
            structureObj = newValue;
        }
        return structureObj;
    }

    /**
     * Returns null when the log type or graph type has no node structure.
     */
    public Map<String, GraphStructureStyle> getGraphStructureNodeStyles(String logType, String graphType)
    {
        GraphStructureNode graphStructureNode = getGraphStructureNode(logType, graphType);
        if (graphStructureNode != null)
        {
            return graphStructureNode.getStyles();
        }
        return null;
    }

    /**
     * Returns null when the log type is unknown, its edge map was never built, or the graph type
     * is absent.
     */
    public GraphStructureEdge getGraphStructureEdge(String logType, String graphType)
    {
        GraphStructureWrapper graphStructureWrapper = getGraphStructureWrapper(logType);
        if (graphStructureWrapper == null)
        {
            return null;
        }

        Map<String, GraphStructureEdge> graphTypeToEdgeStructure = graphStructureWrapper.getGraphTypeVsEdgeStructure();
        if (graphTypeToEdgeStructure == null)
        {
            return null;
        }

        return graphTypeToEdgeStructure.get(graphType);
    }

    /**
     * Returns null when the log type is unknown, its node map was never built, or the graph type
     * is absent.
     */
    public GraphStructureNode getGraphStructureNode(String logType, String graphType)
    {
        GraphStructureWrapper graphStructureWrapper = getGraphStructureWrapper(logType);
        if (graphStructureWrapper == null)
        {
            return null;
        }

        Map<String, GraphStructureNode> graphTypeToNodeStructure = graphStructureWrapper.getGraphTypeVsNodeStructure();
        if (graphTypeToNodeStructure == null)
        {
            return null;
        }

        return graphTypeToNodeStructure.get(graphType);
    }

    private GraphStructureAggregation getDefaultLogicalAggregation(String logType, String graphType, boolean isNode)
    {
        Map<String, GraphStructureAggregation> supportedAggregations;
        if (isNode)
        {
            GraphStructureNode graphStructureNode = getGraphStructureNode(logType, graphType);
            supportedAggregations = graphStructureNode.getLogicalAggregations();
        }
        else
        {
            GraphStructureEdge graphStructureEdge = getGraphStructureEdge(logType, graphType);
            supportedAggregations = graphStructureEdge.getLogicalAggregations();
        }
        return supportedAggregations.get("@default");
    }

    public GraphStructureAggregation getDefaultNodeLogicalAggregation(String logType, String graphType)
    {
        return getDefaultLogicalAggregation(logType, graphType, true);
    }

    public GraphStructureAggregation getDefaultEdgeLogicalAggregation(String logType, String graphType)
    {
        return getDefaultLogicalAggregation(logType, graphType, false);
    }

    /**
     * Reads the supported property ids from the default logical aggregation of the node type.
     */
    public String[] getDefaultNodeLogicalSupportedProperiesIds(String logType, String graphType)
    {
        return getDefaultNodeLogicalAggregation(logType, graphType).getSupportedPropertiesIds();
    }

    /**
     * Reads the supported property ids from the default logical aggregation of the edge type.
     */
    public String[] getDefaultEdgeLogiclSupportedPropertiesIds(String logType, String graphType)
    {
        return getDefaultEdgeLogicalAggregation(logType, graphType).getSupportedPropertiesIds();
    }


    /**
     * Same lookup as the logical variant, but over the visual aggregations.
     */
    private GraphStructureAggregation getDefaultVisualAggregation(String logType, String graphType, boolean isNode)
    {
        Map<String, GraphStructureAggregation> supportedAggregations;
        if (isNode)
        {
            GraphStructureNode graphStructureNode = getGraphStructureNode(logType, graphType);
            supportedAggregations = graphStructureNode.getVisualAggregations();
        }
        else
        {
            GraphStructureEdge graphStructureEdge = getGraphStructureEdge(logType, graphType);
            supportedAggregations = graphStructureEdge.getVisualAggregations();
        }
        return supportedAggregations.get("@default");
    }

    public GraphStructureAggregation getDefaultNodeVisualAggregation(String logType, String graphType)
    {
        return getDefaultVisualAggregation(logType, graphType, true);
    }

    public GraphStructureAggregation getDefaultEdgeVisualAggregation(String logType, String graphType)
    {
        return getDefaultVisualAggregation(logType, graphType, false);
    }

    /**
     * Reads the supported property ids from the default visual aggregation of the node type.
     */
    public String[] getDefaultNodeVisualSupportedProperiesIds(String logType, String graphType)
    {
        return getDefaultNodeVisualAggregation(logType, graphType).getSupportedPropertiesIds();
    }

    /**
     * Reads the supported property ids from the default visual aggregation of the edge type.
     */
    public String[] getDefaultEdgeVisualSupportedPropertiesIds(String logType, String graphType)
    {
        return getDefaultEdgeVisualAggregation(logType, graphType).getSupportedPropertiesIds();
    }


    /**
     * The JVM initializes this class on the first getInstance call, so the first manager is built
     * lazily and once, under class initialization locking.
     */
    private static class InstanceHolder
    {
        private static GraphStructuresManager instance = new GraphStructuresManager();
    }

    /**
     * Rebuilds a whole new manager, re-reading the property and the consumers, then replaces the
     * shared instance; callers still holding the old one keep its data.
     */
    public void reload()
    {
        InstanceHolder.instance = new GraphStructuresManager();
    }

    public static GraphStructuresManager getInstance()
    {
        return InstanceHolder.instance;
    }

    public GraphStructure getGraphStructure(String logType)
    {
        GraphStructureWrapper graphStructureWrapper = getGraphStructureWrapper(logType);
        if (graphStructureWrapper == null)
        {
            return null;
        }

        return graphStructureWrapper.getGraphStructure();
    }

    public String getGraphName(String logType)
    {
        GraphStructure graphStructure = getGraphStructure(logType);
        if (graphStructure != null)
        {
            return graphStructure.getGraphName();
        }
        return null;
    }

    /**
     * Returns the map's live key set view, not a copy.
     */
    public Set<String> getAllGraphLogTypes()
    {
        return logTypeToWrapper.keySet();
    }

    /**
     * Defaults to node types shown in the UI only.
     */
    public String[] getGraphNodeTypes(String logType)
    {
        return getGraphNodeTypes(logType, true);
    }

    /**
     * Returns null for an unknown log type; otherwise one of the two arrays stored on the wrapper,
     * not a copy.
     */
    public String[] getGraphNodeTypes(String logType, boolean includeOnlyUiNodes)
    {
        GraphStructureWrapper graphStructureWrapper = getGraphStructureWrapper(logType);
        if (graphStructureWrapper == null)
        {
            return null;
        }

        return includeOnlyUiNodes ? graphStructureWrapper.getOnlyUiNodeTypes() : graphStructureWrapper.getAllNodeTypes();
    }

    public GraphStructureWrapper getGraphStructureWrapper(String logType)
    {
        return logTypeToWrapper.get(logType);
    }

    /**
     * Unknown log types report false.
     */
    public boolean isTimeNodeSpecified(String logType)
    {
        GraphStructureWrapper graphStructureWrapper = getGraphStructureWrapper(logType);
        if (graphStructureWrapper != null)
        {
            return graphStructureWrapper.isTimeNodeSpecified();
        }
        return false;
    }

    /**
     * Returns null for an unknown log type.
     */
    public String getUiInputsQuery(String logType)
    {
        GraphStructureWrapper graphStructureWrapper = getGraphStructureWrapper(logType);
        if (graphStructureWrapper == null)
        {
            return null;
        }

        return graphStructureWrapper.getUiInputsQuery();
    }

    /**
     * Returns null for an unknown log type.
     */
    public RecordMask getRecordMask(String logType)
    {
        GraphStructureWrapper graphStructureWrapper = getGraphStructureWrapper(logType);
        if (graphStructureWrapper== null)
        {
            return null;
        }

        return graphStructureWrapper.getRecordMask();
    }

    /**
     * Only forces the singleton to be built through getInstance, then prints an empty line.
     */
    public static void main(String[] args)
    {
        GraphStructuresManager.getInstance();

        System.out.println("");
    }
}

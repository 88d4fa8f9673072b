/*
 * Turns parsed log records into graph events and writes them in batches to a graph store. init
 * reads the graph structure for the log type and maps each structure property to a record column
 * index. run converts each record into a GraphEventImpl holding nodes, edges and a time, buffers
 * it, and flushes once the buffer reaches a configured size; postRun flushes whatever remains. A
 * flush sorts the buffer by time, splits it into time slots, builds one ZalmerioGraph per slot,
 * and hands the map to ParallelGraphManager. The buffer, column mappings and id generator are
 * per-instance state that init sets up, while the demo counter and geid sequence are static.
 */
package zalmerio.eye.data.consumers;

import com.zalmerio.graph.event.EventEdge;
import com.zalmerio.graph.event.EventEntity;
import com.zalmerio.graph.event.EventNode;
import com.zalmerio.graph.event.GraphEvent;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphEntity;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.TimeRange;
import com.zalmerio.graph.pojos.comms.GraphQueryResponse;
import com.zalmerio.redisgraph.ZalmerioGraph;
import com.zalmerio.redisgraph.ZalmerioGraphEdge;
import com.zalmerio.redisgraph.ZalmerioGraphNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.BooleanUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.consumers.exceptions.DataConsumerException;
import zalmerio.eye.data.consumers.exceptions.DataConsumerNoGraphStructureException;
import zalmerio.eye.data.consumers.exceptions.DataConsumerNoLogTypeException;
import zalmerio.eye.data.consumers.requests.DataConsumerInitRequest;
import zalmerio.eye.data.consumers.requests.DataConsumerPostRunRequest;
import zalmerio.eye.data.consumers.requests.DataConsumerRunRequest;
import zalmerio.eye.data.consumers.responses.DataConsumerResponse;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.graph.BasicEntityIdGenerator;
import zalmerio.eye.graph.EntityIdGenerator;
import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.graph.pojos.graphevent.GraphEdgeImpl;
import zalmerio.eye.graph.pojos.graphevent.GraphEventImpl;
import zalmerio.eye.graph.pojos.graphevent.GraphNodeImpl;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructure;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureEdge;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureNode;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureProperty;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructurePropertyType;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureWrapper;
import zalmerio.eye.site.widgets.data.handler.graph.GraphStructuresManager;
import zalmerio.eye.site.widgets.data.handler.graph.ParallelGraphManager;
import zalmerio.eye.util.Pair;
import zalmerio.eye.util.StringUtil;

public class GraphDataConsumerRunner extends DataConsumerRunner {

    /**
     * Seeds the static numOfEventsToWrite counter and caps how far each slot's graph reaches in
     * createZalmerioGraph when CREATING_DEMO_GRAPH is on.
     */
    public static final int NUMBER_OF_EVENTS_TO_WRITE_TO_DEMO_GRAPH = 30;

    /**
     * These sentinels are checked by reference (==), so only these exact instances mark a failure;
     * a new empty list or an event with id "-1" is not treated as bad.
     */
    public static final GraphEventImpl BAD_EVENT = new GraphEventImpl("-1");
    public static final Pair<Long, List<GraphNodeImpl>> BAD_NODES = Pair.of(null, null);
    public static final List<GraphEdgeImpl> BAD_EDGES = new ArrayList<>();

    /**
     * Filler for USE_NAN properties, "NA" when unconfigured; the locals named defaultValue in init
     * shadow it, but fillProperties reads this static field.
     */
    private static final String defaultValue;

    static {
        defaultValue = Configuration.getInstance().getPropertiesManager().getProperty("graph.default.property.value", "NA");
    }

    /**
     * Public, static and non-final, so it is shared by every runner; it stops run once the demo
     * counter is spent, randomizes the system value and limits graph size.
     */
    public static boolean CREATING_DEMO_GRAPH =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("graph.load.dev.graph", false);

    private int numOfEventsToFlush;

    private long roundTimeSize;
    private boolean useRandomSystem;
    private Random random;

    /**
     * With random systems on, index 0 is chosen with probability 0.4 + 0.6 × 1/6 = 0.5, and each
     * other entry with 0.6 × 1/6 = 0.1.
     */
    private String[] systems = new String[] {"Windows", "Ubuntu", "CentOS", "FreeBSD" , "Fortigate", "ZalmeRio"};

    public static final long ONE_MINUTE = 60 * 1000L;
    public static final long ONE_HOUR = 60 * ONE_MINUTE;
    public static final long DEFAULT_BUCKET_SIZE_MILLI = 5 * ONE_MINUTE;
    public static final long DEFAULT_TIME_TO_ROUND = 5 * ONE_MINUTE;

    /**
     * Static, so the sequence in getNextIncrementalGeid keeps increasing across all runner
     * instances.
     */
    private static final AtomicLong geidSequence = new AtomicLong();


    /**
     * Used only for rounding the time node in getGraphNodes; createZalmerioGraphs uses its own
     * local Calendar.
     */
    private Calendar calendar = null;

    /**
     * Column layout of incoming records; a record is rejected unless its field count equals this
     * array's length.
     */
    private MaskColumn[] maskColumns;

    /**
     * Index into the structure's node list of the node flagged as the time node, or -1 when none
     * is flagged.
     */
    private int timeNodeIndex;

    private boolean isTimeNodeSpecified = false;

    /**
     * Stays at its default 0 when no node is flagged as log-id node, so node 0 is then filled as
     * the log-id node unless it is the time node.
     */
    private int logIdIndex;

    /**
     * Event buffer between flushes; it stays null when init returns early or throws, and run
     * treats null as "do nothing".
     */
    private List<GraphEventImpl> graphEvents;

    private String graphName;
    private GraphStructure graphStructure;

    /**
     * Supplies getAllNodeTypes, whose entries are read by the same index as nodesInfo.
     */
    private GraphStructureWrapper graphStructureWrapper;

    /**
     * Index i in nodesInfo and edgesInfo matches index i in graphStructure.getNodes() and
     * getEdges(); getGraphNodes and getGraphEdges rely on that alignment.
     */
    private List<EntityInfo> nodesInfo;
    private List<EntityInfo> edgesInfo;

    private EntityIdGenerator idGenerator;

    /**
     * Sorted system type names for the log; its first entry is the system value when random
     * systems are off. It stays null if the lookup in init fails.
     */
    private List<String> systemsTypesName;


    {
        // Read once per runner instance, so a configuration change only affects runners created
        // afterwards.
        numOfEventsToFlush = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("graph.num.of.events.to.flush", 1000);
        roundTimeSize = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("graph.round.time.size.milli", DEFAULT_TIME_TO_ROUND);
        useRandomSystem =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("graph.use.random.system", false);
        random = new Random();
    }


    {
        calendar = Calendar.getInstance();
    }

    @Override
    public void init(DataConsumerInitRequest dataConsumerInitRequest) throws DataConsumerException {
        super.init(dataConsumerInitRequest);

        boolean writeToGraphDB = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("graph.writeToDB", false);

        // When graph writing is disabled, init returns early and leaves graphEvents and the
        // structure unset. run and postRun then write nothing.
        if(!writeToGraphDB) {
            return;
        }

        // Throwing here leaves graphEvents null, so later run calls on this runner return success
        // without buffering.
        graphStructureWrapper = GraphStructuresManager.getInstance().getGraphStructureWrapper(logType);
        if (graphStructureWrapper == null) {
            log.error("no such graph structure");
            throw new DataConsumerNoGraphStructureException("no such graph structure for logType = " + logType);
        }

        graphStructure = graphStructureWrapper.getGraphStructure();
        graphName = graphStructure.getGraphName();
        if (graphName == null) {
            log.error("no graph name was supplied");
            throw new DataConsumerException("no graph name was supplied");
        }


        idGenerator = new BasicEntityIdGenerator();

        graphEvents = new LinkedList<>();

        RecordMask recordMask = dataConsumerInitRequest.getRecordMask();
        maskColumns = recordMask.getMaskColumns();

        // Keys are lowercased so structure ftypes match case-insensitively; if two columns share a
        // lowercased name, the later index wins.
        Map<String, Integer> columnNameVsIndex = new HashMap<>();
        for(int i = 0; i < maskColumns.length; ++i) {
            columnNameVsIndex.put(maskColumns[i].getName().toLowerCase(), i);
        }
        List<GraphStructureNode> nodes = graphStructure.getNodes();
        this.nodesInfo = new ArrayList<>(nodes.size());
        for(int i = 0; i < nodes.size(); ++i) {
            GraphStructureNode node = nodes.get(i);
            // The else-if means a node flagged both ways counts only as the time node; with
            // several time nodes, the last one wins.
            if(BooleanUtils.isTrue(node.getTimeNode())) {
                this.timeNodeIndex = i;
                this.isTimeNodeSpecified = true;
            }
            else if(BooleanUtils.isTrue(node.getLogIdNode())) {
                this.logIdIndex = i;
            }
            // Properties are mapped for the time and log-id nodes too, but getGraphNodes never
            // reads them for those indices.
            Collection<GraphStructureProperty> nodeProperties = node.getProperties().values();
            EntityInfo nodeInfo = new EntityInfo();
            for(GraphStructureProperty nodeProperty : nodeProperties) {
                String propertyNameInGraph = nodeProperty.getPropertyNameInGraph();
                String ftype = nodeProperty.getFtype();
                // Column names are lowercased when indexed, so the ftype is lowercased for lookup.
                // An unknown ftype gets a null index, which later marks the entity as bad.
                Integer columnIndex = columnNameVsIndex.get(ftype == null ? null : ftype.toLowerCase());

                GraphStructurePropertyType propertyType = nodeProperty.getPropertyType();
                String defaultValue = nodeProperty.getDefaultValue();
                nodeInfo.addProperty(EntityPropertyInfo.of(propertyNameInGraph, columnIndex, propertyType, defaultValue));
            }
            nodesInfo.add(nodeInfo);
        }

        // Edges have no time or log-id special cases; every edge property is mapped to a column
        // the same way as ordinary node properties.
        List<GraphStructureEdge> edges = graphStructure.getEdges();
        this.edgesInfo = new ArrayList<>(edges.size());
        for(int i = 0; i < edges.size(); ++i) {
            GraphStructureEdge edge = edges.get(i);
            Collection<GraphStructureProperty> edgeProperties = edge.getProperties().values();
            EntityInfo edgeInfo = new EntityInfo();
            for(GraphStructureProperty edgeProperty : edgeProperties) {
                String propertyNameInGraph = edgeProperty.getPropertyNameInGraph();
                String ftype = edgeProperty.getFtype();
                Integer columnIndex = columnNameVsIndex.get(ftype == null ? null : ftype.toLowerCase());
                GraphStructurePropertyType propertyType = edgeProperty.getPropertyType();
                String defaultValue = edgeProperty.getDefaultValue();
                edgeInfo.addProperty(EntityPropertyInfo.of(propertyNameInGraph, columnIndex, propertyType, defaultValue));
            }
            edgesInfo.add(edgeInfo);
        }

        if(!isTimeNodeSpecified) {
            // -1 never equals a loop index, so no node is treated as the time node.
            this.timeNodeIndex = -1;
        }


        // A failed lookup is only logged; init still completes with systemsTypesName left null.
        try {
            LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(this.logId);
            systemsTypesName = lbm.getSystemsTypesName();
            Collections.sort(systemsTypesName);
        }
        catch (Exception e) {
            log.error("Could not get system types for logId = " + logId, e);
        }
    }

    /**
     * Static, so every runner in the JVM draws from one budget; it is decremented for each
     * accepted event even outside demo mode but only checked in demo mode.
     */
    private static AtomicInteger numOfEventsToWrite = new AtomicInteger(NUMBER_OF_EVENTS_TO_WRITE_TO_DEMO_GRAPH);

    @Override
    public DataConsumerResponse run(DataConsumerRunRequest dataConsumerRunRequest) {

        if(graphEvents == null) {
            return DataConsumerResponse.success();
        }

        GraphEventImpl graphEvent = null;

        for(LogRecord rec : dataConsumerRunRequest.getRecords()) {
            graphEvent = createGraphEvent(rec);
            if(graphEvent == BAD_EVENT) {
                continue;
            }
            // The check comes after the record is converted, and break drops every remaining
            // record of this request once the budget is spent.
            if(CREATING_DEMO_GRAPH && numOfEventsToWrite.get() <= 0) {
                break;
            }
            graphEvents.add(graphEvent);
            numOfEventsToWrite.decrementAndGet();
        }
        DataConsumerResponse dataConsumerResponse = new DataConsumerResponse(true);
        // The count is taken before any flush, so it includes events left over from earlier runs.
        dataConsumerResponse.setNumOfEvents(graphEvents.size());

        // With the default of 1000, a run that takes the buffer from 990 to 1010 events flushes
        // all 1010 at once.
        if(graphEvents.size() >= numOfEventsToFlush) {
            if(log.isDebugEnabled()) {
                log.debug(String.format("flushing events to graph as number of events [%s] is larger than [%d]", graphEvents.size(), numOfEventsToFlush));
            }
            flushEventsToGraph();
        }

        return dataConsumerResponse;

    }

    @Override
    public DataConsumerResponse postRun(DataConsumerPostRunRequest dataConsumerPostRunRequest) throws DataConsumerNoLogTypeException {

        // Checked before the empty-buffer case, so a runner with writing disabled still throws
        // when logType is null.
        if(logType == null) {
            log.error("no log type specified");
            throw new DataConsumerNoLogTypeException("no log type during postRun for graph consumer");
        }

        // CollectionUtils.isEmpty also covers a null buffer, which is how disabled runners end up
        // returning success here.
        if(CollectionUtils.isEmpty(graphEvents)) {
            log.info("no audit events in the data chunk were found");
            return DataConsumerResponse.success();
        }

        flushEventsToGraph();


        return new DataConsumerResponse(true);
    }


    /**
     * Builds the per-slot graphs and persists them; returns null on any failure.
     */
    private GraphQueryResponse<GraphNode, GraphEdge> flushEventsToGraph() {

        GraphQueryResponse<GraphNode, GraphEdge> parallelPersistResponse = null;

        try {
            Map<TimeRange, Graph<GraphNode, GraphEdge>> rangesVsGraphs = createZalmerioGraphs();
            parallelPersistResponse = ParallelGraphManager.getInstance().persist(graphName, rangesVsGraphs);
            // The buffer is cleared only after persist returns; on any Throwable the events stay
            // buffered and are sent again, with new ones, by the next flush.
            graphEvents.clear();
        }
        catch (Throwable t) {
            log.error("Error flushing graph events to graph db", t);
            parallelPersistResponse = null;
        }
        return parallelPersistResponse;
    }

    // Splits the time-sorted events into time slots and builds one graph per slot
    private Map<TimeRange, Graph<GraphNode, GraphEdge>> createZalmerioGraphs() {

        Map<TimeRange, Graph<GraphNode, GraphEdge>> rangesToGraphs = new HashMap<>();

        if(CollectionUtils.isEmpty(graphEvents)) {
            return rangesToGraphs;
        };

        // Slot splitting below assumes ascending time, so this sort must come first.
        graphEvents.sort(GRAPH_EVENT_COMPARATOR);

        // Read on every flush, unlike the per-instance settings read at construction.
        long timeSlotSize = Configuration.getInstance().getPropertiesManager()
                .getPropertyAsLong("graph.time.bucket.size.in.milli", DEFAULT_BUCKET_SIZE_MILLI);

        int startIndex = 0;
        int endIndex = 0;
        GraphEventImpl graphEvent = graphEvents.get(startIndex);
        Calendar calendar = Calendar.getInstance();
        // The first slot is the range that the earliest event's time falls into.
        TimeRange currTimeSlotRange = GraphUtil.getTimeSlotRange(graphEvent.getTime(), timeSlotSize, calendar);
        int i = 0;
        while(i < graphEvents.size()) {
            graphEvent = graphEvents.get(i);
            // Inner loop advances i while events fall at or before the slot end; endIndex ends on
            // the last such event. Example: times 10:01, 10:03, 10:07 with a slot for 10:01 ending
            // at 10:05 give one graph for indices 0..1, then a new slot computed from 10:07.
            while(graphEvent.getTime() <= currTimeSlotRange.getEndTime()) {
                endIndex = i;
                ++i;
                if(i >= graphEvents.size()) {
                    break;
                }
                graphEvent = graphEvents.get(i);
            }
            Graph<GraphNode, GraphEdge> zalmerioGraph = createZalmerioGraph(startIndex, endIndex);
            // Each slot becomes one graph keyed by its TimeRange; equal ranges would overwrite
            // each other in this map.
            rangesToGraphs.put(currTimeSlotRange, zalmerioGraph);

            startIndex = i;
            endIndex = startIndex;
            if(startIndex >= graphEvents.size()) {
                break;
            }
            graphEvent = graphEvents.get(startIndex);
            currTimeSlotRange = GraphUtil.getTimeSlotRange(graphEvent.getTime(), timeSlotSize, calendar);

        }



        return rangesToGraphs;
    }

    /**
     * Nodes are built before the event because their property values form the GEID, which every
     * edge of the event carries.
     */
    private GraphEventImpl createGraphEvent(LogRecord rec) {
        if(rec == null || rec.isUnparsed()) {
            return BAD_EVENT;
        }
        Object[] allFields = rec.getAllFields();
        if(allFields.length != maskColumns.length) {
            String msg = String.format("number of fields [%d] is not equal to number of maskColumns [%d]",  allFields.length, maskColumns.length);
            System.out.println(msg);
            log.error(msg);
            return BAD_EVENT;
        }

        List<String> propertyValues = new ArrayList<>();

        Pair<Long, List<GraphNodeImpl>> timeVsNodes = getGraphNodes(allFields, propertyValues, rec.getRecordDate());
        if(timeVsNodes == BAD_NODES) {
            return BAD_EVENT;
        }
        List<GraphNodeImpl> nodes = timeVsNodes.getValue();
        if(nodes == null) {
            log.error("no nodes list for this rec");
            return BAD_EVENT;
        }
        // The GEID is the sorted, comma-joined node property values, so identical values give
        // identical GEIDs regardless of order; for example ["b","a"] becomes "a,b". Edge values
        // are not part of it.
        GraphEventImpl graphEvent = new GraphEventImpl(getNextCombinedGeid(propertyValues));

        graphEvent.setNodes(nodes);
        List<GraphEdgeImpl> edges = getGraphEdges(allFields, graphEvent.getGEID());
        graphEvent.setEdges(edges);
        Long time = timeVsNodes.getKey();
        graphEvent.setTime(time);

        // The event counts only if every structure node and edge was built and a time is present;
        // otherwise the whole record is dropped.
        if(nodes.size() != graphStructureWrapper.getAllNodeTypes().length ||
                edges == BAD_EDGES ||
                edges.size() != graphStructureWrapper.getGraphStructure().getEdges().size() ||
                time == null) {
            return BAD_EVENT;
        }

        return graphEvent;
    }


    /**
     * Builds one node per structure node in order: the time node gets the rounded record time, the
     * log-id node a system name, and all others their mapped column values. Every node then gets
     * its type and an id generated after its properties are set.
     */
    private Pair<Long, List<GraphNodeImpl>> getGraphNodes(Object[] allFields, List<String> propertyValues, long time) {
        List<GraphNodeImpl> nodes = new LinkedList<>();
        boolean isBadProps = false;
        for(int i = 0; i < nodesInfo.size(); ++i) {
            GraphNodeImpl graphNode = new GraphNodeImpl();
            if(isTimeNodeSpecified && i == timeNodeIndex) {
                // The record time is rounded with roundTimeSize, five minutes by default, so
                // records within one bucket share an identical time node.
                long roundedTime = GraphUtil.roundTimeStamp(Long.valueOf(time), roundTimeSize, calendar);
                graphNode.addProperty("time", roundedTime );
            }
            else if(i == logIdIndex){
                String system = null;
                if( useRandomSystem || CREATING_DEMO_GRAPH) {
                    // Out of 100 draws, values 0–39 force systems[0]; the rest pick uniformly from
                    // all entries.
                    if(random.nextInt(100) < 40) {
                        system = systems[0];
                    } else {
                        system = systems[random.nextInt(systems.length)];
                    }
                    
                } else {
                    system = systemsTypesName.get(0);
                }
                graphNode.addProperty("system", system);
                // The system value joins the GEID inputs; the time node contributes nothing to
                // them.
                propertyValues.add(system);
            }
            else {
                EntityInfo nodeInfo = nodesInfo.get(i);
                // One bad node rejects the whole record, and nodes already built are discarded.
                isBadProps = fillProperties(allFields, graphNode, nodeInfo, propertyValues);
                if(isBadProps) {
                    return BAD_NODES;
                }

            }
            // Relies on getAllNodeTypes being ordered like the structure's node list.
            String type = graphStructureWrapper.getAllNodeTypes()[i];
            graphNode.addProperty("type", type);
            graphNode.setId(idGenerator.generateId(graphNode));
            nodes.add(graphNode);

        }
        return Pair.of(time, nodes);
    }

    /**
     * Variant that collects no values for the GEID; edges use it, so edge properties never affect
     * the GEID.
     */
    private boolean fillProperties(Object[] allFields, EventEntity graphEntity, EntityInfo entityInfo) {
        return fillProperties(allFields, graphEntity,  entityInfo, null);
    }

    private boolean fillProperties(Object[] allFields, EventEntity graphEntity, EntityInfo entityInfo, List<String> propertyValues) {

        boolean isBadProps = false;
        // Properties are applied in order; a MANDATORY failure stops the loop, and properties
        // already added stay on an entity that the caller then discards.
        for(EntityPropertyInfo propertyInfo :  entityInfo.entities) {
            try {
                // A null columnIndex throws NullPointerException when unboxed, and an index past
                // the array throws ArrayIndexOutOfBoundsException; both land in the catch and mark
                // the entity bad.
                Object columnData = allFields[propertyInfo.columnIndex];

                if(isBadColumnData(columnData)) {
                    GraphStructurePropertyType propertyType = propertyInfo.propertyType;
                    if(propertyType == GraphStructurePropertyType.MANDATORY) {
                        isBadProps = true;
                        break;
                    }

                    // DEFAULT_VALUE uses the property's configured default, SKIP_IF_MISSING leaves
                    // the property out and adds no GEID value, and USE_NAN uses the class-wide
                    // default. Any other type keeps the null or empty value, which String.valueOf
                    // turns into "null" or "".
                    if(propertyType == GraphStructurePropertyType.DEFAULT_VALUE) {
                        columnData = propertyInfo.defaultPropertyValue;
                    } else if(propertyType == GraphStructurePropertyType.SKIP_IF_MISSING) {
                        continue;
                    } else if(propertyType == GraphStructurePropertyType.USE_NAN) {
                        columnData = defaultValue;
                    }
                }
                graphEntity.addProperty(propertyInfo.propertyName, columnData);
                if(propertyValues != null) {
                    propertyValues.add(String.valueOf(columnData));
                }
            }
            catch (Exception e) {
                log.error(e);
                isBadProps = true;
                break;
            }
        }
        return isBadProps;

    }

    /**
     * Only null and empty strings count as missing; non-string values such as numbers are always
     * accepted.
     */
    private boolean isBadColumnData(Object columnData) {
        if(columnData == null) {
            return true;
        }
        if(columnData instanceof String) {
            return StringUtil.isEmpty((String) columnData);
        }
        return false;
    }

    /**
     * Each edge gets the event's geid and the type of the structure edge at the same index; one
     * bad edge turns the whole result into BAD_EDGES, which rejects the event.
     */
    private List<GraphEdgeImpl> getGraphEdges(Object[] allFields, String geid) {
        List<GraphEdgeImpl> graphEdges = new LinkedList<>();
        boolean isBadProps = false;
        for(int i = 0; i < edgesInfo.size(); ++i) {
            GraphEdgeImpl graphEdge = new GraphEdgeImpl();
            graphEdge.addProperty("geid", geid);
            String type = this.graphStructure.getEdges().get(i).getGraphType();
            graphEdge.addProperty("type", type);
            EntityInfo edgeInfo = edgesInfo.get(i);
            isBadProps = fillProperties(allFields, graphEdge, edgeInfo);
            if(isBadProps) {
                return BAD_EDGES;
            }


            graphEdge.setId(idGenerator.generateId(graphEdge));
            graphEdges.add(graphEdge);
        }

        return graphEdges;
    }

    /**
     * Ascending by time; unboxing needs non-null times, which createGraphEvent requires before an
     * event is buffered.
     */
    private static Comparator<GraphEventImpl> GRAPH_EVENT_COMPARATOR = (o1, o2) -> {
        Long t1 = o1.getTime();
        Long t2 = o2.getTime();
        return t1.compareTo(t2);
    };

    /**
     * Produces "<sequence>_<current millis>", for example "7_" followed by the clock value.
     */
    private String getNextIncrementalGeid() {
        return String.format("%d_%d", geidSequence.getAndIncrement(), System.currentTimeMillis());
    }

    /**
     * Sorts the caller's list in place before joining.
     */
    private String getNextCombinedGeid(List<String> propertyValues) {
        Collections.sort(propertyValues);
        return String.join(",", propertyValues);
    }

    /**
     * Ordered property mappings for one structure node or edge.
     */
    private static class EntityInfo {
        List<EntityPropertyInfo> entities = new LinkedList<>();

        public void addProperty(EntityPropertyInfo entityPropertyInfo) {
            this.entities.add(entityPropertyInfo);
        }
    }

    private static class EntityPropertyInfo {
        String propertyName;
        /**
         * Null when the property's ftype matched no record column.
         */
        Integer columnIndex;
        GraphStructurePropertyType propertyType;
        String defaultPropertyValue;

        private EntityPropertyInfo(String propertyName, Integer columnIndex, GraphStructurePropertyType propertyType, String defaultPropertyValue ) {
            this.propertyName = propertyName;
            this.columnIndex = columnIndex;
            this.propertyType = propertyType;
            this.defaultPropertyValue = defaultPropertyValue;
        }

        public static EntityPropertyInfo of(String propertyName, Integer columnIndex, GraphStructurePropertyType propertyType, String defaultPropertyValue ) {
            return new EntityPropertyInfo(propertyName, columnIndex, propertyType, defaultPropertyValue);
        }
    }


    /**
     * Builds one graph from buffered events startIndex..endIndex inclusive, hanging each event's
     * nodes under the root as a chain. In demo mode the end becomes min(startIndex + 30, size -
     * 1); for example, with startIndex 0 and 100 buffered events it stops at index 30, covering 31
     * events.
     */
    private Graph<GraphNode, GraphEdge> createZalmerioGraph(int startIndex, int endIndex) {

        Graph<GraphNode, GraphEdge> zalmerioGraph = (Graph) new ZalmerioGraph();

        GraphNode root = zalmerioGraph.getRoot();

        int indexToStop = endIndex;

        if(CREATING_DEMO_GRAPH) {
            indexToStop = Math.min(startIndex + NUMBER_OF_EVENTS_TO_WRITE_TO_DEMO_GRAPH, graphEvents.size() - 1);
            log.debug("loading demo graph to index " + indexToStop );
        }

        for (int i = startIndex; i <= indexToStop; ++i) {
            GraphNode parentNode = root;
            GraphEvent<? extends EventNode, ? extends EventEdge> audityEvent = graphEvents.get(i);
            String geid = audityEvent.getGEID();

            List<? extends EventNode> nodes = audityEvent.getNodes();
            List<? extends EventEdge> edges = audityEvent.getEdges();

            // Nodes are chained root -> node0 -> node1 ...; edge j-1 connects node j-1 to node j
            for (int j = 0; j < nodes.size(); j++) {
                EventNode node = nodes.get(j);
                GraphNode zalmerioGraphNode = createZalmerioGraphNode(node);

                // The first node has no event edge, so its link from the root gets a generated
                // "edgeIdN" id; node j for j ≥ 1 uses edge j-1.
                EventEdge edge = j == 0 || edges == null ? null : edges.get(j - 1);
                GraphEdge zalmerioGraphEdge = createZalmerioGraphEdge(edge, geid);

                // Children and graph edges are keyed by edge id, so a repeated id replaces the
                // earlier entry in the edge map.
                parentNode.addChild(zalmerioGraphEdge.getId(), zalmerioGraphNode);
                zalmerioGraph.getEdges().put(zalmerioGraphEdge.getId(), zalmerioGraphEdge);

                parentNode = zalmerioGraphNode;
            }
        }
        return zalmerioGraph;
    }


    /**
     * Builds a single graph over the whole buffer, or returns null when it is empty.
     */
    private Graph<GraphNode, GraphEdge> createZalmerioGraphOld() {
        if(CollectionUtils.isEmpty(graphEvents)) {
            log.error("no audity events");
            return null;
        };
        return createZalmerioGraph(0, graphEvents.size() - 1);
    }

    private GraphNode createZalmerioGraphNode(EventNode node) {
        // The id is generated again from the event node's contents rather than read from the id
        // set in getGraphNodes.
        String id = idGenerator.generateId(node);
        GraphNode zalmerioGraphNode = new ZalmerioGraphNode(id);
        copyProperties(node, zalmerioGraphNode);
        return zalmerioGraphNode;
    }

    private GraphEdge createZalmerioGraphEdge(EventEdge edge, String geid) {
        String id = "";

        // The edge is created with an empty id and the geid, and its real id is assigned with
        // setId once it is chosen below.
        GraphEdge zalmerioGraphEdge = ZalmerioGraphEdge.createEdgeWithGeid(id, geid);
        if(edge == null) {
            // Edges without an event counterpart get sequential ids "edgeId0", "edgeId1" and so on
            // from this runner's counter.
            id = getNextEdgeId();
        }
        else {
            id = idGenerator.generateId(edge);
            copyProperties(edge, zalmerioGraphEdge);
        }
        zalmerioGraphEdge.setId(id);
        return zalmerioGraphEdge;
    }

    private void copyProperties(EventEntity entityFrom, GraphEntity zalmerioGraphEntityTo) {
        Map<String, Object> eventEntityProperties = entityFrom.getProperties();
        // MapUtils.isNotEmpty is false for a null or empty map, so nothing is copied in either
        // case.
        if(MapUtils.isNotEmpty(eventEntityProperties)) {
            eventEntityProperties.forEach(zalmerioGraphEntityTo::addProperty);
        }

    }

    {
        // Instance initializers and field initializers run in textual order; the declaration below
        // has no initializer, so it keeps this value.
        edgeIdNum = new AtomicLong(0);
    }

    /**
     * Per instance, so two runners can both issue "edgeId0".
     */
    private AtomicLong edgeIdNum;

    private String getNextEdgeId() {
        return "edgeId" + edgeIdNum.getAndIncrement();
    }


}

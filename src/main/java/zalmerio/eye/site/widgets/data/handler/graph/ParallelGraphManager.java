/*
 * Runs graph reads and writes across the separate graphs that one common graph name is split into
 * by time range. fetch and persist both ask GraphUtil for the metas of the requested ranges and
 * broadcast a META cache clear when the meta response asks for it. They queue one consumer per
 * meta and let ThreadsUtilization drain the queue. Consumers share a synchronized result list,
 * which executeInParallel merges into one response after the run. One lazily created instance is
 * reached through getInstance.
 */
package zalmerio.eye.site.widgets.data.handler.graph;

import com.zalmerio.graph.enums.CacheType;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphMeta;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.TimeRange;
import com.zalmerio.graph.pojos.comms.GraphMetaRequest;
import com.zalmerio.graph.pojos.comms.GraphMetaResponse;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.pojos.comms.GraphQueryResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.util.resource.SimpleResourceConsumersQueue;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class ParallelGraphManager {

    private static Logger log = Logger.getLogger(ParallelGraphManager.class);

    private ParallelGraphManager() {
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * creates exactly one instance even under concurrent calls.
     */
    private static class InstanceHolder {
        private static ParallelGraphManager instance = new ParallelGraphManager();
    }

    public static ParallelGraphManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * queries all graphs given by current request, using metas
     */

    public GraphQueryResponse<GraphNode, GraphEdge> fetch(GraphQueryRequest<GraphNode, GraphEdge> request, TimeRange timeRange) {
        // With a time range, only that range is searched; with null, a range from Long.MIN_VALUE
        // to Long.MAX_VALUE covers all time.
        String commonGraphName = request.getCommonGraphName();

        //Creating time slots and querying for all metas in these slots
        GraphMetaRequest graphMetaRequest = new GraphMetaRequest();
        graphMetaRequest.setCommonGraphName(commonGraphName);
        if (timeRange != null) {
            Set<TimeRange> timeSlotsForRange = new HashSet<>();
            timeSlotsForRange.add(timeRange);
            graphMetaRequest.setRanges(timeSlotsForRange);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("no time range specified, using Long.MIN_VALUE, Long.MAX_VALUE as default (this will search as 'All Time'");
            }
            //Iterate all ranges
            graphMetaRequest.addRange(Long.MIN_VALUE, Long.MAX_VALUE);
        }
        GraphMetaResponse graphMetaResponse = GraphUtil.getMetas(graphMetaRequest);
        if (graphMetaResponse.isShouldClearCache()) {
            GraphUtil.sendClearCacheRequestToCluster(CacheType.META);
        }

        Map<TimeRange, Set<GraphMeta>> graphRangesVsMetas = graphMetaResponse.getGraphMetas();
        printMetasToLog("fetching using graph metas: ", graphRangesVsMetas);

        // Metas from all ranges go into one set, so a meta listed under several ranges is queried
        // once, as far as GraphMeta equality allows.
        Collection<GraphMeta> graphMetas = new HashSet<>();
        graphRangesVsMetas.values().forEach(graphMetas::addAll);

        // Synchronized because the list is shared by consumers run on several threads.
        List<GraphQueryResponse<GraphNode, GraphEdge>> fetchResults = Collections.synchronizedList(new LinkedList<>());
        //Initializing fetching handlers, one for each meta
        SimpleResourceConsumersQueue consumersQueue = new SimpleResourceConsumersQueue();
        for (GraphMeta graphMeta : graphMetas) {
            consumersQueue.push(new GraphFetchingResourceConsumer(graphMeta, request, fetchResults));
        }

        // The thread count passed on equals the number of metas, so each queued consumer can get
        // its own thread.
        GraphQueryResponse<GraphNode, GraphEdge> response = executeInParallel(fetchResults, consumersQueue, graphMetas.size());
        response.setCommonGraphName(commonGraphName);
        return response;
    }


    public GraphQueryResponse<GraphNode, GraphEdge> persist(String commonGraphName,
                                                            Map<TimeRange, Graph<GraphNode, GraphEdge>> rangesVsGraphs) {
        // A null or empty map returns an empty response without asking for metas.
        if (MapUtils.isEmpty(rangesVsGraphs)) {
            return new GraphQueryResponse<>();
        }

        GraphMetaRequest graphMetaRequest = new GraphMetaRequest();
        graphMetaRequest.setCommonGraphName(commonGraphName);
        graphMetaRequest.setRanges(rangesVsGraphs.keySet());
        // Missing ranges are created, so a new range can receive its first graph.
        graphMetaRequest.setCreateRangesIfAbsent(true);
        GraphMetaResponse graphMetaResponse = GraphUtil.getMetas(graphMetaRequest);

        if (graphMetaResponse.isShouldClearCache()) {
            GraphUtil.sendClearCacheRequestToCluster(CacheType.META);
        }

        Map<TimeRange, Set<GraphMeta>> rangesVsGraphMetas = graphMetaResponse.getGraphMetas();
        printMetasToLog("persisting using graph metas: ", rangesVsGraphMetas);

        List<GraphQueryResponse<GraphNode, GraphEdge>> persistResults = Collections.synchronizedList(new LinkedList<>());
        SimpleResourceConsumersQueue consumersQueue = new SimpleResourceConsumersQueue();

        for(Map.Entry<TimeRange, Graph<GraphNode, GraphEdge>> rangeVsGraph : rangesVsGraphs.entrySet()) {
            TimeRange range = rangeVsGraph.getKey();
            Graph<GraphNode, GraphEdge> graphToPersist = rangeVsGraph.getValue();

            GraphQueryRequest<GraphNode, GraphEdge> request = new GraphQueryRequest<>();
            request.setGraph(graphToPersist);

            Set<GraphMeta> graphMetas = rangesVsGraphMetas.get(range);
            // A range is written only when it resolves to exactly one meta; ranges with none or
            // several are skipped without any result.
            if(graphMetas != null && graphMetas.size() == 1) {
                GraphMeta graphMeta = graphMetas.iterator().next();
                request.setActualGraphName(graphMeta.getActualGraphName());
                consumersQueue.push(new GraphPersistingResourceConsumer(graphMeta, request, persistResults));
            }
        }

        // The thread count is the number of ranges returned with metas, which can exceed the
        // number of consumers actually queued.
        GraphQueryResponse<GraphNode, GraphEdge> response = executeInParallel(persistResults, consumersQueue, rangesVsGraphMetas.size());
        response.setCommonGraphName(commonGraphName);
        return response;
    }



    private GraphQueryResponse<GraphNode, GraphEdge> executeInParallel(
            List<GraphQueryResponse<GraphNode, GraphEdge>> results,
            SimpleResourceConsumersQueue consumersQueue,
            int size) {

        //Executing the queued graph consumers
        ThreadsUtilization threadsUtilization = new ThreadsUtilization("graph", size, consumersQueue);
        threadsUtilization.run();

        //Merging results, largest graphs first
        return results.stream()
                .sorted((o1, o2) -> -Integer.compare(o1.getGraph().getEdges().size(), o2.getGraph().getEdges().size()))
                .reduce(GraphUtil::mergeGraphQueryResponse)
                .orElseGet(GraphQueryResponse::new);
    }

    /**
     * Builds the text only when debug logging is on; each range appears as "start:end->" followed
     * by its metas, each ending in a comma.
     */
    public static void printMetasToLog(String prefix, Map<TimeRange, Set<GraphMeta>> rangesVsGraphMetas) {
        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(prefix);
            rangesVsGraphMetas.forEach((range, graphMetas) -> {
                sb.append(new Date(range.getStartTime())).append(":").append(new Date(range.getEndTime())).append("->");
                graphMetas.forEach(graphMeta -> sb.append(graphMeta.toString()).append(","));
            });
            log.debug(sb);
        }
    }
}

/*
 * Keeps an editable in-memory copy of a transaction's logic graph and carries out the edits an
 * admin UI asks for: grouping nodes into sub-transactions, moving nodes into or out of groups,
 * splitting edges, turning placeholder dummies into real nodes, and deleting nodes or whole
 * subtrees. Each node and edge is held both in the LogicDirectedGraph and in id-keyed maps for
 * transactions, routine wrappers, dummies and edges. Add and remove helpers keep the graph and
 * maps in step, so the string ids the UI sends are resolved through the maps while structure is
 * read from the graph. A session starts with createNewTransaction, loadTransactionGraph or
 * duplicateTransactionGraph, and the node-creation helpers read tran's id, so tran must be set
 * before any of them run. The class also renders the current root's graph to a PNG with a matching
 * HTML image map and tracks the filter collections attached to each routine.
 */
package zalmerio.logic.ui.admin;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.admin.AtomicConfigurationBuilder;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.common.DummyParadigm;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.edge.TranToRoutineEdgeParadigm;
import zalmerio.logic.filters.AtomicDataFilter;
import zalmerio.logic.filters.DataFilterManager;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.functions.transform.TableModelTransformFunction;
import zalmerio.logic.functions.transform.TransactionTableModelTransformFunction;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.conf.UIProperty;
import zalmerio.logic.ui.graph.JGraphImage;
import zalmerio.logic.ui.graph.JGraphImageDescriptor;

public class UITransactionParadigmBuilder {

    /**
     * GROUP_PREFIX and DUMMY_PREFIX both begin with NEW_PREFIX, so a startsWith(NEW_PREFIX) test
     * matches freshly assigned transaction, dummy, routine and edge ids alike;
     * duplicateTransactionGraph relies on this when it looks up already renamed nodes.
     */
    public static final String GROUP_PREFIX = "newgroup";
    public static final String NEW_PREFIX = "new";
    public static final String DUMMY_PREFIX = "newdummy";
    /**
     * Default names are built as prefix plus counter, for example "Group 3" or "Routine 7", and
     * updateCoutners parses the number back out of names in this form to restart the counters
     * above it.
     */
    public static final String GROUP_NAME_PREFIX = "Group ";
    public static final String ROUTINE_NAME_PREFIX = "Routine ";

    /**
     * Per-instance log4j logger named after the runtime class, so subclasses log under their own
     * name.
     */
    protected Logger log = Logger.getLogger(getClass());

    // ===============================
    // ====      Members         =====
    // ===============================

    protected LogicDirectedGraph transactionGraph;

    /**
     * tran is the top-level transaction being edited; root is the transaction currently displayed,
     * which is either tran or a sub-transaction the user has navigated into.
     */
    protected TransactionParadigm tran;
    protected TransactionParadigm root;
    /**
     * Navigation path of displayed transactions, from the top level to the current root,
     * maintained by setRoot(root, true).
     */
    protected ArrayList roots;

    /**
     * Every atomic paradigm known to the configuration manager, sorted by name in init; it stays
     * empty when no manager is available.
     */
    protected AtomicModelParadigm[] dataSources;

    /**
     * When true, createNewTransaction seeds the new transaction with a placeholder dummy, and the
     * image map passes its negation to the double-click handler.
     */
    protected boolean editTransaction;

    /**
     * Maps a transaction id to its TransactionParadigm; filled by addNode and by the graph walk
     * after a load.
     */
    protected HashMap transactionsMap;
    /**
     * Maps a routine id to a RoutineWrapper rather than to the routine itself, so the routine's
     * atomic paradigm and data source can be looked up by the same id.
     */
    protected HashMap routinesMap;
    /**
     * Maps a dummy id to its placeholder DummyParadigm node.
     */
    protected HashMap dummiesMap;
    protected HashMap atomicsMap;
    /**
     * Maps an edge id to its edge; addEdge and removeEdge keep it in step with the graph.
     */
    protected HashMap edgesMap;
    /**
     * Keyed by the routine object rather than its id, with values that map a filter-collection id
     * to its FilterCollection; tranFilterRoutine is the key for transaction-level filters.
     */
    protected HashMap routineFiltersMap;

    /**
     * Each of these four maps goes from an id the object had before re-identification to the id
     * assigned by this builder.
     */
    protected HashMap transactionsIdsMapping;
    protected HashMap routinesIdsMapping;
    protected HashMap dummiesIdsMapping;
    protected HashMap filterCollectionIdsMapping;

    protected AtomicRoutineParadigm tranFilterRoutine = new AtomicRoutineParadigm();

    /**
     * Maps a routine id to a set of FilterCollections added through addMultiFilter.
     */
    protected HashMap multiFilters;

    /**
     * Snapshot of every edge in the graph right after a load, so later edits can be compared with
     * what was loaded.
     */
    protected HashSet oldEdges;
    /**
     * Wrappers of routines whose ids already carried NEW_PREFIX before a duplication;
     * clearIdFromGraph reuses them instead of building new wrappers.
     */
    protected HashMap oldRoutines;

    /**
     * Logic type given to every routine made by createNewRoutine; it can be changed through
     * setDefaultLogicType.
     */
    protected long defaultLogicType = 12L;

    /**
     * Taken from the loaded transaction in loadTransactionGraph, or set from outside.
     */
    protected Map actionsForEventsMap;

    /**
     * Maps a UIProperty id to its UIProperty; addImageProperty ignores null.
     */
    protected HashMap imagesProperties;

    /**
     * When set, getImageForGraph asks the image for its compact layout before initializing it.
     */
    protected boolean prepareForMinimumTransaction = false;

    /**
     * Static, so image file names stay distinct across every builder instance in the JVM, and
     * getAndIncrement makes each draw unique even under concurrent calls.
     */
    protected static AtomicLong counter = new AtomicLong(1);

    public UITransactionParadigmBuilder() {
        init();
    }

    /**
     * Builds a fresh empty graph and empty maps. It does not reset tran, root, the id counters,
     * oldEdges, oldRoutines or actionsForEventsMap; the load methods reset the counters through
     * updateCoutners.
     */
    protected void init() {
        // Any edge the graph itself creates is a plain EdgeParadigm; the builder always passes
        // ready-made edges through addEdge, so this factory only covers vertex-pair edge creation
        // inside the graph.
        transactionGraph = new LogicDirectedGraph(new EdgeFactory() {
            public Edge createEdge(Object sourceVertex, Object targetVertex) {
                return new EdgeParadigm();
            }
        });

        AtomicConfigurationManager atomicConfig = ConfigMgr.getInstance().getAtomicConfigManager();
        dataSources = new AtomicModelParadigm[0];

        if (atomicConfig != null) {
            dataSources = atomicConfig.getParadigms();
            // The raw Comparator orders data sources by name with String.compareTo, which is
            // case-sensitive, so "Zeta" sorts before "alpha".
            Arrays.sort(dataSources, new Comparator() {
                public int compare(Object o1, Object o2) {
                    AtomicModelParadigm atomic1 = (AtomicModelParadigm) o1;
                    AtomicModelParadigm atomic2 = (AtomicModelParadigm) o2;
                    return atomic1.getName().compareTo(atomic2.getName());
                }
            });
        }

        roots = new ArrayList();
        transactionsMap = new HashMap();
        routinesMap = new HashMap();
        dummiesMap = new HashMap();
        atomicsMap = new HashMap();
        edgesMap = new HashMap();
        routineFiltersMap = new HashMap();

        transactionsIdsMapping = new HashMap();
        routinesIdsMapping = new HashMap();
        dummiesIdsMapping = new HashMap();
        filterCollectionIdsMapping = new HashMap();

        multiFilters = new HashMap();

        imagesProperties = new HashMap();
    }

    /**
     * Same as init, so the limits listed there apply: counters and tran survive a clear.
     */
    public void clear() {
        init();
    }

    /**
     * Starts a brand-new top-level transaction with an empty id, an empty rule collection and
     * transaction type 0, registers it, and makes it the only entry in the navigation path.
     */
    public void createNewTransaction() {
        tran = new TransactionParadigm();
        tran.setId("");
        tran.setName("");
        tran.setDescription("");

        // Each paradigm gets its own UIProperties holder; the creation helpers below do the same
        // for every node and edge.
        tran.setUIObject(new UIProperties());

        TransactionRuleCollection col = new TransactionRuleCollection();
        col.setRules(new TransactionRule[0]);
        tran.setRules(col);
        tran.setTransactionType(0);

        // The empty id becomes the key in transactionsMap, so getTransactionById("") returns this
        // transaction until it is renamed.
        addNode(tran);

        // tran has already been assigned, which matters because createNewDummy copies tran's id
        // into the dummy.
        if (editTransaction) {
            addDummyToTransaction(tran);
        }

        // setRoot appends to roots; a root that is already present trims the list back to that
        // entry instead.
        setRoot(tran);
    }

    public TransactionParadigm getRoot() {
        return root;
    }

    public void setRoot(TransactionParadigm root) {
        setRoot(root, true);
    }

    /**
     * Keeps roots as a path. Re-selecting an entry drops everything after it, for example roots
     * [A,B,C,D] with setRoot(B) gives [A,B], and a new root is appended. When addToRootsList is
     * false, only the displayed root changes.
     */
    public void setRoot(TransactionParadigm root, boolean addToRootsList) {
        if (addToRootsList) {
            if (roots.contains(root)) {
                int index = roots.indexOf(root);
                // Counts down from the last index and stops once i reaches the kept index, so only
                // entries after it are removed and indexes never shift under the loop.
                for (int i = roots.size(); --i > index;) {
                    roots.remove(i);
                }
            } else {
                roots.add(root);
            }
        }
        this.root = root;
    }

    public ArrayList getRootsList() {
        return roots;
    }

    public InnerEdgeParadigm getLastSelectedEdge() {
        return null;
    }

    public boolean isLastEdgeNew() {
        EdgeParadigm edge = getLastSelectedEdge();
        return edge != null && isEmptyNewEdge(edge);
    }

    /**
     * Only a routine target can count as empty; an edge ending at a transaction or dummy is never
     * reported as new.
     */
    public boolean isEmptyNewEdge(EdgeParadigm edge) {
        NodeModelParadigm node = (NodeModelParadigm) edge.getTarget();
        if (node instanceof AtomicRoutineParadigm) {
            return isEmptyRoutine(node.getId());
        }
        return false;
    }

    protected boolean isEmptyRoutine(String id) {
        return isEmptyRoutine(getAtomicByRoutineId(id));
    }

    /**
     * A routine counts as empty when it has no wrapper or atomic, or when its atomic paradigm has
     * no lbm set.
     */
    protected boolean isEmptyRoutine(ZalmeRioAtomicParadigm atomic) {
        return (atomic == null) ? true : atomic.getLbm() == null;
    }

    // ===============================
    // ===== Builder Operations =====
    // ===============================

    public NodeModelParadigm splitEdge(InnerEdgeParadigm edge) {
        // Replaces edge source→target with source→dummy→target; the dummy joins the source's
        // transaction so later group operations treat it as a sibling.
        NodeModelParadigm source = edge.getSourceParadigm();
        NodeModelParadigm target = edge.getTargetParadigm();

        DummyParadigm newDummy = createNewDummy();
        addNode(newDummy);
        // The dummy's parent id is set after addNode; addNode only keys by node id, so the order
        // does not affect registration.
        newDummy.setTransactionParadigmId(source.getTransactionParadigmId());

        NodesEdgeParadigm newEdge = createNewEdge(source, newDummy,
                false);
        addEdge(newEdge);

        newEdge = createNewEdge(newDummy, target, false);
        addEdge(newEdge);

        // Selection moves to the second new edge, dummy→target.
        updateSelectedEdges(newEdge);

        // The old edge is removed last, after both replacements exist, so neither endpoint is ever
        // left without a connection.
        removeEdge(edge);

        return newDummy;
    }

    /**
     * Wraps the given nodes in a new sub-transaction. Edges entering the selection are redirected
     * to the new group, the group gets start edges to the nodes that had outside predecessors, and
     * inner edges leaving the selection are made to leave from the group. It returns null for an
     * empty id array.
     */
    public TransactionParadigm createGroup(String[] nodeIds) {
        if (nodeIds.length == 0) {
            return null;
        }

        List nodesList = new ArrayList();
        String currentNodeId = null;
        NodeModelParadigm currentNode = null;
        // Each id is tried as a sub-transaction first, then as a routine; dummies and unknown ids
        // are skipped silently.
        for (int i = 0; i < nodeIds.length; i++) {
            currentNodeId = nodeIds[i];
            currentNode = getTransactionById(currentNodeId);
            if (currentNode == null) {
                currentNode = getRoutineById(currentNodeId);
            }
            if (currentNode != null) {
                nodesList.add(currentNode);
            }
        }

        List incoming = null;
        List outgoing = null;

        List firstNodes = new ArrayList();
        List lastNodes = new ArrayList();
        List edges = new ArrayList();

        NodeModelParadigm node = null;
        NodeModelParadigm source = null;
        NodeModelParadigm target = null;
        NodesEdgeParadigm edge = null;

        boolean isFirst = true;
        boolean isLast = true;

        // A node is first when no edge comes into it from another selected node, and last when no
        // edge leaves it for another selected node. In the chain A→B→C→D with B and C selected, B
        // is first and C is last.
        for (int i = 0; i < nodesList.size(); i++) {
            isFirst = true;
            isLast = true;

            node = (NodeModelParadigm) nodesList.get(i);
            outgoing = transactionGraph.outgoingEdgesOf(node);
            for (int j = 0; j < outgoing.size(); j++) {
                edge = (NodesEdgeParadigm) outgoing.get(j);
                target = edge.getTargetParadigm();
                // Inner edges that leave the selection are collected here so they can later be
                // made to leave from the group.
                if (nodesList.contains(target)) {
                    isLast = false;
                } else if (edge instanceof InnerEdgeParadigm) {
                    edges.add(edge);
                }
            }

            if (isLast) {
                lastNodes.add(node);
            }

            incoming = transactionGraph.incomingEdgesOf(node);
            for (int j = 0; j < incoming.size(); j++) {
                edge = (NodesEdgeParadigm) incoming.get(j);
                source = edge.getSourceParadigm();

                if (nodesList.contains(source)) {
                    isFirst = false;
                }
            }

            if (isFirst) {
                firstNodes.add(node);
            }
        }

        // createNewSubTransaction already gives the group a fresh "newgroup" id and a "Group N"
        // name.
        TransactionParadigm newTransaction = createNewSubTransaction();
        addNode(newTransaction);
        // The group takes the parent of the first resolved node, so all selected nodes are assumed
        // to share one parent; an array whose ids all fail to resolve makes this get(0) throw.
        newTransaction.setTransactionParadigmId(((NodeModelParadigm) nodesList
                .get(0)).getTransactionParadigmId());

        NodesEdgeParadigm newStartEdge = null;
        NodesEdgeParadigm newEdge = null;

        // For each first node, every incoming edge is recreated to point at the group, keeping its
        // start flag, and the group then gets a start edge to the node. In the A→B→C→D example,
        // A→B becomes A→G and G starts at B. A first node with no incoming edges gets no start
        // edge.
        for (int i = 0; i < firstNodes.size(); i++) {
            node = (NodeModelParadigm) firstNodes.get(i);
            incoming = transactionGraph.incomingEdgesOf(node);
            if (incoming.size() > 0) {
                // Iterates from the end so that removing edges while walking the list cannot skip
                // entries.
                for (int j = incoming.size() - 1; j >= 0; j--) {
                    edge = (NodesEdgeParadigm) incoming.get(j);
                    boolean isStartEdge = edge instanceof StartEdgeParadigm;

                    newEdge = createNewEdge(edge.getSourceParadigm(),
                            newTransaction, isStartEdge);
                    addEdge(newEdge);
                    removeEdge(edge);
                }

                newStartEdge = createNewEdge(newTransaction, node, true);
                addEdge(newStartEdge);
            }

            // Inner edges of a first node that lead outside the selection are recreated from the
            // group; start edges and edges to other selected nodes are left alone.
            outgoing = transactionGraph.outgoingEdgesOf(node);
            if (outgoing.size() > 0) {
                for (int j = outgoing.size() - 1; j >= 0; j--) {
                    edge = (NodesEdgeParadigm) outgoing.get(j);
                    if (edge instanceof InnerEdgeParadigm) {
                        if (!nodesList.contains(edge.getTargetParadigm())) {
                            newEdge = createNewEdge(newTransaction, edge
                                    .getTargetParadigm(), false);
                            addEdge(newEdge);
                            removeEdge(edge);
                        }
                    }
                }
            }
        }

        // Inner edges leaving a last node, which by definition lead outside the selection, are
        // recreated from the group.
        for (int i = 0; i < lastNodes.size(); i++) {
            node = (NodeModelParadigm) lastNodes.get(i);

            outgoing = transactionGraph.outgoingEdgesOf(node);
            if (outgoing.size() > 0) {
                for (int j = outgoing.size() - 1; j >= 0; j--) {
                    edge = (NodesEdgeParadigm) outgoing.get(j);
                    if (edge instanceof InnerEdgeParadigm) {
                        newEdge = createNewEdge(newTransaction, edge
                                .getTargetParadigm(), false);
                        addEdge(newEdge);
                        removeEdge(edge);
                    }
                }
            }
        }

        if (edges.size() > 0) {
            for (int i = 0; i < edges.size(); i++) {
                edge = (NodesEdgeParadigm) edges.get(i);
                newEdge = createNewEdge(newTransaction, edge
                        .getTargetParadigm(), false);
                addEdge(newEdge);
                removeEdge(edge);
            }
        }

        // Re-parenting the selected nodes is done last, once every edge has been moved, so lookups
        // by parent id during the rewiring still see the old parent.
        for (int i = 0; i < nodesList.size(); i++) {
            node = (NodeModelParadigm) nodesList.get(i);
            node.setTransactionParadigmId(newTransaction.getId());
        }

        return newTransaction;
    }

    public NodeModelParadigm insertNewStartPoint() {
        return insertNewStartPoint(null);
    }

    /**
     * Adds a dummy with a start edge under the displayed root. When a type other than "dummy" is
     * given, setDummyAs turns it into that node, which can return null for an unknown type.
     */
    public NodeModelParadigm insertNewStartPoint(String nodeType) {
        NodeModelParadigm newStartPoint = addDummyToTransaction(root);
        if (nodeType != null && !nodeType.equals("dummy")) {
            newStartPoint = setDummyAs(newStartPoint.getId(), nodeType);
        }
        return newStartPoint;
    }

    public ArrayList getTransactionFirstNodes() {
        return getTransactionFirstNodes(tran);
    }

    /**
     * First nodes are the targets of the transaction's start edges, in the graph's outgoing-edge
     * order.
     */
    public ArrayList getTransactionFirstNodes(TransactionParadigm transaction) {
        ArrayList firstNodes = new ArrayList();
        List outgoing = transactionGraph.outgoingEdgesOf(transaction);
        NodesEdgeParadigm edge = null;

        if (outgoing.size() > 0) {
            for (int i = 0; i < outgoing.size(); i++) {
                edge = (NodesEdgeParadigm) outgoing.get(i);
                if (edge instanceof StartEdgeParadigm) {
                    firstNodes.add(edge.getTargetParadigm());
                }
            }
        }

        return firstNodes;
    }

    /**
     * Follows each start edge of the transaction down its chain of inner edges and collects the
     * nodes where each chain ends.
     */
    public ArrayList getTransactionLastNodes(TransactionParadigm transaction) {
        ArrayList lastNodes = new ArrayList();
        List outgoing = transactionGraph.outgoingEdgesOf(transaction);
        NodesEdgeParadigm edge = null;
        NodeModelParadigm target = null;

        if (outgoing.size() > 0) {
            for (int i = 0; i < outgoing.size(); i++) {
                edge = (NodesEdgeParadigm) outgoing.get(i);
                if (edge instanceof StartEdgeParadigm) {
                    target = edge.getTargetParadigm();
                    addLastNodesToList(target, lastNodes);
                }
            }
        }

        return lastNodes;
    }

    /**
     * Recurses along inner edges only. A node is a leaf if it has no outgoing edges, or only start
     * edges, as with a sub-transaction at the end of a chain. A node reached by more than one path
     * is added once per path.
     */
    protected void addLastNodesToList(NodeModelParadigm node, ArrayList list) {
        List outgoing = transactionGraph.outgoingEdgesOf(node);
        NodesEdgeParadigm edge = null;
        NodeModelParadigm target = null;
        boolean hasInnerEdges = false;

        if (outgoing.size() != 0) {
            for (int i = 0; i < outgoing.size(); i++) {
                edge = (NodesEdgeParadigm) outgoing.get(i);
                if (edge instanceof InnerEdgeParadigm) {
                    hasInnerEdges = true;
                    break;
                }
            }

            if (!hasInnerEdges) {
                list.add(node);
            } else {
                for (int i = 0; i < outgoing.size(); i++) {
                    edge = (NodesEdgeParadigm) outgoing.get(i);
                    if (edge instanceof InnerEdgeParadigm) {
                        target = edge.getTargetParadigm();
                        addLastNodesToList(target, list);
                    }
                }
            }
        } else {
            list.add(node);
        }
    }

    /**
     * Moves an existing node into a group, placing it "before" or "after" a target node or as a
     * new "startPoint" of the group. It returns null when the node, group or target cannot be
     * found, and the group otherwise.
     */
    public TransactionParadigm insertToGroup(String nodeType, String nodeId,
            String groupId, String insertionType, String targetId) {
        NodeModelParadigm node = null;
        NodeModelParadigm target = null;
        TransactionParadigm group = null;

        List incoming = null;

        NodesEdgeParadigm edge = null;
        NodesEdgeParadigm newEdge = null;

        // Only "subTransaction" and "routine" nodes can be moved; any other type leaves node null
        // and returns null.
        if (nodeType.equals("subTransaction")) {
            node = getTransactionById(nodeId);
        } else if (nodeType.equals("routine")) {
            node = getRoutineById(nodeId);
        }

        if (node == null) {
            return null;
        }

        group = getTransactionById(groupId);
        if (group == null) {
            return null;
        }

        // The target is searched among transactions, then routines, then dummies, so a dummy in an
        // empty group can serve as the anchor.
        target = getTransactionById(targetId);
        if (target == null) {
            target = getRoutineById(targetId);
        }

        if (target == null) {
            target = getDummyById(targetId);
        }

        if (target == null) {
            return null;
        }

        // doRemove=false bridges the node's neighbours together and leaves the node and its own
        // start edges in the graph, so it can be reattached below with its contents intact.
        removeNode(nodeType, nodeId, false);

        // "before" moves every edge entering the target onto the node, keeping start flags, then
        // links node→target. If the target has no incoming edges, nothing is linked.
        if (insertionType.equals("before")) {
            incoming = transactionGraph.incomingEdgesOf(target);
            if (incoming.size() > 0) {
                for (int i = incoming.size() - 1; i >= 0; i--) {
                    edge = (NodesEdgeParadigm) incoming.get(i);
                    newEdge = createNewEdge(edge.getSourceParadigm(), node,
                            (edge instanceof StartEdgeParadigm));
                    addEdge(newEdge);
                    removeEdge(edge);
                }

                newEdge = createNewEdge(node, target, false);
                addEdge(newEdge);
            }
        } else if (insertionType.equals("after")) {
            newEdge = createNewEdge(target, node, false);
            addEdge(newEdge);
        } else if (insertionType.equals("startPoint")) {
            newEdge = createNewEdge(group, node, true);
            addEdge(newEdge);
        }

        // The node's parent becomes groupId even when insertionType matched none of the three
        // branches.
        node.setTransactionParadigmId(groupId);

        return group;
    }

    /**
     * Moves a node out of a group to the group's own level, placing it before or after a target
     * there, or as a start point. When the target is the group itself, the node goes directly
     * before or after the group box.
     */
    public TransactionParadigm extractNode(String nodeType, String nodeId,
            String groupId, String extractionType, String targetId) {
        NodeModelParadigm node = null;
        NodeModelParadigm target = null;
        TransactionParadigm group = null;

        List incoming = null;
        List outgoing = null;

        NodesEdgeParadigm edge = null;
        NodesEdgeParadigm newEdge = null;

        if (nodeType.equals("subTransaction")) {
            node = getTransactionById(nodeId);
        } else if (nodeType.equals("routine")) {
            node = getRoutineById(nodeId);
        }

        if (node == null) {
            return null;
        }

        group = getTransactionById(groupId);
        if (group == null) {
            return null;
        }

        target = getTransactionById(targetId);
        if (target == null) {
            target = getRoutineById(targetId);
        }

        if (target == null) {
            target = getDummyById(targetId);
        }

        if (target == null) {
            return null;
        }

        removeNode(nodeType, nodeId, false);

        if (extractionType.equals("before")) {
            // Node before the group: every edge entering the group is moved onto the node, keeping
            // start flags, and node→group is added.
            if (target.equals(group)) {
                incoming = transactionGraph.incomingEdgesOf(group);
                if (incoming.size() > 0) {
                    for (int i = incoming.size() - 1; i >= 0; i--) {
                        edge = (NodesEdgeParadigm) incoming.get(i);
                        newEdge = createNewEdge(edge.getSourceParadigm(), node,
                                (edge instanceof StartEdgeParadigm));
                        addEdge(newEdge);
                        removeEdge(edge);
                    }

                    newEdge = createNewEdge(node, group, false);
                    addEdge(newEdge);
                }

            } else {
                // Node before another target: the group's inner edge to that target becomes
                // group→node, and node→target is added. Only the first matching edge is replaced
                // because of the break.
                outgoing = transactionGraph.outgoingEdgesOf(group);
                if (outgoing.size() > 0) {
                    for (int i = outgoing.size() - 1; i >= 0; i--) {
                        edge = (NodesEdgeParadigm) outgoing.get(i);
                        if (edge instanceof InnerEdgeParadigm) {
                            if (edge.getTargetParadigm().equals(target)) {
                                newEdge = createNewEdge(group, node, false);
                                addEdge(newEdge);
                                removeEdge(edge);
                                break;
                            }
                        }
                    }

                    newEdge = createNewEdge(node, target, false);
                    addEdge(newEdge);
                }
            }
        } else if (extractionType.equals("after")) {
            // Node after the group: each inner edge leaving the group is made to leave from the
            // node, and group→node is added.
            if (target.equals(group)) {
                outgoing = transactionGraph.outgoingEdgesOf(group);
                if (outgoing.size() > 0) {
                    for (int i = outgoing.size() - 1; i >= 0; i--) {
                        edge = (NodesEdgeParadigm) outgoing.get(i);
                        if (edge instanceof InnerEdgeParadigm) {
                            newEdge = createNewEdge(node, edge
                                    .getTargetParadigm(), false);
                            addEdge(newEdge);
                            removeEdge(edge);
                        }
                    }

                    newEdge = createNewEdge(group, node, false);
                    addEdge(newEdge);
                }
            } else {
                // Node after another target: the edge from that target into the group becomes
                // target→node, and node→group is added.
                incoming = transactionGraph.incomingEdgesOf(group);
                if (incoming.size() > 0) {
                    for (int i = incoming.size() - 1; i >= 0; i--) {
                        edge = (NodesEdgeParadigm) incoming.get(i);
                        if (edge.getSourceParadigm().equals(target)) {
                            newEdge = createNewEdge(target, node, false);
                            addEdge(newEdge);
                            removeEdge(edge);
                            break;
                        }
                    }

                    newEdge = createNewEdge(node, group, false);
                    addEdge(newEdge);
                }
            }
        } else if (extractionType.equals("startPoint")) {
            newEdge = createNewEdge(group, node, true);
            addEdge(newEdge);
        }

        // The node takes the group's parent, because it now sits beside the group rather than
        // inside it.
        node.setTransactionParadigmId(group.getTransactionParadigmId());

        // If moving the node out left the group with no start-edge contents, a placeholder dummy
        // keeps the group non-empty.
        NodeModelParadigm[] nodes = getTransactionNodes(group, false);
        if (nodes.length == 0) {
            addDummyToTransaction(group);
        }

        return group;
    }

    /**
     * Replaces a placeholder dummy with a new sub-transaction or routine in the same parent,
     * moving every edge of the dummy onto the new node. It returns null if the id is not a dummy
     * or the type is unknown.
     */
    public NodeModelParadigm setDummyAs(String nodeId, String nodeType) {
        NodeModelParadigm dummyNode = null;
        NodeModelParadigm newNode = null;

        List incoming = null;
        List outgoing = null;

        NodesEdgeParadigm dummyEdge = null;
        NodesEdgeParadigm newEdge = null;

        dummyNode = getDummyById(nodeId);
        if (dummyNode != null) {
            if (nodeType.equals("subTransaction")) {
                newNode = createNewSubTransaction();
            } else if (nodeType.equals("routine")) {
                newNode = createNewRoutine();
            }

            if (newNode != null) {
                addNode(newNode);
                newNode.setTransactionParadigmId(dummyNode
                        .getTransactionParadigmId());
                // A new sub-transaction gets its own placeholder dummy, so every transaction
                // always starts with at least one node.
                if (newNode.getNodeType().equals("TransactionParadigm")) {
                    addDummyToTransaction((TransactionParadigm) newNode);
                }

                // Incoming edges keep their start flag, so a dummy that was a start point leaves a
                // start point behind.
                incoming = transactionGraph.incomingEdgesOf(dummyNode);
                if (incoming.size() > 0) {
                    for (int i = incoming.size() - 1; i >= 0; i--) {
                        dummyEdge = (NodesEdgeParadigm) incoming.get(i);
                        boolean isStartEdge = dummyEdge instanceof StartEdgeParadigm;
                        newEdge = createNewEdge(dummyEdge.getSourceParadigm(),
                                newNode, isStartEdge);
                        addEdge(newEdge);
                        removeEdge(dummyEdge);
                    }
                }

                // Outgoing edges are recreated as inner edges from the new node.
                outgoing = transactionGraph.outgoingEdgesOf(dummyNode);
                if (outgoing.size() > 0) {
                    for (int i = outgoing.size() - 1; i >= 0; i--) {
                        dummyEdge = (NodesEdgeParadigm) outgoing.get(i);
                        newEdge = createNewEdge(newNode, dummyEdge
                                .getTargetParadigm(), false);
                        addEdge(newEdge);
                        removeEdge(dummyEdge);
                    }
                }

                // The dummy is removed only after every edge has been moved off it.
                removeNode(dummyNode);
            }
        }

        return newNode;
    }

    public void removeNode(String nodeType, String nodeId) {
        removeNode(nodeType, nodeId, true);
    }

    /**
     * Detaches a node by linking each of its predecessors straight to each of its inner
     * successors, keeping the incoming edge's start flag. With doRemove, it also deletes the node
     * and everything under its start edges. A parent left with no nodes gets a placeholder dummy.
     */
    public void removeNode(String nodeType, String nodeId, boolean doRemove) {

        List incoming = null;
        List outgoing = null;
        List startEdges = new ArrayList();

        NodeModelParadigm node = null;
        NodeModelParadigm source = null;
        NodeModelParadigm target = null;
        NodesEdgeParadigm sourceEdge = null;
        NodesEdgeParadigm targetEdge = null;
        NodesEdgeParadigm newEdge = null;

        if (nodeType.equals("subTransaction")) {
            node = getTransactionById(nodeId);
        } else if (nodeType.equals("routine")) {
            node = getRoutineById(nodeId);
        } else if (nodeType.equals("dummy")) {
            node = getDummyById(nodeId);
        }

        if (node == null) {
            return;
        }

        // Both edge lists are read once before any change, so the loops below work from those
        // lists while the graph changes.
        incoming = transactionGraph.incomingEdgesOf(node);
        outgoing = transactionGraph.outgoingEdgesOf(node);
        if (incoming.size() > 0) {
            for (int i = incoming.size() - 1; i >= 0; i--) {
                sourceEdge = (NodesEdgeParadigm) incoming.get(i);
                boolean isStartEdge = sourceEdge instanceof StartEdgeParadigm;
                source = sourceEdge.getSourceParadigm();

                for (int j = outgoing.size() - 1; j >= 0; j--) {
                    targetEdge = (NodesEdgeParadigm) outgoing.get(j);
                    // outgoing is a copy (LogicDirectedGraph.outgoingEdgesOf), so an inner edge
                    // removed in the first incoming pass is still bridged to the later incoming
                    // edges. Start edges are added once per incoming edge.
                    if (targetEdge instanceof InnerEdgeParadigm) {
                        target = targetEdge.getTargetParadigm();
                        newEdge = createNewEdge(source, target, isStartEdge);
                        addEdge(newEdge);
                        removeEdge(targetEdge);
                    } else {
                        // Start edges leaving the node belong to its own contents (the node is a
                        // sub-transaction), so they are not bridged but kept for removal.
                        startEdges.add(targetEdge);
                    }
                }

                removeEdge(sourceEdge);
            }
        }

        // Each collected start edge's subtree is deleted before the edge itself, then the node is
        // deleted, which also drops its function-edge links.
        if (doRemove) {
            for (int i = startEdges.size() - 1; i >= 0; i--) {
                StartEdgeParadigm startEdge = (StartEdgeParadigm) startEdges.get(i);
                removeEdgeSubGraph0(startEdge);

                removeEdge(startEdge);
            }

            removeNode(node);
        }

        // The parent is looked up by id in transactionsMap; a node whose parent is the top-level
        // transaction resolves to tran.
        TransactionParadigm parent = getTransactionById(node
                .getTransactionParadigmId());
        NodeModelParadigm[] nodes = getTransactionNodes(parent, false);
        if (nodes.length == 0) {
            addDummyToTransaction(parent);
        }
    }

    /**
     * Creates a sub-transaction of tran with transaction type 1, no rules and a "Group N" name
     * matching its id number. It is not added to the graph here.
     */
    public TransactionParadigm createNewSubTransaction() {
        TransactionParadigm newTransaction = new TransactionParadigm();
        setTransactionNewId(newTransaction);
        // setTransactionNewId has already advanced the counter, so counter minus one is the number
        // just used: counter 4 gives id "newgroup4" and name "Group 4".
        newTransaction.setName(GROUP_NAME_PREFIX + (transactionsIdCounter - 1));
        newTransaction.setDescription("");
        newTransaction.setTransactionParadigmId(tran.getId());
        newTransaction.setUIObject(new UIProperties());

        TransactionRuleCollection col = new TransactionRuleCollection();
        col.setRules(new TransactionRule[0]);
        newTransaction.setRules(col);
        newTransaction
                .setTransactionType(1);

        return newTransaction;
    }

    public RoutineEdgeParadigm addNewEdgeToLast() {
        return null;
    }

    public NodesEdgeParadigm addNewEdgeToRoutine(AtomicRoutineParadigm routine) {
        return addNewEdgeToRoutines(routine, null);
    }

    public NodesEdgeParadigm addNewEdgeToRoutine(NodeModelParadigm node) {
        return addNewEdgeToRoutines(node, null);
    }

    public NodesEdgeParadigm addNewEdgeToRoutines(String sourceRoutineId,
            String targetRoutineId) {
        return addNewEdgeToRoutines(getRoutineById(sourceRoutineId),
                getRoutineById(targetRoutineId));
    }

    /**
     * Resolves source and target by their UI type strings; an unknown or null type leaves that end
     * null, which the overload below then fills with a default.
     */
    public NodesEdgeParadigm addNewEdgeToRoutines(String sourceId,
            String sourceType, String targetId, String targetType) {
        NodeModelParadigm source = null;
        NodeModelParadigm target = null;

        if (sourceType != null && sourceType.equals("subTransaction")) {
            source = getTransactionById(sourceId);
        } else if (sourceType != null && sourceType.equals("routine")) {
            source = getRoutineById(sourceId);
        }

        if (targetType != null && targetType.equals("subTransaction")) {
            target = getTransactionById(targetId);
        } else if (targetType != null && targetType.equals("routine")) {
            target = getRoutineById(targetId);
        }

        return addNewEdgeToRoutines(source, sourceType, target, targetType);
    }

    /**
     * A null source falls back to getLastRoutine(false) and returns null when that gives nothing;
     * a null target is replaced by a new routine in the source's transaction.
     */
    public NodesEdgeParadigm addNewEdgeToRoutines(
            AtomicRoutineParadigm sourceRoutine,
            AtomicRoutineParadigm targetRoutine) {
        if (sourceRoutine == null) {
            sourceRoutine = getLastRoutine(false);
            if (sourceRoutine == null) {
                return null;
            }
        }

        if (targetRoutine == null) {
            targetRoutine = createNewRoutine();
            addNode(targetRoutine);
            targetRoutine.setTransactionParadigmId(sourceRoutine
                    .getTransactionParadigmId());
        }

        NodesEdgeParadigm result = createNewEdge(sourceRoutine, targetRoutine,
                false);
        addEdge(result);
        updateSelectedEdges(result);

        return result;
    }

    /**
     * Same defaulting as the routine overload, but for any node type; a new target is always a
     * routine.
     */
    public NodesEdgeParadigm addNewEdgeToRoutines(NodeModelParadigm source,
            NodeModelParadigm target) {
        if (source == null) {
            source = getLastRoutine(false);
            if (source == null) {
                return null;
            }
        }

        if (target == null) {
            target = createNewRoutine();
            addNode(target);
            target
                    .setTransactionParadigmId(source
                            .getTransactionParadigmId());
        }

        NodesEdgeParadigm result = createNewEdge(source, target, false);
        addEdge(result);
        updateSelectedEdges(result);

        return result;
    }

    /**
     * A missing target is created only when targetType names one; a new sub-transaction also gets
     * a placeholder dummy. When targetType is null or unknown, target stays null when it reaches
     * createNewEdge.
     */
    public NodesEdgeParadigm addNewEdgeToRoutines(NodeModelParadigm source,
            String sourceType, NodeModelParadigm target, String targetType) {
        if (source == null) {
            source = getLastRoutine(false);
            if (source == null) {
                return null;
            }
        }

        // target is only created when it is null; a resolved target is used as it is.
        if (target == null && targetType != null) {
            if (targetType.equals("subTransaction")) {
                target = createNewSubTransaction();
                addNode(target);
                target.setTransactionParadigmId(source
                        .getTransactionParadigmId());
                addDummyToTransaction((TransactionParadigm) target);
            } else if (targetType.equals("routine")) {
                target = createNewRoutine();
                addNode(target);
                target.setTransactionParadigmId(source
                        .getTransactionParadigmId());
            }
        }

        NodesEdgeParadigm result = createNewEdge(source, target, false);
        addEdge(result);
        updateSelectedEdges(result);

        return result;
    }

    /**
     * Every placeholder is linked with a start edge, so it becomes one of the transaction's first
     * nodes.
     */
    protected DummyParadigm addDummyToTransaction(TransactionParadigm transaction) {
        DummyParadigm dummy = createNewDummy();
        addNode(dummy);
        dummy.setTransactionParadigmId(transaction.getId());

        StartEdgeParadigm startEdge = createTranStartEdge(transaction, dummy);
        addEdge(startEdge);

        return dummy;
    }

    /**
     * Takes the first edge leaving tran and casts it to a start edge and its target to a routine,
     * so a first node of another type throws ClassCastException.
     */
    protected AtomicRoutineParadigm getFirstRoutine() {
        List edges = transactionGraph.outgoingEdgesOf(tran);
        if (edges.size() > 0) {
            StartEdgeParadigm edge = (StartEdgeParadigm) edges.get(0);
            return (AtomicRoutineParadigm) edge.getTargetParadigm();
        }

        return null;
    }

    protected AtomicRoutineParadigm getLastRoutine(boolean ignoreEmptyRoutine) {
        return null;
    }

    /**
     * An inner edge contributes its source routine and a start edge its target routine; a null
     * edge leaves the source null and so defers to the fallback in addNewEdgeToRoutines.
     */
    public NodesEdgeParadigm addNewEdgeToRoutines(EdgeParadigm edge,
            String targetRoutineId) {
        AtomicRoutineParadigm sourceRoutine = null;
        if (edge != null) {
            if (edge instanceof InnerEdgeParadigm) {
                sourceRoutine = (AtomicRoutineParadigm) ((InnerEdgeParadigm) edge)
                        .getSourceParadigm();
            } else if (edge instanceof StartEdgeParadigm) {
                sourceRoutine = (AtomicRoutineParadigm) ((StartEdgeParadigm) edge)
                        .getTargetParadigm();
            }
        }
        return addNewEdgeToRoutines(sourceRoutine, getRoutineById(targetRoutineId));
    }

    public void changeGraphSelection(String edgeId) {
        changeGraphSelection(getEdgeById(edgeId));
    }

    public void changeGraphSelection(InnerEdgeParadigm edge) {
        updateSelectedEdges(edge);
    }

    /**
     * Lists non-empty routines that may be chosen as a new target after the given edge. It
     * excludes the edge's source and every routine upstream of it, so no cycle can be formed, and
     * excludes the edge's current target.
     */
    public RoutineParadigm[] getRoutinesPerEdge(RoutineEdgeParadigm edge) {
        HashSet ignoreRoutines = new HashSet();
        if (edge != null) {
            updateRoutinesFromBackwords(ignoreRoutines, edge
                    .getSourceRoutineParadigm());
            ignoreRoutines.add(edge.getTargetRoutineParadigm());
        }

        ArrayList list = new ArrayList();
        Iterator iter = routinesMap.values().iterator();
        while (iter.hasNext()) {
            AtomicRoutineParadigm routine = ((RoutineWrapper) iter.next()).routine;
            if (!isEmptyRoutine(routine.getId())) {
                if (!ignoreRoutines.contains(routine)) {
                    list.add(routine);
                }
            }
        }

        RoutineParadigm[] result = (RoutineParadigm[]) list
                .toArray(new RoutineParadigm[list.size()]);
        // Arrays.sort on objects uses their natural ordering, so the routines must be mutually
        // comparable.
        Arrays.sort(result);

        return result;
    }

    /**
     * Adds all backword-connected routines (including self)
     *
     * @param routines
     * @param routine
     */
    protected void updateRoutinesFromBackwords(Set routines,
            RoutineParadigm routine) {
        // Walks incoming edges upward and adds each routine after its ancestors; a shared ancestor
        // is simply added to the set again.
        List edges = transactionGraph.incomingEdgesOf(routine);
        for (int i = 0; i < edges.size(); i++) {
            EdgeParadigm currEdge = (EdgeParadigm) edges.get(i);

            // Recursion stops at the top-level transaction, whose start edges are the only edges
            // not coming from a routine on this path.
            if (currEdge.getSource() != tran) {
                updateRoutinesFromBackwords(routines, (RoutineParadigm) currEdge
                        .getSource());
            }
        }

        routines.add(routine);
    }

    /**
     * Registers the node in the graph and in the map for its node-type string; a node type other
     * than the three listed is only added to the graph.
     */
    protected void addNode(NodeModelParadigm node) {
        transactionGraph.addVertex(node);

        if (node.getNodeType().equals("TransactionParadigm")) {
            transactionsMap.put(node.getId(), node);
        } else if (node.getNodeType().equals("routineParadigm")) {
            routinesMap
                    .put(node.getId(), new RoutineWrapper((AtomicRoutineParadigm) node));
        } else if (node.getNodeType().equals("DummyParadigm")) {
            dummiesMap.put(node.getId(), node);
        }
    }

    /**
     * Removing the vertex also removes its graph edges, but edgesMap is not touched here, so
     * callers remove the edges first through removeEdge.
     */
    protected void removeNode(NodeModelParadigm node) {
        transactionGraph.removeVertex(node);
        // Function edges are kept on the nodes themselves, outside the graph, so the partner side
        // of each link is cleaned up by hand.
        removeNodeFunctionEdges(node);

        if (node.getNodeType().equals("TransactionParadigm")) {
            transactionsMap.remove(node.getId());
        } else if (node.getNodeType().equals("routineParadigm")) {
            routinesMap.remove(node.getId());
        } else if (node.getNodeType().equals("DummyParadigm")) {
            dummiesMap.remove(node.getId());
        }
    }

    /**
     * For each function edge ending at this node, the source forgets its outgoing record, and for
     * each edge starting here, the target forgets its incoming record. Edges with no partner are
     * skipped.
     */
    protected void removeNodeFunctionEdges(NodeModelParadigm node) {
        NodeFunctionEdge[] functionEdges = node.getIncomingRoutineFunctionEdge();

        for (int i = 0; i < functionEdges.length; i++) {
            NodeModelParadigm paradigm = functionEdges[i]
                    .getSourceParadigm();
            if (paradigm != null) {
                paradigm.removeOutgoingRoutineFunctionEdge(functionEdges[i].getId());
            }
        }

        functionEdges = node.getOutgoingRoutineFunctionEdge();

        for (int i = 0; i < functionEdges.length; i++) {
            NodeModelParadigm paradigm = functionEdges[i]
                    .getTargetParadigm();
            if (paradigm != null) {
                paradigm.removeIncomingRoutineFunctionEdge(functionEdges[i].getId());
            }
        }
    }

    public TransactionParadigm getTransactionById(String transactionId) {
        return (TransactionParadigm) transactionsMap
                .get(transactionId);
    }

    public AtomicRoutineParadigm getRoutineById(String routineId) {
        RoutineWrapper wrapper = (RoutineWrapper) routinesMap.get(routineId);
        return wrapper == null ? null : wrapper.routine;
    }

    public DummyParadigm getDummyById(String dummyId) {
        return (DummyParadigm) dummiesMap.get(dummyId);
    }

    /**
     * The atomic paradigm and data source come from the routine's wrapper, so they are null both
     * for unknown ids and for routines whose wrapper could not resolve them.
     */
    public ZalmeRioAtomicParadigm getAtomicByRoutineId(String routineId) {
        RoutineWrapper wrapper = (RoutineWrapper) routinesMap.get(routineId);
        return wrapper == null ? null : wrapper.atomic;
    }

    public XplgDataSource getDataSourceByRoutineId(String routineId) {
        RoutineWrapper wrapper = (RoutineWrapper) routinesMap.get(routineId);
        return wrapper == null ? null : wrapper.ds;
    }

    /**
     * Edges are keyed by id in edgesMap, so two edges with the same id would hide each other there
     * while both stay in the graph.
     */
    protected void addEdge(EdgeParadigm edge) {
        transactionGraph.addEdge(edge);
        edgesMap.put(edge.getId(), edge);
    }

    protected void removeEdge(NodesEdgeParadigm edge) {
        transactionGraph.removeEdge(edge);
        edgesMap.remove(edge.getId());
    }

    public InnerEdgeParadigm getEdgeById(String edgeId) {
        return (InnerEdgeParadigm) edgesMap.get(edgeId);
    }

    /**
     * Works on a copy of the outgoing list, so dropping the edge itself does not modify the
     * graph's own list.
     */
    public RoutineEdgeParadigm[] getEdgeNeighbors(RoutineEdgeParadigm edge) {
        RoutineParadigm source = edge.getSourceRoutineParadigm();
        List newList = new ArrayList(transactionGraph.outgoingEdgesOf(source));
        newList.remove(edge);
        return (RoutineEdgeParadigm[]) newList.toArray(new RoutineEdgeParadigm[newList.size()]);
    }

    public void removeNewEdgeFromLast() {
    }

    public void removeEdgeSubGraph(NodesEdgeParadigm edge) {
        removeEdgeSubGraph0(edge);
        updateSelectedEdges();
    }

    /**
     * Removes an edge and, when that edge is the only way into its target, the target and
     * everything below it. A node with other incoming edges survives: with A→B and C→B, removing
     * A→B leaves B.
     */
    public void removeEdgeSubGraph0(NodesEdgeParadigm edge) {
        List edges = transactionGraph.incomingEdgesOf(edge
                .getTargetParadigm());
        // A count of zero is accepted too, which can happen once the recursion has already removed
        // other edges into the target.
        if (edges.size() <= 1) {
            edges = transactionGraph.outgoingEdgesOf(edge
                    .getTargetParadigm());
            int i = edges.size();
            while (--i >= 0) {
                removeEdgeSubGraph0(((NodesEdgeParadigm) edges.get(i)));
            }

            NodeModelParadigm node = edge
                    .getTargetParadigm();
            removeNode(node);
        }

        removeEdge(edge);
    }

    /**
     * Loads a transaction from the repository by working on a cloned graph. The clone is hung
     * under a temporary Object root, the real transaction is found as that root's first child, and
     * the temporary root is then removed. On a failed load, the error is logged and the builder
     * keeps whatever state it reached.
     */
    public void loadTransactionGraph(String transactionParadigmId) {
        clear();

        BrainConfigurationRepository configRep = BrainConfigurationRepository
                .getRepository();
        tran = configRep.getTransactionParadigmById(transactionParadigmId);
        if (tran == null) {
            return;
        }

        try {
            // A fresh Object is a vertex that cannot equal any paradigm, so it can anchor the
            // cloned graph and be removed again without side effects.
            Object root = new Object();
            transactionGraph = configRep.cloneTransactionGraph(tran, root);

            // tran is replaced by the cloned transaction, so later edits never touch the
            // repository's copy.
            List edges = transactionGraph.outgoingEdgesOf(root);
            if (edges.size() > 0) {
                Edge edge = (Edge) edges.get(0);
                tran = (TransactionParadigm) edge.getTarget();
                transactionsMap.put(tran.getId(), tran);
                transactionGraph.removeEdge(edge);
                transactionGraph.removeVertex(root);
            }

            // The walk from tran fills the lookup maps; without it, every lookup by id would miss.
            updateBuilderWithGraph();
            actionsForEventsMap = tran.getActionsForEventsMap();
        } catch (Exception e) {
            log.error("Failed to load transaction graph, transaction paradigm id is " + transactionParadigmId, e);
        }

        // Runs even after a caught exception, so roots and root point at whatever tran holds at
        // that time.
        setRoot(tran);

        // Counters restart above the largest "Group N" and "Routine N" found, and the loaded edges
        // become the baseline in oldEdges.
        updateCoutners();
        updateOldEdges();
    }

    /**
     * Reloads a clone of the current tran rather than one looked up by id, and leaves roots and
     * root unchanged.
     */
    public void loadTransactionGraph() {
        clear();

        BrainConfigurationRepository configRep = BrainConfigurationRepository
                .getRepository();

        try {
            Object root = new Object();
            transactionGraph = configRep.cloneTransactionGraph(tran, root);

            List edges = transactionGraph.outgoingEdgesOf(root);
            if (edges.size() > 0) {
                Edge edge = (Edge) edges.get(0);
                tran = (TransactionParadigm) edge.getTarget();
                transactionsMap.put(tran.getId(), tran);
                transactionGraph.removeEdge(edge);
                transactionGraph.removeVertex(root);
            }

            updateBuilderWithGraph();
            actionsForEventsMap = tran.getActionsForEventsMap();
        } catch (Exception e) {
            log.error("Failed to load transaction graph, transaction paradigm id is " + tran, e);
        }

        updateCoutners();
        updateOldEdges();
    }

    /**
     * Every edge leaving tran is cast to a start edge; each is recorded and its subtree walked.
     */
    protected void updateBuilderWithGraph() {
        List edges = transactionGraph.outgoingEdgesOf(tran);
        for (int i = 0; i < edges.size(); i++) {
            StartEdgeParadigm edge = (StartEdgeParadigm) edges.get(i);
            edgesMap.put(edge.getId(), edge);
            updateBuilderWithGraph(edge.getTargetParadigm());
        }
    }

    /**
     * Registers each reachable node and edge in the maps. A node reachable by several paths is
     * visited once per path, and later visits overwrite map entries with new wrappers.
     */
    protected void updateBuilderWithGraph(NodeModelParadigm node) {
        if (node.getNodeType().equals("TransactionParadigm")) {
            transactionsMap.put(node.getId(), node);
        } else if (node.getNodeType().equals("routineParadigm")) {
            routinesMap
                    .put(node.getId(), new RoutineWrapper((AtomicRoutineParadigm) node));

            // Filter ids stored on the transaction for this routine are resolved through the
            // repository's filter manager; ids with no collection there are skipped.
            Set filterList = tran.getRoutineFilters(node.getId());
            if (filterList != null) {
                HashMap filters = new HashMap();
                DataFilterManager dfm = (BrainConfigurationRepository
                        .getRepository()).getDataFilterManager();

                Iterator it = filterList.iterator();
                while (it.hasNext()) {
                    String filterCollectionId = (String) it.next();
                    FilterCollection fc = dfm
                            .getFilterCollection(filterCollectionId);
                    if (fc != null) {
                        filters.put(filterCollectionId, fc);
                    }
                }
                // The filters are keyed by the routine object, matching the lookups in the routine
                // filter methods below.
                routineFiltersMap.put(node, filters);
            }
        }

        List edges = transactionGraph.outgoingEdgesOf(node);
        for (int i = 0; i < edges.size(); i++) {
            NodesEdgeParadigm edge = (NodesEdgeParadigm) edges.get(i);
            edgesMap.put(edge.getId(), edge);
            updateBuilderWithGraph(edge.getTargetParadigm());
        }
    }

    /**
     * The snapshot is taken after loading, so it holds the cloned edges that edits later compare
     * against.
     */
    private void updateOldEdges() {
        oldEdges = new HashSet();
        oldEdges.addAll(transactionGraph.edgeSet());
    }

    /**
     * Only wrappers under ids that already carry NEW_PREFIX are kept, because those ids can no
     * longer be translated through the id mappings once the maps are cleared.
     */
    private void updateOldRoutines() {
        oldRoutines = new HashMap();
        Iterator keys = routinesMap.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (key.startsWith(NEW_PREFIX)) {
                oldRoutines.put(key, routinesMap.get(key));
            }
        }
    }

    public Set getOldEdges() {
        return oldEdges;
    }

    /**
     * Loads the stored transaction, gives it a unique "copy of" name, and re-identifies its whole
     * graph so that saving creates new objects instead of overwriting the original.
     */
    public void duplicateTransactionGraph(String transactionParadigmId) {
        loadTransactionGraph(transactionParadigmId);
        if (tran == null) {
            return;
        }

        // The name is set before re-identification because getNameForDuplicatedTrans reads tran's
        // current name.
        tran.setName(getNameForDuplicatedTrans());

        duplicateTransactionGraph();
    }

    /**
     * Keeps the graph objects but gives every transaction, routine, edge, filter collection and
     * function edge a fresh id, records old→new ids, then points function edges and transform
     * functions at the renamed nodes.
     */
    public void duplicateTransactionGraph() {
        if (tran == null) {
            return;
        }

        // The lookup maps are emptied but the graph is kept, since the walk below refills the maps
        // from it under new ids.
        roots.clear();
        transactionsMap.clear();

        // Must run before routinesMap is cleared, since it copies wrappers out of that map.
        updateOldRoutines();
        routinesMap.clear();

        edgesMap.clear();
        routineFiltersMap.clear();

        transactionsIdsMapping = new HashMap();
        routinesIdsMapping = new HashMap();
        dummiesIdsMapping = new HashMap();
        filterCollectionIdsMapping = new HashMap();

        multiFilters = new HashMap();

        // Counters restart here, so the fresh ids do not collide with "Group N" and "Routine N"
        // names already in the graph.
        updateCoutners();

        // The top transaction goes back to an empty id so it is stored as new, and it is keyed
        // under "" in transactionsMap.
        tran.setId("");
        addNode((NodeModelParadigm) tran);

        List edges = transactionGraph.outgoingEdgesOf((NodeModelParadigm) tran);

        List functionEdges = new ArrayList();
        List functions = new ArrayList();

        // Each start edge gets a new id before its subtree is walked, and the walk fills
        // functionEdges and functions for the remapping passes below.
        for (int i = 0; i < edges.size(); i++) {
            StartEdgeParadigm edge = (StartEdgeParadigm) edges.get(i);
            setEdgeNewId(edge);
            edgesMap.put(edge.getId(), edge);
            clearIdFromGraph(edge.getTargetParadigm(), functionEdges, functions);
        }

        NodeFunctionEdge functionEdge = null;
        NodeModelParadigm source = null;
        NodeModelParadigm newSource = null;

        NodeModelParadigm target = null;
        NodeModelParadigm newTarget = null;

        // Nodes renamed in this pass already carry a "new" or "newgroup" id and are found
        // directly; any other id is translated through the old→new mappings first.
        for (int i = 0; i < functionEdges.size(); i++) {
            functionEdge = (NodeFunctionEdge) functionEdges.get(i);

            source = functionEdge.getSourceParadigm();
            if (source.getNodeType().equals("TransactionParadigm")) {
                if (source.getId().startsWith(NEW_PREFIX)) {
                    newSource = (NodeModelParadigm) transactionsMap.get(source
                            .getId());
                } else {
                    newSource = (NodeModelParadigm) transactionsMap
                            .get(getNewTransactionId(source.getId()));
                }
            } else if (source.getNodeType().equals("routineParadigm")) {
                if (source.getId().startsWith(NEW_PREFIX)) {
                    newSource = ((RoutineWrapper) routinesMap.get(source.getId())).routine;
                } else {
                    newSource = ((RoutineWrapper) routinesMap
                            .get(getNewRoutineId(source.getId()))).routine;
                }
            }
            functionEdge.setSourceParadigm(newSource);

            target = functionEdge.getTargetParadigm();
            if (target.getNodeType().equals("TransactionParadigm")) {
                if (target.getId().startsWith(NEW_PREFIX)) {
                    newTarget = (NodeModelParadigm) transactionsMap.get(target.getId());
                } else {
                    newTarget = (NodeModelParadigm) transactionsMap
                            .get(getNewTransactionId(target.getId()));
                }
            } else if (target.getNodeType().equals("routineParadigm")) {
                if (target.getId().startsWith(NEW_PREFIX)) {
                    newTarget = ((RoutineWrapper) routinesMap.get(target.getId())).routine;
                } else {
                    newTarget = ((RoutineWrapper) routinesMap
                            .get(getNewRoutineId(target.getId()))).routine;
                }
            }
            functionEdge.setTargetParadigm(newTarget);
        }

        // Transaction table transforms name their target routine by id, so that id is translated
        // to the routine's new id as well.
        TransactionTableModelTransformFunction function = null;
        for (int i = 0; i < functions.size(); i++) {
            function = (TransactionTableModelTransformFunction) functions.get(i);
            function.setTargetRoutineParadigmId(getNewRoutineId(function
                    .getTargetRoutineParadigmId()));
        }

        // Transaction-level filter collections are stored under the routine id "-1"; they are
        // cloned, given new ids and keyed under tranFilterRoutine.
        Set filterList = tran.getRoutineFilters("-1");
            if (filterList != null) {
            HashMap filters = new HashMap();
            DataFilterManager dfm = getDefaultDataFilterManager();

            Iterator it = filterList.iterator();
            while (it.hasNext()) {
                String filterCollectionId = (String) it.next();
                FilterCollection fc = dfm.getFilterCollection(filterCollectionId);
                if (fc != null) {
                    // Clones are renamed, not the repository's collections, so the original
                    // transaction's filters keep their ids.
                    fc = (FilterCollection) fc.clone();
                }
                if (fc != null) {
                    setFilterId(fc);
                    filters.put(fc.getId(), fc);
                }
            }
            // Stored only when the transaction has filters under "-1"; otherwise tranFilterRoutine
            // has no entry.
            routineFiltersMap.put(tranFilterRoutine, filters);
        }

        setRoot(tran);
    }

    /**
     * Scans every vertex for default names and restarts the group and routine counters one above
     * the largest number found. For example, "Routine 3", "Routine 7" and "Routine x" give
     * routinesIdCounter 8, since a suffix that is not a number is ignored.
     */
    private void updateCoutners() {
        int maxTransactionsIdCounter = 0;
        int maxRoutinesIdCounter = 0;

        Iterator nodes = transactionGraph.vertexSet().iterator();
        NodeModelParadigm node = null;

        String suffix = null;
        int num = 0;

        while (nodes.hasNext()) {
            node = (NodeModelParadigm) nodes.next();
            if (node.getNodeType().equals("TransactionParadigm")) {
                if (node.getName().startsWith(GROUP_NAME_PREFIX)) {
                    suffix = node.getName().substring(GROUP_NAME_PREFIX.length());
                    try {
                        num = Integer.parseInt(suffix);
                        if (num > maxTransactionsIdCounter) {
                            maxTransactionsIdCounter = num;
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (node.getNodeType().equals("routineParadigm")) {
                if (node.getName().startsWith(ROUTINE_NAME_PREFIX)) {
                    suffix = node.getName().substring(ROUTINE_NAME_PREFIX.length());
                    try {
                        num = Integer.parseInt(suffix);
                        if (num > maxRoutinesIdCounter) {
                            maxRoutinesIdCounter = num;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Edge, filter and function-edge counters restart at 1, while the dummy counter keeps its
        // value.
        transactionsIdCounter = maxTransactionsIdCounter + 1;
        routinesIdCounter = maxRoutinesIdCounter + 1;
        edgesIdCounter = 1;
        filterIdCounter = 1;
        functionEdgeIdCounter = 1;
    }

    /**
     * Builds "copy of <name>" followed by one more than the largest number already used after that
     * text. With existing "copy of Report1" and "copy of Report3" it returns "copy of Report4"; if
     * there are none, or the repository cannot be read, it returns "copy of Report1".
     */
    private String getNameForDuplicatedTrans() {
        String result = "copy of " + tran.getName();

        int id = 0;
        try {
            BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
            Iterator it = rep.getTransactionsParadigms().iterator();

            // Pattern.quote makes the name match literally, so characters such as "." or "(" in a
            // name cannot act as regex syntax.
            Pattern p = Pattern.compile(Pattern.quote(result) + "(\\d+)");
            while (it.hasNext()) {
                TransactionParadigm paradigm = (TransactionParadigm) it.next();
                String name = paradigm.getName();
                Matcher m = p.matcher(name);
                if (m.matches()) {
                    try {
                        int n = Integer.parseInt(m.group(1));
                        if (n > id) {
                            id = n;
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
        }

        // Digit runs too long for an int fail to parse and are ignored, so they never raise the
        // number.
        return result + (id + 1);
    }

    /**
     * Depth-first renaming of the node and its subtree. It clones the node's filters, assigns a
     * fresh id by node type, moves the node into tran, and resets function-edge ids, collecting
     * those edges for the remap in duplicateTransactionGraph.
     */
    private void clearIdFromGraph(NodeModelParadigm node, List functionEdges,
            List functions) {
        if (node == null) {
            return;
        }

        // Filters are looked up under the node's id before it is renamed, since the transaction
        // stores them under the old routine id.
        Set filterList = tran.getRoutineFilters(node.getId());
        if (filterList != null) {
            HashMap filters = new HashMap();
            DataFilterManager dfm = getDefaultDataFilterManager();

            Iterator it = filterList.iterator();
            while (it.hasNext()) {
                String filterCollectionId = (String) it.next();
                FilterCollection fc = dfm
                        .getFilterCollection(filterCollectionId);
                if (fc != null) {
                    fc = (FilterCollection) fc.clone();
                }
                if (fc != null) {
                    setFilterId(fc);
                    filters.put(fc.getId(), fc);
                }
            }
            routineFiltersMap.put(node, filters);
        }

        if (node.getNodeType().equals("TransactionParadigm")) {
            setTransactionNewId((TransactionParadigm) node);
            transactionsMap.put(node.getId(), node);
        } else if (node.getNodeType().equals("routineParadigm")) {
            RoutineWrapper wrapper = null;
            // A routine that already has a NEW_PREFIX id gets the wrapper saved by
            // updateOldRoutines, since routinesMap was cleared and no mapping exists for it.
            if (node.getId().startsWith(NEW_PREFIX)) {
                wrapper = (RoutineWrapper) oldRoutines.get(node.getId());
            } else {
                wrapper = new RoutineWrapper((AtomicRoutineParadigm) node);
            }

            // The check runs before clearIds, which empties the atomic's id; afterwards the
            // transaction's application-name atomic id is set to the routine's new id.
            boolean updateAppNameAtomicId = false;
            if(wrapper.atomic.getId() != null) {
                updateAppNameAtomicId = wrapper.atomic.getId().equals(tran.getApplicationNameAtomicId());
            }
            // Blanking the atomic and data-source ids makes them be stored as new objects, not as
            // the original transaction's.
            wrapper.clearIds();
            setRoutineNewId((RoutineParadigm) node);

            if(updateAppNameAtomicId) {
                tran.setApplicationNameAtomicId(node.getId());
            }
            routinesMap.put(node.getId(), wrapper);
        }

        // Every node in the copy ends up as a child of tran, and nested sub-transactions are
        // flattened the same way.
        node.setTransactionParadigmId(tran.getId());

        // Only incoming function edges are handled; each one is the incoming side of some node, so
        // walking every node covers each edge once per visit of its target.
        NodeFunctionEdge[] funcEdges = node.getIncomingRoutineFunctionEdge();
        for (int i = 0; i < funcEdges.length; i++) {
            if (funcEdges[i] != null) {
                funcEdges[i].setId("");
                setFunctionEdgeId(funcEdges[i]);
                funcEdges[i].getFunction().setId("");
                functionEdges.add(funcEdges[i]);

                if (funcEdges[i].getFunction().getType().equals("transactionTableTransform")) {
                    functions.add(funcEdges[i].getFunction());
                }
            }
        }

        // Outgoing edges of any kind, start or inner, get new ids and are followed, so
        // sub-transaction contents are renamed too.
        List edges = transactionGraph.outgoingEdgesOf(node);
        NodesEdgeParadigm edge = null;
        for (int i = 0; i < edges.size(); i++) {
            edge = (NodesEdgeParadigm) edges.get(i);
            setEdgeNewId(edge);
            edgesMap.put(edge.getId(), edge);
            clearIdFromGraph(edge.getTargetParadigm(),
                    functionEdges, functions);
        }
    }

    protected DataFilterManager getDefaultDataFilterManager() {
        return BrainConfigurationRepository.getRepository().getDataFilterManager();
    }

    public NodeModelParadigm[] getTransactionNodes() {
        return getTransactionNodes(root, false);
    }

    public NodeModelParadigm[] getTransactionNodes(boolean addSubTransactionsNodes) {
        return getTransactionNodes(root, addSubTransactionsNodes);
    }

    public NodeModelParadigm[] getTransactionNodes(TransactionParadigm root) {
        return getTransactionNodes(root, false);
    }

    /**
     * Collects the targets of root's start edges and everything reachable from them along inner
     * edges. When addSubTransactionsNodes is set, the contents of nested sub-transactions are
     * included as well. A node reachable by several paths appears once per path.
     */
    public NodeModelParadigm[] getTransactionNodes(TransactionParadigm root, boolean addSubTransactionsNodes) {

        List transactionNodes = new ArrayList();
        List startEdges = transactionGraph.outgoingEdgesOf(root);
        StartEdgeParadigm startEdge = null;
        NodeModelParadigm target = null;

        for (int i = 0; i < startEdges.size(); i++) {
            if (startEdges.get(i) instanceof StartEdgeParadigm) {
                startEdge = (StartEdgeParadigm) startEdges.get(i);
                target = startEdge.getTargetParadigm();
                transactionNodes.add(target);
                addNodesToList(target, transactionNodes, addSubTransactionsNodes);
            }
        }

        return (NodeModelParadigm[]) transactionNodes.toArray(new NodeModelParadigm[transactionNodes.size()]);
    }

    public InnerEdgeParadigm[] getSelectedEdges() {
        return new InnerEdgeParadigm[0];
    }

    /**
     * Every edge leaving root is cast to TranToRoutineEdgeParadigm, and every edge reachable below
     * its target is collected.
     */
    public RoutineEdgeParadigm[] getEdges() {
        ArrayList list = new ArrayList();

        List edges = transactionGraph.outgoingEdgesOf(root);
        for (int i = 0; i < edges.size(); i++) {
            TranToRoutineEdgeParadigm edge = (TranToRoutineEdgeParadigm) edges.get(i);
            addEdgesToList((NodeModelParadigm) edge.getTargetRoutineParadigm(), list);
        }

        return (RoutineEdgeParadigm[]) list.toArray(new RoutineEdgeParadigm[list.size()]);
    }

    /**
     * Lists root's start edges followed depth-first by all edges reachable from each start edge's
     * target.
     */
    public InnerEdgeParadigm[] getEdgesParadigms() {
        ArrayList list = new ArrayList();

        List edges = transactionGraph.outgoingEdgesOf((NodeModelParadigm) root);
        for (int i = 0; i < edges.size(); i++) {
            StartEdgeParadigm edge = (StartEdgeParadigm) edges.get(i);
            list.add(edge);
            addEdgesToList(edge.getTargetParadigm(), list);
        }

        return (InnerEdgeParadigm[]) list.toArray(new InnerEdgeParadigm[list.size()]);
    }

    /**
     * Selects the first edge leaving the displayed root, if any.
     */
    protected void updateSelectedEdges() {
        List edges = transactionGraph.outgoingEdgesOf((NodeModelParadigm) root);
        if (edges.size() > 0) {
            InnerEdgeParadigm selectedEdge = (InnerEdgeParadigm) edges.get(0);
            updateSelectedEdges(selectedEdge);
        }
    }

    /**
     * Prefers the node's first outgoing edge and falls back to its first incoming edge; a node
     * with neither changes nothing.
     */
    public void updateSelectedEdges(NodeModelParadigm node) {
        if (node == null) {
            return;
        }
        List edges = transactionGraph.outgoingEdgesOf(node);
        if (edges.size() > 0) {
            InnerEdgeParadigm selectedEdge = (InnerEdgeParadigm) edges.get(0);
            updateSelectedEdges(selectedEdge);
        } else {
            edges = transactionGraph.incomingEdgesOf(node);
            if (edges.size() > 0) {
                InnerEdgeParadigm selectedEdge = (InnerEdgeParadigm) edges.get(0);
                updateSelectedEdges(selectedEdge);
            }
        }
    }

    public void updateSelectedEdges(NodesEdgeParadigm edge) {
    }

    protected void updateSelectedEdgesBackwords(ArrayList list,
            EdgeParadigm edge) {
    }

    protected void updateSelectedEdgesForwards(ArrayList list, EdgeParadigm edge) {
    }

    /**
     * Unlike addNodesToList, this follows every outgoing edge, start edges included, so
     * sub-transaction contents are listed too.
     */
    protected void addEdgesToList(NodeModelParadigm node, List list) {
        List edges = transactionGraph.outgoingEdgesOf(node);
        for (int i = 0; i < edges.size(); i++) {
            EdgeParadigm edge = (EdgeParadigm) edges.get(i);
            list.add(edge);
            addEdgesToList((NodeModelParadigm) edge.getTarget(), list);
        }
    }

    protected void addNodesToList(NodeModelParadigm node, List list, boolean addSubTransactionsNodes) {
        List edges = transactionGraph.outgoingEdgesOf(node);
        NodesEdgeParadigm edge = null;
        NodeModelParadigm target = null;

        for (int i = 0; i < edges.size(); i++) {
            // Start edges leave only sub-transactions; following them into a nested group's
            // contents is optional, while inner edges are always followed.
            if (edges.get(i) instanceof StartEdgeParadigm && addSubTransactionsNodes == true) {
                edge = (StartEdgeParadigm) edges.get(i);
                target = edge.getTargetParadigm();
                list.add(target);
                addNodesToList(target, list, addSubTransactionsNodes);
            } else if (edges.get(i) instanceof InnerEdgeParadigm) {
                edge = (InnerEdgeParadigm) edges.get(i);
                target = edge.getTargetParadigm();
                target = edge.getTargetParadigm();
                list.add(target);
                addNodesToList(target, list, addSubTransactionsNodes);
            }
        }
    }

    // ===============================
    // ======= Getters/Setters =======
    // ===============================

    public TransactionParadigm getTransactionParadigm() {
        return tran;
    }

    /**
     * One atomic paradigm per wrapper in HashMap order, with no sorting; entries are null for
     * wrappers without an atomic.
     */
    public ZalmeRioAtomicParadigm[] getDataSources() {

        ZalmeRioAtomicParadigm[] result = new ZalmeRioAtomicParadigm[routinesMap
                .size()];
        int count = 0;
        Iterator iter = routinesMap.values().iterator();
        while (iter.hasNext()) {
            RoutineWrapper wrapper = (RoutineWrapper) iter.next();
            result[count++] = wrapper.atomic;
        }

        return result;
    }

    /**
     * Every registered routine, sorted by natural ordering.
     */
    public RoutineParadigm[] getRoutineParadimgs() {
        Set routineIds = routinesMap.keySet();
        Iterator it = routineIds.iterator();
        List list = new LinkedList();
        while (it.hasNext()) {
            list.add(getRoutineById((String) it.next()));
        }
        RoutineParadigm[] result = (RoutineParadigm[]) list
                .toArray(new RoutineParadigm[list.size()]);
        Arrays.sort(result);

        return result;
    }

    /**
     * Routines that lie outside the given node: for a transaction, any routine not among its
     * contents, and for a routine, every other routine. These are the possible sources of a
     * function edge into the node.
     */
    public RoutineParadigm[] getSourceRoutineParadimgsForNode(
            NodeModelParadigm node) {
        Set routineIds = routinesMap.keySet();
        Iterator it = routineIds.iterator();
        List list = new LinkedList();
        List nodeChilds = new ArrayList();

        AtomicRoutineParadigm routineParadigm = null;

        if (node.getNodeType().equals("TransactionParadigm")) {
            nodeChilds = getNodeChilds(node);
        } else {
            nodeChilds.add(node);
        }

        while (it.hasNext()) {
            routineParadigm = getRoutineById((String) it.next());
            if (!nodeChilds.contains(routineParadigm)) {
                list.add(routineParadigm);
            }
        }

        RoutineParadigm[] result = (RoutineParadigm[]) list
                .toArray(new RoutineParadigm[list.size()]);
        Arrays.sort(result);

        return result;
    }

    /**
     * Counterpart of the source list: routines that lie inside the given node, or the routine
     * itself.
     */
    public RoutineParadigm[] getTargetRoutineParadimgsForNode(
            NodeModelParadigm node) {
        Set routineIds = routinesMap.keySet();
        Iterator it = routineIds.iterator();
        List list = new LinkedList();
        List nodeChilds = new ArrayList();

        AtomicRoutineParadigm routineParadigm = null;

        if (node.getNodeType().equals("TransactionParadigm")) {
            nodeChilds = getNodeChilds(node);
        } else {
            nodeChilds.add(node);
        }

        while (it.hasNext()) {
            routineParadigm = getRoutineById((String) it.next());
            if (nodeChilds.contains(routineParadigm)) {
                list.add(routineParadigm);
            }
        }

        RoutineParadigm[] result = (RoutineParadigm[]) list
                .toArray(new RoutineParadigm[list.size()]);
        Arrays.sort(result);

        return result;
    }

    /**
     * Collects the non-transaction nodes inside a transaction, descending into nested
     * sub-transactions and expanding along every outgoing edge. Transactions themselves are never
     * added, only their contents.
     */
    protected List getNodeChilds(NodeModelParadigm node) {
        List nodeChilds = new ArrayList();
        List edges = transactionGraph.outgoingEdgesOf(node);

        for (int i = 0; i < edges.size(); i++) {
            NodesEdgeParadigm edge = (NodesEdgeParadigm) edges.get(i);
            if (edge instanceof StartEdgeParadigm) {
                NodeModelParadigm target = edge.getTargetParadigm();
                if (target.getNodeType().equals("TransactionParadigm")) {
                    List tmp = getNodeChilds((TransactionParadigm) target);
                    if (tmp != null) {
                        nodeChilds.addAll(tmp);
                    }
                } else if (!nodeChilds.contains(target)) {
                    nodeChilds.add(target);
                }
            }
        }

        // nodeChilds grows while it is iterated, giving a breadth-first expansion that stops once
        // no new targets are appended; contains() keeps each routine or dummy to one entry.
        for (int i = 0; i < nodeChilds.size(); i++) {
            edges = transactionGraph.outgoingEdgesOf((NodeModelParadigm) nodeChilds.get(i));
            for (int t = 0; t < edges.size(); t++) {
                NodesEdgeParadigm edge = (NodesEdgeParadigm) edges.get(t);
                NodeModelParadigm target = edge.getTargetParadigm();
                if (target.getNodeType().equals("TransactionParadigm")) {
                    List tmp = getNodeChilds((TransactionParadigm) target);
                    if (tmp != null) {
                        nodeChilds.addAll(tmp);
                    }
                } else if (!nodeChilds.contains(target)) {
                    nodeChilds.add(target);
                }
            }
        }

        return nodeChilds;
    }

    public void clearFunctionEdgesFromRoutines() {
        EdgeParadigm[] selectedEdges = getSelectedEdges();

        for (int i = 0; i < selectedEdges.length; i++) {
            removeIncomingFunctionEdgeForRoutine((RoutineParadigm) selectedEdges[i]
                    .getTarget());
        }
    }

    /**
     * Removes incoming function edges from every node of the displayed root, and the matching
     * outgoing records at their sources; contents of nested sub-transactions are not visited.
     */
    public void clearFunctionEdges() {
        NodeModelParadigm[] nodes = getTransactionNodes();

        NodeModelParadigm node = null;

        for (int i = 0; i < nodes.length; i++) {
            node = nodes[i];

            NodeFunctionEdge[] functionEdges = node.getIncomingRoutineFunctionEdge();
            NodeFunctionEdge functionEdge = null;
            for (int j = 0; j < functionEdges.length; j++) {
                functionEdge = functionEdges[j];
                node.removeIncomingRoutineFunctionEdge(functionEdge.getId());
                functionEdge.getSourceParadigm().removeOutgoingRoutineFunctionEdgeForTarget(node.getId());
            }
        }
    }

    /**
     * Detaches the routine from all function edges among tran's top-level nodes. The routine loses
     * its incoming links; other nodes drop links from the routine and transaction table transforms
     * that target its id. A null id or an unknown routine does nothing.
     */
    public void removeFunctionEdgesByRoutine(String routineId) {
        if (routineId == null) {
            return;
        }

        RoutineParadigm routine = getRoutineById(routineId);
        if (routine != null) {
            NodeModelParadigm[] nodes = getTransactionNodes(tran);

            NodeModelParadigm node = null;
            for (int i = 0; i < nodes.length; i++) {
                node = nodes[i];

                if (node.equals(routine)) {
                    removeIncomingFunctionEdgeForRoutine(routine);
                } else {
                    NodeFunctionEdge[] functionEdges = node.getIncomingRoutineFunctionEdge();
                    NodeFunctionEdge functionEdge = null;

                    for (int j = 0; j < functionEdges.length; j++) {
                        functionEdge = functionEdges[j];
                        if (functionEdge.getSourceParadigm().equals(routine)) {
                            node.removeIncomingRoutineFunctionEdge(functionEdge.getId());
                        } else if (functionEdge.getTargetParadigm().equals(routine)) {
                            functionEdge.getTargetParadigm().removeOutgoingRoutineFunctionEdgeForTarget(routine.getId());
                        } else if (functionEdge.getFunction().getType().equals("transactionTableTransform")) {
                            if (((TransactionTableModelTransformFunction) functionEdge.getFunction()).getTargetRoutineParadigmId().equals(routineId)) {
                                node.removeIncomingRoutineFunctionEdge(functionEdge.getId());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each incoming link is removed from the target by edge id and from the source by the target's
     * id, which removes every outgoing link from that source to this target.
     */
    public void removeIncomingFunctionEdgeForRoutine(RoutineParadigm targetParadigm) {
        NodeModelParadigm sourceParadigm = null;
        NodeFunctionEdge[] edges = targetParadigm.getIncomingRoutineFunctionEdge();

        for (int i = 0; i < edges.length; i++) {
            sourceParadigm = edges[i].getSourceParadigm();
            targetParadigm.removeIncomingRoutineFunctionEdge(edges[i].getId());
            sourceParadigm.removeOutgoingRoutineFunctionEdgeForTarget(targetParadigm.getId());
        }
    }

    public boolean isEditTransaction() {
        return editTransaction;
    }

    public void setEditTransaction(boolean editTransaction) {
        this.editTransaction = editTransaction;
    }

    // ===============================
    // ======= Creating methods ======
    // ===============================

    protected StartEdgeParadigm createTranStartEdge(
            TransactionParadigm transaction, NodeModelParadigm node) {
        StartEdgeParadigm edge = new StartEdgeParadigm();
        setEdgeNewId(edge);
        edge.setName("");
        edge.setDescription("");
        edge.setSourcetransactionParadigm(transaction);
        edge.setTargetParadigm(node);
        edge.setUIObject(new UIProperties());
        return edge;
    }

    /**
     * Picks the edge class from the end node types. A start edge is made only when the source is a
     * transaction and isStartEdge is true; routine and dummy sources, and any edge touching a
     * dummy, always get an inner edge.
     */
    protected NodesEdgeParadigm createNewEdge(NodeModelParadigm source, NodeModelParadigm target, boolean isStartEdge) {
        NodesEdgeParadigm edge = null;

        if (source.getNodeType().equals("TransactionParadigm") && target.getNodeType().equals("TransactionParadigm")) {
            if (isStartEdge) {
                edge = new StartEdgeParadigm();
            } else {
                edge = new InnerEdgeParadigm();
            }
        } else if (source.getNodeType().equals("TransactionParadigm") && target.getNodeType().equals("routineParadigm")) {
            if (isStartEdge) {
                edge = new StartEdgeParadigm();
            } else {
                edge = new InnerEdgeParadigm();
            }
        } else if (source.getNodeType().equals("routineParadigm") && target.getNodeType().equals("TransactionParadigm")) {
            edge = new InnerEdgeParadigm();
        } else if (source.getNodeType().equals("routineParadigm") && target.getNodeType().equals("routineParadigm")) {
            edge = new InnerEdgeParadigm();
        } else if (source.getNodeType().equals("DummyParadigm")|| target.getNodeType().equals("DummyParadigm")) {
            edge = new InnerEdgeParadigm();
        }

        setEdgeNewId(edge);
        edge.setName(createDefaultEdgeName(source, target));
        edge.setDescription("");
        edge.setSourceParadigm(source);
        edge.setTargetParadigm(target);

        // Inner edges get an empty rule collection so later rule edits always find one in place.
        if (edge instanceof InnerEdgeParadigm) {
            EdgeRuleCollections col = new EdgeRuleCollections();
            col.setRules(new EdgeRule[0]);
            ((InnerEdgeParadigm) edge).setRules(col);
        }

        edge.setUIObject(new UIProperties());
        return edge;
    }

    public String createDefaultEdgeName(RoutineEdgeParadigm edge) {
        return createDefaultEdgeName(
                (AtomicRoutineParadigm) edge.getSourceRoutineParadigm(),
                (AtomicRoutineParadigm) edge.getTargetRoutineParadigm());
    }

    /**
     * Names edges "source->target", for example "Routine 1->Routine 2"; a null end contributes an
     * empty name.
     */
    public String createDefaultEdgeName(NodeModelParadigm source,
            NodeModelParadigm target) {
        String sourceName = (source == null) ? "" : source.getName();
        String targetName = (target == null) ? "" : target.getName();
        return sourceName + "->" + targetName;
    }

    /**
     * Builds a one-row table transform sized from the column counts of the two routines' record
     * masks; if either mask is missing, no sizes are set on the function.
     */
    protected Function createFunction(AtomicRoutineParadigm routineSource,
            AtomicRoutineParadigm routineTarget) {
        TableModelTransformFunction func = new TableModelTransformFunction();
        RecordMask sourceMask = UITransactionParadigmHelper.getDSRecordMask(routineSource.getAtomicParadigmID());
        RecordMask targetMask = UITransactionParadigmHelper.getDSRecordMask(routineTarget.getAtomicParadigmID());

        if (sourceMask != null && targetMask != null) {
            func.setSourceCols(sourceMask.getCulomnsNumber());
            func.setSourceRows(1);
            func.setTargetCols(targetMask.getCulomnsNumber());
            func.setTargetRows(1);
        }

        return func;
    }

    /**
     * Per-kind counters behind the fresh ids; each setter uses the current value and then
     * increments it.
     */
    protected int transactionsIdCounter = 1;
    protected int routinesIdCounter = 1;
    protected int dummiesIdCounter = 1;
    protected int edgesIdCounter = 1;
    protected int filterIdCounter = 1;
    protected int functionEdgeIdCounter = 1;

    /**
     * Records old→new only when the transaction had an id. For example, an old id "17" with
     * counter 3 becomes "newgroup3", maps 17→newgroup3 and leaves the counter at 4.
     */
    protected void setTransactionNewId(TransactionParadigm transaction) {
        String id = GROUP_PREFIX + transactionsIdCounter++;
        if (transaction.getId() != null) {
            addTransactionIdsMapping(transaction.getId(), id);
        }
        transaction.setId(id);
    }

    /**
     * The routine's index is set to the same number as its id, so counter 5 gives index 5 and id
     * "new5", and createNewRoutine then names it "Routine 5".
     */
    protected void setRoutineNewId(RoutineParadigm routine) {
        if (routine instanceof AtomicRoutineParadigm) {
            ((AtomicRoutineParadigm) routine).setIndex(routinesIdCounter);
        }

        String id = NEW_PREFIX + routinesIdCounter++;
        if (routine.getId() != null) {
            addRoutineIdsMapping(routine.getId(), id);
        }
        routine.setId(id);
    }

    protected void setDummyNewId(DummyParadigm dummy) {
        String id = DUMMY_PREFIX + dummiesIdCounter++;
        if (dummy.getId() != null) {
            addDummyIdsMapping(dummy.getId(), id);
        }
        dummy.setId(id);
    }

    /**
     * Single-digit numbers are zero-padded: counter 7 gives "new07", 12 gives "new12". These ids
     * share the "new" prefix with routine ids but live in edgesMap, not routinesMap.
     */
    protected void setEdgeNewId(EdgeParadigm edge) {
        String suffix = "" + (edgesIdCounter++);
        if (suffix.length() == 1) {
            suffix = "0" + suffix;
        }
        edge.setId(NEW_PREFIX + suffix);
    }

    /**
     * Filter collections get "new" plus their own counter, and the previous id is recorded for
     * getNewFcId and getOldFilterCollectionId.
     */
    protected void setFilterId(FilterCollection fc) {
        String id = NEW_PREFIX + (filterIdCounter++);
        if (fc.getId() != null) {
            addFcIdsMapping(fc.getId(), id);
        }
        fc.setId(id);
    }

    protected void setFunctionEdgeId(NodeFunctionEdge functionEdge) {
        if (functionEdge.getSourceParadigm() == null
                || functionEdge.getTargetParadigm() == null) {
            return;
        }

        setFunctionEdgeId(functionEdge, functionEdge.getSourceParadigm().getId(),
                functionEdge.getTargetParadigm().getId());
    }

    /**
     * Function edge ids embed both end ids, for example counter 3 with ends "new5" and "new8"
     * gives "new3_new5->new8".
     */
    protected void setFunctionEdgeId(NodeFunctionEdge functionEdge,
            String sourceId, String targetId) {
        String id = "new" + (functionEdgeIdCounter++) + "_" + sourceId + "->" + targetId;
        functionEdge.setId(id);
    }

    /**
     * The routine is not added to the graph here; callers pair this with addNode and usually reset
     * its parent id afterwards.
     */
    protected AtomicRoutineParadigm createNewRoutine() {
        AtomicRoutineParadigm routine = new AtomicRoutineParadigm();
        setRoutineNewId(routine);
        routine.setName(ROUTINE_NAME_PREFIX + (routinesIdCounter - 1));
        routine.setDescription("");
        routine.setLogicType(defaultLogicType);
        routine.setTransactionParadigmId(tran.getId());
        routine.setUIObject(new UIProperties());
        return routine;
    }

    /**
     * Dummies are named "New N" with the same number as their "newdummyN" id.
     */
    protected DummyParadigm createNewDummy() {
        DummyParadigm dummy = new DummyParadigm();
        setDummyNewId(dummy);
        dummy.setName("New " + (dummiesIdCounter - 1));
        dummy.setDescription("");
        dummy.setTransactionParadigmId(tran.getId());
        dummy.setUIObject(new UIProperties());
        return dummy;
    }

    public JGraphImageDescriptor getImageForGraph(int width, int height, String bgColor) {
        return getImageForGraph(width, height, bgColor, null);
    }

    public JGraphImageDescriptor getImageForGraph(int width, int height, String bgColor, String imagePath) {
        return getImageForGraph(width, height, bgColor, -1, true, null, imagePath);
    }

    /**
     * Renders the displayed root's flattened graph to a PNG and returns its descriptor with a URL.
     * Sub-transactions appear as single boxes, and the targets of root's start edges become layout
     * roots.
     */
    public JGraphImageDescriptor getImageForGraph(int width, int height, String bgColor, int maxVertexPerLine, boolean doWriteImageToFile, String imageNameSuffix, String imagePath) {
        // Works on a clone of root's subgraph, so stripping vertices for the picture leaves the
        // editable graph untouched.
        LogicDirectedGraph graph = transactionGraph.cloneSubGraph(root);
        List list = graph.outgoingEdgesOf(root);
        List roots = new ArrayList();
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof StartEdgeParadigm) {
                    StartEdgeParadigm startEdge = (StartEdgeParadigm) list.get(i);
                    Object rootTarget = startEdge.getTarget();
                    roots.add(rootTarget);
                    graph.removeEdge(startEdge);
                    removeSubTransactions(graph, rootTarget);
                }
            }
        }
        // root itself is removed so the transaction box does not appear around its own contents.
        graph.removeVertex(root);

        // bgColor must be a string Color.decode accepts, such as "#FFFFFF"; anything else throws
        // NumberFormatException.
        JGraphImage graphImg = new JGraphImage(roots, graph, width, height, Color.decode(bgColor));
        if(prepareForMinimumTransaction) {
            graphImg.prepareForMinimumSpace();
        }
        graphImg.setShowNames(true);
        graphImg.setMaxVertexPerLine(maxVertexPerLine);
        graphImg.initGraph();

        // Each draw gets a unique number from the shared counter, so successive images never reuse
        // a file name.
        long t = counter.getAndIncrement();

        boolean hasImagePath = true;
        if (imagePath == null) {
            hasImagePath = false;
            // A caller-supplied imagePath is concatenated directly with the file name, so it needs
            // a trailing separator; the default directory is created if missing.
            imagePath = Configuration.ZALMERIO_SITE_ROOT + "temp/images/";
        }
        File imageDir = new File(imagePath);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }

        String imageName = "tranParadigmGraph" + t;
        if (imageNameSuffix != null) {
            imageName += imageNameSuffix;
        }
        String path = imagePath + "tranParadigmGraph" + imageName + ".png";
        JGraphImageDescriptor result = graphImg.generateImageToLocation(path, width, height, doWriteImageToFile);

        // With an explicit path, the returned URL is that file path; otherwise it is the matching
        // address under the site's HTTP root, built with the same file name.
        if (hasImagePath) {
            result.setImageGraphURL(path);
        } else {
            result.setImageGraphURL(Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/images/tranParadigmGraph" + imageName + ".png");
        }

        return result;
    }

    /**
     * Walks along inner edges from a layout root. Whenever a start edge is met, the node it leaves
     * is a sub-transaction, and the subtree under that start edge is deleted from the clone.
     */
    protected void removeSubTransactions(LogicDirectedGraph graph, Object root) {
        List list = graph.outgoingEdgesOf(root);
        for (int i = list.size(); --i >= 0;) {
            NodesEdgeParadigm edge = (NodesEdgeParadigm) list.get(i);
            NodeModelParadigm target = edge.getTargetParadigm();
            if (edge instanceof StartEdgeParadigm) {
                removeEdgeSubGraph0(graph, edge);
            } else {
                removeSubTransactions(graph, target);
            }
        }
    }

    /**
     * Removes from the given graph the edge and, when its target has at most one incoming edge,
     * the target's subtree. The incoming and outgoing counts are read from the builder's own
     * transactionGraph, while vertices and edges are removed only from the given graph.
     */
    public void removeEdgeSubGraph0(
            LogicDirectedGraph graph, NodesEdgeParadigm edge
        ) {
        List edges = transactionGraph.incomingEdgesOf(edge.getTargetParadigm());
        if (edges.size() <= 1) {
            edges = transactionGraph.outgoingEdgesOf(edge.getTargetParadigm());
            for (int i = edges.size(); --i >= 0;) {
                removeEdgeSubGraph0(graph, (NodesEdgeParadigm) edges.get(i));
            }

            NodeModelParadigm node = edge.getTargetParadigm();
            graph.removeVertex(node);
        }

        graph.removeEdge(edge);
    }

    public LogicDirectedGraph getTransactionGraph() {
        return transactionGraph;
    }

    /*
     * Routine filters work
     */
    public void addRoutineFilter(RoutineParadigm routine, FilterCollection fc) {
        // Creates the routine's filter map on first use, so a later collection with the same id
        // replaces the earlier one.
        HashMap filters = (HashMap) routineFiltersMap.get(routine);

        if (filters == null) {
            filters = new HashMap();
            routineFiltersMap.put(routine, filters);
        }

        filters.put(fc.getId(), fc);
    }

    public HashMap getRoutineFilters(RoutineParadigm routine) {
        if (routine == null) {
            return null;
        }

        return (HashMap) routineFiltersMap.get(routine);
    }

    public void resetRoutineFilters(RoutineParadigm routine) {
        if (routine == null) {
            return;
        }

        routineFiltersMap.put(routine, new HashMap());
    }

    /**
     * Returns a new set of the map's entries, so adding to or removing from the set does not
     * change the map, while the entries still refer to the live inner maps.
     */
    public HashSet getAllRoutineFilters() {
        return new HashSet(routineFiltersMap.entrySet());
    }

    public FilterCollection getRoutineFilter(String routineId,
            String dataFilterId) {
        RoutineParadigm routine = getRoutineById(routineId);
        return getRoutineFilter(routine, dataFilterId);
    }

    public FilterCollection getRoutineFilter(RoutineParadigm routine,
            String dataFilterId) {
        if (routine == null || dataFilterId == null
                || dataFilterId.length() == 0) {
            return null;
        }

        HashMap routineFilters = getRoutineFilters(routine);
        FilterCollection fc = null;
        if (routineFilters != null) {
            fc = (FilterCollection) routineFilters.get(dataFilterId);
        }

        return fc;
    }

    public void addNewRoutineFilter(String routineId, AtomicDataFilter filter) {
        RoutineParadigm routine = getRoutineById(routineId);
        addNewRoutineFilter(routine, filter);
    }

    /**
     * Wraps a single filter in a new collection whose id and name are taken from the filter, so
     * removeRoutineFilter can later remove it by the filter's id.
     */
    public void addNewRoutineFilter(RoutineParadigm routine,
            AtomicDataFilter filter) {
        FilterCollection fc = new FilterCollection();
        fc.addFilter(filter);
        fc.setId(filter.getId());
        fc.setName(filter.getFilterName());

        HashMap filters = (HashMap) routineFiltersMap.get(routine);
        if (filters == null) {
            filters = new HashMap();
            routineFiltersMap.put(routine, filters);
        }

        filters.put(fc.getId(), fc);
    }

    public void removeRoutineFilter(String routineId, String filterId) {
        RoutineParadigm routine = getRoutineById(routineId);
        removeRoutineFilter(routine, filterId);
    }

    public void removeRoutineFilter(RoutineParadigm routine, String filterId) {
        HashMap filters = (HashMap) routineFiltersMap.get(routine);
        if (filters != null) {
            filters.remove(filterId);
        }
    }

    public void removeRoutineFilters(String routineId) {
        RoutineParadigm routine = getRoutineById(routineId);
        removeRoutineFilters(routine);
    }

    public void removeRoutineFilters(RoutineParadigm routine) {
        routineFiltersMap.remove(routine);
    }

    public Collection getAllDataSourceFilters() {
        return routineFiltersMap.values();
    }

    /**
     * The data sources logic
     */
    public AtomicConfigurationManager getAtomicConfMgr() {
        return ConfigMgr.getInstance().getAtomicConfigManager();
    }

    public AtomicConfigurationBuilder getAtomicConfBuilder() {
        return ConfigMgr.getInstance().getAtomicConfigBuilder();
    }

    /**
     * Re-keys a routine's wrapper after its id changes and stores the given atomic and data source
     * in it. The routine's original id is found by reverse lookup of idToRemove, and the mapping
     * is then updated to point at the new id; if none is found, it is stored under a null key.
     */
    public void updateRoutinesMap(
            AtomicRoutineParadigm routine,
            String idToRemove,
            ZalmeRioAtomicParadigm atomic,
            XplgDataSource ds
    ) {
        routinesMap.remove(idToRemove);
        routinesMap.put(routine.getId(), new RoutineWrapper(routine, atomic, ds));
        String oldId = getOldRoutineId(idToRemove);
        addRoutineIdsMapping(oldId, routine.getId());
    }

    public void updateEdgesMap(EdgeParadigm edge, String idToRemove) {
        edgesMap.remove(idToRemove);
        edgesMap.put(edge.getId(), edge);
    }

    public AtomicRoutineParadigm getTranFilterRoutine() {
        return tranFilterRoutine;
    }

    public void addTransactionIdsMapping(String oldId, String newId) {
        transactionsIdsMapping.put(oldId, newId);
    }

    public String getNewTransactionId(String oldId) {
        return (String) transactionsIdsMapping.get(oldId);
    }

    /**
     * Reverse lookup by linear scan; if several old ids map to the same new id, the one returned
     * depends on HashMap iteration order. The routine, dummy and filter-collection versions below
     * work the same way.
     */
    public String getOldTransactionId(String newId) {
        String oldId, foundId;
        Iterator it = transactionsIdsMapping.keySet().iterator();

        while (it.hasNext()) {
            oldId = (String) it.next();
            foundId = (String) transactionsIdsMapping.get(oldId);
            if (foundId.equals(newId)) {
                return oldId;
            }
        }

        return null;
    }

    public void addRoutineIdsMapping(String oldId, String newId) {
        routinesIdsMapping.put(oldId, newId);
    }

    public String getNewRoutineId(String oldId) {
        return (String) routinesIdsMapping.get(oldId);
    }

    public String getOldRoutineId(String newId) {
        String oldId, foundId;
        Iterator it = routinesIdsMapping.keySet().iterator();

        while (it.hasNext()) {
            oldId = (String) it.next();
            foundId = (String) routinesIdsMapping.get(oldId);
            if (foundId.equals(newId)) {
                return oldId;
            }
        }

        return null;
    }

    public void addDummyIdsMapping(String oldId, String newId) {
        dummiesIdsMapping.put(oldId, newId);
    }

    public String getNewDummyId(String oldId) {
        return (String) dummiesIdsMapping.get(oldId);
    }

    public String getOldDummyId(String newId) {
        String oldId, foundId;
        Iterator it = dummiesIdsMapping.keySet().iterator();

        while (it.hasNext()) {
            oldId = (String) it.next();
            foundId = (String) dummiesIdsMapping.get(oldId);
            if (foundId.equals(newId)) {
                return oldId;
            }
        }

        return null;
    }

    public void addFcIdsMapping(String oldId, String newId) {
        filterCollectionIdsMapping.put(oldId, newId);
    }

    public String getNewFcId(String oldId) {
        return (String) filterCollectionIdsMapping.get(oldId);
    }

    public String getOldFilterCollectionId(String newId) {
        String oldId, foundId;
        Iterator it = filterCollectionIdsMapping.keySet().iterator();

        while (it.hasNext()) {
            oldId = (String) it.next();
            foundId = (String) filterCollectionIdsMapping.get(oldId);
            if (foundId.equals(newId)) {
                return oldId;
            }
        }

        return null;
    }

    public HashMap getTransactionsIdsMapping() {
        return transactionsIdsMapping;
    }

    public HashMap getRoutinesIdsMapping() {
        return routinesIdsMapping;
    }

    public HashMap getDummiesIdsMapping() {
        return dummiesIdsMapping;
    }

    /**
     * Creates the set for a routine on first use; a FilterCollection already in the set is not
     * added twice.
     */
    public void addMultiFilter(String routineId, FilterCollection fc) {
        HashSet set = (HashSet) multiFilters.get(routineId);
        if (set == null) {
            set = new HashSet();
            multiFilters.put(routineId, set);
        }

        set.add(fc);
    }

    public HashMap getMultiFilters() {
        return multiFilters;
    }

    /**
     * Inner class, so it can reach the builder's config accessors and logger; it binds a routine
     * to its atomic paradigm and a private clone of its data source.
     */
    class RoutineWrapper {

        AtomicRoutineParadigm routine;
        ZalmeRioAtomicParadigm atomic;
        XplgDataSource ds;

        public RoutineWrapper(AtomicRoutineParadigm routine) {
            this.routine = routine;
            initAtomic(routine.getAtomicParadigmID());
        }

        public RoutineWrapper(AtomicRoutineParadigm routine, ZalmeRioAtomicParadigm atomic, XplgDataSource ds) {
            this.routine = routine;
            this.atomic = atomic;
            this.ds = ds;
        }

        /**
         * With no atomic id, blank atomic and data-source objects are created for a new routine.
         * Otherwise both are resolved through the configuration manager, and the data source is
         * cloned so edits do not reach the shared configuration.
         */
        protected void initAtomic(String atomicID) {
            if (atomicID == null) {
                atomic = createNewAtomicParadigm();
                ds = createNewDataSource();
            } else {
                getAtomicConfBuilder();
                AtomicConfigurationManager mgr = getAtomicConfMgr();
                atomic = UIDataSourceHelper.getAtomic(atomicID, mgr);
                if (atomic != null) {
                    try {
                        ds = UIDataSourceHelper.getXplgDataSource(atomic.getDataSourceId(), mgr);
                        if (ds != null) {
                            // A failed clone is logged and leaves ds as the uncloned instance
                            // resolved above.
                            ds = (XplgDataSource) ds.clone();
                        }
                    } catch (Exception e) {
                        log.error("Failed to clone atomic", e);
                    }
                }
            }
        }

        /**
         * Empty ids make the atomic and data source be stored as new objects; used when a graph is
         * duplicated.
         */
        protected void clearIds() {
            if (atomic != null) {
                atomic.setId("");
            }
            if (ds != null) {
                ds.setId("");
            }
        }

        public ZalmeRioAtomicParadigm createNewAtomicParadigm() {
            ZalmeRioAtomicParadigm atomicParadigm = new ZalmeRioAtomicParadigm();
            atomicParadigm.setName("");
            atomicParadigm.setDescription("");
            return atomicParadigm;
        }

        protected XplgDataSource createNewDataSource() {
            return new XplgDataSource();
        }
    }

    public long getDefaultLogicType() {
        return defaultLogicType;
    }

    public void setDefaultLogicType(long defaultLogicType) {
        this.defaultLogicType = defaultLogicType;
    }

    public Map getActionsForEventsMap() {
        return actionsForEventsMap;
    }

    public void setActionsForEventsMap(Map actionsForEventsMap) {
        this.actionsForEventsMap = actionsForEventsMap;
    }

    /**
     * Returns 0 for a null node, a missing graph or a null outgoing list.
     */
    public int getNumberOfOutgoingEdges(NodeModelParadigm node) {
        if (node == null || transactionGraph == null || transactionGraph.outgoingEdgesOf(node) == null) {
            return 0;
        }

        return transactionGraph.outgoingEdgesOf(node).size();
    }

    /**
     * Builds HTML AREA tags for an image map of the rendered graph. Each edge is clickable as a
     * polygon and each vertex as a rectangle. AREA ids are numbered in one sequence, so with three
     * edges the first vertex is RECT_3.
     */
    public String createMappingString(JGraphImage graphImg, boolean enableMouseActions) {
        StringBuffer buffer = new StringBuffer();

        Collection edges = graphImg.getAllEdges();
        int index = 0;
        Iterator iter = edges.iterator();

        while (iter.hasNext()) {
            Object obj = iter.next();

            if (obj instanceof InnerEdgeParadigm) {
                InnerEdgeParadigm edge = (InnerEdgeParadigm) obj;
                NodeModelParadigm source = edge.getSourceParadigm();
                String sourceId = source.getId();
                String sourceType = "";
                if (source.getNodeType().equals("TransactionParadigm")) {
                    sourceType = "subTransaction";
                } else if (source.getNodeType().equals("routineParadigm")) {
                    sourceType = "routine";
                } else if (source.getNodeType().equals("DummyParadigm")) {
                    sourceType = "dummy";
                }

                Polygon pol = graphImg.getPolygonForEdge(edge, 2);
                // Polygon points are written as x,y pairs separated by commas, the format the POLY
                // shape expects.
                buffer.append("<AREA ID=\"POLY_" + (index++) + "\" SHAPE=\"POLY\" COORDS=\"");
                for (int i = 0; i < pol.npoints; i++) {
                    if (i > 0) {
                        buffer.append(",");
                    }
                    buffer.append(pol.xpoints[i]);
                    buffer.append(",");
                    buffer.append(pol.ypoints[i]);
                }
                buffer.append("\" ");

                // The click handler gets the edge id and the UI type and id of its source node.
                buffer.append("href=\"javascript:clickConnector('" + edge.getId() + "', '" + sourceType + "', '" + sourceId + "')\" ");
                buffer.append("onMouseOver=\"javascript:document.body.style.cursor='pointer';\" ");
                buffer.append("onMouseOut=\"javascript:document.body.style.cursor='default';\" ");
                buffer.append(">");
            }
        }

        Collection vertexes = graphImg.getAllVertexes();
        Iterator iter1 = vertexes.iterator();
        while (iter1.hasNext()) {
            Object obj = iter1.next();
            if (obj instanceof NodeModelParadigm) {
                NodeModelParadigm node = (NodeModelParadigm) obj;
                String nodeType = "";
                if (node.getNodeType().equals("TransactionParadigm")) {
                    nodeType = "subTransaction";
                } else if (node.getNodeType().equals("routineParadigm")) {
                    nodeType = "routine";
                } else if (node.getNodeType().equals("DummyParadigm")) {
                    nodeType = "dummy";
                }

                // The bottom of each rectangle is extended by 15 pixels below the vertex bounds.
                Rectangle rec = graphImg.getRectangleForVertex(node);
                buffer.append("<AREA ID=\"RECT_" + (index++) + "\" SHAPE=\"RECT\"  COORDS=\"");
                buffer.append((int) rec.getMinX());
                buffer.append(",");
                buffer.append((int) rec.getMinY());
                buffer.append(",");
                buffer.append((int) rec.getMaxX());
                buffer.append(",");
                buffer.append((int) rec.getMaxY() + 15);
                buffer.append("\" ");

                if (node.getNodeType().equals("TransactionParadigm")) {
                    buffer.append("onClick=\"javascript:doClickNode('" + node.getId() + "', '" + nodeType + "', false, true)\" ");
                    // The second argument is the string "true" or "false", the negation of
                    // editTransaction.
                    buffer.append("onDblClick=\"javascript:showTransaction('" + node.getId() + "', '" + !isEditTransaction() + "')\" ");
                } else if (node.getNodeType().equals("routineParadigm")) {
                    buffer.append("onClick=\"javascript:clickNode('" + node.getId() + "', '" + nodeType + "', false, true)\" ");
                }

                String onMouseOver = "";
                String onMouseOut = "";
                if (node.getNodeType().equals("TransactionParadigm") || node.getNodeType().equals("routineParadigm")) {
                    onMouseOver += "document.body.style.cursor='pointer';";
                    onMouseOut += "document.body.style.cursor='default';";
                }

                // Dummies get no click handler and no pointer cursor, and receive mouse handlers
                // only when enableMouseActions is set.
                if (enableMouseActions) {
                    onMouseOver += "onMouseOverNode('" + node.getId() + "', '" + nodeType + "');";
                    onMouseOut += "onMouseOutNode();";
                }

                if (onMouseOver.length() > 0) {
                    buffer.append("onMouseOver=\"javascript:" + onMouseOver + "\" ");
                }

                if (onMouseOut.length() > 0) {
                    buffer.append("onMouseOut=\"javascript:" + onMouseOut + "\" ");
                }

                buffer.append(">");
            }
        }

        return buffer.toString();
    }

    public UIProperty[] getImagesProperties() {
        return (UIProperty[]) imagesProperties.values().toArray(new UIProperty[imagesProperties.size()]);
    }

    public void setImagesProperties(HashMap imagesProperties) {
        this.imagesProperties = imagesProperties;
    }

    /**
     * Entries are keyed by property id, so a property with an id already present replaces the
     * older one.
     */
    public void addImageProperty(UIProperty imageProperty) {
        if (imageProperty != null) {
            imagesProperties.put(imageProperty.getId(), imageProperty);
        }
    }

    public UIProperty getImageProperty(String id) {
        return (UIProperty) imagesProperties.get(id);
    }

    public boolean isPrepareForMinimumTransaction() {
        return prepareForMinimumTransaction;
    }

    public void setPrepareForMinimumTransaction(boolean prepareForMinimumTransaction) {
        this.prepareForMinimumTransaction = prepareForMinimumTransaction;
    }
}

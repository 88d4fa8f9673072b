/*
 * Turns a LogicDirectedGraph, starting from a list of root vertexes, into a JGraph picture:
 * vertexes go into columns by path depth and into vertical bands sized by how much the graph
 * branches below them, and the result can be returned as a BufferedImage or written as a PNG.
 * Configure the object first (names, line breaking, selected edges, insets, requested size), then
 * call initGraph. initGraph measures the graph into a GraphProperties and its per-vertex
 * GrapgNodeProperties, then recursively inserts, places and connects the cells, and finally shifts
 * the columns apart. The size getters, image writers and the vertex and edge lookups all read that
 * GraphProperties, so they need initGraph to have run.
 */
package zalmerio.logic.ui.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org._3pq.jgrapht.Edge;
import org.apache.log4j.Logger;
import org.jgraph.JGraph;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.CellView;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.Port;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.common.ModelParadigm;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.conf.UIProperty;

public class JGraphImage {

    protected Logger log = Logger.getLogger(JGraphImage.class);

    /**
     * Read once per class load; the three-argument constructor passes it on as the background.
     * Color.decode throws NumberFormatException if the configured value is not a valid color
     * string.
     */
    static Color jgraphBGColor = null;
    static {
        jgraphBGColor = Color.decode(Configuration.getInstance().getUIData().getProperty("logic.jgraph.default.color", "#C0C0C0"));
    }

    /**
     * These are read from configuration each time an instance is built; a non-numeric value makes
     * Integer.parseInt throw and the constructor fail.
     */
    public int DEFAULT_VW = Integer.parseInt(Configuration.getInstance().getUIData().getProperty("logic.jgraph.default.image.width",
            "19"));
    public int DEFAULT_VH = Integer.parseInt(Configuration.getInstance().getUIData().getProperty("logic.jgraph.default.image.height",
            "19"));
    public int DEFAULT_MH = Integer.parseInt(Configuration.getInstance().getUIData().getProperty("logic.jgraph.default.menuImage.height",
            "5"));
    public int DEFAULT_FW = Integer.parseInt(Configuration.getInstance().getUIData().getProperty("logic.jgraph.default.factor.width", "80"));
    public int DEFAULT_FH = Integer
            .parseInt(Configuration.getInstance().getUIData().getProperty("logic.jgraph.default.factor.height", "40"));

    private static final long serialVersionUID = 823720553755284082L;

    Color imageBGColor = Color.LIGHT_GRAY;

    LogicJGraph graph;
    LogicDirectedGraph g;
    List roots;

    /**
     * Instance initializers run in textual order, so these copies see the configured DEFAULT_*
     * values declared above.
     */
    int widthFactor = DEFAULT_FW;
    int heightFactor = DEFAULT_FH;
    int vw = DEFAULT_VW;
    int vh = DEFAULT_VH;
    int mh = DEFAULT_MH;
    int textAdditionWidth;
    int textAdditionHeight;

    DefaultGraphModel model;
    GraphProperties graphProp;
    Collection selectedEdges;

    /**
     * Built from vh at construction, so the top and bottom insets are half a vertex height (19
     * gives 9); prepareForMinimumSpace sets them to zero.
     */
    Insets ins = new Insets(vh / 2, 10, vh / 2, 20);
    boolean showNames = true;
    int width;
    int height;
    /**
     * -1 turns line breaking off; any other value wraps deep paths onto further rows in
     * calculatePosition, updateWidthes and calculateVertexesData.
     */
    int maxVertexPerLine = -1;

    public JGraphImage(List roots, LogicDirectedGraph _graph) {
        this(roots, _graph, 700, 300);
    }

    public JGraphImage(List roots, LogicDirectedGraph _graph, int width, int height) {
        this(roots, _graph, width, height, jgraphBGColor);
    }

    /**
     * A null color leaves vertexes on LIGHT_GRAY, while the JGraph background is set from the
     * argument exactly as passed.
     */
    public JGraphImage(List roots, LogicDirectedGraph _graph, int width, int height, Color imageBGColor) {
        if (imageBGColor != null) {
            this.imageBGColor = imageBGColor;
        }
        this.roots = roots;
        g = _graph;
        this.width = width;
        this.height = height;
        model = new DefaultGraphModel();
        // All cell and edge inserts and edits go through this layout cache, so views are made by
        // LogicCellViewFactory.
        graph = new LogicJGraph(model, new GraphLayoutCache(model, new LogicCellViewFactory()));
        graph.setBackground(imageBGColor);
    }

    /**
     * Must be called before initGraph, because the insets feed the height and band calculations
     * there.
     */
    public void prepareForMinimumSpace() {
        ins.top = 0;
        ins.bottom = 0;
    }

    public boolean isShowNames() {
        return showNames;
    }

    public void setShowNames(boolean showNames) {
        this.showNames = showNames;
    }

    public void initGraph() {
        try {
            // These must be set before measuring and inserting, since insert sizes each cell with
            // them.
            textAdditionWidth = showNames ? 60 : 0;
            textAdditionHeight = showNames ? 10 : 0;
            calculateVertexesData();
            // The usable height is rounded down to a multiple of maxSplits + 1, e.g. 300 - 9 - 9 =
            // 282 with 3 splits gives bands of 70 and a height of 280.
            int height = graphProp.height - ins.top - ins.bottom;
            int vertexMaxSplits = graphProp.maxSplits;
            if (vertexMaxSplits > 0) {
                int h = height / (vertexMaxSplits + 1);
                height = h * (vertexMaxSplits + 1);
            }
            int counter = 0;

            // each root gets a vertical band proportional to the number of splits beneath it
            int h = graphProp.maxSplits == 0 ? height : height / (graphProp.maxSplits + 1);
            // Each root takes h * (its maxSplits + 1) pixels, and counter moves the next root
            // below it; with h = 70, a root with 1 split spans 140 from y = 9, and the next root
            // starts at 149.
            for (int i = 0; i < roots.size(); i++) {
                GrapgNodeProperties node = (GrapgNodeProperties) graphProp.vertexes.get(roots.get(i));
                if (node == null) {
                    throw new Exception("missing vertex " + roots.get(i));
                }
                int vertexHeight = h * (node.maxSplits + 1);
                int vertexPosY = ins.top + counter * h;
                initVertex(roots.get(i), 0, new Point(0, ins.top), vertexHeight, vertexPosY, 0, roots.size());
                counter += node.maxSplits + 1;
            }
            updateWidthes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places vertexes level by level, using the per-level counters in currWidthes and
     * calculatePositionOld, and not the branch bands used by initVertex.
     */
    protected GrapgNodeProperties initVertexOld(Object v, int index, Point lastPoint) throws Exception {
        GrapgNodeProperties node = (GrapgNodeProperties) graphProp.vertexes.get(v);
        if (node == null) {
            throw new Exception("missing vertex " + v);
        }
        if (node.port == null) {
            insert(node);
            graphProp.vertexes.put(v, node);
        }
        if (!node.isUsed && index >= node.maxPath) {
            Point p = calculatePositionOld(index, lastPoint);
            node.p = p;
            node.isUsed = true;
            if (index == graphProp.maxWidthes.length - 1) {
                graphProp.width = p.x + vw + (textAdditionWidth / 2) + ins.left + ins.right;
            }
            List edges = g.outgoingEdgesOf(v);
            for (int i = 0; i < edges.size(); i++) {
                Edge edge = (Edge) edges.get(i);
                Object routine = edge.getTarget();
                GrapgNodeProperties targetNode = initVertexOld(routine, index + 1, p);
                connect(node, targetNode, edge);
            }
            return node;
        } else {
            return node;
        }
    }

    /**
     * Depth-first placement: index is the column depth, height and posY are the band given to this
     * vertex, and each child gets a slice of that band. Positions are only stored in node.p here;
     * the cells are moved when updateWidthes calls setPosition.
     */
    protected GrapgNodeProperties initVertex(Object v, int index, Point lastPoint, int height, int posY, int yIndex, int yCount)
            throws Exception {
        GrapgNodeProperties node = (GrapgNodeProperties) graphProp.vertexes.get(v);
        if (node == null) {
            throw new Exception("missing vertex " + v);
        }
        // A null port means no cell exists yet; insert creates the cell and port at the origin so
        // the vertex can be connected even before it is placed.
        if (node.port == null) {
            insert(node);
            graphProp.vertexes.put(v, node);
        }
        // a vertex is placed only once, at its deepest level
        if (!node.isUsed && index >= node.maxPath) {
            Point p = calculatePosition(index, lastPoint, height, posY, yIndex, yCount);
            node.p = p;
            node.isUsed = true;
            // The graph width is recorded when a vertex lands in the last column, or, with line
            // breaking, in the last column of the first row (falling back to the deepest column if
            // that was never reached).
            if (maxVertexPerLine == -1) {
                if (index == graphProp.maxWidthes.length - 1) {
                    graphProp.width = p.x + vw + (textAdditionWidth / 2) + ins.left + ins.right;
                    graphProp.updatedWidth = true;
                }
            } else {
                if (index == maxVertexPerLine - 1) {
                    graphProp.width = p.x + vw + (textAdditionWidth / 2) + ins.left + ins.right;
                    graphProp.updatedWidth = true;
                } else if (index == graphProp.maxWidthes.length - 1 && !graphProp.updatedWidth) {
                    graphProp.width = p.x + vw + (textAdditionWidth / 2) + ins.left + ins.right;
                    graphProp.updatedWidth = true;
                }
            }
            List edges = g.outgoingEdgesOf(v);
            // The band is split into maxSplits + 1 equal units and child i gets nodesSplit[i] + 1
            // of them. For example, height 140 with two leaf children gives h = 70, with the first
            // child at posY and the second at posY + 70.
            int h = node.maxSplits == 0 ? height : height / (node.maxSplits + 1);
            int counter = 0;
            for (int i = 0; i < edges.size(); i++) {
                Edge edge = (Edge) edges.get(i);
                Object routine = edge.getTarget();
                int childHeight = h * (node.nodesSplit[i] + 1);
                GrapgNodeProperties targetNode = initVertex(routine, index + 1, p, childHeight, posY + counter * h, i, edges.size());
                connect(node, targetNode, edge);
                counter += node.nodesSplit[i] + 1;
            }
            return node;
        } else {
            return node;
        }
    }

    // spreads the vertexes horizontally over the remaining width (at most 100 pixels per column)
    protected void updateWidthes() {
        int maxPath = graphProp.maxWidthes.length - 1;
        if (maxVertexPerLine != -1 && maxPath > maxVertexPerLine) {
            maxPath = maxVertexPerLine - 1;
        }
        int additionW = 0;
        if (maxPath > 0) {
            additionW = (graphProp.maxWidth - graphProp.width) / maxPath;
        }
        if (additionW < 0) {
            additionW = 0;
        }
        if (additionW > 100) {
            additionW = 100;
        }
        Iterator iter = graphProp.vertexes.values().iterator();
        while (iter.hasNext()) {
            GrapgNodeProperties node = (GrapgNodeProperties) iter.next();
            int currentMaxPath = node.maxPath;
            // This maps a path depth to its column within its row. With 4 per line, depths 0 to 3
            // stay as they are, and depth 4 becomes (4 - 1) % 3 + 1 = 1, matching the wrapped
            // layout in calculatePosition.
            if (maxVertexPerLine != -1) {
                int lineNumber = maxVertexPerLine != -1 ? (currentMaxPath >= maxVertexPerLine ? (currentMaxPath + 1) / maxVertexPerLine
                        : currentMaxPath / maxVertexPerLine) : 0;
                if (lineNumber == 0) {
                    currentMaxPath = currentMaxPath % maxVertexPerLine;
                } else {
                    if (maxVertexPerLine == 1) {
                        currentMaxPath = 1;
                    } else {
                        currentMaxPath = (currentMaxPath - 1) % (maxVertexPerLine - 1) + 1;
                    }
                }
            }
            // Shifting by gap times column keeps column 0 in place and spreads the others evenly;
            // setPosition then applies node.p to the cell.
            node.p.x += (additionW * currentMaxPath);
            setPosition(node, node.p);
        }
        // The width grows by the same total added to the last column, so getGraphWidth covers the
        // spread layout.
        graphProp.width += additionW * maxPath;
    }

    protected Point calculatePositionOld(int index, Point lastPoint) {
        // The level's height is divided among the vertexes counted at that depth, at least 20
        // each, and currWidthes[index] picks the next free slot.
        int heightPerSubGraph = calculateHeightPerSubTree(graphProp.height, graphProp.maxWidthes[index], 20);
        int subGraphY = (heightPerSubGraph * graphProp.currWidthes[index]) + ins.top;

        int heightInSubGraph = 0;
        int widthInSubGraph = index == 0 ? ins.left : widthFactor;

        int downChecking = heightFactor + vh;
        int upChecking = heightFactor;

        heightInSubGraph = (heightPerSubGraph / 2) - (vh / 2);
        // If centering would put the vertex less than heightFactor from the slot top while the
        // slot can still hold heightFactor + vh, it is pinned to the slot top.
        if (heightInSubGraph - upChecking < 0 && downChecking <= heightPerSubGraph) {
            heightInSubGraph = 0;
        }
        graphProp.isUp = true;

        int height = subGraphY + heightInSubGraph;
        graphProp.currWidthes[index]++;
        return new Point(lastPoint.x + widthInSubGraph, height);
    }

    protected Point calculatePosition(int index, Point lastPoint, int heightPerSubGraph, int subGraphY, int yIndex, int yCount) {
        // Row 0 holds depths 0 to maxVertexPerLine - 1 and each later row holds maxVertexPerLine -
        // 1 depths. With 4, depths 0 to 3 are row 0, 4 to 6 row 1, and 7 to 9 row 2, because
        // ceil(7 / 3) - 1 = 2.
        int lineNumber = maxVertexPerLine != -1 ? (index == 0 ? 0 : ((int) Math.ceil((double) index / (double) (maxVertexPerLine - 1))) - 1)
                : 0;
        if (lineNumber < 0) {
            lineNumber = 0;
        }
        boolean isNewLine = false;
        if (maxVertexPerLine != -1) {
            if (lineNumber == 0) {
                isNewLine = index != 0 && index % maxVertexPerLine == 0;
            } else {
                if (maxVertexPerLine == 1) {
                    isNewLine = true;
                } else {
                    // The first depth of each later row starts a new line: with 4 per line, (4 -
                    // 1) % 3 == 0 and (7 - 1) % 3 == 0.
                    isNewLine = (index - 1) % (maxVertexPerLine - 1) == 0;
                }
            }
        }
        // Inside a row, x steps widthFactor from the parent; at a row start it falls back to the
        // left inset.
        int widthInSubGraph = (index != 0 && !isNewLine) ? widthFactor : ins.left;

        // center the vertex (image plus menu) vertically inside its band
        int heightInSubGraph = (heightPerSubGraph / 2) - ((vh + mh) / 2);
        int height = subGraphY + heightInSubGraph;
        // Wrapped rows are pushed down by whole bands, one per row number.
        height += lineNumber * heightPerSubGraph;
        Point p = null;
        if (isNewLine) {
            if (lineNumber == 0) {
                p = new Point(widthInSubGraph, height);
            } else {
                // Later rows start one widthFactor in, which matches updateWidthes treating their
                // first depth as column 1.
                p = new Point(widthInSubGraph + widthFactor, height);
            }
        } else {
            p = new Point(lastPoint.x + widthInSubGraph, height);
        }
        return p;
    }

    protected int calculateVertexesForHeight(int height) {
        // This counts how many vertexes of height heightFactor + vh + mh fit after one leading
        // gap; with defaults, 300 gives 260 / 64 + 1 = 5.
        height -= heightFactor;
        int singleHeight = heightFactor + vh + mh;
        return (height / singleHeight) + 1;

    }

    protected int calculateHeightPerSubTree(int height, int nodesLength, int minHeight) {
        // With no vertexes the whole height is returned; otherwise the height minus the insets is
        // split evenly, but never below minHeight.
        if (nodesLength == 0) {
            return height;
        } else {
            int heightPerSubGraph = (height - (ins.top + ins.bottom)) / nodesLength;
            heightPerSubGraph = heightPerSubGraph < minHeight ? minHeight : heightPerSubGraph;
            return heightPerSubGraph;
        }
    }

    public void insert(Point point, GrapgNodeProperties node) {
        insert(point, node, imageBGColor);
    }

    public void insert(GrapgNodeProperties node) {
        insert(node, imageBGColor);
    }

    public void insert(Point point, GrapgNodeProperties node, Color background) {
        insert(node, background);
        setPosition(node, point);
    }

    protected void setPosition(GrapgNodeProperties node, Point point) {
        // The snapped point is replaced by the given point, so cells go exactly where the layout
        // computed.
        Point2D p = graph.snap(new Point(point.x, point.y - 60));
        Point np = new Point((int) p.getX(), (int) p.getY());

        np = point;

        DefaultGraphCell vertex = (DefaultGraphCell) node.cell;
        AttributeMap map = vertex.getAttributes();
        Rectangle2D rec = GraphConstants.getBounds(map);
        // Only the origin changes, and the height grows by 10 to make room for the name when names
        // are shown.
        rec.setRect(np.getX(), np.getY(), rec.getWidth(), rec.getHeight() + (showNames ? 10 : 0));
        Hashtable attributes = new Hashtable();
        attributes.put(vertex, map);
        // Editing through the layout cache refreshes the cell's view as well as its model
        // attributes.
        graph.getGraphLayoutCache().edit(attributes, null, null, null);
    }

    public void insert(GrapgNodeProperties node, Color background) {
        // The cell wraps the graph vertex itself, and its single port is what connect attaches
        // edges to.
        DefaultGraphCell vertex = new DefaultGraphCell(node.vertex);
        node.cell = vertex;
        DefaultPort port = new DefaultPort();
        vertex.add(port);
        node.port = port;
        AttributeMap map = new AttributeMap();
        // The cell is sized for the image plus the optional name area, e.g. 19 + 60 by 19 + 10 =
        // 79 by 29 with defaults and names on.
        Dimension size = new Dimension(vw + textAdditionWidth, vh + textAdditionHeight);
        GraphConstants.setBounds(map, new Rectangle(new Point(0, 0), size));
        GraphConstants.setBorderColor(map, Color.black);
        GraphConstants.setBackground(map, background);
        GraphConstants.setOpaque(map, true);
        LogicGrapgConstants.setImageSize(map, new Dimension(vw, vh));
        LogicGrapgConstants.setShowNames(map, showNames);
        // A per-vertex name color is used only when the vertex exposes UIProperties with a
        // "search" / "nodeNameColor" value.
        if (node.vertex instanceof ModelParadigm) {
            Object uiObject = ((ModelParadigm) node.vertex).getUIObject();
            if (uiObject instanceof UIProperties) {
                UIProperties uiProperties = (UIProperties) uiObject;
                UIProperty uiProperty = uiProperties.getProperty("search", "nodeNameColor");
                if (uiProperty != null) {
                    String nodeNameColor = uiProperty.getValue();
                    if (nodeNameColor != null) {
                        LogicGrapgConstants.setNameColor(map, nodeNameColor);
                    }
                }
            }
        }
        Hashtable attributes = new Hashtable();
        attributes.put(vertex, map);
        graph.getGraphLayoutCache().insert(new Object[] { vertex }, attributes, null, null, null);
    }

    public void connect(GrapgNodeProperties source, GrapgNodeProperties target, Object obj) {
        // Selection is checked when the edge is created, so setSelectedEdges must be called before
        // initGraph to affect the drawing.
        boolean isSelected = selectedEdges != null && selectedEdges.contains(obj);
        ConnectionSet cs = new ConnectionSet();

        DefaultEdge edge = new DefaultEdge(obj);
        // The map from graph edge to JGraph edge is what getAllEdges and getPolygonForEdge read.
        graphProp.edges.put(obj, edge);
        cs.connect(edge, source.port, target.port);
        AttributeMap map = new AttributeMap();
        LogicGrapgConstants.setSelected(map, isSelected);
        Hashtable attributes = new Hashtable();
        attributes.put(edge, map);
        graph.getGraphLayoutCache().insert(new Object[] { edge }, attributes, cs, null, null);
    }

    public int getGraphWidth() {
        return graphProp.width;
    }

    public int getGraphHeight() {
        return graphProp.height;
    }

    /**
     * The component is resized to the image size and printed into it, so anything outside that
     * area is cut off.
     */
    public BufferedImage getImage(int width, int hight) {
        BufferedImage buffer = new BufferedImage(width, hight, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = buffer.createGraphics();
        graph.setSize(width, hight);
        graph.print(graphics);
        graphics.dispose();
        return buffer;
    }

    public static BufferedImage toImage(JGraph graph, int inset) {
        // Returns null when the graph has no cells. Otherwise the image covers the screen bounds
        // of all root cells plus inset on each side, and the translation puts the bounds' top-left
        // at (inset, inset).
        Object[] cells = graph.getRoots();
        if (cells.length > 0) {
            Rectangle2D bounds = graph.getCellBounds(cells);
            graph.toScreen(bounds);
            BufferedImage img = new BufferedImage((int) bounds.getWidth() + 2 * inset, (int) bounds.getHeight() + 2 * inset,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = img.createGraphics();
            graphics.setColor(graph.getBackground());
            graphics.fillRect(0, 0, img.getWidth(), img.getHeight());
            graphics.translate((int) -bounds.getX() + inset, (int) -bounds.getY() + inset);
            graph.paint(graphics);
            return img;
        }
        return null;
    }

    public JGraphImageDescriptor generateImageToLocation(String fileStr, int width, int height) {
        return generateImageToLocation(fileStr, width, height, true);
    }

    public JGraphImageDescriptor generateImageToLocation(String fileStr, int width, int height, boolean doWriteImageToFile) {
        // The image is never smaller than the laid-out graph: a graph 820 wide with 700 requested
        // gives 820.
        int w = getGraphWidth();
        if (w < width) {
            w = width;
        }
        int h = getGraphHeight();
        if (h < height) {
            h = height;
        }
        JGraphImageDescriptor result = new JGraphImageDescriptor(this, w, h, fileStr);
        if (doWriteImageToFile) {
            writeImageToFile(result);
        }
        return result;

    }

    /**
     * Written as PNG to the descriptor's path; any error, including a bad path, is logged and not
     * rethrown.
     */
    public void writeImageToFile(JGraphImageDescriptor descriptor) {
        try {
            BufferedImage img = getImage(descriptor.getImageGraphWidth(), descriptor.getImageGraphHeight());
            File file = new File(descriptor.getImageGraphPath());
            ImageIO.write(img, "png", file);
        } catch (Throwable e) {
            log.error("Failed to create jgraph image", e);
        }
    }

    protected void calculateVertexesData() {
        graphProp = new GraphProperties();
        // The longest path from any root sets the length of the per-depth arrays, and maxExpand
        // stores the largest expansion plus one.
        int maxPath = 0;
        int currentMaxPath = 0;
        int maxExpand = 0;
        int currentMaxExpand = 0;
        for (int i = 0; i < roots.size(); i++) {
            currentMaxPath = g.getMaxLength(roots.get(i));
            if (currentMaxPath > maxPath) {
                maxPath = currentMaxPath;
            }
            currentMaxExpand = g.getMaxExpand(roots.get(i)) + 1;
            if (currentMaxExpand > maxExpand) {
                maxExpand = currentMaxExpand;
            }
        }
        graphProp.maxExpand = maxExpand;
        graphProp.maxWidthes = new int[maxPath];
        graphProp.currWidthes = new int[maxPath];
        graphProp.nodesChange = new boolean[maxPath];
        graphProp.height = height;
        graphProp.maxWidth = width;

        int maxLevelWidth = 0;
        int maxVertexSplits = 0;
        // Each root is measured in turn into the same vertex map, so vertexes shared between roots
        // are counted once.
        for (int i = 0; i < roots.size(); i++) {
            calculateVertexesData(roots.get(i), 0);
            if (maxPath > 0) {
                graphProp.nodesChange[0] = true;
            }
            for (int j = 0; j < graphProp.maxWidthes.length; j++) {
                if (graphProp.maxWidthes[j] > maxLevelWidth) {
                    maxLevelWidth = graphProp.maxWidthes[j];
                }
            }
            GrapgNodeProperties node = (GrapgNodeProperties) graphProp.vertexes.get(roots.get(i));
            if (node != null) {
                maxVertexSplits += node.maxSplits;
            }
        }
        boolean breakLines = maxVertexPerLine != -1;
        int numOfLines = 1;
        if (breakLines) {
            // With line breaking, the row count replaces the split count, so the vertical units
            // become one per wrapped row.
            numOfLines = maxPath == 1 ? 1 : ((int) Math.ceil((double) maxPath / (double) (maxVertexPerLine - 1))) - 1;
            if (numOfLines <= 0) {
                numOfLines = 1;
            }
        }

        // Every extra root adds one unit, so each root gets its own band; roots with 1 and 0
        // splits make 1 + 1 = 2, giving three units that initGraph splits 2 and 1.
        if (roots.size() > 1) {
            maxVertexSplits += roots.size() - 1;
        }
        if (breakLines) {
            maxVertexSplits = numOfLines;
        }
        graphProp.maxSplits = maxVertexSplits;
        // Each row needs vh + 10 pixels, plus 10 for names; with 3 splits, vh 19 and names on,
        // that is 4 * 39 + 18 = 174. The result can raise the requested height but never lower it.
        int height = (maxLevelWidth * (vh + 10 + (showNames ? 10 : 0)) + ins.top + ins.bottom);
        if (maxVertexSplits > 1) {
            height = ((maxVertexSplits + 1) * (vh + 10 + (showNames ? 10 : 0)) + ins.top + ins.bottom);
        }

        if (height > graphProp.height) {
            graphProp.height = height;
        }
    }

    /**
     * Recursive measuring pass. One node object is shared by every path that reaches a vertex, so
     * minPath and maxPath keep the shallowest and deepest depth seen, and maxWidthes counts each
     * vertex only at the depth of its first visit.
     */
    protected GrapgNodeProperties calculateVertexesData(Object vertex, int index) {
        GrapgNodeProperties node = (GrapgNodeProperties) graphProp.vertexes.get(vertex);
        boolean isExists = node != null;
        if (!isExists) {
            node = new GrapgNodeProperties(vertex);
            graphProp.vertexes.put(vertex, node);
        }
        if (node.minPath == -1 || (index < node.minPath)) {
            node.minPath = index;
        }
        if (node.maxPath == -1 || (index > node.maxPath)) {
            node.maxPath = index;
        }
        if (!isExists) {
            graphProp.maxWidthes[index]++;
        }
        List edges = g.outgoingEdgesOf(vertex);
        int numEdges = edges.size();
        if (numEdges > 1) {
            graphProp.nodesChange[index + 1] = true;
        }
        // nodesSplit follows the order of outgoingEdgesOf, and initVertex reads it by the same
        // edge index, so both passes rely on that order.
        node.nodesSplit = new int[numEdges];
        for (int i = 0; i < numEdges; i++) {
            Edge edge = (Edge) edges.get(i);
            GrapgNodeProperties childNode = calculateVertexesData(edge.getTarget(), index + 1);
            node.nodesSplit[i] = childNode.maxSplits;
            node.maxSplits += childNode.maxSplits;
            // Incoming-edge counts are taken only while the parent is new; a second parent of the
            // same child marks that level in nodesChange.
            if (!isExists) {
                childNode.inEdges++;
                childNode.numNodes = numEdges;
                if (childNode.inEdges > 1) {
                    graphProp.nodesChange[index + 1] = true;
                }
            }
        }
        // A vertex with n children needs n - 1 extra units beyond its children's own splits; three
        // leaf children give 0 + 0 + 0 + 2 = 2.
        if (numEdges > 1) {
            node.maxSplits += (numEdges - 1);
        }

        return node;
    }

    public Collection getAllVertexes() {
        return graphProp.vertexes.keySet();
    }

    public Collection getAllEdges() {
        return graphProp.edges.keySet();
    }

    public Rectangle getRectangleForVertex(Object vertex) {
        // An unknown vertex gives an empty rectangle.
        GrapgNodeProperties node = (GrapgNodeProperties) graphProp.vertexes.get(vertex);
        if (node == null) {
            return new Rectangle();
        }
        DefaultGraphCell cell = (DefaultGraphCell) node.cell;
        AttributeMap map = cell.getAttributes();
        Rectangle2D rec = GraphConstants.getBounds(map);
        // With names shown, only the image part is returned: it is shifted right by half the text
        // width and down by the text height, e.g. a cell at (10, 9) gives an image at (40, 19) of
        // size vw by vh.
        if (isShowNames()) {
            rec = map.createRect(rec.getX() + textAdditionWidth / 2, rec.getY() + textAdditionHeight, vw, vh);
        }
        return rec.getBounds();
    }

    public Polygon getPolygonForEdge(Object edge, int space) {
        Polygon pol = new Polygon();
        // An unknown edge, or a view that is not a LogicEdgeView, yields an empty polygon.
        DefaultEdge graphEdge = (DefaultEdge) graphProp.edges.get(edge);
        if (graphEdge == null) {
            return pol;
        }
        CellView view = graph.getGraphLayoutCache().getMapping(graphEdge, false);
        if (view instanceof LogicEdgeView) {
            LogicEdgeView logicEdge = (LogicEdgeView) view;
            Shape shape = logicEdge.lineShape;
            PathIterator path = shape.getPathIterator(null);
            Point point = null;
            Point prev = null;
            while (!path.isDone()) {
                double[] coords = new double[6];
                int style = path.currentSegment(coords);
                // Only move and line segment end points are kept; a curve or close segment clears
                // point and prev, so that segment adds nothing.
                if (style == PathIterator.SEG_LINETO || style == PathIterator.SEG_MOVETO) {
                    if (point != null) {
                        prev = point;
                    }
                    point = new Point((int) coords[0], (int) coords[1]);
                } else {
                    point = null;
                    prev = null;
                }
                // skip consecutive duplicate points
                if (point != null && (prev == null || !point.equals(prev))) {
                    pol.addPoint(point.x, point.y);
                }
                path.next();
            }

        }

        return pol;
    }

    /**
     * Per-vertex state shared between the measuring and placing passes: port and cell stay null
     * until insert, minPath and maxPath stay -1 until visited, and isUsed becomes true once a
     * position is stored in p.
     */
    class GrapgNodeProperties {

        Object vertex;
        Port port;
        GraphCell cell;
        int minPath = -1;
        int maxPath = -1;
        boolean isUsed = false;
        Point p;

        int inEdges;
        int numNodes;
        int[] nodesSplit;
        int maxSplits = 0;

        public GrapgNodeProperties(Object vertex) {
            this.vertex = vertex;
        }

        public GrapgNodeProperties(Object vertex, Port port) {
            this(vertex);
            this.port = port;
        }

    }

    /**
     * Holds all layout data for one initGraph run: per-depth counters sized by the longest path,
     * the size actually used, and maps from graph vertexes and edges to their node data and JGraph
     * edges.
     */
    class GraphProperties {

        int[] maxWidthes;
        int[] currWidthes;
        boolean[] nodesChange;
        int height;
        int width;
        boolean updatedWidth = false;
        int maxWidth;
        HashMap vertexes = new HashMap();
        HashMap edges = new HashMap();
        boolean isUp = true;
        int maxExpand = 0;
        int maxSplits = 0;

    }

    /**
     * Call before initGraph; connect reads this collection when each edge is created.
     */
    public void setSelectedEdges(Collection selectedEdges) {
        this.selectedEdges = selectedEdges;
    }

    public int getHeight() {
        return height;
    }

    /**
     * This requested size is only read when initGraph measures; getGraphHeight and getGraphWidth
     * report the size actually laid out.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Call before initGraph; -1 turns wrapping off, and a value of 1 is treated as a special case
     * in the column and row arithmetic.
     */
    public void setMaxVertexPerLine(int maxVertexPerLine) {
        this.maxVertexPerLine = maxVertexPerLine;
    }

}

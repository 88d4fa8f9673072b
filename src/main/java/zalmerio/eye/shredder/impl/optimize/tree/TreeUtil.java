/*
 * Helpers for PrefixTree: rendering a tree as indented text with box-drawing branches, making the
 * hash sets used for node frontiers and results, and cloning collections of query filters element
 * by element.
 */
package zalmerio.eye.shredder.impl.optimize.tree;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.QueryFilter;

public class TreeUtil {
    /**
     * Output always goes to standard output.
     */
    private static final PrintStream printStream = System.out;

    public static <DataType extends Cloneable> void prettyPrint(PrefixTree<DataType> tree) {
        prettyPrint(tree, false);
    }

    public static <DataType extends Cloneable> void prettyPrint(PrefixTree<DataType> tree, boolean printValue) {
        printStream.println(stringify(tree, printValue));
    }

    public static <DataType extends Cloneable> String stringify(PrefixTree<DataType> tree) {
        return stringify(tree, false);
    }

    public static <DataType extends Cloneable> String stringify(PrefixTree<DataType> tree, boolean includeNodeValue) {
        StringBuilder sb = new StringBuilder();
        if (tree != null && tree.getRoot() != null) {
            // A tree with no terms has a null root; it and a null tree yield an
            // empty string.
            prettyPrint("root", tree.getRoot(), sb, "", true, true, includeNodeValue);
        }
        return sb.toString();
    }

    private static <DataType extends Cloneable> void prettyPrint(String nodeKey, Node<DataType> node, StringBuilder sb, String prefix, boolean isTail, boolean isRoot, boolean printValue) {
        StringBuilder label = new StringBuilder();
        boolean nodeHasChilds = MapUtils.isNotEmpty(node.getChildren());
        if (isRoot) {
            // With no children the mark is joined to the key, giving "○root"; otherwise "○ root".
            label.append("○");
            if (nodeHasChilds) {
                label.append(" ");
            }
        }

        label.append(nodeKey);
        if (printValue && node.getData() != null) {
            label.append(" (").append(node.getData()).append(")");
        }

        String nodeIcon = getNodeIcon(node);
        sb.append(prefix)
                .append(isTail ? isRoot ? "" : "└── " + nodeIcon + " " : "├── " + nodeIcon + " ")
                .append(label).append("\n");

        // Sibling order follows the HashMap's iteration order; a node with no children gives an
        // empty list, which ends the recursion.
        List<Map.Entry<String, Node<DataType>>> children = new ArrayList<>(nodeHasChilds ? node.getChildren().entrySet() : new HashSet<>());

        // Below a non-last child the branch line continues with "│", below a last child or the
        // root it does not. For a root with child a whose child b ends a term, the lines are "○
        // root", "└── ○ a", "    └── □ b".
        String newPrefix = prefix + (isTail ? (isRoot ? "" : "    ") : "│   ");

        for (int i = 0; i < children.size() - 1; i++) {
            Map.Entry<String, Node<DataType>> entry = children.get(i);
            prettyPrint(entry.getKey(), entry.getValue(), sb, newPrefix, false, false, printValue);
        }
        if (!children.isEmpty()) {
            Map.Entry<String, Node<DataType>> entry = children.get(children.size() - 1);
            prettyPrint(entry.getKey(), entry.getValue(), sb, newPrefix, true, false, printValue);
        }
    }

    private static <DataType extends Cloneable> String getNodeIcon(Node<DataType> node) {
        return node.isTerminating() ? "□" : "○";
    }

    public static <DataType extends Cloneable> Collection<Node<DataType>> getNewNodeCollection() {
        // Read from configuration on every call with a default of 0; the HashSet removes duplicate
        // nodes by id through Node.equals.
        int initialCapacity = Configuration.getInstance()
                .getPropertiesManager()
                .getPropertyAsInt("data.consumer.shredder.queryOptimizer.prefixTree.node.initialCollectionSize", 0);

        return new HashSet<>(initialCapacity);
    }

    public static Collection<QueryFilter> cloneQueryFilters(Collection<QueryFilter> queryFilters) {
        Collection<QueryFilter> clonedQueryFilters = null;
        // A null input returns null; the result is a HashSet, so clones that compare equal end up
        // as one entry.
        if (queryFilters != null) {
            clonedQueryFilters = new HashSet<>();
            for (QueryFilter qf : queryFilters) {
                clonedQueryFilters.add((QueryFilter) qf.clone());
            }
        }
        return clonedQueryFilters;
    }
}

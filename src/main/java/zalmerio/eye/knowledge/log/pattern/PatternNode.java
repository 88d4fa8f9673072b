/*
 * Represents one node of a recognised pattern: its tokens, a PatternValue, child options held as
 * lists of nodes, and an optional tree whose best path gives the pattern text. getZalmerioPattern
 * tries the tree's best path, then the first option's children, then the value's own pattern; the
 * best path is cached and merge clears the cache after folding another node's tree in.
 * isUsingType, getMaxDateWeight and getDatePosition walk the options recursively, and the last two
 * read the tree only when there are no options. weight and position use -1 for unset; once set,
 * they are returned without computing.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.knowledge.log.pattern.types.PatternValue;
import zalmerio.eye.util.trees.Tree;
import zalmerio.eye.util.trees.TreeNode;

public class PatternNode {
    protected String segmentToken;
    protected String[] tokens;
    protected PatternValue patternValue;
    /**
     * Each entry is a sequence of child nodes; getZalmerioPattern reads only the first, the other
     * walks read them all.
     */
    protected List<List<PatternNode>> options = new ArrayList<List<PatternNode>>();
    protected Tree optionsTree;
    protected boolean isComplete = false;
    protected boolean afterDate = false;
    protected boolean isSimple = false;
    /**
     * Filled by getZalmerioPattern and reset to null by merge, whose result may have another best
     * path; a null from getBestPath is not cached, so it is asked again next time.
     */
    protected PatternTreeNode.PatternTreeNodePathWrapper bestTreeNodePathWrapper = null;
    protected double weight = -1;
    protected int position = -1;

    public void condenseToDate() {
        // Acts only on a node without options whose value has type date and that holds a non-empty
        // tree.
        if ((getOptionsCount() <= 0) && (getPatternType() != null)
                && (getPatternType().equals("date"))) {
            if (optionsTree != null && !optionsTree.isEmpty()) {

                PatternTreeNode root = (PatternTreeNode) optionsTree.getRoot();

                PatternTreeNode.PatternTreeNodePathWrapper bestWrapper = root.getBestPath(false, false);
                List<TreeNode> bestPath = (bestWrapper != null) ? bestWrapper.path : null;
                if (bestPath != null && bestPath.size() > 0) {

                    PatternTreeNode firstChild = (PatternTreeNode) bestPath.get(0);

                }
            }
        }
    }

    public String getSegmentToken() {
        return segmentToken;
    }
    public void setSegmentToken(String segmentToken) {
        this.segmentToken = segmentToken;
    }
    public String[] getTokens() {
        return tokens;
    }
    public void setTokens(String[] tokens) {
        this.tokens = tokens;
    }
    public PatternValue getPatternValue() {
        return this.patternValue;
    }
    public void setPatternValue(PatternValue patternValue) {
        this.patternValue = patternValue;
    }

    public void addOption(List<PatternNode> list) {
        this.options.add(list);
    }

    public int getOptionsCount() {
        return this.options.size();
    }

    public void clearOptions() {
        this.options.clear();
    }

    public List<PatternNode> getOptionAt(int index) {
        if ((index >= 0) && (index < this.options.size())) {
            return this.options.get(index);
        }
        return null;
    }

    public Tree getOptionsTree() {
        return this.optionsTree;
    }
    public void setOptionsTree(Tree optionsTree) {
        this.optionsTree = optionsTree;
    }


    @Override
    public String toString() {
        return getZalmerioPattern();
    }

    public String getZalmerioPattern() {
        if (optionsTree != null && !optionsTree.isEmpty()) {

            PatternTreeNode root = (PatternTreeNode) optionsTree.getRoot();

            // the best path is cached until the next merge
            PatternTreeNode.PatternTreeNodePathWrapper bestWrapper = bestTreeNodePathWrapper;
            if (bestWrapper == null) {
                bestWrapper = root.getBestPath(false, false);
                bestTreeNodePathWrapper = bestWrapper;
            }
            List<TreeNode> bestPath = (bestWrapper != null) ? bestWrapper.path : null;
            // When the tree gives no usable text, control falls through to the options and then to
            // the value.
            if (bestPath != null && bestPath.size() > 0) {

                String zalmerioPattern = PatternTreeNode.getZalmerioPattern(bestPath);
                if (zalmerioPattern != null && zalmerioPattern.length() > 0) {
                    return zalmerioPattern;
                }
                System.out.println("no zalmerio pattern");

            } else {
                System.out.println("no zalmerio pattern");
            }
        }
        // The first option's children are concatenated in order: children giving "A" and "B"
        // produce "AB".
        if (options.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            List<PatternNode> list = this.options.get(0);
            for (int i = 0; i < list.size(); i++) {
                PatternNode node = list.get(i);
                buffer.append(node.getZalmerioPattern());
            }
            return buffer.toString();
        }

        // No tree result, no options and no value give an empty string.
        return this.patternValue != null ? this.patternValue.getZalmerioPattern() : "";
    }

    public void merge(PatternNode node) {
        Tree tree = getOptionsTree();
        Tree nodeTree = node.getOptionsTree();

        if (tree != null && nodeTree != null) {
            // Both trees must exist and accept the merge; otherwise nothing changes and the cached
            // path stays valid.
            if (tree.canMerge(nodeTree)) {
                PatternTreeNode root = (PatternTreeNode) tree.getRoot();
                PatternTreeNode nodeRoot = (PatternTreeNode) nodeTree.getRoot();
                root.merge(nodeRoot);

                bestTreeNodePathWrapper = null;
            }
        }
    }


    public String getPatternType() {
        return patternValue != null ? patternValue.getType() : null;
    }


    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    public boolean isUsingType(String type) {
        if (getPatternType() != null && getPatternType().equals(type)) {
            return true;
        }
        // A date node with a non-empty tree answers true for any requested type, so
        // isUsingType("hours") is true on it even when no child uses hours.
        if (getPatternType() != null && getPatternType().equals("date") && this.optionsTree != null && !this.optionsTree.isEmpty()) {
            return true;
        }

        // Otherwise a depth-first search returns on the first child that uses the type.
        for (int i = 0; i < options.size(); i++) {
            List list = (List) options.get(i);
            for (int j = 0; j < list.size(); j++) {
                PatternNode n = (PatternNode) list.get(j);
                boolean find = n.isUsingType(type);
                if (find) {
                    return true;
                }
            }
        }
        return false;
    }

    public double getMaxDateWeight() {
        // The computed maximum is not stored, so the walk runs again on each call.
        if (weight != -1) {
            return weight;
        }

        double maxWeight = -1.0D;
        if (options.size() > 0) {
            // Highest weight among all children of all options, -1 when there are none: children
            // giving 0.4, -1 and 0.7 yield 0.7.
            for (int i = 0; i < options.size(); i++) {
                List list = (List) options.get(i);
                for (int j = 0; j < list.size(); j++) {
                    PatternNode n = (PatternNode) list.get(j);
                    double w = n.getMaxDateWeight();
                    if (w > maxWeight) {
                        maxWeight = w;
                    }
                }
            }

        } else if (isUsingType("date") && this.optionsTree != null && !this.optionsTree.isEmpty()) {
            // Reached only without options, where isUsingType("date") reduces to the value's type
            // being date; the weight comes from the tree's best path.
            PatternTreeNode root = (PatternTreeNode) optionsTree.getRoot();

            PatternTreeNode.PatternTreeNodePathWrapper bestWrapper = root.getBestPath(false, false);
            if (bestWrapper != null) {
                return bestWrapper.weight;
            }
        }
        // -1 also comes back when the tree has no best path.
        return maxWeight;
    }

    public int getDatePosition() {

        if (position != -1) {
            return position;
        }

        int minPosition = -1;

        if (options.size() > 0) {
            // Smallest position over all children of all options: positions -1, 5 and 3 give 3.
            for (int i = 0; i < options.size(); i++) {
                List list = (List) options.get(i);
                for (int j = 0; j < list.size(); j++) {
                    PatternNode n = (PatternNode) list.get(j);
                    int pos = n.getDatePosition();

                    // -1 from a child means it has no date position and is skipped, so the result
                    // is -1 only when no child has a position.
                    if (pos != -1 && (minPosition == -1 || pos < minPosition)) {
                        minPosition = pos;
                    }
                }
            }
        } else if (isUsingType("date") && optionsTree != null && !optionsTree.isEmpty()) {

            PatternTreeNode root = (PatternTreeNode) optionsTree.getRoot();

            if (root != null) {
                return root.getMinDatePosition();
            }
        }

        return minPosition;
    }

    public void addProperty(String key, String value) {
        // On a node without value the property is dropped.
        if (patternValue != null) {
            patternValue.addProperty(key, value);
        }
    }
    public boolean isAfterDate() {
        return afterDate;
    }
    public void setAfterDate(boolean afterDate) {
        this.afterDate = afterDate;
    }
    public void setSimple(boolean isSimple) {
        this.isSimple = isSimple;
    }
    public boolean isSimple() {
        return isSimple;
    }
    public double getWeight() {
        return weight;
    }
    public void setWeight(double weight) {
        this.weight = weight;
    }
    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }

}

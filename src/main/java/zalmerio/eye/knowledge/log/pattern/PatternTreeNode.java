/*
 * Builds and scores a tree of candidate date-format pieces found in log text. Each node holds one
 * format piece such as "yyyy" or a separator, its type, the token values seen, its position span
 * and a weight that counts observations. mergeNode folds another tree into this one, combining
 * nodes with the same id and start position and summing their weights. getBestPath walks
 * depth-first to every leaf and scores each root-to-leaf path with the shared static
 * PatternTreeNodePathWeightComputation. getZalmerioPattern turns a chosen path into a pattern
 * string, wrapped by the previous node of the first element and the next node of the last.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import zalmerio.eye.util.trees.TreeNode;

public class PatternTreeNode extends TreeNode {
    public static final String TEXT_PATTERN = "[XPLG_TEXT]";

    /**
     * Checked against the bare concatenated path pattern: four dot-separated word runs, e.g.
     * "dd.MM.yy.HH", are treated as an IP address shape and rejected.
     */
    protected static final String ipPattern = "\\w+\\.\\w+\\.\\w+\\.\\w+";
    /**
     * Two dot-separated word runs, e.g. path "HH", ".", "mm" giving "HH.mm", are treated as a
     * decimal number and rejected.
     */
    protected static final String decimalPattern = "\\w+\\.\\w+";

    /**
     * A non-date piece made only of letters, ';' or '|' is quoted as a literal, e.g. "T" becomes
     * "'T'"; a piece like "-" is outside this class and is appended raw.
     */
    protected static final String wordPattern = "[a-zA-Z;\\|]+";

    protected String pattern;

    protected String patternType;

    protected String group;

    protected String tokenValue;

    protected HashSet<String> tokenValues;

    protected int startPosition;

    protected int endPosition;

    protected int weight;

    protected boolean isText = false;

    protected PatternNode previousNode;

    protected PatternNode nextNode;

    protected Locale locale;

    protected double subTreeWeight = -1.0;

    /**
     * Passed unchanged to the weight computation for every leaf path scored from this node.
     */
    protected long referenceTime;

    /**
     * Created lazily on the first getBestPath call from locale, then cached, so a later locale
     * change does not alter it.
     */
    protected Calendar cal;

    /**
     * Static and shared by every node, so all trees are scored by the same instance.
     */
    protected static PatternTreeNodePathWeightComputation weightComputation =
            new PatternTreeNodePathWeightComputation();

    public PatternTreeNode(String pattern, String tokenValue) {
        this(pattern, null, tokenValue);
    }

    public PatternTreeNode(String pattern, String patternType, String tokenValue) {
        this(pattern, patternType, tokenValue, -1, -1, -1);
    }

    /**
     * The id is set to the pattern, which canMerge compares; the weight starts at 1 for the one
     * token value given.
     */
    public PatternTreeNode(String pattern, String patternType, String tokenValue,
                           int startPosition, int endPosition, int level) {
        this.pattern = pattern;
        this.patternType = patternType;
        tokenValues = new HashSet<String>();
        tokenValues.add(tokenValue);
        this.tokenValue = tokenValue;
        this.weight = 1;

        this.id = pattern;

        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    /**
     * Weight rises on every call even when the set already holds the value: adding "12" twice to a
     * node created with "12" leaves tokenValues {"12"} and weight 3.
     */
    public void addTokenValue(String tokenValue) {
        tokenValues.add(tokenValue);
        this.weight++;
    }

    public String printTree() {
        return printTree(0, false, null);
    }

    /**
     * A null buffer marks the outermost call; recursive calls share the buffer and start each node
     * on a new line. Indentation is two spaces per level, a previous node prints above this node
     * and pushes it one level deeper, and children print one level below it.
     */
    protected String printTree(int level, boolean print, StringBuffer sb) {
        if(sb == null) {
            sb = new StringBuffer();
        } else {
            sb.append("\n");
        }

        String indent = "";
        if(level > 0) {
            for(int i = 0; i < level; i++) {
                indent = indent + "  ";
            }
        }

        if(this.previousNode != null) {
            if(sb.length() > 0)
                sb.append("\n");

            sb.append(indent + this.previousNode);
            level = level + 1;
            indent = indent + "  ";
        }

        sb.append(indent + "pattern: " + pattern + ", type: " + patternType
                + ", weight: " + weight + ", tokenValues: " + tokenValues
                + " [" + startPosition + " - " + endPosition + "]");

        if(this.children != null && this.children.size() > 0) {
            for(int i = 0; i < this.children.size(); i++) {
                PatternTreeNode child = (PatternTreeNode)this.children.get(i);
                child.printTree(level + 1, false, sb);
            }
        }

        if(this.nextNode != null) {
            indent = indent + "  ";
            level = level + 1;

            sb.append("\n");
            sb.append(indent + this.nextNode);
        }

        if(print)
            System.out.println(sb.toString());

        return sb.toString();
    }

    /**
     * Writes to standard output; indentation grows by two spaces per node, and by four more before
     * a node's next node.
     */
    public static void printPath(List<PatternTreeNode> path) {
        String indent = " ";
        for(int i = 0; i < path.size(); i++) {
            PatternTreeNode node = path.get(i);

            if(node.previousNode != null) {
                System.out.println(indent + node.previousNode);
                indent = indent + "  ";
            }

            System.out.println(indent + "pattern: " + node.pattern
                    + ", type: " + node.patternType
                    + ", tokenValues: " + node.tokenValues
                    + ", weight: " + node.weight
                    + " [" + node.startPosition + " - " + node.endPosition + "]");

            indent = indent + "  ";
            if(node.nextNode != null) {
                indent = indent + "  ";
                System.out.println(indent + node.nextNode);
            }
        }
    }

    public static String getZalmerioPattern(List<TreeNode> path) {
        return getZalmerioPattern(path, false);
    }

    /**
     * onlyDatePattern is true, when it is determining whether there is a valid pattern
     *
     * onlyDatePattern is false when generating the zalmerio pattern
     */
    public static String getZalmerioPattern(List<TreeNode> path, boolean onlyDatePattern) {
        StringBuffer patternSb = new StringBuffer();
        StringBuffer textSb = new StringBuffer();

        PatternNode previousNode = null;
        PatternNode nextNode = null;

        Locale locale = null;

        String pattern;

        for(int i = 0; i < path.size(); i++) {
            PatternTreeNode node = (PatternTreeNode)path.get(i);

            pattern = node.getPattern();

            // Builds the bare format string, e.g. pieces "yyyy", "-", "MM", "-", "dd", "T", "HH"
            // with "T" not of type date give "yyyy-MM-dd'T'HH".
            if(pattern != null) {
                if(!node.isDate() && Pattern.matches(wordPattern, pattern)) {
                    patternSb.append("'" + pattern + "'" );
                } else {
                    // A text piece made only of whitespace collapses to a single space, so a tab
                    // becomes " ".
                    if(node.isText() && Pattern.matches("\\s+", pattern))
                        pattern = " ";
                    patternSb.append(pattern);
                }
            }

            // Only the first node's previous node and the last node's next node take part in the
            // result.
            if(i == 0)
                previousNode = node.getPreviousNode();

            if(i == path.size() - 1)
                nextNode = node.getNextNode();
        }

        // This bare concatenation is what getBestPath tests against the IP and decimal shapes.
        if(onlyDatePattern)
            return patternSb.toString();

        // The final string is the previous node's pattern, then the date node's, then the next
        // node's, each skipped when null.
        PatternNode patternNode = createPatternDateNode(textSb.toString(),
                patternSb.toString(), locale, "Date");

        StringBuffer sb = new StringBuffer();

        String zalmerioPattern = null;

        if(previousNode != null) {
            zalmerioPattern = previousNode.getZalmerioPattern();
            if(zalmerioPattern != null)
                sb.append(zalmerioPattern);
        }

        zalmerioPattern = patternNode.getZalmerioPattern();
        if(zalmerioPattern != null)
            sb.append(zalmerioPattern);

        if(nextNode != null) {
            zalmerioPattern = nextNode.getZalmerioPattern();
            if(zalmerioPattern != null)
                sb.append(zalmerioPattern);
        }

        return sb.toString();
    }

    /**
     * A locale equal to the default one is passed on as null.
     */
    protected static PatternNode createPatternDateNode(String text, String pattern, Locale locale, String name) {
        if(locale != null && locale.equals(Locale.getDefault())) {
            locale = null;
        }

        return PatternDetectionHelper.createPatternDateNode(text, pattern, locale, name);
    }

    public String toString() {
        return printTree(0, false, null);
    }

    /**
     * Requiring a non-null pattern here lets every isX check below call pattern.equals without a
     * null check.
     */
    protected boolean isDate() {
        return this.patternType != null && this.patternType.equals("date")
                && this.pattern != null;
    }

    protected boolean isYear2() {
        return isDate() && this.pattern.equals("yy");
    }

    protected boolean isYear4() {
        return isDate() && this.pattern.equals("yyyy");
    }

    /**
     * Accepts exactly "MM", "MMM" and "MMMMM".
     */
    protected boolean isMonth() {
        return isDate() && (this.pattern.equals("MM")
                || this.pattern.equals("MMM") || this.pattern.equals("MMMMM"));
    }

    protected boolean isDay() {
        return isDate() && this.pattern.equals("dd");
    }

    protected boolean isHour24() {
        return isDate() && this.pattern.equals("HH");
    }

    protected boolean isHour12() {
        return isDate() && this.pattern.equals("hh");
    }

    protected boolean isMinute() {
        return isDate() && this.pattern.equals("mm");
    }

    protected boolean isSecond() {
        return isDate() && this.pattern.equals("ss");
    }

    protected boolean isMillisecond() {
        return isDate() && (this.pattern.equals("S") || this.pattern.equals("SSS"));
    }

    protected boolean isAmPm() {
        return isDate() && this.pattern.equals("a");
    }

    protected boolean isZ() {
        return isDate() && this.pattern.equals("Z");
    }

    protected boolean isLowerZ() {
        return isDate() && this.pattern.equals("z");
    }

    /**
     * Finds the path from this node down to a leaf with the highest weight.
     *
     * @return The best path with its weight; null if no valid path is found
     */
    protected PatternTreeNodePathWrapper getBestPath() {
        return getBestPath(true, false);
    }

    /**
     * Returns the first valid path found below this node, not including this node itself.
     */
    protected PatternTreeNodePathWrapper getValidPath() {
        return getBestPath(false, true);
    }

    /**
     * getBestPath passes includeSelf true so this node heads every path; getValidPath passes
     * false, so paths start at a child and their length counts only nodes below this one.
     */
    protected PatternTreeNodePathWrapper getBestPath(boolean includeSelf, boolean getAnyValidPath) {
        List<TreeNode> currentPath = new ArrayList<TreeNode>();
        if(includeSelf)
            currentPath.add(this);

        if(this.cal == null) {
            if(this.locale == null)
                this.cal = Calendar.getInstance();
            else
                this.cal = Calendar.getInstance(this.locale);
        }

        PatternTreeNodePathWrapper bestWrapper = getBestPath(currentPath, getAnyValidPath, cal, referenceTime);
        if(bestWrapper != null)
            return bestWrapper;

        return null;
    }

    /**
     * Scores the path from the root down to this node with no calendar and a reference time of -1;
     * a path of one node is never valid.
     */
    public boolean isValidDatePath() {
        List<TreeNode> pathToRoot = TreeNode.getPathToRoot(this);

        if(pathToRoot != null && pathToRoot.size() > 1) {
            double weight = weightComputation.getPathWeight(pathToRoot, null, -1);
            return weight > 0;
        }

        return false;
    }

    /**
     * Uses the first valid path found below this node rather than the best one, and needs it to
     * hold more than one node.
     */
    public boolean hasValidPath() {
        PatternTreeNodePathWrapper pathWrapper = getValidPath();
        if(pathWrapper != null) {
            List<TreeNode> validPath = pathWrapper.path;
            if(validPath != null && validPath.size() > 1) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Recursive depth-first search; each child gets its own copy of the path, so siblings never
     * share a list. Among children the first with the strictly highest weight wins, so ties keep
     * the earlier child. With getAnyValidPath, the first child yielding any non-null result is
     * returned at once.
     */
    protected PatternTreeNodePathWrapper getBestPath(List<TreeNode> path, boolean getAnyValidPath, Calendar cal, long referenceTime) {
        PatternTreeNodePathWrapper bestWrapper = null;
        if(this.children != null && this.children.size() > 0) {
            for(int i = 0; i < this.children.size(); i++) {
                PatternTreeNode child = (PatternTreeNode)this.children.get(i);

                List<TreeNode> childPath = new ArrayList<TreeNode>(path);
                childPath.add(child);

                PatternTreeNodePathWrapper childWrapper = child.getBestPath(childPath, getAnyValidPath,
                        cal, referenceTime);
                if(childWrapper == null)
                    continue;

                if(bestWrapper == null || childWrapper.weight > bestWrapper.weight) {
                    bestWrapper = childWrapper;
                    if(getAnyValidPath)
                        return bestWrapper;
                }
            }
        } else {
            // Paths with fewer than three nodes are not considered
            if(path.size() < 3) {
                // Reached only at a leaf, so the whole path from the start node to this leaf needs
                // at least three nodes.
                return null;
            }

            String pattern = getZalmerioPattern(path, true);

            // Avoid treating IP addresses or decimal numbers as dates
            if(Pattern.matches(ipPattern, pattern)
                    || Pattern.matches(decimalPattern, pattern)) {
                return null;
            }

            // Only a positive weight makes the path a candidate; zero or a negative weight yields
            // null for this leaf.
            double weight = getPathWeight(path, cal, referenceTime);
            if(weight > 0) {
                return new PatternTreeNodePathWrapper(path, weight);
            }
        }

        return bestWrapper;
    }

    public static double getPathWeight(List<TreeNode> path, Calendar cal, long referenceTime) {
        return weightComputation.getPathWeight(path, cal, referenceTime);
    }

    /**
     * Pairs a candidate path with its score so the search can compare paths by weight.
     */
    static class PatternTreeNodePathWrapper {
        List<TreeNode> path;

        // The weight of the path
        // The path is only valid when the weight > 0
        double weight;

        public PatternTreeNodePathWrapper(List<TreeNode> path, double weight) {
            this.path = path;

            this.weight = weight;
        }
    }


    /**
     * Takes the start position of the first child only, so the result depends on child order; -1
     * when there are no children.
     */
    public int getMinDatePosition() {
        if(children != null && children.size() > 0) {
            PatternTreeNode child = (PatternTreeNode)children.get(0);
            return child.getStartPosition();
        }

        return -1;
    }

    public void merge(PatternTreeNode treeNode) {
        mergeNode(treeNode);
    }

    /**
     * Weights are summed, and an int overflow is clamped, e.g. Integer.MAX_VALUE plus 1 wraps
     * negative and is reset to Integer.MAX_VALUE. Each incoming child merges recursively into the
     * first current child that canMerge accepts, otherwise it is added. A node with no children of
     * its own takes the other node's children list directly.
     */
    protected void mergeNode(PatternTreeNode treeNode) {
        if(treeNode != null) {
            setWeight(getWeight() + treeNode.getWeight());
            if(this.weight < 0)
                this.weight = Integer.MAX_VALUE;

            List<TreeNode> currentChildren = getChildren();
            List<TreeNode> treeNodeChildren = treeNode.getChildren();
            if(currentChildren != null && currentChildren.size() > 0) {
                // When this node has children and the other has none, only the weights are
                // combined.
                if(treeNodeChildren == null)
                    return;

                PatternTreeNode currentChild = null;
                PatternTreeNode treeNodeChild = null;
                for(int i = 0; i < treeNodeChildren.size(); i++) {
                    treeNodeChild = (PatternTreeNode)treeNodeChildren.get(i);

                    boolean treeNodeChildMerged = false;
                    for(int j = 0; j < currentChildren.size(); j++) {
                        currentChild = (PatternTreeNode)currentChildren.get(j);

                        if(treeNodeChild.canMerge(currentChild)) {
                            currentChild.mergeNode(treeNodeChild);
                            treeNodeChildMerged = true;
                            break;
                        }
                    }

                    if(!treeNodeChildMerged) {
                        addChild(treeNodeChild);
                    }
                }
            } else {
                setChildren(treeNodeChildren);
            }
        }
    }

    /**
     * Ids are compared only when both are non-null, so a null id on either side still counts as a
     * match; start positions must then be equal, so "yyyy" at 0 and "yyyy" at 5 stay separate. Any
     * other TreeNode type never merges.
     */
    public boolean canMerge(TreeNode treeNode) {
        boolean result;

        if(treeNode instanceof  PatternTreeNode) {
            PatternTreeNode patternTreeNode = (PatternTreeNode)treeNode;

            String currentId = getId();
            String treeNodeId = treeNode.getId();

            result = true;
            if(currentId != null && treeNodeId != null) {
                result = currentId.equals(treeNodeId);
            }

            if(result) {
                result = this.startPosition == patternTreeNode.getStartPosition();
            }

            return result;
        }

        return false;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getPatternType() {
        return patternType;
    }

    public void setPatternType(String patternType) {
        this.patternType = patternType;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getTokenValue() {
        return tokenValue;
    }

    public void setTokenValue(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    public HashSet<String> getTokenValues() {
        return tokenValues;
    }

    public void setTokenValues(HashSet<String> tokenValues) {
        this.tokenValues = tokenValues;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(int endPosition) {
        this.endPosition = endPosition;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public boolean isText() {
        return isText;
    }

    public void setText(boolean isText) {
        this.isText = isText;
    }

    public PatternNode getPreviousNode() {
        return previousNode;
    }

    public void setPreviousNode(PatternNode previousNode) {
        this.previousNode = previousNode;
    }

    public PatternNode getNextNode() {
        return nextNode;
    }

    public void setNextNode(PatternNode nextNode) {
        this.nextNode = nextNode;
    }

    public long getReferenceTime() {
        return referenceTime;
    }

    public void setReferenceTime(long referenceTime) {
        this.referenceTime = referenceTime;
    }
}

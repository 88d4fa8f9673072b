/*
 * A node of a keyed graph. It holds a value, an optional list of enrichment models, and three maps
 * from string keys to further nodes: regular, "not" and function edges. Each map stays null until
 * its first add call or a setter supplies one. The single-key getters return null both for a
 * missing key and for a missing map.
 */
package zalmerio.eye.data.enrichment.enricmentGraph;

import java.util.ArrayList;
import java.util.HashMap;

import zalmerio.eye.data.enrichment.EnrichmentModel;

public class EnrichGraphNode {
    protected HashMap<String , EnrichGraphNode> children;// hash map for regular children
    protected HashMap<String , EnrichGraphNode> notChildren;
    protected HashMap<String , EnrichGraphFunctionNode> functionsChildren;// hash map for children with functions
    /**
     * No default value: this stays null until setListOut is called.
     */
    protected ArrayList<EnrichmentModel> listOut ;
    protected String value;



    public EnrichGraphNode(String value){
        this.value = value;
    }

    public ArrayList<EnrichmentModel> getListOut() {
        return listOut;
    }

    public void setListOut(ArrayList<EnrichmentModel> listOut) {
        this.listOut = listOut;
    }


    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public HashMap<String, EnrichGraphFunctionNode> getFunctionsChildren() {
        return functionsChildren;
    }
    /**
     * Null-safe lookup; a missing map and a missing key both give null.
     */
    public EnrichGraphFunctionNode getFunctionChildren(String key) {
        return functionsChildren != null ? functionsChildren.get(key): null;
    }

    public void setFunctionsChildren(HashMap<String, EnrichGraphFunctionNode> functionsChildren) {
        this.functionsChildren = functionsChildren;
    }
    /**
     * Creates the map on first use. A duplicate key overwrites the earlier node.
     */
    public void addFunctionChildren(String key, EnrichGraphFunctionNode node) {
        if(functionsChildren == null){
            functionsChildren = new HashMap<>();
        }
        functionsChildren.put(key, node);
    }

    public HashMap<String, EnrichGraphNode> getChildren() {
        return children;
    }
    public EnrichGraphNode getChildren(String key) {
        return children != null ? children.get(key): null;
    }

    public void setChildren(HashMap<String, EnrichGraphNode> children) {
        this.children = children;
    }
    /**
     * Same lazy creation as the function map; put replaces any node already stored under the key.
     */
    public void addChildren(String key , EnrichGraphNode node){
        if(children == null){
            children = new HashMap<>();
        }
        children.put(key,node);
    }

    public HashMap<String, EnrichGraphNode> getNotChildren() {
        return notChildren;
    }
    public EnrichGraphNode getNotChildren(String key) {
        return notChildren != null ? notChildren.get(key): null;
    }

    public void setNotChildren(HashMap<String, EnrichGraphNode> notChildren) {
        this.notChildren = notChildren;
    }
    /**
     * Same lazy creation as the other maps; a duplicate key overwrites the earlier node.
     */
    public void addNotChildren(String key , EnrichGraphNode node){
        if(notChildren == null){
            notChildren = new HashMap<>();
        }
        notChildren.put(key,node);
    }

    /**
     * These checks test whether a map exists, not whether it has entries: they return true after
     * setting an empty map and false after setting null.
     */
    public boolean hasChildren(){
        return children != null;
    }
    public boolean hasFunctionsChildren(){
        return functionsChildren != null;
    }
    public boolean hasNotChildren(){
        return notChildren != null;
    }


}

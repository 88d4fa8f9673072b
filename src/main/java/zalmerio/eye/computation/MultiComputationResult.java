/*
 * Holds a list of child computation results and treats them as one result. Children are added with
 * addResult and read back as an array. Cloning copies the list but shares the child objects.
 * mergeResults matches children by id against the children of other multi results and merges pairs
 * that share an id. XML configuration and the serialization hooks pass to every child after the
 * parent's own step.
 */
package zalmerio.eye.computation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class MultiComputationResult extends ComputationResult {
    static final long serialVersionUID = -7772071772014477939L;

    /**
     * Raw list of ComputationResult children, kept in insertion order except after mergeResults
     * rebuilds it.
     */
    protected ArrayList results=new ArrayList();

    public void addResult(ComputationResult result) {
        results.add(result);
    }

    public Object clone() {
        MultiComputationResult result=(MultiComputationResult)super.clone();
        if(result!=null) {
            // ArrayList.clone is shallow, so the clone can add or clear without touching this
            // list, but both lists hold the same child objects.
            result.results=(ArrayList)results.clone();
        }
        return result;
    }

    public int getResultsCount() {
        return results.size();
    }

    public ComputationResult[] getResults() {
        return (ComputationResult[])results.toArray(new ComputationResult[results.size()]);
    }

    public void resetData() {
        super.resetData();
        results.clear();
    }

    /**
     * Returns a merged copy and leaves this object's list unchanged; inputs that are not
     * MultiComputationResult are skipped. Example: own children A,B plus an input holding B,C give
     * A, B merged with the input's B, and C.
     */
    public ComputationResult mergeResults(ComputationResult[] results) {
        MultiComputationResult result=(MultiComputationResult)clone();
        if(results==null) {
            return result;
        }

        // Keyed by id; if two own children share an id, the later one wins.
        HashMap map=new HashMap();
        ComputationResult[] resArr=getResults();
        for(int i=0; i<resArr.length; i++) {
            map.put(resArr[i].getId(),resArr[i]);
        }

        for(int i=0; i<results.length; i++) {
            if(results[i] instanceof MultiComputationResult) {
                resArr=((MultiComputationResult)results[i]).getResults();
                for(int j=0; j<resArr.length; j++) {
                    ComputationResult res=(ComputationResult)map.get(resArr[j].getId());
                    if(res!=null) {
                        res=res.mergeResults(new ComputationResult[]{resArr[j]});
                    }
                    // A null from the merge falls back to the incoming child, which then replaces
                    // the existing entry.
                    if(res==null) {
                        res=resArr[j];
                    }
                    map.put(res.getId(),res);
                }
            }
        }
    
        // Clears the clone's copied list so only the map's entries remain.
        result.resetData();
        // HashMap values come back in no set order, so children may be reordered.
        result.results.addAll(map.values());
        result.updateData();
        return result;
    }

    public Element getConfiguration(Document doc) {
        Element elem=super.getConfiguration(doc);
        ComputationResult[] results=getResults();
        for(int i=0; i<results.length; i++) {
            Element e=results[i].getConfiguration(doc);
            if(e!=null) {
                elem.appendChild(e);
            }
        }
        return elem;
    }

    public void setConfiguration( Element elem ) {
        super.setConfiguration(elem);
        // Only direct child elements with this object's own tag name are read; each is created by
        // Configurator, configured, then appended to the existing list.
        List list=XMLUtil.getChildsElementsByTagName(elem,getTagName());
        for(int i=0; i<list.size(); i++) {
            Element e=(Element)list.get(i);
            ComputationResult result=(ComputationResult)Configurator.createInstance(e);
            if(result!=null) {
                result.setConfiguration(e);
                addResult(result);
            }
        }
    }

    /**
     * Runs the parent's hook first, then each child's, so nested results are prepared as well.
     */
    public void preWriteSerializable(){
        super.preWriteSerializable();
        ComputationResult[] members=getResults();
        if(members!=null) {
            for(int i=0;i<members.length;i++){
                ComputationResult computationResult = members[i];
                computationResult.preWriteSerializable();
            }
        }
    }

    /**
     * Same order as preWriteSerializable: parent first, then every child.
     */
    public void postReadSerializable(){
        super.postReadSerializable();
        ComputationResult[] members=getResults();
        if(members!=null) {
            for(int i=0;i<members.length;i++){
                ComputationResult computationResult = members[i];
                computationResult.postReadSerializable();
            }
        }
    }
}

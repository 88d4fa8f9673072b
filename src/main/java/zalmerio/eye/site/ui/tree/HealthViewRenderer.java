/*
 * Adds log health results beneath a Log node of a module tree. For a Log member it looks up that
 * log's computation results in the HealthViewModel, splits the member results into Filter and
 * Subject groups, and hangs each group under its own folder item. Child items come from
 * renderComputationResults, which recurses through MultiComputationResults and builds ids from the
 * parent id, a running counter and the type, depending on inherited flags.
 */
package zalmerio.eye.site.ui.tree;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.reports.health.ui.HealthViewModel;

public class HealthViewRenderer extends ModuleMemberRenderer{
	/**
	 * While false, no child result is rendered: both group loops skip non-multi results, and
	 * renderComputationResults returns null for every input.
	 */
	boolean renderChildren = false;
	HealthViewModel model;
	/**
	 * Backs getType; it is separate from the local type read from each member in
	 * renderModuleMember.
	 */
	String type;
	public HealthViewRenderer(HealthViewModel model){
		this.model = model;
	}
	@Override
	public void renderModuleMember(Element elem, ModuleMember member, Document doc,
			boolean treeNodeExists, ModuleMember parent, String appIdToAppend) {
		String type = member.getType();
		String id  = member.getId();
		if(type == null || id == null){
			return;
		}
		// Only Log members get result groups; members of other types, or with a null type or id,
		// leave elem untouched.
		if(type.equals("Log") == false)
			return;
		ComputationResults compResults = model.getComputationResultsByTypeAndId(type, id);
		if(compResults == null)
			return;
		// The cast assumes the model returns LogComputationResults for a Log id; any other subtype
		// throws ClassCastException.
		LogComputationResults logCompResults = (LogComputationResults)compResults;
        List filters = new ArrayList();
        List subjects = new ArrayList();
        ComputationResults[] results = logCompResults.getMembersResults();
        // Results typed neither Filter nor Subject are dropped from both groups.
        for(int i=0; i < results.length; i++){
        	if(results[i].getType().equals("Filter"))
        		filters.add(results[i]);
        	else
        		if(results[i].getType().equals("Subject"))
        			subjects.add(results[i]);
        }
        ComputationResults[] filtersCompResults = (ComputationResults[])filters.toArray(new ComputationResults[filters.size()]);
        ComputationResults[] subjectsCompResults = (ComputationResults[])subjects.toArray(new ComputationResults[subjects.size()]);
        boolean hasMembers = false;
        if(filtersCompResults.length > 0){
        	hasMembers = true;
        	Element filterRoot = doc.createElement("item");
        	filterRoot.setAttribute("text", "filters");
        	// Group ids carry the group name as a prefix, so log id 7 gives Filter-7 and
        	// Subject-7, keeping the two folders apart from each other and from the log node.
        	filterRoot.setAttribute("id", "Filter-" + id);
        	filterRoot.setAttribute("im0", MenuUtil.imageFilterClose);
    		filterRoot.setAttribute("im1", MenuUtil.imageFilterOpen);
    		filterRoot.setAttribute("im2", MenuUtil.imageFilterClose);
        	elem.appendChild(filterRoot);
        	for (int i = 0; i < filtersCompResults.length; i++)
    		{
    			ComputationResults child = filtersCompResults[i];
    			if(renderChildren == false && (child instanceof MultiComputationResults) == false)
    				continue;
    			Element childElem = renderComputationResults(child, doc, false, 
    					logCompResults, appIdToAppend);
    			if (childElem != null)
    				filterRoot.appendChild(childElem);
    		}
        }
        if(subjectsCompResults.length > 0){
        	hasMembers = true;
        	Element subjectsRoot = doc.createElement("item");
        	subjectsRoot.setAttribute("text", "subjects");
        	subjectsRoot.setAttribute("id", "Subject-" + id);
        	subjectsRoot.setAttribute("im0", MenuUtil.imageFilterClose);
        	subjectsRoot.setAttribute("im1", MenuUtil.imageFilterOpen);
        	subjectsRoot.setAttribute("im2", MenuUtil.imageFilterClose);
        	elem.appendChild(subjectsRoot);
        	
        	for (int i = 0; i < subjectsCompResults.length; i++)
    		{
    			ComputationResults child = subjectsCompResults[i];
    			if(renderChildren == false && (child instanceof MultiComputationResults) == false)
    				continue;
    			Element childElem = renderComputationResults(child, doc, false, 
    					logCompResults, appIdToAppend);
    			if (childElem != null)
    				subjectsRoot.appendChild(childElem);
    		}
        }
        // The log node is marked expandable only when at least one group folder was added.
        if(hasMembers)
    		elem.setAttribute("child", "1");
	}
	
	
    /**
     * Example of the id built below with parent prefixing, unique ids and type prefixing all on:
     * member f1 under parent L, counter 3 and type Filter gives L$f1, then L$f1[3], then
     * Filter-L$f1[3].
     */
    public Element renderComputationResults(ComputationResults member, Document doc, boolean treeNodeExists, 
    		ComputationResults parent, String appIdToAppend)
    {
    	if(member == null || (member instanceof MultiComputationResults) == false || renderChildren == false)
    		return null;


        String name = member.getName();
        String type = member.getType();
        String  closeImg = MenuUtil.imageDoc;
        String  openImg = MenuUtil.imageDoc;
        String widgetId = member.getId();
        if (parent != null && addParentIdToNodeId){
    	    widgetId = parent.getId() + "$" + widgetId;
        }
    	if(this.isUseUniqueIds()){
			widgetId = widgetId + "[" + this.counter + "]";
			// The counter lives on the renderer and only grows, so each node rendered by this
			// instance gets a different suffix.
			this.counter++;
		}
    	if (addTypeToId && type != null && type.length() > 0)
    	    widgetId = type + "-" + widgetId;
    	
    	// Double quotes become single quotes and each backslash is doubled, so C:\x "y" becomes
    	// C:\\x 'y'.
    	name = name == null ? "" : name.replaceAll("\"", "'");
   		name = name.replaceAll("\\\\", "\\\\\\\\");
   		

   		String extraText = null;

   		Element elem = null;
	   	// The element is built only when treeNodeExists is false; the recursive call below always
	   	// passes false.
	   	if(treeNodeExists == false){
	   	    elem = doc.createElement("item");

		   		elem.setAttribute("text", name + (extraText != null ? extraText : ""));
	    		elem.setAttribute("id", widgetId);
		    	elem.setAttribute("im0", closeImg);
		    	elem.setAttribute("im1", openImg);
		    	elem.setAttribute("im2", closeImg);
		   }
	   	
    	MultiComputationResults multi = null;
    	ComputationResults[] members = null;
        if (member instanceof MultiComputationResults)
		{
		    multi = (MultiComputationResults) member;
		    members = multi.getMembersResults();
		    if(members != null)
                for (int i = 0; i < members.length; i++)
        		{
        			ComputationResults child = members[i];
        			// Each child is rendered with this result as its parent, so parent prefixing
        			// nests ids along the path.
        			Element childElem = renderComputationResults(child, doc, false, multi, appIdToAppend);
        			if (childElem != null)
        				elem.appendChild(childElem);
        		}
		}
    	
    	// The child flag comes from the inherited hasModuleMembers check on the renderer's module,
    	// not from whether any results were appended.
    	if(hasModuleMembers(mod, appIdToAppend))
            elem.setAttribute("child", "1");
    	return elem;
    }


	@Override
	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}

}

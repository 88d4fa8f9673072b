/*
 * Holds an ordered list of sub builders and a separately set current builder. It looks them up by
 * case definition type or id, scanning in insertion order with equals. Type lookups return every
 * match or only the first one; an id lookup returns the first match or null.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.List;

public class MultiLogAggCaseBuilder extends DefaultLogAggCaseBuilder{

	/**
	 * getSubBuilders and setSubBuilders share this list object directly, so changes made through
	 * either one show up here.
	 */
	protected ArrayList subBuilders= new ArrayList();
	protected DefaultLogAggCaseBuilder currentBuilder=null;
	public DefaultLogAggCaseBuilder[] getSubBuildersArr(){
		return (DefaultLogAggCaseBuilder[])subBuilders.toArray(new DefaultLogAggCaseBuilder[subBuilders.size()]);
	}
	public List getSubBuilders(){
		return subBuilders;
	}
	public void setSubBuilders(ArrayList builders){
		subBuilders= builders;
	}
	public List getSubBuildersByType(String type){
		ArrayList list=new ArrayList();
		for(int i=0;i<subBuilders.size();i++){
			DefaultLogAggCaseBuilder subBuilder=(DefaultLogAggCaseBuilder)subBuilders.get(i);
			if (subBuilder.getCaseDef().getType().equals(type))
				list.add(subBuilder);
		}
		return list;
	}

	public DefaultLogAggCaseBuilder[] getSubBuildersArrByType(String type){
		List list=getSubBuildersByType(type);
		return (DefaultLogAggCaseBuilder[])list.toArray(new DefaultLogAggCaseBuilder[list.size()]);
	}


	/**
	 * Returns the first match in insertion order, or null when none has that type.
	 */
	public DefaultLogAggCaseBuilder getFirstSubBuildersByType(String type){
		List list=getSubBuildersByType(type);
		return (list.size()==0)?null:(DefaultLogAggCaseBuilder)list.get(0);
	}


	public void clearSubBuilder(){
		subBuilders= new ArrayList();
	}
	public void addSubBuilder(DefaultLogAggCaseBuilder subBuilder){
		subBuilders.add(subBuilder);
	}
	public DefaultLogAggCaseBuilder getSubBuildersById(String id) {
		for(int i=0;i<subBuilders.size();i++){
			DefaultLogAggCaseBuilder subBuilder=(DefaultLogAggCaseBuilder)subBuilders.get(i);
			if (subBuilder.getCaseDef().getId().equals(id))
				return subBuilder;
		}
		return null;
	}
	public DefaultLogAggCaseBuilder getCurrentBuilder() {
		return currentBuilder;
	}
	public void setCurrentBuilder(DefaultLogAggCaseBuilder currentBuilder) {
		this.currentBuilder = currentBuilder;
	}

}

/*
 * Keeps flow-set templates in a map by key plus an insertion-ordered list, and every add and
 * release updates both so they stay in step. A template counts as filled once decodeData has run
 * on it, and getSingleEvent and toString print only filled templates. releaseTemplates drops
 * filled templates, while releaseOldTemplates drops empty ones whose age exceeds a limit;
 * TemplatesReleaserThread calls the latter periodically.
 */
package zalmerio.netflow.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.Interval;

public class FlowSet {
	
	private short id;
	private Map<TemplateKey,FlowSetTemplate> templatesMap;
	/**
	 * The list fixes the print order for toString and getSingleEvent; the map serves only lookup
	 * by key.
	 */
	private ArrayList<FlowSetTemplate> templatesInOrder = new ArrayList<FlowSetTemplate>();

	public FlowSet(){
		templatesMap = new HashMap<TemplateKey, FlowSetTemplate>();
	}

	public short getId() {
		return id;
	}
	public void setId(short id) {
		this.id = id;
	}
	
	/**
	 * The list takes the given map's iteration order, and a key already present is replaced in the
	 * map while the list gains a second element.
	 */
	public void addTemplates(Map<TemplateKey,FlowSetTemplate> templates){
		templatesMap.putAll(templates);
		templatesInOrder.addAll(templates.values());
	}

	public FlowSetTemplate getTemplateByKey(TemplateKey key){
		return templatesMap.get(key);
	}
	
	public void addTemplate(TemplateKey key, FlowSetTemplate value){
		templatesMap.put(key, value);
		templatesInOrder.add(value);
	}

	public void releaseTemplates(){
		FlowSetTemplate template;
		for (int i = 0 ; i < templatesInOrder.size(); i++){
			template = templatesInOrder.get(i);
			if (!template.isDataEmpty()){
				// Removal from the map uses the template's own stored key, so that key must match
				// the one the template was added under.
				templatesMap.remove(template.getMyKey());
				templatesInOrder.remove(i);
			}
		}
	}

	public void releaseTemplate(FlowSetTemplate flowSetTemplate){
		templatesMap.remove(flowSetTemplate.getMyKey());
		templatesInOrder.remove(flowSetTemplate);
	}
	
	public void releaseOldTemplates(long currTimestamp, long maxTimeToSave){
		FlowSetTemplate template;
		for (int i = 0 ; i < templatesInOrder.size(); i++){
			template = templatesInOrder.get(i);
			if (template.isDataEmpty()){
				// Joda's Interval throws IllegalArgumentException when currTimestamp is earlier
				// than the creation time. For example, a template created at 1,000 ms and checked
				// at 301,500 with a limit of 300,000 has lasted 300,500 ms and is dropped.
				Interval interval = new Interval(template.getSysTimestamp(), currTimestamp);
				if (interval.toDurationMillis() > maxTimeToSave){
					templatesMap.remove(template.getMyKey());
					templatesInOrder.remove(i);
				}
			}
		}
	}
	
	/**
	 * Destructive printing: i is never advanced because each pass releases fst, so index 0 always
	 * holds the next template and the loop ends once the list is empty. Later filled templates
	 * that share fst's header are appended right after it and released, and j-- keeps j on the
	 * element that shifts into the gap.
	 */
	public String getSingleEvent(){
		StringBuilder sb = new StringBuilder();

		FlowSetTemplate fst;

		for (int i = 0 ; i < templatesInOrder.size(); ){
			fst = templatesInOrder.get(i);
			if (!fst.isDataEmpty()){
				sb.append(fst.toString());
			}
			for (int j = i + 1 ; j < templatesInOrder.size() ; j++){
				if (fst.getHeader().equals(templatesInOrder.get(j).getHeader()) && !templatesInOrder.get(j).isDataEmpty()){
					sb.append(templatesInOrder.get(j));
					releaseTemplate(templatesInOrder.get(j));
					j--;
				}
			}
			releaseTemplate(fst);			
		}
		
		return sb.toString();
		
	}
	/**
	 * Non-destructive counterpart of getSingleEvent: prints filled templates in list order without
	 * grouping by header or releasing anything.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		for(FlowSetTemplate flowSetTemplate : templatesInOrder){
			if (!flowSetTemplate.isDataEmpty()){
				sb.append(flowSetTemplate.toString());
			}
		}
		return sb.toString();
	}
	
	
}

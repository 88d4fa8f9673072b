/*
 * Static helpers shared by adapters: building a request item's text, making an "unknown" result,
 * ordering results, and turning a result into a filter computation unit.
 */
package zalmerio.eye.knowledge.common;

import java.util.Comparator;
import java.util.Date;

import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthConfig;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;

public class KnowledgeHelper {
	
	public static final Comparator knowledgeResultComparator = new KnowledgeResultComparator();
	
	/**
	 * The original object's text wins. Otherwise non-null parsed values are joined by single
	 * spaces, skipping Date values unless addDates is set, so {"a", null, a Date, 5} gives "a 5".
	 */
	public static String getFullText(KnowledgeRequestData data , boolean addDates){
		if(data == null ) {
			return null;
		}
		if(data.getOrigData() != null ) {
			return data.getOrigData().toString();
		}
		
		Object[] objects = data.getParsedData();
		if(objects == null ) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		for(int i=0; i < objects.length; i++ ) {
			if(objects[i] != null && (addDates || !(objects[i] instanceof Date) )) {
				if(result.length() > 0 ) {
					result.append(" "); //$NON-NLS-1$
				}
				result.append(objects[i].toString());
			}
		}
		
		return result.toString();
	}
	
	public static KnowledgeResult createUnknownResult(String name, String desc, String message ){
		KnowledgeResult result = new KnowledgeResult();
		result.setType("unknown"); //$NON-NLS-1$
		result.setName(name);
		result.setKey(name);
		result.setDescription(desc);
		result.addMessage(message, true);
		return result;
	}
	
	/**
	 * Sorts higher confidence first, then higher risk, with null before any result; for
	 * confidences 80 and 60 the 80 result gets -1 and comes first.
	 */
	public static class KnowledgeResultComparator implements Comparator {
		public int compare(Object o1, Object o2 ) {
			if(o1 == o2 ) {
				return 0;
			}
			if(o1 == null ) {
				return -1;
			}
			if(o2 == null ) {
				return 1;
			}
			
			KnowledgeResult result1 = (KnowledgeResult)o1;
			KnowledgeResult result2 = (KnowledgeResult)o2;
			int result = result2.getConfidenceLevel() - result1.getConfidenceLevel();
			if(result == 0 ) {
				result = result2.getRiskLevel() - result1.getRiskLevel();
			}
			return result > 0 ? 1 : (result == 0 ? 0 : -1 );
		}
	}
	
	/**
	 * Returns null when there is no default health config. Otherwise the unit takes that config's
	 * type, amount 0, amount type 1 and the result's risk level as its weight.
	 */
	public static FilterComputationDefUnit createComputationDefUnit(KnowledgeResult result ){
		HealthConfig defHealthConfig = ComputationConfiguration.getInstance().getDefaultHealthConfig();
		if(defHealthConfig == null ) {
			return null;
		}
		String type = defHealthConfig.getType();
		
		FilterComputationDefUnit defUnit = new FilterComputationDefUnit();
		defUnit.setType(type);
		defUnit.setAmount(0);
		defUnit.setAmountType(1);
		defUnit.setWeight(result.getRiskLevel());
		return defUnit;
	}

}

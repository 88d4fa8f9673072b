/*
 * Carries a knowledge computation's confidence level, result filters and subject ids alongside the
 * base results and writes them as a single extra-data string. getExtraDataAsStr and setExtraData
 * form a round trip over that string, and filterConfidenceAccepted uses the confidence level to
 * decide whether the result passes a filter. getAltParentId uses the first subject as an alternate
 * parent, falling back to "content".
 */
package zalmerio.eye.computation.impl;

import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationsResultFilter;
import zalmerio.eye.computation.TopComputationResult;
import zalmerio.eye.knowledge.common.filters.KnowledgeResultFilter;

public class KnowledgeComputationResults extends ComputationResults {

	private static final long serialVersionUID = 6205273351654284993L;

	public static final String KNOWLEDGE_COMPUTATION_RESULTS_CLASS_KEY = "4";
	
	KnowledgeResultFilter[] filters;
	
	/**
	 * Kept at -1 while unset, which is written as "-" in extra data.
	 */
	protected int confidenceLevel = -1;
	
	protected String[] subjects; // Array of subjects nodes to compute this KnowledgeComputationResult;
								// Used to find parent subjects that match these subjects. 
	
	
	@Override
	protected String getExtraDataAsStr() {

		// The format is confidence, filters and subjects separated by "#;#", with list items
		// joined by "@;@" and "-" for an empty part; e.g. level 70, filters A and B and subject s1
		// give "70#;#A@;@B#;#s1".
		StringBuffer result = new StringBuffer();
		
		String confLevel = confidenceLevel != -1 ? String.valueOf(confidenceLevel) + "#;#" : "-#;#";
		
		// Append #;# delimiter anyway
		result.append(confLevel);
		
		if ( filters == null || filters.length == 0)
		{
			result.append("-#;#");
		}
		else
		{
			StringBuffer buffer = new StringBuffer();

			for ( int i=0;i<filters.length;i++) {
				
				String filter = filters[i].getConfigurationAsStr();
				
				// Filters whose configuration string is null are left out; if every filter is left
				// out the field is empty rather than "-".
				if ( filter == null) continue;
				
				if ( buffer.length() > 0) buffer.append("@;@");
				
				buffer.append(filter);
			}
		
			result.append(buffer.toString() + "#;#");
		}
		
		if ( subjects == null || subjects.length == 0)
		{
			result.append("-");
		}
		else
		{
			StringBuffer buffer = new StringBuffer();

			for ( int i=0;i<subjects.length;i++) {
				
				String subject = subjects[i];
				
				if ( buffer.length() > 0) buffer.append("@;@");
				
				buffer.append(subject);
			}
		
			result.append(buffer.toString());
		}
		
		return result.toString();		
	}

	/**
	 * With null input, filters become an empty array and subjects an empty array; input with fewer
	 * than two "#;#" fields returns early and leaves all three values unchanged.
	 */
	@Override
	public void setExtraData(String extraData) {
		List list = new LinkedList();
		
		String[] subjectsArr = new String[0];
		
		if ( extraData != null) {
			
			String[] extraDataArr = extraData.split("#;#");
			
			if ( extraDataArr == null || extraDataArr.length < 2) return ; // expected at least confidence level and filters
					
			String confLevelStr = extraDataArr[0];
			
			int confLevel = -1;
			
			// A "-" or unparsable level ends up as -1; a parse failure is logged and does not stop
			// the filters and subjects from being read.
			if ( confLevelStr != null && confLevelStr.length() > 0 && ! confLevelStr.equals("-")) {
				try {
					confLevel = Integer.parseInt(confLevelStr);
				} catch (Exception e) {
					log.error("Failed to parse confidence level "+ confLevelStr,e);
				}
			}
			
			setConfidenceLevel(confLevel);
			
			// Filters are '@;@' delimited
			
			String[] filtersArr = extraDataArr[1].split("@;@");
			
			for ( int i=0;i<filtersArr.length;i++) {

				// A "-" placeholder splits to the single element "-", so that field yields no
				// filters.
				if ( filtersArr[0].length() == 0 || filtersArr[0].equals("-")) continue;
				
				KnowledgeResultFilter filter = KnowledgeResultFilter.createFilter(filtersArr[i]);
				
				if ( filter != null) list.add(filter);
				
			}
			
			// Parse subjects if exist 
			
			if ( extraDataArr.length > 2)
				subjectsArr = extraDataArr[2].split("@;@");
		}	
		
		// Replaces both arrays, so filters or subjects held before are dropped.
		setFilters((KnowledgeResultFilter[])list.toArray(new KnowledgeResultFilter[list.size()]));
		
		setSubjects(subjectsArr);
	}
	
	/**
	 * A "-" first subject, as stored by setExtraData from a "-" subjects field, counts as no
	 * subject, and "content" is returned.
	 */
	public String getAltParentId() {
		
		if ( subjects != null && subjects.length > 0) {
			if ( (subjects[0] == null || subjects[0].length() == 0) || subjects[0].equals("-")) return "content" ;
			
			return subjects[0];
		}
		
		return "content";
	}
	
	public String getAltParentType() {
		
		return "Subject";
	}


	@Override
	public Object clone() {
		
		KnowledgeComputationResults result = null;
		
		// Any exception from the base clone is swallowed, so callers must expect null.
		try {
			result = (KnowledgeComputationResults)super.clone();
		} catch (Exception e) {
			// ignore cloning exception
		}
		
		return result;
	}

	@Override
	public Object deepClone() {

		KnowledgeComputationResults result = null;
		
		try {
			result = (KnowledgeComputationResults)super.deepClone();
		} catch (Exception e) {
			// ignore cloning exception
		}
		
		return result;
	}

	
	/**
	 * Filters and subjects are taken as the same array objects as the source.
	 */
	public void updateBasicDataFromComputationResults(ComputationResults crs) {
		super.updateBasicDataFromComputationResults(crs);
		
		if ( crs instanceof KnowledgeComputationResults) {
			
			KnowledgeComputationResults knowledgeCrs = (KnowledgeComputationResults)crs;
			
			setFilters(knowledgeCrs.getFilters());
			
			setSubjects(knowledgeCrs.getSubjects());
		}
	}
	
	
	@Override
	public void updateFromComputationResults(ComputationResults compResults) {
		super.updateFromComputationResults(compResults);
		
		if ( compResults instanceof KnowledgeComputationResults) {
			
			KnowledgeComputationResults knowledgeCrs = (KnowledgeComputationResults)compResults;
			
			setFilters(knowledgeCrs.getFilters());
			
			setSubjects(knowledgeCrs.getSubjects());
		}
	}

	@Override
	protected boolean filterConfidenceAccepted(ComputationsResultFilter filter) {
		
		// A missing filter or one with level 0 or below always accepts; otherwise the result's
		// level must reach the filter's, e.g. 70 fails a filter at 80, and an unset -1 fails any
		// positive level.
		if ( filter == null || filter.getConfidenceLevel() <= 0) return true; // accept
		
		return getConfidenceLevel() >= filter.getConfidenceLevel();
	}

	public KnowledgeResultFilter[] getFilters() {
		return filters;
	}

	public void setFilters(KnowledgeResultFilter[] filters) {
		this.filters = filters;
	}

	@Override
	public String getClassKey() {
		return KnowledgeComputationResults.KNOWLEDGE_COMPUTATION_RESULTS_CLASS_KEY;
	}

	public int getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	public String[] getSubjects() {
		return subjects;
	}

	public void setSubjects(String[] subjects) {
		this.subjects = subjects;
	}

	@Override
	public void postReadSerializableBasic() {
		super.postReadSerializableBasic();
	}

	@Override
	public TopComputationResult createTopComputationResult() {
		return createBasicTopComputationResult();
		
	}
	
	/**
	 * After the base clear, filters and subjects are set to null rather than to empty arrays.
	 */
	public void clearResults() {

		super.clearResults();
		
		filters = null;
		
		subjects = null;
		
	}

	
}

package zalmerio.eye.reports.agg.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.agg.admin.LogDimsAggCaseTask;
import zalmerio.eye.util.XMLUtil;

/**
 * Dimensions aggregation case result with:
 * - Root result: AggCaseResult, one result for total case
 * - Frames result: List of AggTimeCaseResult, one result for each time frame
 */

public class AggDimsResult extends AggCaseResult{

	public static final String USE_AVG_CONTEXT_ATT = "useAvgContext"; 
	public static final String USE_NUMERICAL_VALUES_ATT = "useNumValues"; 
	public static final String COLUMNS_ELE = "Columns";
	public static final String COLUMN_ELE = "Column";
	public static final String NAME_ATT = "name";
	
	/**
	 * Holds DimResult entries in insertion order; several entries may share a context, and lookups
	 * return the first.
	 */
	protected List contexts = new ArrayList(); //list of DimResult
	
	protected String[] columnsNames = null;
	
	//true - if contexts are calculated from AVG function
	protected boolean useAvgContext = false;
	
	//true- the contexts are count numbers that should be calculated with sum function when summarize a group
	protected boolean useNumericalValues = false;
	
	public AggDimsResult() {
		super();
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.agg.result.AggCaseResult#createTimeResult()
	 */
	@Override
	protected AggTimeCaseResult createTimeResult(){
		return new AggTimeDimsResult(this.getId());
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.agg.result.AggCaseResult#setBasicConfiguration(org.w3c.dom.Element)
	 */
	@Override
	public void setBasicConfiguration(Element elem) {
		super.setBasicConfiguration(elem);
		
		// Both flags default to false when the attribute is absent.
		setUseAvgContext(XMLUtil.getAttribute(elem,USE_AVG_CONTEXT_ATT, false));
		setUseNumericalValues(XMLUtil.getAttribute(elem,USE_NUMERICAL_VALUES_ATT, false));
		Element e = XMLUtil.getElementByTagName(elem,COLUMNS_ELE);
		// Without a Columns element the column names are left unchanged, possibly null.
		if(e != null){
			List list = XMLUtil.getChildsElementsByTagName(e, COLUMN_ELE);
			columnsNames = new String[list.size()];
			for(int i=0;i<list.size();i++){
				Element colElem = (Element)list.get(i);
				columnsNames[i] = XMLUtil.getAttribute(colElem, NAME_ATT, "");
			}
		}
		
	}



	@Override
	public void setConfiguration(Element elem) {
		if(elem==null){
			return;
		}
		super.setConfiguration(elem);

		//add details
		List list = XMLUtil.getChildsElementsByTagName(elem, "DimResult");
		for(int i=0; i<list.size(); i++){
			Element e = (Element)list.get(i);
			DimResult result = new DimResult();
			result.setConfiguration(e);
			addDimResult(result);
		}

	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.agg.result.AggCaseResult#getBasicConfiguration(org.w3c.dom.Document)
	 */
	@Override
	public Element getBasicConfiguration(Document doc) {
		Element e = super.getBasicConfiguration(doc);
		e.setAttribute(USE_AVG_CONTEXT_ATT, String.valueOf(isUseAvgContext()));
		e.setAttribute(USE_NUMERICAL_VALUES_ATT, String.valueOf(isUseNumericalValues()));
		
		if(this.columnsNames!=null){
			Element elem = doc.createElement(COLUMNS_ELE);
			for(int i=0;i<columnsNames.length;i++){
				Element colElem = doc.createElement(COLUMN_ELE);
				colElem.setAttribute(NAME_ATT, columnsNames[i]);
				elem.appendChild(colElem);
			}
			e.appendChild(elem);
		}
		
		return e;
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);

		for(int i=0; i<contexts.size(); i++){
			DimResult result = (DimResult)contexts.get(i);
			Element elem = result.getConfiguration(doc);
			if(elem!=null){
				e.appendChild(elem);
			}
		}

		return e;
	}
	
	/**
	 * Get DimResult for the given context
	 * @param context input dimension context
	 * @return DimResult for the given context
	 */
	public DimResult getDimResultByContext(String context){
		// Works on a copy of the list, so callers may add results while iterating the returned
		// array.
		DimResult[] results = getDimsResults();
		for(int i=0; results!=null && i<results.length; i++){
			if(results[i].getContext()!=null && results[i].getContext().equals(context)){
				return results[i];
			}
		}
		return null;
	}

	/**
	 * @return the contexts
	 */
	public List getContexts() {
		return contexts;
	}

	/**
	 * @param contexts the contexts to set
	 */
	public void setContexts(List contexts) {
		this.contexts = contexts;
	}
	
	public DimResult[] getDimsResults(){
		return (DimResult[])contexts.toArray(new DimResult[contexts.size()]);
	}

	public void addDimResult(String context, long total){
		addDimResult(new DimResult(context, total));
	}
	
	public void addDimResult(DimResult result){
		contexts.add(result);
	}

	/**
	 * @return the useAvgContext
	 */
	public boolean isUseAvgContext() {
		return useAvgContext;
	}

	/**
	 * @param useAvgContext the useAvgContext to set
	 */
	public void setUseAvgContext(boolean useAvgContext) {
		this.useAvgContext = useAvgContext;
	}

	/**
	 * Sort contexts list with the dimensions comparator
	 */
	public void sortContexts(){
		Collections.sort(contexts,LogDimsAggCaseTask.dimCompare);
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.agg.result.AggCaseResult#getType()
	 */
	@Override
	public String getType() {
		return "logDimsAgg";
	}

	/**
	 * @return the columnsNames
	 */
	public String[] getColumnsNames() {
		return columnsNames;
	}

	/**
	 * @param columnsNames the columnsNames to set
	 */
	public void setColumnsNames(String[] columnsNames) {
		this.columnsNames = columnsNames;
	}
	
	@Override
	public Object clone(){
		AggDimsResult result = (AggDimsResult)super.clone();
		if(result == null) return null;
		
		// Gives the clone its own list, but the DimResult objects inside are shared with this
		// result.
		result.contexts = new ArrayList(this.contexts);
		
		return result;
	}
	
	/** Merge AggCaseResult on results with the same type **/
	@Override
	public void mergeResults(AggCaseResult result){
		// Results of any other type are ignored.
		if(result instanceof AggDimsResult){
			AggDimsResult dimsResult = (AggDimsResult)result;
			
			// Contexts from the other result are appended unmerged, so equal contexts can appear
			// twice until the caller combines them.
			this.contexts.addAll(dimsResult.contexts);
			String name = "";
			if(result.getSourceUnit()!=null && result.getSourceUnit().getReport()!=null){
				name = result.getSourceUnit().getReport().getReportName();
				
				// Frames are only recorded when the source has a report, keyed by report name; a
				// second report with the same name replaces the first.
				this.mergedFramesMap.put(name, result.getFramesMap());
			}
			
			this.sortContexts();
		}
	}
	
	/**
	 * Get identifier for result. Used to define class type is able to be merged
	 * @return results class type merge key
	 */
	@Override
	public String getMergeKey(){
		// Results merge only when type and ordered column names match, e.g.
		// "logDimsAgg_host_level_"; no columns gives "logDimsAgg_".
		StringBuffer buffer = new StringBuffer();
		buffer.append(getType());
		buffer.append("_");
		if(this.columnsNames!=null){
			for(int i=0;i<columnsNames.length;i++){			
				buffer.append(columnsNames[i]);
				buffer.append("_");
			}
		}
		return buffer.toString();
	}
	
	@Override
	public void setSourceUnit(ReportRuntimeUnit sourceUnit) {
		super.setSourceUnit(sourceUnit);
		
		// Propagates the unit to every context so each DimResult reports the same source as its
		// parent.
		if(this.contexts!=null){
			for(int i=0; i<contexts.size(); i++){
				DimResult dimResult = (DimResult)contexts.get(i);
				dimResult.setSourceUnit(sourceUnit); 
			}
		}
	}

	/**
	 * @return the useNumericalValues
	 */
	public boolean isUseNumericalValues() {
		return useNumericalValues;
	}

	/**
	 * @param useNumericalValues the useNumericalValues to set
	 */
	public void setUseNumericalValues(boolean useNumericalValues) {
		this.useNumericalValues = useNumericalValues;
	}

	
	

}

/*
 * Converts a LogAggregationConf to and from XML. setConfiguration first reads logId and opens a
 * LogBrowsingManager for that log, then lets the superclass parse the element. Next it parses each
 * optional child section (FiltersConf, NumericConf, ContentConf, KnowledgeConf, SimilarityConf,
 * ExpressionConf), clearing the matching flag when a section is missing. The manager is disposed
 * in finally and lbm reset to null, so lbm is set only while setConfiguration runs.
 * getConfiguration reverses the process and appends one child per part that holds data.
 */
package zalmerio.eye.data.aggregate.admin;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;

public class LogAggregationConfBuilder extends AggregationConfBuilder {

	public static final String LOG_ID = "logId";
	public static final String FILTERS_CONF = "FiltersConf";
	public static final String FILTER = "Filter";
	public static final String NUMERIC_CONF = "NumericConf";
	public static final String CONTENT_CONF = "ContentConf";
	public static final String KNOWLDEGE_CONF = "KnowledgeConf";
	public static final String EXPRESSION_CONF = "ExpressionConf";
	public static final String SIMILARITY_CONF = "SimilarityConf";
	
	public static final String INDEXES_ATT ="indexes";
	public static final String BY_ALL_COLUMNS_ATT ="byAllColumns";
	
	protected LogBrowsingManager lbm;
	
	public LogAggregationConfBuilder(){
		super();
	}
	public LogAggregationConfBuilder(LogAggregationConf logConf){
		super(logConf);
	}
	
	protected AggregationConf createAggreagationConf() {
		return new LogAggregationConf();
	}
	
	public LogAggregationConf getLogConf(){
		return (LogAggregationConf)conf;
	}

	public void setConfiguration(Element e){
		LogAggregationConf logConf = getLogConf();
		Element elem = null;
		try{
			logConf.setLogId(XMLUtil.getAttribute(e,LOG_ID,null));
			// Must come before super.setConfiguration and the filter parsing, because getIndexing,
			// getFilterManager and getDataFilterId all read lbm.
			lbm = SiteManagment.getInstance().getLogBrowserManager(logConf.getLogId(), false, false, true);
			super.setConfiguration(e);
			// Sections are found by tag name, so their order in the XML does not matter.
			elem = XMLUtil.getFirstElementByTagName(e, FILTERS_CONF);
			if (elem != null){
				setFilters(elem);
			}else{
				logConf.setFilters(false);
			}
			elem = XMLUtil.getFirstElementByTagName(e, NUMERIC_CONF);
			if (elem != null){
				setNumeric(elem);		
			}else{
				logConf.setNumeric(false);
			}
			elem = XMLUtil.getFirstElementByTagName(e, CONTENT_CONF);
			if (elem != null){
				setContent(elem);		
			}else{
				logConf.setContent(false);
			}
			elem = XMLUtil.getFirstElementByTagName(e, KNOWLDEGE_CONF);
			if (elem != null){
				setKnowledge(elem);		
			}else{
				logConf.setKnowledge(false);
			}
			elem = XMLUtil.getFirstElementByTagName(e, SIMILARITY_CONF);
			if (elem != null){
				setSimilarity(elem);		
			}else{
				logConf.setSimilarity(false);
			}
			elem = XMLUtil.getFirstElementByTagName(e, EXPRESSION_CONF);
			if (elem != null){
				setExpression(elem);		
			}else{
				logConf.setExpression(false);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if (lbm != null){
				lbm.dispose();
				lbm = null;
			}
		}
	}
	
	protected void setFilters(Element e){
		Element elem=null;
		List list = XMLUtil.getChildsElementsByTagName(e, FILTER);
		String[] ids = new String[list.size()];
		for (int i=0;i<list.size();i++){
			elem = (Element)list.get(i);
			// An entry whose filter cannot be resolved is stored as "".
			ids[i] = getDataFilterId(elem);
		}
		// With no Filter children the flag is cleared and ids are not stored, so any ids set
		// earlier stay on the object.
		if (ids.length>0){
			getLogConf().setFilters(ids);
			getLogConf().setFilters(true);
		}else{
			getLogConf().setFilters(false);
		}
	}
	
	protected void setNumeric(Element e){
		String indexesStr = XMLUtil.getAttribute(e,INDEXES_ATT,null);
		// Example: " 2, 7" splits to {" 2", " 7"}, and trimming gives {2, 7}. A missing or empty
		// attribute clears the flag and leaves any earlier array in place.
		String[] indexes = (indexesStr == null || indexesStr.length()==0)? null : indexesStr.split(",");
		if (indexes != null && indexes.length > 0){
			getLogConf().setNumeric(true);
			int[] numIds = new int[indexes.length];
			for (int i=0;i<numIds.length;i++){
				numIds[i] = Integer.parseInt(indexes[i].trim());
			}
			getLogConf().setNumericIndexToAgg(numIds);
		}else{
			getLogConf().setNumeric(false);
		}		
	}
	
	protected void setContent(Element e){
		String indexesStr = XMLUtil.getAttribute(e,INDEXES_ATT,null);
		String[] indexes = (indexesStr == null || indexesStr.length()==0)? null : indexesStr.split(",");
		if (indexes != null && indexes.length > 0){
			getLogConf().setContent(true);
			int[] numIds = new int[indexes.length];
			for (int i=0;i<numIds.length;i++){
				numIds[i] = Integer.parseInt(indexes[i].trim());
			}
			getLogConf().setContentIndexToAgg(numIds);
			// Defaults to false when byAllColumns is absent.
			getLogConf().setByAllContentColumns(XMLUtil.getAttribute(e,BY_ALL_COLUMNS_ATT,false));
		}else{
			getLogConf().setContent(false);
		}				
	}	
	
	/**
	 * The step is switched on as soon as the element exists, even with no attributes; the flags
	 * inside then default to false.
	 */
	protected void setKnowledge(Element e){
		KnowledgeAggConf conf = new KnowledgeAggConf();
		conf.setConfiguration(e);
		getLogConf().setKnowledge(true);
		getLogConf().setKnowledgeConf(conf);	
	}
	
	protected void setExpression(Element e){
		ExpressionAggConf conf = new ExpressionAggConf();
		conf.setConfiguration(e);
		getLogConf().setExpression(true);
		getLogConf().setExpressionConf(conf);	
	}
	
	protected void setSimilarity(Element e){
		SimilarityAggConf conf = new SimilarityAggConf();
		conf.setConfiguration(e);
		getLogConf().setSimilarity(true);
		getLogConf().setSimilarityConf(conf);	
	}

	/**
	 * An id attribute takes priority. Without one, a name is matched case-insensitively against
	 * the filter collections of lbm's filter manager, and the first match's id is returned; a name
	 * "Errors" matches a collection named "errors". With no id, no name, or no match, the result
	 * is "".
	 */
	protected String getDataFilterId(Element e){
		String filterId = XMLUtil.getAttribute(e,"id",null);
		if (filterId == null){
			String name = XMLUtil.getAttribute(e,"name",null);
			if (name != null){
				List list = lbm.getFilterManager().getFilterCollections();
				for (int i=0;i<list.size();i++){
					FilterCollection fc = (FilterCollection)list.get(i);
					if (name.equalsIgnoreCase(fc.getName())){
						return fc.getId();
					}
				}
			}
		}
		return (filterId==null)? "" : filterId;
	}
	
	
	
	/**
	 * Returns null whenever lbm is null, which is the case outside setConfiguration.
	 */
	protected Indexing getIndexing(){
		return (lbm == null)? null : lbm.getRecordMask();
	}
	
	protected FilterManager getFilterManager() {
		return (lbm == null)? null : lbm.getFilterManager();
	}
	/**
	 * Parts are appended in the order filters, numeric, content, knowledge, expression,
	 * similarity. Each part is written whenever it holds data, whatever its is* flag says, so a
	 * switched-off step that has data comes back switched on after a reload.
	 */
	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		LogAggregationConf logConf = getLogConf();
		if (logConf != null){
			elem.setAttribute(LOG_ID, logConf.getLogId());
			updateFilters(logConf,doc,elem);
			updateNumeric(logConf,doc,elem);
			updateContent(logConf,doc,elem);		
			updateKnowledge(logConf,doc,elem);
			updateExpression(logConf,doc,elem);
			updateSimilarity(logConf,doc,elem);
		}
		return elem;
	}
	
	protected void updateFilters(LogAggregationConf logConf,Document doc,Element rootElem){
		String[] filters = logConf.getFilters();
		
		if (filters != null && filters.length > 0){
			Element e = doc.createElement(FILTERS_CONF);
			Element elem = null;
			for (int i=0;i<filters.length;i++){
				elem = doc.createElement(FILTER);
				elem.setAttribute("id", filters[i]);
				e.appendChild(elem);
			}
			rootElem.appendChild(e);
		}
	}
	protected void updateNumeric(LogAggregationConf logConf,Document doc,Element rootElem){
		int[] indexes = logConf.getNumericIndexToAgg();
		if (indexes != null && indexes.length > 0){
			Element e = doc.createElement(NUMERIC_CONF);
			StringBuffer buffer = new StringBuffer();
			// Joins values with commas, e.g. {2, 7} gives "2,7", the form setNumeric splits.
			for (int i=0;i<indexes.length;i++){
				if (i>0){
					buffer.append(",");
				}
				buffer.append(String.valueOf(indexes[i]));
			}
			e.setAttribute(INDEXES_ATT, buffer.toString());
			rootElem.appendChild(e);
		}
	}
	
	protected void updateContent(LogAggregationConf logConf,Document doc,Element rootElem){
		int[] indexes = logConf.getContentIndexToAgg();
		if (indexes != null && indexes.length > 0){
			Element e = doc.createElement(CONTENT_CONF);
			StringBuffer buffer = new StringBuffer();
			for (int i=0;i<indexes.length;i++){
				if (i>0){
					buffer.append(",");
				}
				buffer.append(String.valueOf(indexes[i]));
			}
			e.setAttribute(INDEXES_ATT, buffer.toString());
			// Written only together with indexes, matching setContent, which reads it only when
			// indexes exist.
			e.setAttribute(BY_ALL_COLUMNS_ATT,String.valueOf(logConf.isByAllContentColumns()));
			rootElem.appendChild(e);
		}
	}
	
	protected void updateKnowledge(LogAggregationConf logConf,Document doc,Element rootElem){
		KnowledgeAggConf conf = logConf.getKnowledgeConf();
		if (conf != null){
			Element e = doc.createElement(KNOWLDEGE_CONF);
			// Attributes are set on the new element before it is attached to the root.
			conf.updateConfiguration(doc, e);
			rootElem.appendChild(e);
		}
	}
	
	protected void updateExpression(LogAggregationConf logConf,Document doc,Element rootElem){
		ExpressionAggConf conf = logConf.getExpressionConf();
		if (conf != null){
			Element e = doc.createElement(EXPRESSION_CONF);
			conf.updateConfiguration(doc, e);
			rootElem.appendChild(e);
		}
	}
	
	protected void updateSimilarity(LogAggregationConf logConf,Document doc,Element rootElem){
		SimilarityAggConf conf = logConf.getSimilarityConf();
		if (conf != null){
			Element e = doc.createElement(SIMILARITY_CONF);
			conf.updateConfiguration(doc, e);
			rootElem.appendChild(e);
		}
	}
	
}

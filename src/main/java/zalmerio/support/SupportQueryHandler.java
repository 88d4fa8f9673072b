/*
 * Base for handlers that answer support queries. Configuration from an XML element sets the key,
 * the name and whether the handler joins default queries. process stores the query, starts a fresh
 * SupportResult stamped with key and name, then calls the subclass's processSupportQuery to fill
 * it. createSupportQuery builds a query addressed to this handler and lets the subclass add its
 * data through updateSupportData.
 */
package zalmerio.support;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public abstract class SupportQueryHandler implements Cloneable {
	
	
	public static final String HANDLER_TAG = "Handler";
	public static final String NAME_ATT = "name";
	public static final String KEY_ATT = "key";
	public static final String CLASS_ATT = "class";
	public static final String USE_IN_DAFAULT_QUERY = "useInDefaultQuery";
	public static final Logger log = Logger.getLogger(SupportQueryHandler.class);
	
	
	protected String key;
	protected String name;
	protected boolean useInDefaultQuery = false;
	protected SupportResult queryResult;
	protected SupportQuery supportQuery;
	
	public void setConfiguration(Element elem){
		this.key = XMLUtil.getAttribute(elem, KEY_ATT, null);
		this.name = XMLUtil.getAttribute(elem, NAME_ATT, null);
		// useInDefaultQuery falls back to false when the attribute is absent.
		this.useInDefaultQuery = XMLUtil.getAttribute(elem, USE_IN_DAFAULT_QUERY,false);
	}
	
	public Element getConfiguration(Document doc){
		return null;
	}
	
	public void process(SupportQuery query){
		this.supportQuery = query;
		// The result is reset before subclass processing, so a result from an earlier query is not
		// reused.
		initResult();
		processSupportQuery(query);
	}
	
	protected void initResult(){
		queryResult = new SupportResult();
		queryResult.setKey(key);
		queryResult.setQueryName(name);
	}
	
	protected abstract void processSupportQuery(SupportQuery query);

	/**
	 * The data map is ignored here, and the no-argument form is used instead.
	 */
	public SupportQuery createSupportQuery(HashMap queriesData){
		return createSupportQuery();
	}
	
	public SupportQuery createSupportQuery(){
		supportQuery = new SupportQuery();
		supportQuery.setQueryKey(getKey());
		supportQuery.setName(getName());
		updateSupportData();
		return supportQuery;
	}
	
	protected abstract void updateSupportData();
	
	/**
	 * The copy is shallow: query and result references are shared until the next process or
	 * createSupportQuery replaces them. Since the class implements Cloneable, super.clone does not
	 * throw here.
	 */
	public Object clone (){
		SupportQueryHandler result = null;
		try {
			result = (SupportQueryHandler)super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone SuppportQueryHandler",e); 
		}
		return result;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SupportResult getQueryResult() {
		return queryResult;
	}

	public void setQueryResult(SupportResult queryResult) {
		this.queryResult = queryResult;
	}

	public boolean isUseInDefaultQuery() {
		return useInDefaultQuery;
	}

	public void setUseInDefaultQuery(boolean useInDefaultQuery) {
		this.useInDefaultQuery = useInDefaultQuery;
	}

	public SupportQuery getSupportQuery() {
		return supportQuery;
	}
}

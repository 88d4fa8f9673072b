package zalmerio.eye.repository;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;

/**
 * Base class specifying behavior for data repository. 
 *
 */
public abstract class DataRepository { 
	/**
	 * Element name and attribute written by getConfiguration; the class key is the runtime class
	 * name, so a subclass is recorded under its own name.
	 */
	public static final String DATA_REPOSITORY_TAG = "DataRepository";
	public static final String CLASS_KEY_ATT = "classKey";
	
	/**
	 * Not read or written by any method of this class.
	 */
	List parents = new LinkedList();
	List children = new LinkedList();
	
	public void setConfiguration(Element elem) {
		//do nothing, override me	
	}
	
	/**
	 * Subclasses extend this element with their own attributes rather than building a new one, so
	 * the class key is always present.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(DATA_REPOSITORY_TAG);
		elem.setAttribute(CLASS_KEY_ATT, getClass().getName());
		return elem;
	}
	
	/**
	 * Returns null when the query cannot be answered, as in the subclass shown.
	 */
	public abstract Object getObject(RepositoryQuery repQuery);
	
	/**
	 * Assigns log browsing manager from repository to the one passed in the param 
	 * @param lbm
	 * @param overridePattern - if yes, log record pattern will be overriden by repository's one
	 * @return
	 */
	public abstract LogBrowsingManager updateLbmFromRepository(LogBrowsingManager lbm, boolean overridePattern);
	
	/**
	 * Returns an empty array, not null, when nothing is found, in the subclass shown.
	 */
	public abstract RepositoryInfo[] getAllInfos();
	
	/**
	 * @param type - object type like "Log"
	 * @param id - object id
	 * @return loaded repository object or null if not found, error occurs or object type is not supported
	 */
	public abstract Object getRepositoryObjectByTypeAndId(String type, String id);
}

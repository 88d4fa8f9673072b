/*
 * Describes one search adapter: it reads id, name, description, classKey and group from XML
 * attributes and keeps the element. It then creates the named SearchAdapter on demand.
 * setConfiguration (or setClassKey) must run before createSearchAdapter, which instantiates
 * classKey through ClassResourceManager and passes it the stored element.
 */
package zalmerio.eye.data.index.adapters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.XmlCofingFile;

public class SearchAdapterInfo implements XmlCofingFile {

	public static final String SEARCH_ADAPTER_TAG = "SearchAdapter";

	public static final String ATT_ID = "id";
	public static final String ATT_NAME = "name";
	public static final String ATT_DESC = "description";
	public static final String ATT_CLASS = "classKey";
	public static final String ATT_GROUP = "group";

	protected String name = null;
	protected String id = null;
	protected String description = null;
	protected String type = null;
	protected String classKey = null;
	protected int group;

	protected Element searchElem;

	/**
	 * Returns null when ClassResourceManager returns null; an object that is not a SearchAdapter
	 * fails the cast with ClassCastException.
	 */
	public SearchAdapter createSearchAdapter() {
		String cl = this.classKey;
		Object obj = ClassResourceManager.createObject(cl);

		if (obj == null) {
			return null;
		}
		SearchAdapter result = (SearchAdapter) obj;
		result.setConfiguration(this.searchElem);
		return result;
	}

	/**
	 * Returns the stored element and ignores doc, so the result is null until a non-null element
	 * has been given.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		return this.searchElem;
	}

	@Override
	public void setConfiguration(Element elem) {
		if (elem == null)
			return;
		setId(elem.getAttribute(ATT_ID));
		setName(elem.getAttribute(ATT_NAME));
		setDescription(elem.getAttribute(ATT_DESC));
		setClassKey(elem.getAttribute(ATT_CLASS));
		// A missing or non-numeric group attribute gives -1 instead of an exception.
		try {
			setGroup(Integer.parseInt(elem.getAttribute(ATT_GROUP)));
		} catch (Exception e) {
			setGroup(-1);
		}

		this.searchElem = elem;

	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassKey() {
		return classKey;
	}

	public void setClassKey(String classKey) {
		this.classKey = classKey;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

}

/*
 * Describes one index adapter, read from an XML element, and builds the IndexAdapter it names.
 * setConfiguration copies id, name, description, classKey and group from the element's attributes
 * and keeps the element itself. createIndexAdapter then instantiates classKey through
 * ClassResourceManager and hands the new adapter that same element. setConfiguration (or
 * setClassKey) must therefore run before createIndexAdapter, because classKey is null until then.
 */
package zalmerio.eye.data.index.adapters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.XmlCofingFile;

public class IndexAdapterInfo implements XmlCofingFile,Cloneable{

	
	public static final String INDEX_ADAPTER_TAG = "IndexAdapter";

	public static final String ATT_ID = "id";
	public static final String ATT_NAME = "name";
	public static final String ATT_DESC = "description";
	public static final String ATT_CLASS = "classKey";
	public static final String ATT_GROUP = "group";

	
	protected String name=null;
	protected String id=null;
	protected String description=null;
	protected String type=null;
	protected String classKey = null;
	protected int group;
	
	protected Element indexElem;

	
	
	/**
	 * Returns null when ClassResourceManager yields no object; an object that is not an
	 * IndexAdapter makes the cast throw ClassCastException.
	 */
	public IndexAdapter createIndexAdapter() {
		String cl = this.classKey;
		Object obj = ClassResourceManager.createObject(cl);

		if (obj == null) { 
			return null; 
		}
		IndexAdapter result = (IndexAdapter) obj;
		result.setConfiguration(this.indexElem);
		return result;
	}
	
	

	/**
	 * Returns the stored element and ignores doc, so the result is null until setConfiguration has
	 * received a non-null element.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		return this.indexElem;
	}

	@Override
	public void setConfiguration(Element elem) {
		// A null element leaves every field as it was.
		if(elem==null)return;
		setId(elem.getAttribute(ATT_ID));
		setName(elem.getAttribute(ATT_NAME));
		setDescription(elem.getAttribute(ATT_DESC));
		setClassKey(elem.getAttribute(ATT_CLASS));
		// A missing or non-numeric group attribute makes parseInt throw, so group falls back to
		// -1: "3" gives 3, while "abc" gives -1.
		try {
			setGroup(Integer.parseInt(elem.getAttribute(ATT_GROUP)));
		} catch (Exception e) {
			setGroup(-1);
		}
		
		this.indexElem = elem;
		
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

	/**
	 * Shallow copy through Object.clone: the strings and the indexElem element are shared with the
	 * original, not duplicated.
	 */
	@Override
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return o;
	}
	
}

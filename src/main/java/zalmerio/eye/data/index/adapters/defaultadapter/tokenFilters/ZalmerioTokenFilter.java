package zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.miscellaneous.EmptyTokenStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;

/**
 * Base filter whose id, name and classKey come from XML element attributes.
 */
public abstract class ZalmerioTokenFilter extends TokenFilter implements XmlCofingFile {

	public static final String ATT_ID = "id";
	public static final String ATT_NAME = "name"; 
	public static final String ATT_DESC = "description";
	public static final String ATT_CLASS = "classKey"; 
	
	
	protected String name = null;
	protected String id = null;
	protected String classKey  = null;
	

	
	/**
	 * No input stream is given here, so the filter reads from an empty one.
	 */
	public ZalmerioTokenFilter() {
		super (new EmptyTokenStream());
	}
	
	public ZalmerioTokenFilter(TokenStream in) {
		super(in);
	}
	
	public Element getConfiguration (Document doc) {
		return null;
	}
	
	
	public void setConfiguration (Element elem) {
		// A null element leaves all current values unchanged.
		if ( elem == null ) return;
		
		// A missing attribute sets the field to the empty string, since getAttribute returns an
		// empty string rather than null.
		setId(elem.getAttribute(ATT_ID));
		setName(elem.getAttribute(ATT_NAME));
		setClassKey(elem.getAttribute(ATT_CLASS));
	}
	
	/**
	 @return Returns the classKey.
	 */
	public String getClassKey() {
		return classKey;
	}
	/**
	 @param classKey The classKey to set.
	 */
	public void setClassKey(String classKey) {
		this.classKey = classKey;
	}
	/**
	 @return Returns the id.
	 */
	public String getId() {
		return id;
	}
	/**
	 @param id The id to set.
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	

}

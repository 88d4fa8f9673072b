/*
 * A text column mask that wraps string values into lines of at most uiMessageLength characters, or
 * just trims them when no length is set. The length is read from and written to the "rapidChar"
 * attribute of the mask's XML configuration. It is copied by cloneMaskCol and narrowed by
 * mergeWithColumn. getComparator picks one of two string comparators depending on the requested
 * sort direction.
 */
package zalmerio.eye.data.masks;

import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.comparators.StringComparatorGreatFirst;
import zalmerio.eye.data.comparators.StringComparatorGreatLast;

public class StringMask extends MaskColumn {
	private static final long serialVersionUID = 6101793789270693109L;

	public final static String STRING_MASK_TYPE= "string";
	public final static String DEF_STRING_COL_NAME = "Text";
	
	public static final String UI_MESSAGE_LENGTH_ATT = "rapidChar";
		
	/**
	 * Platform line separator. format appends it after every wrapped segment, including segments
	 * that ended at a "\n" in the input.
	 */
	static String sep = System.getProperty("line.separator");
	
	/**
	 * Maximum characters per wrapped line; -1 (the constructor default) or any value of zero or
	 * below disables wrapping.
	 */
	int uiMessageLength;
	
	public StringMask() {
	    super(STRING_MASK_TYPE);
	    setName(DEF_STRING_COL_NAME);
	    this.uiMessageLength = -1;
	}
	
	public StringMask(String name) {
		super(STRING_MASK_TYPE);
		setName(name);
		this.uiMessageLength = -1;
	}
		
	@Override
    public Comparator getComparator(boolean ascend) {
		if (ascend) return new StringComparatorGreatLast();
		return new StringComparatorGreatFirst();
    }
	
	public void setUiMessageLength(int ui_Message_Length) {
		this.uiMessageLength = ui_Message_Length;
	}
	
	public int getUiMessageLength() {
	    return this.uiMessageLength;
	}
	
	@Override
    public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String str = elem.getAttribute(UI_MESSAGE_LENGTH_ATT);
		// A missing or empty attribute leaves the current length unchanged, but unparseable text
		// falls through with -1 and so turns wrapping off.
		if ((str == null) || (str.length() <= 0)) return;
		int length = -1;
		try {
		    length = Integer.parseInt(str);
		} catch (Exception e) {}
		setUiMessageLength(length);
	}

	@Override
    public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		// Only positive lengths are written, so a disabled length round-trips as an absent
		// attribute.
		if (getUiMessageLength() > 0) {
		    e.setAttribute(UI_MESSAGE_LENGTH_ATT,  String.valueOf(getUiMessageLength()));
		}
		return e;
	}
	
	@Override
    public Object format(Object obj) {
	    // a non-positive length means no wrapping
	    if (uiMessageLength <= 0) {
	        // Without wrapping, non-null values are trimmed and null goes to the superclass.
	        if (obj != null) return obj.toString().trim();
	        return super.format(obj);	        
	    }
		StringBuffer result = new StringBuffer();
		if (obj instanceof String) {
			String str = (String)obj;
			// Strings that already fit are returned as is, not trimmed.
			if (uiMessageLength >= str.length()) return str;
			while ((uiMessageLength < str.length())&&(uiMessageLength!=-1)) {
			    String tmpStr = str.substring(0, uiMessageLength);
				int enterIndex = tmpStr.indexOf("\n");
				// A newline at index 0 is not used as a break point, and the same holds for a
				// space at index 0 below; the newline itself is dropped and replaced by sep.
				if (enterIndex > 0) {
				    result.append(tmpStr.substring(0, enterIndex));
				    str = str.substring(enterIndex + 1);
				    result.append(sep);
				} else {				
					// Example with a length of 10 and "hello world again": cut "hello " then
					// "world ", leaving "again", giving three lines with trailing spaces kept.
					int lastSpaceIndex = tmpStr.lastIndexOf(" ");
					if (lastSpaceIndex > 0) {
						result.append(tmpStr.substring(0, lastSpaceIndex + 1));
						str = str.substring(lastSpaceIndex + 1);
						result.append(sep);
					} else {						
						// With no usable break, the text is cut hard at exactly uiMessageLength
						// characters.
						result.append(tmpStr);
						str = str.substring(uiMessageLength);
						result.append(sep);
					}
				}
			}
			if ((str != null) && (str.length() > 0)) {
				result.append(str);
			}
		} else {
			return super.format(obj);
		}
		return result.toString();
	}

	@Override
    public MaskColumn cloneMaskCol() {
		StringMask strMask = (StringMask)super.cloneMaskCol();
		strMask.setUiMessageLength(uiMessageLength);
		return strMask;
	}
	
	@Override
    public void mergeWithColumn(MaskColumn maskCol) {
		if ((maskCol instanceof StringMask) == false) return;
		StringMask strMask = (StringMask)maskCol;
		int tmpUiMessageLength = strMask.getUiMessageLength();
		// Keeps the smaller positive length: 80 merged with 40 gives 40, -1 merged with 40 gives
		// 40, and 80 merged with -1 stays 80.
		if (uiMessageLength <= 0) {
			setUiMessageLength(tmpUiMessageLength);
		} else {
			if ((tmpUiMessageLength > 0) && (tmpUiMessageLength < uiMessageLength)) {
				setUiMessageLength(tmpUiMessageLength);				
			}			
		}
	}
	
}

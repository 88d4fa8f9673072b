/*
 * Takes the text from refIndex, or from colIndex when refIndex is -1, and cuts it at the first
 * '?'. The part before goes into colIndex and the part after goes into the next column,
 * overwriting both cells. A null or non-String source leaves both cells as empty strings.
 */
package zalmerio.eye.data.util.transformers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.XMLUtil;

/**
 * Splits a URL column into the URL and its query parameters.
 */
public class URLDataTransformer extends DataPatternTransformer {
	
	public static final String COL_INDEX_ATT = "colIndex";
	public static final String REF_INDEX_ATT = "refIndex";
	
	protected int colIndex;
	protected int refIndex = -1;
	
	public URLDataTransformer(){
	}

	public URLDataTransformer(int colIndex, int refIndex){
		this.colIndex = colIndex;
		this.refIndex = refIndex;
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setColIndex(XMLUtil.getAttribute(elem, COL_INDEX_ATT, colIndex));
		setRefIndex(XMLUtil.getAttribute(elem, REF_INDEX_ATT, refIndex));
	}

	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		e.setAttribute(COL_INDEX_ATT, String.valueOf(getColIndex()));
		e.setAttribute(REF_INDEX_ATT, String.valueOf(getRefIndex()));
		return e;
	}

	public int getColIndex() {
		return colIndex;
	}

	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}
	
	public int getRefIndex() {
		return refIndex;
	}

	public void setRefIndex(int refIndex) {
		this.refIndex = refIndex;
	}

	public Object[] transformDataPattern(Object[] data) {
		String url ="";
		String params = "";
		
		// The row must have at least colIndex + 2 entries, because the query part is always
		// written to colIndex + 1.
		Object obj = data[refIndex == -1 ? colIndex:refIndex];
		if(obj != null && obj instanceof String){
			String str = obj.toString();
			int index = str.indexOf("?");
			if(index >= 0){
				url = str.substring(0,index);
				// "/a?x=1" gives "/a" and "x=1". A trailing "?", as in "/a?", gives "/a" and an
				// empty query.
				if(index < str.length() - 1){
					params = str.substring(index + 1);
				}
			} else {
				url = str;
			}
		}
		data[colIndex] = url;
		data[colIndex + 1] = params;
		
		return  data;
	}
	
	public int getExtraColumns(){
		return refIndex != -1 && refIndex != colIndex ? 2:1;
	}
}

package zalmerio.eye.data.xml;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Combines several SubElementPatternParser results into one row; each sub parser owns a run of
 * fields in its order, and a transformer may add columns after them.
 */
public class ElementPatternsParser implements Cloneable {

    public final static String ELEMENT_PATTERNS_PARSER_TAG = "ElementPatternsParser";

	protected SubElementPatternParser[] subPatterns = null;
    protected int totalFieldsCount = 0;
	protected Object defaultDataObj;
	protected DataPatternTransformer transformer;
	
	
	public ElementPatternsParser() {
		super();
		subPatterns = new SubElementPatternParser[0];
	}
	
    /***
     * Creating a list of SubElementPatternParser based on the elem element.
     * For each element inside the ElementPatternParser it will create a new SubElementPatternParser 
     * to make the parse. 
     * 
     * @param elem the element that contains the pattern to be used.
     */
    public void setConfiguration(Element elem)
    {
        List list = XMLUtil.getChildsElementsByTagName(elem,SubElementPatternParser.SUB_ELEMENT_PATTERN_TAG);
        SubElementPatternParser[] newSubPatterns = new SubElementPatternParser[list.size()];
        for (int i=0; i<newSubPatterns.length; i++)
        {
            Element e = (Element) list.get(i);
            // Each sub parser is created by Configurator and then configured from its own element,
            // so its pattern is set before the field counts are summed.
            newSubPatterns[i] = (SubElementPatternParser) Configurator.createInstance("PATTERNS_PARSER",e);
            newSubPatterns[i].setConfiguration(e);
        }
        // Setting the sub patterns recomputes totalFieldsCount, so the transformer extra columns
        // are added again when setTransformer runs later.
        setSubElementPatterns(newSubPatterns);
        Element tranElem = XMLUtil.getFirstElementByTagName(elem,"DataPatternTransformer");
        if (tranElem != null) {
            DataPatternTransformer tran = (DataPatternTransformer) Configurator.createInstance(tranElem);
            tran.setConfiguration(tranElem);
            setTransformer(tran);
        }
    }
    
    /***
     * Create a document element whit name ElementPatternsParser and have all its childrens 
     * got from this class sub patterns.
     * @param doc the document from where to create the elements.
     * @return the element ElementPatternsParser with all subpatterns childrens configured.
     */
	public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(ELEMENT_PATTERNS_PARSER_TAG);
        for (int i=0; i<getSubPatternsCount(); i++)
        {
            elem.appendChild(getSubPatternAt(i).getConfiguration(doc));
        }
        if (transformer != null) {
            elem.appendChild(transformer.getConfiguration(doc));
        }
		return elem;
	}
    
    /***
     * Based on the size of this class subPatterns array it will calculate how many fields the array objects
     * to be returned in parseForElementPattern will have.
     * Updating the subParsers (childrens of this class) fields count.
     */
    public void updateTotalFieldsCount()
    {
        // Example: sub patterns with 3 and 2 fields plus a transformer with one extra column give
        // 6 fields.
        totalFieldsCount = 0;
        for (int i=0; i<getSubPatternsCount(); i++)
        {
            totalFieldsCount += getSubPatternAt(i).getCurrentPatternFieldsCount();
        }
        if (getTransformer() != null) {
            totalFieldsCount += getTransformer().getExtraColumns();
        }
    }
    
    /***
     * 
     * @return how many fields the array objects to be returned in parseForElementPattern will have.
     */
    public int getTotalFieldsCount()
    {
        return totalFieldsCount;
    }
    
    /***
     * Set a new array to the subPatterns variable.
     * @param newSubPatterns a new array of SubElementPatternParser.
     */
    public void setSubElementPatterns(SubElementPatternParser[] newSubPatterns)
    {
        if (newSubPatterns != null)
        {
            subPatterns = newSubPatterns;
        }
        else
        {
            subPatterns = new SubElementPatternParser[0];
        }
        updateTotalFieldsCount();
    }
    
    /***
     * 
     * @return the size of the subPatterns array.
     */
    public int getSubPatternsCount()
    {
        return subPatterns.length;
    }
    
    /***
     * Get the subPattern in the index position of the subPatterns array.
     * @param index the position in the subPatterns array.
     * @return the subPattern, or null if the index is out of range.
     */
    public SubElementPatternParser getSubPatternAt(int index)
    {
        if (index>=0 && index<subPatterns.length)
        {
            return subPatterns[index];
        }
        return null;
    }

	public void setDefaultDataObject(Object obj) {
		defaultDataObj = obj;
	}

	public Object getDefaultDataObj() {
		return defaultDataObj;
	}

    public void setTransformer(DataPatternTransformer transformer) {
        this.transformer = transformer;
        updateTotalFieldsCount();
    }

    public DataPatternTransformer getTransformer() {
        return transformer;
    }
 
    /***
     * Parse the element <code>elem</code> for its childrens subParsers patterns.
     * @param elem 
     * @return an object array with the values for the childrens subParsers for an element.
     */
    public Object[] parseForElementPattern(Element elem)
    {
        // Positions that no sub parser fills keep the default data object, including the
        // transformer columns.
        Object[] data = new Object[getTotalFieldsCount()];
        Arrays.fill(data,getDefaultDataObj());
        Object[] newData = null;
        for (int i=0; i<getSubPatternsCount(); i++) 
        {
            newData = getSubPatternAt(i).parseForElementPattern(elem); 
            if (newData != null)
            {
                // Each sub parser result is merged from index 0, so later results overwrite
                // earlier non-null values at the same positions, not at the sub parser offset.
                mergeData(data,newData);
            }
        }
        return data;
    }

    /***
     * Copy every non-null value of <code>newData</code> into the same position of <code>data</code>.
     * @param data
     * @param newData
     */
    protected void mergeData(Object[] data, Object[] newData)
    {
        // Null values in newData never clear a value already in data.
        for (int i=0; i<newData.length; i++) 
        {
            if (newData[i] != null) 
            {
                data[i] = newData[i];
            }
        }
    }

    public boolean toZalmeRioElement(Element elem) {
        boolean result = true;
        for (int i=0; i<getSubPatternsCount(); i++) {
            // Stops calling the remaining sub parsers once one returns false, because of the
            // short-circuit and.
            result = result && getSubPatternAt(i).toZalmeRioElement(elem);
        }
        return result;
    }

    public Object clone() throws CloneNotSupportedException {
        ElementPatternsParser parser = (ElementPatternsParser) super.clone();
        // The sub parser array is copied and each parser cloned, so the copy can be reconfigured
        // without changing this one; the transformer and default object stay shared.
        parser.subPatterns = new SubElementPatternParser[subPatterns.length];
        for (int i=0; i<subPatterns.length; i++) {
            parser.subPatterns[i] = (SubElementPatternParser) subPatterns[i].clone();
        }
        return parser;
    }

    public void formatElementPattern(Element elem, Object[] objects)
    {
        // This local count shadows the field and tracks where the current sub parser's fields
        // start in objects.
        int totalFieldsCount = 0;
        for (int i=0; i<getSubPatternsCount(); i++) {
            int count = getSubPatternAt(i).getCurrentPatternFieldsCount();
            // A sub parser writes to the element only when every field in its range is non-null;
            // objects must be at least as long as the summed field counts.
            if (canBeUsedForFormat(objects,totalFieldsCount,totalFieldsCount+count)) {
                getSubPatternAt(i).formatElementPattern(elem,objects);
            }
            totalFieldsCount+=count;
        }
    }

    private boolean canBeUsedForFormat(Object[] objects, int start, int end) {
        for (int i=start; i<end; i++) {
            if (objects[i] == null) {
                return false;
            }
        }
        return true;
    }
}

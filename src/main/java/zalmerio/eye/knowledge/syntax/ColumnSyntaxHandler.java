/*
 * Lets a handler take comma-separated column names and column types from XML attributes and write
 * them back as attributes. updateInventory registers each name and type with a SyntaxInventory,
 * paired with this handler. processSyntax first runs the inner handlers, then looks up the
 * request's token key in the repository. Any hit is enriched with message and filter text and
 * appended to the list. Both values are kept in HashSets, so duplicates collapse and the order is
 * lost when they are written back.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.repository.RepositoryResult;
import zalmerio.eye.util.XMLUtil;

public class ColumnSyntaxHandler extends SyntaxHandler
{
	public static final String COLUMN_KEY            = "ColumnKey";
	public static final String COLUMN_NAMES_ATT = "columnNames";
	public static final String COLUMN_TYPES_ATT = "columnTypes";

	
	//Input
	protected HashSet columnNames = new HashSet();    
	/**
	 * Holds column types the same way columnNames holds names: one entry per distinct
	 * comma-separated value, and empty when the attribute is missing or empty.
	 */
	protected HashSet columnTypes = new HashSet();    

	
	
	public ColumnSyntaxHandler()
	{
		super();
	}
	
    
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// A missing attribute defaults to "", which leaves both sets cleared rather than keeping
		// earlier values.
		setColumnNames(XMLUtil.getAttribute(elem, COLUMN_NAMES_ATT, ""));
		setColumnTypes(XMLUtil.getAttribute(elem, COLUMN_TYPES_ATT, ""));
	}
	
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		String str = null;
		
		str = getColumnNamesAsStr();
		// The joiner never returns null, so the attribute is always written, as "" when the set is
		// empty.
		if (str != null) elem.setAttribute(COLUMN_NAMES_ATT, str);
		
		str = getColumnTypesAsStr();
		if (str != null) elem.setAttribute(COLUMN_TYPES_ATT, str);
		
		return elem;
	}
	
	
	
	protected String getInstanceKey()
	{
		return COLUMN_KEY;
	}
	

	

	public void updateInventory(SyntaxInventory inventory)
	{
    	String str = null;
		
    	// Each name is registered with this handler as its owner; the inventory decides how names
    	// map back to handlers.
    	Iterator iter = columnNames.iterator();
    	while (iter.hasNext())
    	{
    		str = (String) iter.next();
    		inventory.addColumnName(str, this);
    	}

    	Iterator typeIter = columnTypes.iterator();
    	while (typeIter.hasNext())
    	{
    		str = (String) typeIter.next();
    		inventory.addColumnType(str, this);
    	}		
	}

	
	public List processSyntax(KnowledgeSharedData sharedData, SyntaxInventory inventory, SyntaxRequest request)
	{
		if (isViewIgnore(request)) return null;
		
		KnowledgeResult result = null;
		RepositoryResult repResult = null;
		
        List list = null;
        // Results from the inner handlers are collected into list before the repository lookup.
        list = processInnerHandlers(list, sharedData, inventory, request);
        
		String keyWord = request.getTokenKey();
		
		// The token key is lowercased before the lookup, so "ORDER_ID" and "Order_Id" both query
		// "order_id".
		repResult = getRepositoryResult(keyWord.toLowerCase());
		if (repResult != null)
		{
			result = repResult.createKnowledgeResult();
			if (result != null)
			{
				String fullText = null;
				if (messagePatterns != null && request.isAddMessages())
				{
					fullText = KnowledgeHelper.getFullText(request.getData(), false);
					updateResultWithMessage(result, fullText, keyWord);
				}
				
				if (filterPatterns != null)
				{
					// The full text is computed at most once per call: it is reused when the
					// message step already built it.
					fullText = (fullText == null) ? KnowledgeHelper.getFullText(request.getData(), false) : fullText;
					updateResultWithFilter(result, fullText, keyWord);
				}
				else
				{
					// Without filter patterns, the result is still filtered, by text, against the
					// keyword.
					updateResultWithTextFilter(result, keyWord, false);
				} 

				
				if (list == null) list = new ArrayList();
				
		    	// The result keeps its own type when it has one; only a null or empty type is
		    	// replaced by the request's type.
		    	if (result.getType() == null || result.getType().length() == 0)
		    	{
		    		result.setType(request.getType());
		    	}
		    	
				list.add(result);
			}
		}
		
		
		// Null when neither the inner handlers nor the repository lookup produced a result.
		return list;
	}
	
	
	public void setColumnNames(String names)
	{
		columnNames.clear();
		if (names != null && names.length() > 0)
		{
			// No trimming is done: "a,b,a" gives {a, b}, but "a, b" stores " b" with its leading
			// space.
			String[] namesArr = names.split(",");
			for (int i = 0; i < namesArr.length; i++)
			{
				columnNames.add(namesArr[i]);
			}
		}
	}
	
	public String getColumnNamesAsStr()
	{
		// The output order follows HashSet iteration, so "b,a" may come back as "a,b".
		StringBuffer buffer = new StringBuffer();
    	Iterator iter = columnNames.iterator();
    	while (iter.hasNext())
    	{
    		String str = (String) iter.next();
    		if (buffer.length() > 0) buffer.append(",");
    		buffer.append(str);
    	}
    	return buffer.toString();
	}
	
	
	public void setColumnTypes(String types)
	{
		columnTypes.clear();
		if (types != null && types.length() > 0)
		{
			String[] typesArr = types.split(",");
			for (int i = 0; i < typesArr.length; i++)
			{
				columnTypes.add(typesArr[i]);
			}
		}
	}
	
	public String getColumnTypesAsStr()
	{
		StringBuffer buffer = new StringBuffer();
    	Iterator iter = columnTypes.iterator();
    	while (iter.hasNext())
    	{
    		String str = (String) iter.next();
    		if (buffer.length() > 0) buffer.append(",");
    		buffer.append(str);
    	}
    	return buffer.toString();
	}	
	
	
	
	public HashSet getColumnNames()
	{
		return columnNames;
	}
	public void setColumnNames(HashSet columnNames)
	{
		// Stores the caller's set itself, so later changes to that set change this handler's
		// columns.
		this.columnNames = columnNames;
	}
	public HashSet getColumnTypes()
	{
		return columnTypes;
	}
	public void setColumnTypes(HashSet columnTypes)
	{
		this.columnTypes = columnTypes;
	}	
	
}

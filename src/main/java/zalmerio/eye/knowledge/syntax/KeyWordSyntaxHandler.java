/*
 * Binds a handler to a keyword string that can hold several words separated by ";".
 * updateInventory registers each word as an exact word, trimmed and lowercased. processSyntax runs
 * the inner handlers, then looks up the configured keyword string in the repository, enriches any
 * hit with message and filter text, and appends it.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.repository.RepositoryResult;
import zalmerio.eye.util.XMLUtil;

public class KeyWordSyntaxHandler extends SyntaxHandler
{
	public static final String KEY_WORD_KEY = "keyWord";
	public static final String KEY_WORD_ATT = "keyWord";
	

	/**
	 * Used as the regex argument to String.split; ";" has no special regex meaning, so it splits
	 * literally.
	 */
	protected String keyWordSep = ";";
	protected String keyWord = "";
	
	
	public KeyWordSyntaxHandler()
	{
		super();
		
	}
	

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		setKeyWord(XMLUtil.getAttribute(elem, KEY_WORD_ATT, ""));
	}
	
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		String str = null;
		
		str = getKeyWord();
		if (str != null) elem.setAttribute(KEY_WORD_ATT, str);
		
		return elem;
	}
	
	
	protected String getInstanceKey()
	{
		return KEY_WORD_KEY;
	}
	
	
	public String getKeyWord()
	{
		return keyWord;
	}

	public void setKeyWord(String keyWord)
	{
		this.keyWord = keyWord;
	}
	

	
	
	public void updateInventory(SyntaxInventory inventory)
	{
		String keyWord = getKeyWord();
		// A null or empty keyword registers nothing.
		if (keyWord == null || keyWord.length() == 0) return;
		
		String keys[] = keyWord.split(keyWordSep);
		
		if (keys != null)
		{
			for (int i = 0; i < keys.length; i++)
			{
				// For example, " Foo ; bar" is registered as "foo" and "bar".
				inventory.addExactWord(keys[i].trim().toLowerCase(), this);
			}
		}
	}

	public List processSyntax(KnowledgeSharedData sharedData, SyntaxInventory inventory, SyntaxRequest request)
	{
		if (isViewIgnore(request)) return null;
		
		KnowledgeResult result = null;
		RepositoryResult repResult = null;
		
        List list = null;
        list = processInnerHandlers(list, sharedData, inventory, request);
        
		// The lookup key is the whole configured keyword field as stored, neither split nor
		// lowercased; it is independent of the request's token.
		repResult = getRepositoryResult(keyWord);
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
				
				// Without filter patterns the result is added without any filtering.
				if (filterPatterns != null)
				{
					fullText = (fullText == null) ? KnowledgeHelper.getFullText(request.getData(), false) : fullText;
					updateResultWithFilter(result, fullText, keyWord);
				}
				
				if (list == null)
				{
					list = new ArrayList();
				}
				
		    	// Only a null or empty result type is replaced with the request's type.
		    	if (result.getType() == null || result.getType().length() == 0)
		    	{
		    		result.setType(request.getType());
		    	}				
				
				list.add(result);
			}
		}
		
		return list;
		
		
	}	
	
}

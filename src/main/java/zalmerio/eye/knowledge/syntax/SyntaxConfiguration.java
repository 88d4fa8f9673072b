/*
 * Loads an ordered list of syntax handlers from an XML configuration file and writes them back in
 * the same order. Each SyntaxHandler child's classKey is looked up in a static alias map; an
 * unknown value is taken as a class name as it stands. Each handler is created through
 * ClassResourceManager, given the knowledge package, then configured from its own element. The
 * knowledge package must be set before setConfiguration, since handlers receive it when they are
 * created; getSyntaxConfiguration follows that order.
 */
package zalmerio.eye.knowledge.syntax;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.util.XMLUtil;

public class SyntaxConfiguration
{

	public static final String SYNTAX_CONFIG_ELE = "SyntaxConfig";
	/**
	 * Static and mutable, shared by every instance; it maps short aliases to handler class names.
	 */
	public static HashMap handlersMap = new HashMap();
	
	static
	{
		handlersMap.put(KeyWordSyntaxHandler.KEY_WORD_KEY, "zalmerio.eye.knowledge.syntax.KeyWordSyntaxHandler");
		handlersMap.put(PatternSyntaxHandler.PATTERN_KEY, "zalmerio.eye.knowledge.syntax.PatternSyntaxHandler");
		handlersMap.put(ColumnSyntaxHandler.COLUMN_KEY, "zalmerio.eye.knowledge.syntax.ColumnSyntaxHandler");
		handlersMap.put("language", "zalmerio.eye.knowledge.syntax.language.SyntaxLanguageHandler");
		handlersMap.put("WinEventKey", "zalmerio.eye.knowledge.syntax.WinEventSyntaxHandler");		
	}
	
	protected ArrayList handlers = new ArrayList();
	protected KnowledgePackage knowledgePackage;
	protected File configFile = null;
	
	
	public static SyntaxHandler getSyntaxHandler(Element e, KnowledgePackage knowledgePackage)
	{
		String classKey = XMLUtil.getAttribute(e, "classKey", "");
		
		// For example, "pattern" resolves to the PatternSyntaxHandler class name, while a full
		// class name passes through unchanged.
		if (classKey != null && handlersMap.containsKey(classKey))
		{
			classKey = (String) handlersMap.get(classKey); 
		}
		
		if (classKey != null && classKey.length() > 0)
		{
			SyntaxHandler handler = (SyntaxHandler) ClassResourceManager.createObject(classKey);
			if (handler != null)
			{
				// The package is assigned before setConfiguration runs on the handler.
				handler.setKnowledgePackage(knowledgePackage);
				handler.setConfiguration(e);
				
				return handler;
			}			
		}
		
		return null;
	}
	
	
	public void setConfiguration(Element elem)
	{
		// Replaces any earlier handlers; elements whose handler cannot be created are skipped
		// silently.
		handlers.clear();
		
		List list = XMLUtil.getChildsElementsByTagName(elem, "SyntaxHandler");
		if (list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				Element e = (Element) list.get(i);
				
		        SyntaxHandler handler = getSyntaxHandler(e, getKnowledgePackage());
		        if (handler != null)
		        {
		        	addHandler(handler);
		        }		        
			}			
		}		
	}

	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(SYNTAX_CONFIG_ELE);
		
		SyntaxHandler handlers[] = getHandlers();

		for (int i = 0; i < handlers.length; i++)
		{
			Element e = handlers[i].getConfiguration(doc);
			if (e != null)
			{
				elem.appendChild(e);
			}
		}
		
		return elem;
	}

	
	
	public ArrayList getHandlersList()
	{
		return handlers;
	}
	
	public SyntaxHandler[] getHandlers()
	{
		// Returns a new array each call, while getHandlersList hands out the live list.
		return (SyntaxHandler[]) handlers.toArray(new SyntaxHandler[handlers.size()]);
	}
	public void addHandler(SyntaxHandler handler)
	{
		handlers.add(handler);
	}
	
	
	public void setHandlers(ArrayList handlers)
	{
		this.handlers = handlers;
	}
	
	
	public static SyntaxConfiguration getSyntaxConfiguration(File file, KnowledgePackage knowledgePackage)
	{
		// A null or missing file yields null instead of an exception.
		if (file == null || !file.exists())
		{
			return null;
		}
		
		Document doc = null;
		Element elem = null;
		
		try
		{
			doc = XMLUtil.parseXML(file.getAbsolutePath());
			elem = (doc == null) ? null : doc.getDocumentElement();
			
			if (elem == null)
			{
				return null;
			}
			

			SyntaxConfiguration result = new SyntaxConfiguration();
			result.setConfigFile(file);
			// The package is set before setConfiguration so each created handler receives it.
			result.setKnowledgePackage(knowledgePackage);
			result.setConfiguration(elem);

			return result;
		}
		catch (Exception e)
		{
			// Any parse or creation failure prints the stack trace and yields null.
			e.printStackTrace();
			return null;
		}
		
	}


	public File getConfigFile()
	{
		return configFile;
	}

	public void setConfigFile(File configFile)
	{
		this.configFile = configFile;
	}
	
	
	public String getConfigName()
	{
		if (configFile == null)
		{
			return null;
		}
		
		String name = configFile.getName();
		// The name is cut at the first dot: "syntax.main.xml" gives "syntax", while ".hidden"
		// (index 0) is kept whole.
		int index = name.indexOf(".");
		if (index > 0)
		{
			name = name.substring(0, index);
		}
		
		return name;
	}


	public String getConfigKey()
	{
		if (configFile == null)
		{
			return null;
		}
		// Unlike getConfigName, the key keeps the full file name, extension included.
		return configFile.getName();
	}

	public KnowledgePackage getKnowledgePackage()
	{
		return knowledgePackage;
	}

	public void setKnowledgePackage(KnowledgePackage knowledgePackage)
	{
		this.knowledgePackage = knowledgePackage;
	}
		
	
}

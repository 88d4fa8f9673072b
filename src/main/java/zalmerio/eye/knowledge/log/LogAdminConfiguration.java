/*
 * Builds the log administration configuration from an XML file: each LogAdminHandler child of the
 * root element becomes a handler whose class is picked by its classKey attribute, either a short
 * key from handlersMap or a full class name. getLogAdminConfiguration sets the file and knowledge
 * package first, because setConfiguration passes the file's parent directory and the package to
 * every handler it creates. getConfiguration writes the handlers back under a LogConfig element.
 */
package zalmerio.eye.knowledge.log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.util.XMLUtil;

public class LogAdminConfiguration 
{
	public static final String LOG_CONFIG_ELE = "LogConfig";
	/**
	 * Static and shared by all instances; maps short classKey values to fully qualified handler
	 * class names.
	 */
	public static HashMap handlersMap = new HashMap();
	
	// short class keys mapped to handler class names
	static {
		handlersMap.put("pattern","zalmerio.eye.knowledge.log.pattern.PatternDetectionHandler");
		handlersMap.put("templates","zalmerio.eye.knowledge.log.template.TemplateLogAdminHandler");
		handlersMap.put("templatesPattern","zalmerio.eye.knowledge.log.prepattern.impl.PreTemplatePatternLogAdminHandler");
		handlersMap.put("userLogsPatterns","zalmerio.eye.knowledge.log.prepattern.impl.UserPatternLogAdminHandler");
		handlersMap.put("multiPatterns","zalmerio.eye.knowledge.log.prepattern.impl.MultiPatternsLogAdminHandler");
		handlersMap.put("headerPatterns","zalmerio.eye.knowledge.log.prepattern.impl.app.HeaderPatternLogAdminHandler");
	}
	protected ArrayList handlers = new ArrayList();
	protected KnowledgePackage knowledgePackage;
	protected File configFile = null;
	
	public static LogAdminHandler getLogAdminHandler( Element e,KnowledgePackage knowledgePackage,File baseDir )
	{
		// A missing attribute gives "", which yields no handler. A key found in the map is
		// replaced by its class name, e.g. "pattern" becomes the PatternDetectionHandler class;
		// any other non-empty value is used as a class name as it stands.
		String classKey = XMLUtil.getAttribute(e, "classKey", "");
		if ((classKey != null) && (handlersMap.containsKey(classKey))) {
			classKey = (String)handlersMap.get(classKey);
		}
		if (classKey != null && classKey.length() > 0) {
			LogAdminHandler handler = (LogAdminHandler)ClassResourceManager.createObject(classKey);
			if (handler != null) {
				// Package and base directory are set before setConfiguration, so the handler
				// already has them while reading its element.
				handler.setKnowledgePackage(knowledgePackage);
				handler.setBaseDir(baseDir);
				handler.setConfiguration(e);
				return handler;
			}
		}
		return null;
	}
	public void setConfiguration( Element elem )
	{
		// Replaces rather than merges: earlier handlers are discarded, and elements whose handler
		// can't be created are skipped.
		handlers.clear();
		List list = XMLUtil.getChildsElementsByTagName(elem,LogAdminHandler.LOG_HANDLER_ELE);
		if (list != null) {
			for (int i=0;i< list.size();i++) {
				Element e = (Element)list.get(i);
				// The base directory is null when no config file has been set.
				LogAdminHandler handler = getLogAdminHandler( e,getKnowledgePackage(), configFile == null ? null : configFile.getParentFile());
				if (handler != null) {
					addHandler( handler );
				}
			}
		}
	}
	public Element getConfiguration( Document doc )
	{
		Element elem = doc.createElement(LOG_CONFIG_ELE);
		LogAdminHandler[] handlers = getHandlers();
		for (int i=0;i< handlers.length;i++) {
			Element e = handlers[i].getConfiguration(doc);
			// Handlers whose getConfiguration returns null are left out of the output.
			if (e != null) {
				elem.appendChild( e );
			}
		}
		return elem;
	}
	/**
	 * Returns the live list, so a caller's changes alter this configuration.
	 */
	public ArrayList getHandlersList() {
		return handlers;
	}
	public LogAdminHandler[] getHandlers() {
		// A new array on each call; changing it does not change the handler list.
		return (LogAdminHandler[])handlers.toArray(new LogAdminHandler[handlers.size()]);
	}
	public void addHandler( LogAdminHandler handler ) {
		handlers.add( handler );
	}
	public void setHandlers(ArrayList handlers) {
		this.handlers = handlers;
	}

	/**
	 * Get the log admin configuration
	 * @param file file contains log adm configuration
	 * @param knowledgePackage referenced knowledge package
	 * @return log admin configuration
	 */
	public static LogAdminConfiguration getLogAdminConfiguration(File file,KnowledgePackage knowledgePackage)
	{
		// Returns null for a null or missing file, a document without a root element, or any
		// exception while parsing, which is printed.
		if (file != null && file.exists()) {
			try{
				Document doc = XMLUtil.parseXML(file.getAbsolutePath());
				Element elem = doc == null ? null : doc.getDocumentElement();
				if (elem == null) {
					return null;
				}
				LogAdminConfiguration result  = new LogAdminConfiguration();
				result.setConfigFile(file);
				result.setKnowledgePackage( knowledgePackage );
				result.setConfiguration(elem);
				return result;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	public File getConfigFile() {
		return configFile;
	}
	public void setConfigFile(File configFile) {
		this.configFile = configFile;
	}
	public String getConfigName() 
	{
		if (configFile == null) {
			return null;
		}
		String name = configFile.getName();
		// Cuts at the first dot, so "app.log.xml" gives "app"; a name starting with a dot (index
		// 0), e.g. ".cfg", is kept whole.
		int index = name.indexOf(".");
		if (index > 0) {
			name = name.substring( 0,index );
		}
		return name;
	}
	public String getConfigKey() 
	{
		if (configFile == null) {
			return null;
		}
		// Unlike getConfigName, the extension is kept.
		return configFile.getName();
	}
	public KnowledgePackage getKnowledgePackage() {
		return knowledgePackage;
	}
	public void setKnowledgePackage(KnowledgePackage knowledgePackage) {
		this.knowledgePackage = knowledgePackage;
	}
}

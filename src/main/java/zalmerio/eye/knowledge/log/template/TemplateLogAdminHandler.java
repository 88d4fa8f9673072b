/*
 * Registers the log templates found on disk with an inventory, and later turns a matched template
 * into a result. updateInventory resolves the templates directory and reads each top-level file.
 * For each template it adds one InventoryPathInfo per NameExpression pattern, or one for a
 * WinEventDataSource, each pointing back to this handler and the file. When an entry matches,
 * processSyntax re-reads that file and may rewrite its log name or Pattern elements for the
 * requested file. It then returns the serialized XML as a single template result.
 */
package zalmerio.eye.knowledge.log.template;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.data.util.ZalmerioMessageFormat;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.log.LogAdminHandler;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.knowledge.util.ReplacePattern;
import zalmerio.eye.template.log.LogAdminTemplate;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class TemplateLogAdminHandler extends LogAdminHandler {

	public static final String TEMPLATES_PATH_ATT = "templatesPath";
	
	protected String templatesPath = "log/templates";

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(TEMPLATES_PATH_ATT, getTemplatesPath());
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// A missing attribute falls back to the default path, and environment variables in the
		// value are expanded before it is stored.
		String path = XMLUtil.getAttribute(elem, TEMPLATES_PATH_ATT, "log/templates");
		if (path != null){
			path = ZalmerioUtil.replaceWithEnvVariables(path);
			setTemplatesPath(path);
		}
	}
		
	public void updateInventory(LogAdminInventory inventory) {
		super.updateInventory(inventory);
		
		if (inventory == null || getKnowledgePackage() == null){
			return;
		}
		
		File parent = getKnowledgePackage().getPackageDir();
		File f = new File(templatesPath);
		
		// A relative path that does not exist from the working directory is resolved against the
		// knowledge package directory. An absolute or existing path is used as given.
		File templateDir = (!f.exists() && !f.isAbsolute()) ? new File(parent.getAbsoluteFile(), templatesPath) : f;
		
		// Both the scan and the watcher are skipped when the resolved directory is missing.
		if (templateDir.exists()){
			updateTemplatesDirInventory(inventory,templateDir);
			setDirWatcher(templateDir);
		}
	}
	
	protected void updateTemplatesDirInventory(LogAdminInventory inventory, File templateDir){
		if (!templateDir.exists()){
			return;
		}
		
		// Only files directly inside the directory are read; subdirectories are not entered.
		File[] files = templateDir.listFiles();
		if (files != null && files.length > 0){
			for (int i=0; i < files.length; i++){
				if (files[i].isFile()){
					updateTemplatesInventory(inventory,files[i]);
				}
			}
		}
	}
	
	protected void updateTemplatesInventory(LogAdminInventory inventory, File file){
		Element elem = getZalmeRioTemplateElement(file);
		if (elem == null){
			return;
		}
		
		LogAdminTemplate adminTemplate = getLogAdminTemplate(elem);
		// A template element is skipped unless its admin settings exist and enable use in scan;
		// elements that are not templates pass on without this check.
		if (isTemplate(elem) && (adminTemplate == null || !adminTemplate.isUseInScan())){
			return;
		}
		
		updateTemplatesInventory(inventory,elem,file,adminTemplate);
	}
	
	protected void updateTemplatesInventory(LogAdminInventory inventory, Element elem, File file, LogAdminTemplate adminTemplate){
		
		Element dsElem = XMLUtil.getElementByTagName(elem, "DataSource");
		String sourceName = XMLUtil.getAttribute(elem, "name", null);
		
		if (dsElem != null){
			List list = XMLUtil.getChildsElementsByTagName(dsElem, "NameExpression");
			if (list != null && list.size() > 0){
				for (int i=0; i < list.size(); i++){
					Element element = (Element)list.get(i);
					element = XMLUtil.getFirstElementByTagName(element, "Pattern");
					if (element != null){
						String pattern = XMLUtil.getElementData(element);
						if (pattern != null && pattern.length() > 0){
							// Everything from the first '?' on is dropped before the pattern
							// becomes a name format; a '?' at position 0 is kept.
							int index = pattern.indexOf("?");
							if (index > 0){
								pattern = pattern.substring(0,index);
							}
							InventoryPathInfo info = new InventoryPathInfo();
							info.setHandler(this);
							ZalmerioMessageFormat format = new ZalmerioMessageFormat(pattern);
							info.setNameFormat(format);
							info.setTemplateFile(file);
							// Without admin settings the info keeps its default, with validation
							// on.
							if (adminTemplate != null){
								info.setUseValidation(adminTemplate.isUseValidation());
							}
							info.setSourceName(sourceName);
							inventory.addPathHandler(info);
						}
					}
				}
			}else{
				String classKey = XMLUtil.getAttribute(dsElem, "classKey", null);
				if (classKey != null && classKey.equals("WinEventDataSource")){
					String logName = XMLUtil.getAttribute(dsElem, "logName", null);
					String logType = XMLUtil.getAttribute(dsElem, "logType", null);
					if (logName != null && logType != null && logType.length() > 0){
						
						// Only the part after the last backslash or slash is kept, e.g. 'dir\App'
						// becomes 'App'.
						int index1 = logName.lastIndexOf("\\");
						int index2 = logName.lastIndexOf("/");
						
						if (index1 != -1 || index2 != -1){
							int index = (index1 > index2) ? index1 : index2;
							logName = logName.substring(index+1);
						}
						InventoryPathInfo info = new InventoryPathInfo();
						info.setHandler(this);
						ZalmerioMessageFormat format = null;
						try{
							format = new ZalmerioMessageFormat(logName);
						}catch(Exception ex){
							log.error("Failed to create ZalmerioMessageFormat from pattern " + logName, ex);
						}
						if (format != null){
							info.setNameFormat(format);
							info.setTemplateFile(file);
							info.setLogType(logType);
							// These entries carry the log type, turn validation off and mark the
							// name format as ignored. They store no source name, so processSyntax
							// falls back to getSourceName().
							info.setUseValidation(false);
							info.setIgnoreNameFormat(true);
							inventory.addPathHandler(info);
						}
					}
				}
			}
		}
	}
	
	public LogAdminResult[] processSyntax(KnowledgeSharedData sharedData,
			LogAdminInventory inventory, LogAdminRequest request, InventoryPathInfo info) {
		// A missing info, template file or template element yields null, while disabled template
		// detection yields an empty array, so callers must handle both.
		if (info == null){
			return null;
		}
		if (!request.isDoTemplatesDetection()){
			return new LogAdminResult[0];
		}		
		File f = info.getTemplateFile();
		if (f == null){
			return null;
		}
		Element elem = getZalmeRioTemplateElement(f);
		if (elem == null){
			return null;
		}
		String logType = request.getLogType();
		String fileNameToSet = request.getFileNameToSet();
		// When the request gives both a log type and a file name, a WinEventDataSource's logName
		// is replaced on the parsed element before it is serialized below.
		if (logType != null && fileNameToSet != null){
			Element dsElem = XMLUtil.getElementByTagName(elem, "DataSource");
			if (dsElem != null){
				String classKey = XMLUtil.getAttribute(dsElem, "classKey", null);
				if (classKey != null && classKey.equals("WinEventDataSource")){
					dsElem.setAttribute("logName", fileNameToSet);
				}
			}
		}
		String templateXml = XMLUtil.getXml(elem,true);
		String name = request.getFile() == null ? null : request.getFile().getName();
		
		File file = request.getFile();
		String sourceName = info.getSourceName() != null ? info.getSourceName() : getSourceName();
		boolean allowNameExpressionUpdate = false;
		
		if (file != null){
			LogAdminTemplate adminTemplate = getLogAdminTemplate(elem);
			// Pattern rewriting happens only for a request with a file and a template set to use
			// the pattern only; in that case the result also allows its name expression to be
			// updated.
			if (adminTemplate != null && adminTemplate.isUsePatternOnly()){
				// With replace statements the name comes from the file name or full path after
				// those replacements; otherwise the plain file name is used.
				if (adminTemplate != null && isTemplate(elem) && 
				    adminTemplate.getFileReplaceStatments() != null && 
				    adminTemplate.getFileReplaceStatments().length > 0) {				
				    name = updateFileName(file, adminTemplate.getFileReplaceStatments(),adminTemplate.isFileFullPath());
				    if (name != null && name.length() > 0) //added to avoid that the zalmerioPattern is empty
				    	{
				    	String messageName = updateMessageNameExpression(name);
				    	// Every Pattern element with a ZalmerioPattern attribute is rewritten: the
				    	// attribute becomes the computed name and the text becomes its parsed
				    	// expression. quoteReplacement keeps '$' and backslashes in the name
				    	// literal.
				    	templateXml = templateXml.replaceAll("\\<Pattern ZalmerioPattern=\\\"([^\"]+)\\\"\\>[^<]+\\</Pattern\\>", "<Pattern ZalmerioPattern=\""+Matcher.quoteReplacement(name)+"\">"+Matcher.quoteReplacement(messageName)+"</Pattern\\>");
				    	}
				  
				} else {
					String messageName = updateMessageNameExpression(name);
					templateXml = templateXml.replaceAll("\\<Pattern ZalmerioPattern=\\\"([^\"]+)\\\"\\>[^<]+\\</Pattern\\>", "<Pattern ZalmerioPattern=\""+Matcher.quoteReplacement(name)+"\">"+Matcher.quoteReplacement(messageName)+"</Pattern\\>");
				}
				allowNameExpressionUpdate = true;
			}
		}
		LogAdminResult result = new LogAdminResult();
		result.setXmlLogTemplate(templateXml);
		result.setSourceName(sourceName);
		result.setSourceType(LogAdminResult.TEMPLATE_SOURCE_TYPE);
		result.setAllowNameExpressionUpdate(allowNameExpressionUpdate);
		// Full accuracy is set only when validation is off; otherwise the result keeps its own
		// default.
		if (!info.isUseValidation()){
			result.setAccuracyLevel(100.0);
		}
		return new LogAdminResult[]{result};
	}
	
	/**
	 * Parses the name and returns the head converter's pattern to the end. A null input, a missing
	 * head or any parse failure returns the name unchanged.
	 */
	protected String updateMessageNameExpression(String name){
		if (name == null){
			return name;
		}		
		try {
			ZalmerioParser parser = new DefaultZalmerioParser(name);
			parser.parse();
			ZalmerioConverter head = parser.getHead();
			if (head == null){
				return name;
			}		
			return head.getPatternToEnd();
		} catch (Exception e) {
			return name;
		}	
	}
	
	protected String updateFileName(File f, ReplacePattern[] fileReplaceStatments, boolean isFileFullPath) {
		if (isFileFullPath){
			return updateFileName(f.getPath(),fileReplaceStatments);
		}else{
			return updateFileName(f.getName(),fileReplaceStatments);
		}
   }
		
	/**
	 * Replace statements run in array order, each working on the previous output; a null array
	 * returns the name as it is.
	 */
	protected String updateFileName(String fileName, ReplacePattern[] fileReplaceStatments){
		if (fileReplaceStatments != null){
			for (int i=0; i < fileReplaceStatments.length; i++){
				fileName = fileReplaceStatments[i].updatePattern(fileName);					
			}
		}
		return fileName;
	}

	public String getTemplatesPath() {
		return templatesPath;
	}

	public void setTemplatesPath(String templatesPath) {
		this.templatesPath = templatesPath;
	}
}

/*
 * Base class for log administration handlers; its processSyntax returns an empty array and
 * processDetectionRequest returns null, so it yields no results until overridden. The
 * configuration code sets its knowledge package and base directory before calling
 * setConfiguration, which reads the sourceName attribute and an optional ResultVerification
 * element; getConfiguration writes both back. It can watch a directory through a FileWatcher and
 * offers helpers that find template elements in XML files and build a LogAdminTemplate from them.
 */
package zalmerio.eye.knowledge.log;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.template.log.LogAdminTemplate;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class LogAdminHandler 
{
	/**
	 * Logger named after the runtime class, so subclasses log under their own class names.
	 */
	protected Logger log = Logger.getLogger( this.getClass() );

	public static final String LOG_HANDLER_ELE = "LogAdminHandler";
	public static final String SOURCE_NAME_ATT = "sourceName";
	
	protected KnowledgePackage knowledgePackage;
	protected LogAdminInventory inventory;
	protected File baseDir;
	protected FileWatcher dirWatcher = null;
	
	/**
	 * Empty by default, and setConfiguration sets "" when the attribute is absent.
	 */
	protected String sourceName = "";
	
	/**
	 * Null unless the configuration element has a ResultVerification child.
	 */
	protected ResultVerificationInfo verificationInfo = null;
	
	public LogAdminHandler()
	{
	}
	public void updateInventory(LogAdminInventory inventory)
	{
		// Replaces the stored reference; processSyntax receives its inventory as a parameter
		// instead.
		this.inventory = inventory;
	}	
	/**
	 * The default gives an empty array rather than null, so callers can iterate the result
	 * directly.
	 */
	public LogAdminResult[] processSyntax(KnowledgeSharedData sharedData,LogAdminInventory inventory,LogAdminRequest request)
	{
		return new LogAdminResult[0];
	}
	/**
	 * The default returns null; LogAdminKnowledgeAdapter skips null arrays.
	 */
	public DetectionLogAdminResponse[] processDetectionRequest( DetectionLogAdminRequest req )
	{
		return null;
	}
	/**
	 * Set the log handler configuration
	 */
	public void setConfiguration( Element elem )
	{
		setSourceName( XMLUtil.getAttribute(elem,SOURCE_NAME_ATT,"") );
		// An element without a ResultVerification child leaves any earlier verificationInfo in
		// place.
		Element e = XMLUtil.getElementByTagName(elem,"ResultVerification");
		if (e != null) {
			ResultVerificationInfo info = new ResultVerificationInfo();
			info.setConfiguration( e );
			setVerificationInfo( info );
		}
	}
	/**get the log handler configuration 
	 * as XML element
	 */
	public Element getConfiguration( Document doc )
	{
		Element elem = doc.createElement(LOG_HANDLER_ELE);
		// Written even when empty, so a round trip through setConfiguration keeps the value.
		elem.setAttribute(SOURCE_NAME_ATT,getSourceName() );
		if (getVerificationInfo() != null) {
			Element e = getVerificationInfo().getConfiguration( doc );
			if (e != null) {
				elem.appendChild( e );
			}
		}
		return elem;
	}
	public KnowledgePackage getKnowledgePackage() {
		return knowledgePackage;
	}

	public void setKnowledgePackage(KnowledgePackage knowledgePackage) {
		this.knowledgePackage = knowledgePackage;
	}

	public File getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
	}
	/**
	 * Check if the watched directory has changed
	 */
	public boolean isChanged()
	{
		// False whenever no watcher has been set.
		return dirWatcher != null && dirWatcher.isFileChanged( false );
	}
	public FileWatcher getDirWatcher() {
		return dirWatcher;
	}
	public void setDirWatcher(FileWatcher dirWatcher) {
		this.dirWatcher = dirWatcher;
	}
	public void setDirWatcher( File dir ) 
	{
		// Replaces any earlier watcher; directory modifications and subdirectories are included,
		// and both options are set before updateLastChanged is called.
		dirWatcher = new FileWatcher( dir );
		dirWatcher.setIncludeDirectoryModified( true );
		dirWatcher.setIncludeSubDirs( true );
		dirWatcher.updateLastChanged();
	}
	/**
	 * Get the Zalmerio, Template or RepositoryInfo element of a template file
	 */
	protected Element getZalmeRioTemplateElement( File file )
	{
		try {
			Document doc = XMLUtil.parseXML(file.getAbsolutePath());
			if (doc == null) {
				return null;
			}
			Element elem = doc.getDocumentElement();
			if (elem == null) {
				return null;
			}
			// Looked up in order: a Zalmerio element, then Template, then RepositoryInfo, each
			// either the root itself or found under it by XMLUtil.getElementByTagName; the first
			// one found is returned.
			Element e = elem.getTagName().equals("Zalmerio") ? elem : XMLUtil.getElementByTagName( elem,"Zalmerio" );
			if (e != null) {
				return e;
			}
			if (e == null) {
				e = elem.getTagName().equals("Template") ? elem : XMLUtil.getElementByTagName( elem,"Template" );
				if (e != null) {
					return e;
				}
			}
			if (e != null) {
				return null;
			}
			e = elem.getTagName().equals("RepositoryInfo") ? elem : XMLUtil.getElementByTagName( elem,"RepositoryInfo" );
			if (e == null) {
				return null;
			}
			return e;
		}
		catch (Exception e) {
			// Parse errors are printed and give null, the same as a file with none of the three
			// elements.
			e.printStackTrace();
		}
		return null;
	}	
	protected LogAdminTemplate getLogAdminTemplate( Element elem )
	{
		// Only Template elements (case ignored) are used; other elements give null, as does a
		// Template without a LogAdmin element.
		if (isTemplate( elem )) {
			Element e = XMLUtil.getFirstElementByTagName(elem,"LogAdmin" );
			if (e != null) {
				LogAdminTemplate logAdminTemplate = new LogAdminTemplate();
				logAdminTemplate.setConfiguration(e);
				return logAdminTemplate;
			}
		}
		return null;
	}
	protected boolean isTemplate( Element elem )
	{
		return elem.getTagName().equalsIgnoreCase("Template");
	}
	public String getSourceName() {
		return sourceName;
	}
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	public ResultVerificationInfo getVerificationInfo() {
		return verificationInfo;
	}
	public void setVerificationInfo(ResultVerificationInfo verificationInfo) {
		this.verificationInfo = verificationInfo;
	}
	
}

/*
 * Shared base for the handler parsers. LoggingConfigurator sets the configurator before calling
 * parseProperties. A subclass fills namePattern, fileDir and dataPattern, and the create methods
 * then copy the current values into a new info. Valid infos are tagged with repository ids through
 * updateRepositoryInfo and addRepositoryInfoId. The fields are instance state, so each parser
 * object holds the values of the last handler it parsed.
 */
package zalmerio.wizardsExt.javaLogging;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurationDataInfo;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurationXMLPatternInfo;
import zalmerio.eye.repository.RepositoryInfo;
import zalmerio.eye.util.FileUtil;

public abstract class JavaLoggingConfiugrationParser {
	/**
	 * Read by the create methods and by getStringFormFile, so it must be set before
	 * parseProperties runs.
	 */
	protected LoggingConfigurator configurator;
	protected Logger log = Logger.getLogger(getClass());
	protected String namePattern = null;
	protected String fileDir = null;
	protected String dataPattern = null;

	/**
	 * Copied in by LoggingConfigurator.getParserByType.
	 */
	protected String repLogId = null;
	
	protected static final String GENERIC_LOG_REP_INFO_ID = "javaLoggingLog";
	public abstract void parseProperties(ArrayList list, Properties prop, String hand);
	
	/**
	 * Copies namePattern and dataPattern as they are at this moment, so subclasses must set them
	 * first.
	 */
	protected JavaLoggingInfo createSimpleFormatInfo(Properties prop){
		JavaLoggingInfo info = new JavaLoggingInfo();
		info.setDescription("Java.util.logging log file"); 
		info.setType("Simple");
		info.setFileNamePattern(namePattern);
		info.setPattern(dataPattern);
		return info;

	}
	/**
	 * The tag name is read from the start of the template up to the first space or ">". For
	 * example, "<record a=1>" gives "record", and "<record>" also gives "record". When there is no
	 * ">", the method returns null.
	 */
	protected WizardConfigurationXMLPatternInfo createXMLFormatInfo(Properties prop){
		 WizardConfigurationXMLPatternInfo info = new WizardConfigurationXMLPatternInfo();
		 String fileName = "xml/RecordPattern.xml";
		 String recordString = getStringFormFile(fileName);
		 info.setDescription("This is a java.util.logging xml layout log."); 
		 info.setType("Xml");
		 info.setFileNamePattern(namePattern);
		 info.setPattern(recordString);

		 //prepare record tag name
		 int index = recordString.indexOf(">");
		 int indexSpace = recordString.indexOf(" ");
		 if(indexSpace != -1 && index > indexSpace){
			 index = indexSpace;
		 }
		 if(index >= 0){
			 String tagName = recordString.substring(1,index);
			 info.setElementTagName(tagName);
		 }else{
			 return null;
		 }
		 return info;
	}
	
	/**
	 * The wizard path is appended directly to WIZARD_DIR_PATH, and the file name is resolved
	 * inside that directory.
	 */
	protected String getStringFormFile(String fileName){
		return FileUtil.getStringFormFile(new File(WizardManager.WIZARD_DIR_PATH + configurator.getWizardInfo().getWizardPath(),fileName));
	}

	public LoggingConfigurator getConfigurator() {
		return configurator;
	}

	public void setConfigurator(LoggingConfigurator configurator) {
		this.configurator = configurator;
	}
	/**
	 * Ids build up as a comma-separated list. An existing " x " plus "javaLoggingLog" becomes
	 * "x,javaLoggingLog".
	 */
	protected void addRepositoryInfoId(WizardConfigurationDataInfo confInfo,String id ){
		RepositoryInfo repInfo = confInfo.getRepInfo();
		if(repInfo == null){
			repInfo = new RepositoryInfo();
		}
		String repId = repInfo.getId();
		if(repId == null){
			repInfo.setId(id);
		}else{
			repInfo.setId(repId.trim()+","+id);
		}
		confInfo.setRepInfo(repInfo);
	}
	
	protected void updateRepositoryInfo(WizardConfigurationDataInfo confInfo, String repInfoId){
		if(confInfo != null){
			// With a null id, the info's own name is used as the id.
			if(repInfoId == null){
				addRepositoryInfoId(confInfo,confInfo.getName());
			}else{
				addRepositoryInfoId(confInfo,repInfoId);
			}
		}
		
	}
	public String getRepLogId() {
		return repLogId;
	}
	public void setRepLogId(String repLogId) {
		this.repLogId = repLogId;
	}
	
}

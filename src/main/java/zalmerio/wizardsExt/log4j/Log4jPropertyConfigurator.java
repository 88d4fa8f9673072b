/*
 * Reads a log4j properties file and turns each file appender it references into a log description
 * for the wizard. parseConfiguration loads the file named by the inherited file field, then walks
 * the root logger and every log4j.logger. or log4j.category. entry. Each appender name listed
 * there is resolved through its .layout and .File or .file keys. Only PatternLayout and XMLLayout
 * appenders that have a file produce a description, and it is added to the inherited list only if
 * it is valid and not already there.
 */
package zalmerio.wizardsExt.log4j;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.helpers.OptionConverter;

import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurationDataInfo;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurationXMLPatternInfo;

public class Log4jPropertyConfigurator extends Log4jConfigurator {
	
	static final String CATEGORY_PREFIX = "log4j.category.";
  static final String LOGGER_PREFIX = "log4j.logger.";
  static final String FACTORY_PREFIX = "log4j.factory";
  static final String ADDITIVITY_PREFIX = "log4j.additivity.";
  static final String ROOT_CATEGORY_PREFIX = "log4j.rootCategory";
  static final String ROOT_LOGGER_PREFIX = "log4j.rootLogger";
  static final String APPENDER_PREFIX = "log4j.appender.";
  static final String RENDERER_PREFIX = "log4j.renderer.";
  static final String THRESHOLD_PREFIX = "log4j.threshold";
	
	private static final String INTERNAL_ROOT_NAME = "root";

	@Override
	public void parseConfiguration() {
		configure(file);

	}
	
	/**
	 * A null stream skips configuration without a message. A read failure is logged and the file
	 * is ignored. The stream is closed in every case.
	 */
	protected void configure(String configFileName) {
    Properties props=new Properties();
    InputStream input = null;
    try {
      input = getInputStream(configFileName);
      if(input!=null) {
        props.load(input);
        doConfigure(props);
      }
    } catch (IOException e) {
    	logger.error("Could not read configuration file ["+configFileName+"].", e);
    	logger.error("Ignoring configuration file ["+configFileName+"].");
    	return;
    } finally {
    	if (input != null) {
			try {input.close();}
			catch (IOException e) {logger.error("Could not close [" + configFileName + "].", e);}
		}
    }
  }
	
	/**
	 * The root logger is handled before named loggers. The first equal description found is the
	 * one kept, so the root logger's appenders take precedence.
	 */
	protected void doConfigure(Properties properties) {
    configureRootCategory(properties);
    parseCategories(properties);
    logger.info("Finished configuring.");
  }
	
	protected void configureRootCategory(Properties props) {
    String effectiveFrefix = ROOT_LOGGER_PREFIX;
    // log4j.rootLogger is preferred over the older log4j.rootCategory key. findAndSubst also
    // expands ${...} references in the value.
    String value = OptionConverter.findAndSubst(ROOT_LOGGER_PREFIX, props);

    if(value == null) {
      value = OptionConverter.findAndSubst(ROOT_CATEGORY_PREFIX, props);
      effectiveFrefix = ROOT_CATEGORY_PREFIX;
    }

    if(value != null) {
      parseCategory(props, INTERNAL_ROOT_NAME, value);
    }
  }
	
  protected void parseCategories(Properties props) {

    Enumeration enumeration=props.propertyNames();
    while(enumeration.hasMoreElements()) {
      String key=(String)enumeration.nextElement() ;

      // handling of the two cases: category, logger
      String loggerName = null;
      // The logger name is the key's suffix, so log4j.logger.a.b names logger a.b. Appender,
      // renderer and other keys are skipped.
      if(key.startsWith(CATEGORY_PREFIX)) {
	loggerName = key.substring(CATEGORY_PREFIX.length());
      } 
      else if(key.startsWith(LOGGER_PREFIX)) {
	loggerName = key.substring(LOGGER_PREFIX.length());      
      }
      else {
	continue;
      }
      String value = OptionConverter.findAndSubst(key, props);
      parseCategory(props, loggerName, value);
    }
  }
  
  /**
   * The value has the form "LEVEL, appender1, appender2". For example, "INFO, A1, R" skips INFO
   * and resolves A1 and then R. ", A1" has no level, so A1 is the first token read, and it is
   * trimmed from " A1".
   */
  protected void parseCategory(Properties props, String loggerName, String value) {
    // We must skip over ',' but not white space
    StringTokenizer st = new StringTokenizer(value, ",");

    // If value is not in the form ", appender.." or "", the first token
    // is the level and is skipped.

    if(!(value.startsWith(",") || value.equals(""))) {

      // just to be on the safe side...
      if(!st.hasMoreTokens()) {
	return;
      }

      st.nextToken();
    }

    while(st.hasMoreTokens()) {
      String appenderName = st.nextToken().trim();
      if(appenderName == null || appenderName.equals(","))
	continue;

      WizardConfigurationDataInfo info = parseAppender(props, appenderName);
      if(info != null) {
      	// Before it is stored, each new description is linked to the shared log4j repository
      	// entry.
      	if (info.isValid() && !list.contains(info)) {
      		updateRepositoryInfo(info, GENERIC_LOG_REP_INFO_ID);
      		list.add(info);
      	}
      }
    }
  }
  
  /**
   * Reads log4j.appender.NAME.layout and log4j.appender.NAME.File (or .file); if either is
   * missing, the result is null. For File=/var/log/app.log, the name becomes app, the directory
   * comes from getLogDir, and the file pattern is app.log{string}.
   */
  protected WizardConfigurationDataInfo parseAppender(Properties props, String appenderName) {

      String prefix = APPENDER_PREFIX + appenderName;
	  String layoutPrefix = prefix + ".layout";

	  WizardConfigurationDataInfo info = parseLayout(props, layoutPrefix);
	  if (info == null) {
	  	return null;
	  }
	  
	  String filename = props.getProperty(prefix+".File");
	  if (filename == null) {
	  	filename = props.getProperty(prefix+".file");
	  }
	  if (filename == null) {
	  	return null;
	  }
	  
	  File f = new File(filename);
	  
	  String dir = getLogDir(filename);
	  if (dir == null) {
	  	dir = "";
	  } else if (envVariables != null) {
	  	dir = replaceWithEnvVariable(dir);
	  }
	  String fname = f.getName();
	  // Only the last extension is removed, so a.b.log gives the name a.b.
	  int index = fname.lastIndexOf(".");
	  info.setName(index == -1 ? fname : fname.substring(0, index));
	  info.setFileDir(dir);
	  info.setFileNamePattern(fname+"{string}");
    info.setActualFilePath(getActualFilePath());
    if (wizardInfo != null) {
    	info.setAccount(wizardInfo.getAccount());
    }
    return info;
  }
  
  /**
   * Only the simple class name after the last dot is compared, so org.apache.log4j.PatternLayout
   * and PatternLayout both match. Any other layout gives null.
   */
  protected WizardConfigurationDataInfo parseLayout(Properties props, String layoutPrefix) {
    String className = props.getProperty(layoutPrefix);
    if(className == null || className.length() == 0) {
	return null;
    }
    className = className.trim();
    int index = className.lastIndexOf(".");
    if (index >= 0) {
    	className = className.substring(index+1, className.length());
    }
    
    WizardConfigurationDataInfo info;
    if (className.equals("PatternLayout")) {
    	info= parsePatternLayout(props, layoutPrefix);
    } else if (className.equals("XMLLayout")) {
    	info = parseXMLLayout(props, layoutPrefix);
    } else {
    	return null;
    }
    return info;
  }
  
  protected WizardConfigurationDataInfo parsePatternLayout(Properties props, String layoutPrefix) {
    Log4jInfo info = new Log4jInfo();
    String pattern = props.getProperty(layoutPrefix+".ConversionPattern");
    if (pattern == null) {
    	return null;
    }
    info.setPattern(pattern);
    info.setDescription("This is a log4j pattern layout log.");
    if (parentModuleInfo != null) {
    	info.setParentModuleName(parentModuleInfo.getName());
    	info.setParentModuleId(parentModuleInfo.getId());
    }
    return info;
  }
  
	/**
	 * Loads a stored record template from the wizard's directory. The location-aware template is
	 * chosen only when LocationInfo is exactly "true". The tag name of the template's first
	 * element is then taken from it.
	 */
	protected WizardConfigurationDataInfo parseXMLLayout(Properties props, String layoutPrefix) {
		WizardConfigurationXMLPatternInfo info = new WizardConfigurationXMLPatternInfo();
		String str = props.getProperty(layoutPrefix + ".LocationInfo");
		boolean haveLocation = (str != null && str.equals("true"));
		String fileName = haveLocation ? "xml/RecordPatternWithLocation.xml"
				: "xml/RecordPattern.xml";		
		String recordString = getStringFormFile(fileName);
		info.setPattern(recordString);
		// the element tag name ends at the first '>' or space
		int index = recordString.indexOf(">");
		int indexSpace = recordString.indexOf(" ");
		if (indexSpace != -1 && index > indexSpace) {
			index = indexSpace;
		}

		// If the template has no '>' at all, including when it is empty, index stays -1 and null
		// is returned.
		if (index >= 0) {
			// The substring starts at 1 to skip the leading '<'. For example, "<log4j:event
			// logger=" stops at the space at index 12 and gives log4j:event.
			String tagName = recordString.substring(1, index);
			info.setElementTagName(tagName);
			info.setType("Xml");
			info.setDescription("This is a log4j xml layout log.");
			return info;
		}

		return null;
	}
  
  /**
   * Joins the file's lines with no separator and trims the result. If the file is missing, that is
   * logged; any exception is printed. In both cases, whatever was read so far is returned.
   */
  private String getStringFormFile(String fileName) {
	StringBuffer buffer = new StringBuffer();
	File file = new File(new File(WizardManager.WIZARD_DIR_PATH
			+ wizardInfo.getWizardPath()), fileName);
	try {
		if (file.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
			}
		} else {
			logger.error("file doesn't exsits = "
					+ file.getAbsolutePath());
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	return buffer.toString().trim();
	
}


}

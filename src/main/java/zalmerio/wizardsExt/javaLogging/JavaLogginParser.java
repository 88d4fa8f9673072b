/*
 * Handles the standard java.util.logging FileHandler entry. It reads the formatter and the file
 * pattern and turns the %g and %u tokens into {string} wildcards. A leading %t or %h is resolved
 * to a directory, and the result is split into a directory and a file name. A simple or XML info
 * is then built, named "JavaLogging", and added to the list when valid.
 */
package zalmerio.wizardsExt.javaLogging;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurationDataInfo;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class JavaLogginParser extends JavaLoggingConfiugrationParser{


	public void parseProperties(ArrayList list, Properties prop, String handler) {
		try{
			WizardConfigurationDataInfo info = null;
			// When no formatter is configured, the XML formatter is assumed.
			String formatter = prop.getProperty(LoggingConfigurator.FORMATTER_PACKAGE, LoggingConfigurator.XML_FOMATTER);
			
			// Example trace: the default "%h/java%u.log" becomes "%h/java{string}.log" here. The
			// %h step below then leaves "/java{string}.log".
			namePattern = prop.getProperty(LoggingConfigurator.HANDLER_PACKAGE+".pattern", "%h/java%u.log");		

			if(namePattern != null){
				//normalize name pattern
				namePattern = ZalmerioUtil.replaceAll(namePattern,"%g", "{string}");
				namePattern = ZalmerioUtil.replaceAll(namePattern,"%u", "{string}");
				namePattern = ZalmerioUtil.replaceAll(namePattern,"%%", "%");
			}


			File dir = configurator.getRootDirectory(); 

			boolean hasRootDirectory = (dir != null);
			// %t and %h are resolved against the root directory when one is set
			int index = -1;
			// When a root directory is set it is kept. Otherwise %t maps to the temp directory,
			// with the user home as a fallback.
			if((index = namePattern.indexOf("%t")) >= 0){
				if(!hasRootDirectory){
					String  tmpDir = System.getProperty("java.io.tmpdir");
					if(tmpDir == null){
						tmpDir = System.getProperty("user.home");
					}
					dir = new File(tmpDir);
				}
				// Everything up to and including the token is cut off, so the rest of the pattern
				// is read relative to the chosen directory.
				namePattern = namePattern.substring(index+2,namePattern.length());
			}
			if((index = namePattern.indexOf("%h")) >= 0){
				if(!hasRootDirectory){
					String tmpDir = System.getProperty("user.home");
					dir = new File(tmpDir);
				}
				namePattern = namePattern.substring(index+2,namePattern.length());
			}
			File temp = null;
			if(dir != null){
				temp = FileUtil.getFile(dir, namePattern);
			}else{
				temp = new File(namePattern);
			}
			// A pattern with no parent directory falls back to the current directory "./".
			fileDir = temp.getParent();
			if(fileDir == null){
				fileDir = "./";
			}
			namePattern = temp.getName();
			// Only the simple and XML formatters produce an info. Any other formatter is logged as
			// unsupported.
			if(formatter.equals(LoggingConfigurator.SIMPLE_FORMATTER)){
				info = createSimpleFormatInfo(prop);
			}
			else if(formatter.equals(LoggingConfigurator.XML_FOMATTER)){
				info = createXMLFormatInfo(prop);
			}else{
				log.error("File "+configurator.getFile() + " type is not supported. Supported types: Properties, XML");		
			}
			info.setName("JavaLogging");
			info.setFileDir(fileDir);
			if(info.isValid()){
				updateRepositoryInfo(info,"javaLoggingLog");

				list.add(info);
			}else{
				log.error("Info "+info.toString()+" is not valid");
			}
		}catch(Exception e){
			log.error("Failed to parseProperties",e);		
		}
	}
	
}

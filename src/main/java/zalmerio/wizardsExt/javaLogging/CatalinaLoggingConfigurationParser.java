/*
 * Turns one Tomcat juli file handler entry from a logging properties file into a JavaLoggingInfo
 * that describes where its log files live and how their lines are laid out. parseProperties reads
 * the handler's directory and prefix keys and replaces ${catalina.base} with the configurator's
 * root directory. It builds a date-suffixed file name pattern, fills in the base class fields, and
 * appends the info to the caller's list only when it is valid. Any exception is logged rather than
 * thrown.
 */
package zalmerio.wizardsExt.javaLogging;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class CatalinaLoggingConfigurationParser extends JavaLoggingConfiugrationParser{
	public CatalinaLoggingConfigurationParser()
	{
		super();
	}
	public void parseProperties(ArrayList list, Properties prop, String hand) {
		try{
			// Each record spans two lines: date, class and method first, then after the end of
			// line the priority and the message.
			dataPattern= "{date:Date, MMM dd, yyyy hh:mm:ss a} {string:Class} {string:Method}{eol}{priority:Priority,DEBUG;INFO;WARNING;ERROR;SEVERE;CONFIG;FINE;FINER;FINEST}: {string:Message}";
			File dir = configurator.getRootDirectory();
 
			fileDir = null;
			 
			String logDir = prop.getProperty(hand+".directory");
			String appDir = null;
			// With no root directory the placeholder becomes empty. For SSH accounts the root path
			// is kept as given rather than made absolute.
			if(dir == null){
				appDir = "";
			}else if(configurator != null && configurator.usingSshAccount()){
				appDir = dir.getPath();
			}
			else{
				appDir =dir.getAbsolutePath();
			}
			//resolve ${catalina.base} against the application directory
			logDir = ZalmerioUtil.replaceAll(logDir,"${catalina.base}",appDir);
			String name = prop.getProperty(hand+".prefix");
			// A handler without a prefix yields no info at all.
			if(name == null){
				return;
			}
			// For example, prefix "catalina." gives "catalina.{date,yyyy-MM-dd}.log".
			namePattern = name + "{date,yyyy-MM-dd}.log";

			File temp = null;
			if(dir != null){
				if(configurator != null && configurator.usingSshAccount()){
					temp = new File(logDir);
				}else{
					temp = FileUtil.getFile(dir, logDir);
				}
			}else{
				temp = new File(logDir);
			}
			fileDir = temp.getPath();
			if(fileDir == null){
				fileDir = "./";
			}
			else{
				if(configurator != null && configurator.usingSshAccount()){
					// For SSH accounts backslashes become forward slashes, so the directory is
					// kept in slash form.
					fileDir = fileDir.replaceAll("\\\\", "/");
				}
			}
			
			JavaLoggingInfo info = createSimpleFormatInfo(prop);
			info.setDescription("Apache Tomcat log file");
			info.setPattern(dataPattern);
			// The trailing dot is dropped from the display name, so "catalina." becomes
			// "catalina".
			if(name != null && name.endsWith(".")){
				name = name.substring(0,name.length()-1);
			}
			if(info != null){
				info.setName(name);
				info.setFileDir(fileDir);
			}
			if(getConfigurator() != null){
				info.setActualFilePath(getConfigurator().getActualFilePath());
				if(getConfigurator().getWizardInfo() != null)
					info.setAccount(getConfigurator().getWizardInfo().getAccount());
			}
			if(info.isValid()){
				list.add(info);
				updateRepositoryInfo(info,"javaLoggingLog");
				if(repLogId != null){
					addRepositoryInfoId(info,repLogId);
				}
			}else{
				log.error("Info "+info.toString()+" is not valid");
			}
		}catch(Exception e){
			log.error("Failed to parseProperties",e);		
		}
	}
}

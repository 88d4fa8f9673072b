/*
 * Reads the output side of a configuration merge from an OutputInfo element: a destination path
 * and the number of files to keep, which defaults to 3.
 */
package zalmerio.eye.automation.tasks.config;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ConfigurationMergeOutputInfo implements XmlCofingFile {
	
	protected Logger log = Logger.getLogger(getClass());
	
	public static final String OUTPUT_INFO_ELE = "OutputInfo";
	public static final String FILES_TO_KEEP_ATT = "filesToKeep";
	public static final String PATH_ATT = "path";
	
	/**
	 * Null until a configured path is found to exist.
	 */
	protected File outputPath = null;
	
	protected int numberOfFilesToKeep = 3;

	public ConfigurationMergeOutputInfo() {
	}

	
	

	@Override
	public void setConfiguration(Element elem) {
		String path = XMLUtil.getAttribute(elem, PATH_ATT,(String) null);
		// The path is resolved as the input path is: environment variables are replaced, a
		// relative path is joined to the root, and a path that does not exist is logged and
		// ignored.
		if(path != null && path.length() > 0){
			path = ZalmerioUtil.replaceWithEnvVariables(path);
			File f = new File(path);
			if( !f.isAbsolute()){
				f = new File(Configuration.ZALMERIO_ROOT_PATH + path);
			}
			if( f.exists())
				this.outputPath = f;
			else {
				log.error( "Invalid Configuration Merge ouput path " + path);
			}
		}
		// The current value serves as the default, so a missing attribute keeps 3 or the value
		// from an earlier file.
		this.setNumberOfFilesToKeep(XMLUtil.getAttribute(elem, FILES_TO_KEEP_ATT, this.numberOfFilesToKeep));
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		
		// No XML is produced for this section.
		return null;
	}




	/**
	 * @return the outputPath
	 */
	public File getOutputPath() {
		return outputPath;
	}




	/**
	 * @param outputPath the outputPath to set
	 */
	public void setOutputPath(File outputPath) {
		this.outputPath = outputPath;
	}




	/**
	 * @return the numberOfFilesToKeep
	 */
	public int getNumberOfFilesToKeep() {
		return numberOfFilesToKeep;
	}




	/**
	 * @param numberOfFilesToKeep the numberOfFilesToKeep to set
	 */
	public void setNumberOfFilesToKeep(int numberOfFilesToKeep) {
		this.numberOfFilesToKeep = numberOfFilesToKeep;
	}
	
	

}

/*
 * Reads the input side of a configuration merge from an InputInfo element: a source path and four
 * comma-separated pattern lists for text and binary includes and excludes. Environment variables
 * in the path are replaced. A relative path is resolved against the root path, and the result is
 * kept only if it exists. Each list is set only when its element has non-blank text, so an absent
 * element leaves the earlier array in place.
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

public class ConfigurationMergeInputInfo implements XmlCofingFile {
	
	protected Logger log = Logger.getLogger(getClass());

	public static final String INPUT_INFO_ELE = "InputInfo";
	public static final String PATH_ATT = "path";
	public static final String INCLUDES_ELE = "Includes";
	public static final String EXCLUDES_ELE = "Excludes";
	
	public static final String BINARY_INCLUDES_ELE = "BinaryIncludes";
	public static final String BINARY_EXCLUDES_ELE = "BinaryExcludes";
	

	public static final String FILES_TO_KEEP_ATT = "filesToKeep";
	
	/**
	 * Stays null, or keeps its earlier value, when the configured path does not exist.
	 */
	protected File inputPath = null;
	
	protected String[] includes = null;
	
	protected String[] excludes = null;
	
	protected String[] binaryIncludes = null;
	
	protected String[] binaryExcludes = null;
	
	/**
	 * Defaults to 3 and changes only through the setter, since setConfiguration does not read it.
	 */
	protected int numberOfFilesToKeep = 3;

	public ConfigurationMergeInputInfo() {
	}

	@Override
	public void setConfiguration(Element elem) {
		
		String path = XMLUtil.getAttribute(elem, PATH_ATT,(String) null);
		if(path != null && path.length() > 0){
			path = ZalmerioUtil.replaceWithEnvVariables(path);
			File f = new File(path);
			if( !f.isAbsolute()){
				// Relative paths are joined to the root by plain string concatenation. For
				// example, root /opt/z/ and path conf/in give /opt/z/conf/in, so the join is
				// correct only if the root ends with a separator.
				f = new File(Configuration.ZALMERIO_ROOT_PATH + path);
			}
			if( f.exists())
				this.inputPath = f;
			else {
				// The bad path is only logged, and inputPath keeps whatever it held before.
				log.error( "Invalid Configuration Merge input path " + path);
			}
		}
		
		Element e = XMLUtil.getFirstElementByTagName(elem, INCLUDES_ELE);
		if( e != null){
			String data = XMLUtil.getElementData(e);
			if( data != null){
				data = data.trim();
				if( data.length() > 0){
					// Items are not trimmed one by one, so "a, b" yields "a" and " b";
					// String.split drops trailing empty items, so "a,b," yields two items.
					includes = data.split(",");
				}
			}
		}
		
		
		e = XMLUtil.getFirstElementByTagName(elem, EXCLUDES_ELE);
		if( e != null){
			String data = XMLUtil.getElementData(e);
			if( data != null){
				data = data.trim();
				if( data.length() > 0){
					excludes = data.split(",");
				}
			}
		}
		
		// The binary lists are parsed the same way but kept apart from the text include and
		// exclude lists.
		e = XMLUtil.getFirstElementByTagName(elem, BINARY_INCLUDES_ELE);
		if( e != null){
			String data = XMLUtil.getElementData(e);
			if( data != null){
				data = data.trim();
				if( data.length() > 0){
					binaryIncludes = data.split(",");
				}
			}
		}
		
		e = XMLUtil.getFirstElementByTagName(elem, BINARY_EXCLUDES_ELE);
		if( e != null){
			String data = XMLUtil.getElementData(e);
			if( data != null){
				data = data.trim();
				if( data.length() > 0){
					binaryExcludes = data.split(",");
				}
			}
		}
		
		
		
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		
		// Returns null; this section is not written back to XML.
		return null;
	}

	/**
	 * @return the inputPath
	 */
	public File getInputPath() {
		return inputPath;
	}

	/**
	 * @param inputPath the inputPath to set
	 */
	public void setInputPath(File inputPath) {
		this.inputPath = inputPath;
	}

	/**
	 * @return the includes
	 */
	public String[] getIncludes() {
		return includes;
	}

	/**
	 * @param includes the includes to set
	 */
	public void setIncludes(String[] includes) {
		this.includes = includes;
	}

	/**
	 * @return the excludes
	 */
	public String[] getExcludes() {
		return excludes;
	}

	/**
	 * @param excludes the excludes to set
	 */
	public void setExcludes(String[] excludes) {
		this.excludes = excludes;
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

	/**
	 * @return the binaryIncludes
	 */
	public String[] getBinaryIncludes() {
		return binaryIncludes;
	}

	/**
	 * @param binaryIncludes the binaryIncludes to set
	 */
	public void setBinaryIncludes(String[] binaryIncludes) {
		this.binaryIncludes = binaryIncludes;
	}

	/**
	 * @return the binaryExcludes
	 */
	public String[] getBinaryExcludes() {
		return binaryExcludes;
	}

	/**
	 * @param binaryExcludes the binaryExcludes to set
	 */
	public void setBinaryExcludes(String[] binaryExcludes) {
		this.binaryExcludes = binaryExcludes;
	}

	

}

/*
 * Describes the installed product's version, build and patches. Each construction reads the build
 * value from an info.properties file under Configuration.ZALMERIO_ROOT_PATH. The version and patch
 * array are supplied through setters. getAsXml, toString and toHtml then render the same three
 * pieces in XML, plain-text and HTML-fragment form. Each patch renders through its own getAsXml or
 * toString.
 */
package zalmerio.support.basic;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.support.SupportResultData;

/**
 * Product version, build and patch list written as an ZalmerioInfo element.
 */
public class ZalmerioInfo implements SupportResultData {
	
	public final static String ZALMERIO_INFO_TAG = "ZalmerioInfo";
	public final static String VERSION_ATT = "version";
	public final static String BUILD_ATT = "build";
	public final static String PACTHES_TAG = "Patches";
	
	private static Logger log = Logger.getLogger(ZalmerioInfo.class);
	private static final long serialVersionUID = 7220452606359130820L;
	
	protected String version;
	/**
	 * Stays "0" when the properties file is missing or cannot be opened. It also becomes "0" when
	 * the file lacks a build key.
	 */
	protected String build = "0";
	protected long installationDate;
	protected long firstRunDate;
	protected PatchInfo[] patches;
	
	public ZalmerioInfo(){
		// Reads from disk on every construction, so the build reflects the file's content at that
		// moment.
		initBuildFromProp();
	}
	
	public String getBuild() {
		return build;
	}
	public void setBuild(String build) {
		this.build = build;
	}
	public long getFirstRunDate() {
		return firstRunDate;
	}
	public void setFirstRunDate(long firstRunDate) {
		this.firstRunDate = firstRunDate;
	}
	public long getInstallationDate() {
		return installationDate;
	}
	public void setInstallationDate(long firstAddedLog) {
		this.installationDate = firstAddedLog;
	}
	public PatchInfo[] getPatches() {
		return patches;
	}
	public void setPatches(PatchInfo[] patches) {
		this.patches = patches;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}

	public Element getAsXml(Document doc) {
		
		Element elem = doc.createElement(ZALMERIO_INFO_TAG);
		// A null version or build becomes "N/A". The patch elements are nested inside this element
		// in array order, and a patch that returns a null element is skipped.
		elem.setAttribute(VERSION_ATT, (version != null ? version : "N/A"));
		elem.setAttribute(BUILD_ATT, (build != null ? build : "N/A"));
		if(patches != null){
			for (int i = 0; i < patches.length; i++) {
				Element e = patches[i].getAsXml(doc);
				if(e != null){
					elem.appendChild(e);
				}
			}
		}
		return elem;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("version: "+version);
		sb.append(", build: "+(build != null? build : "NA"));
		if(patches != null){
				for (int i = 0; i < patches.length; i++) {
					sb.append("; "+patches[i].toString());
				}
		}
		return sb.toString();
	} 
	
	public String toHtml() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("ZalmeRio System Information:");
		sb.append("Version: "+version);
		sb.append(", Build: "+(build != null? build : "NA"));
		// With no patch array only the version and build text is returned.
		if(patches== null){
			return sb.toString();
		}
		
		sb.append("<br>patches:");
		for (int i = 0; i < patches.length; i++) {
			// The header text is always appended first, so the length test always passes and every
			// patch is preceded by "<br>". Two patches give "...Build: 7<br>patches:<br>p1<br>p2".
			if (sb.length() > 0) {
				sb.append("<br>");
			}
			sb.append(patches[i].toString());
		}
		
		
		return sb.toString();
	}

	/**
	 * "Last" means the final array position. The method returns null both for a null array and for
	 * an empty one.
	 */
	public PatchInfo getLastPatch() {
		if (patches != null && patches.length > 0) {
			return patches[patches.length - 1];
		}
		return null;
	}

	private void initBuildFromProp(){
		// The relative segment is concatenated directly onto the configured root path string.
		File f = new File(Configuration.ZALMERIO_ROOT_PATH+"./conf/ui/strings/info.properties");
		Properties infoInConfProp = readPropertiesFromFile(f);
		if(infoInConfProp != null){
			// A null result (file absent or not opened) leaves build at its current value. A file
			// without a build key sets it to "0".
			setBuild(infoInConfProp.getProperty(BUILD_ATT, "0"));
		}
		
	}
	
	/**
	 * Returns null when the file does not exist or cannot be opened. If loading fails after the
	 * Properties object is created, that object is still returned with whatever was read before
	 * the failure.
	 */
	private Properties readPropertiesFromFile(File file){
		FileInputStream fis = null;
		Properties p=null;
		
		if(!file.exists())
			return p;
		
		
	    try {
			fis = new FileInputStream(file);
			if(fis != null){
	            p=new Properties();
	            p.load(fis);
	        }
		} catch (Exception e) {
			log.error("failed to load info.properties from conf directory" , e);
		}finally{
			// Errors while closing the stream are swallowed, so a failed close never replaces the
			// returned result.
			try {
				if(fis != null){
					fis.close();
				}
			} catch (Exception e2) {	
			}
		}
		
		return p;
	}
	
}

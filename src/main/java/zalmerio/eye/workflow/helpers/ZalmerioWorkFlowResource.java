/*
 * Maps workflow tag keys to class names and creates tag instances from them. Entries come from
 * single pairs, Properties objects, files or streams, and a later load overwrites an earlier value
 * for the same key. A lookup that misses locally falls through to an optional parent table, so a
 * child table can add or override mappings without copying the parent's. Load failures are logged
 * rather than thrown.
 */
package zalmerio.eye.workflow.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.workflow.ZalmerioWorkTag;

public class ZalmerioWorkFlowResource {

	static Logger log = Logger.getLogger(ZalmerioWorkFlowResource.class);
	// work flow tags resources
	protected ZalmerioWorkFlowResource parentResource;
	protected Properties tagsResources;
	
	public ZalmerioWorkFlowResource(ZalmerioWorkFlowResource parentResource) {
		tagsResources = new Properties();
		this.parentResource = parentResource;
	}
	
	public ZalmerioWorkFlowResource() {
		tagsResources = new Properties();
	}

	public void addtagsResourcesProperty(String key, String value) {
		tagsResources.setProperty(key, value);
	}

	public void addtagsResourcesProperty(Properties prop) {
		Iterator iter = prop.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			addtagsResourcesProperty(key, prop.getProperty(key));
		}
	}

	public void addtagsResourcesProperty(File propFile) {
		if (propFile == null)
			return;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(propFile);
			// The stream opened here is closed in the finally block. The stream overload leaves
			// closing to its caller.
			addtagsResourcesProperty(fis);
		} catch (Exception e) {
			log.error("Failed to load tags resource " + propFile,e);
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
				
			}
		}
	}

	public void addtagsResourcesProperty(InputStream stream) {
		if (stream == null)
			return;
		try {
			tagsResources.load(stream);
		} catch (Exception e) {
			log.error("Failed to load tags resource stream",e);
		}
	}

	public ZalmerioWorkFlowResource getParentResource() {
		return parentResource;
	}

	public void setParentResource(ZalmerioWorkFlowResource parentResource) {
		this.parentResource = parentResource;
	}

	public String getZalmerioWorkTagClass(String key) {
		if (tagsResources == null)
			return null;
		// For example, if the local table has no 'Field' entry but the parent maps it, the
		// parent's class name is returned. A local entry for the same key always wins.
		String classKey = tagsResources.getProperty(key);
		if (classKey == null && parentResource != null)
			return parentResource.getZalmerioWorkTagClass(key);
		else
			return classKey;
	}

	public ZalmerioWorkTag getZalmerioWorkTag(String key) {
		String classKey = getZalmerioWorkTagClass(key);
		if (classKey == null)
			return null;
		// Creates a new object on each call; the cast fails if the named class is not an
		// ZalmerioWorkTag.
		return (ZalmerioWorkTag) ClassResourceManager.createObject(classKey);
	}

	/**
	 * Builds a table with no parent from the classpath resource. If that resource is not found,
	 * the table stays empty and every lookup returns null.
	 */
	public static ZalmerioWorkFlowResource createDefault() {
		ZalmerioWorkFlowResource result = new ZalmerioWorkFlowResource();
		InputStream input = ZalmerioUtil.findResource(ZalmerioWorkFlowResource.class.getClassLoader(), 
		 "zalmerio/eye/workflow/workFlowUnits.properties");
		if(input != null){
		try {
			result.tagsResources.load(input);
		} catch ( Exception e) {
			log.error("Failed to create default ZalmerioWorkFlowResource",e);
		} 
		}
		
		
		return result;
	}
}

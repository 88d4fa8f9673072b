/*
 * Loads alert templates and HTML style snippets from the configuration folders once, when the
 * shared instance is first requested, and serves them by id or key afterwards. Each file in the
 * templates folder yields at most one template, registered under its id. Each file in the styles
 * subfolder is stored whole under its name minus the last four characters. A file that fails to
 * load is logged and skipped so the rest still load, and handlers are built fresh on every
 * getSystemAlertsTemplateHandler call and bound to the stored template.
 */
package zalmerio.eye.system.alerts.templates;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.system.alerts.templates.handlers.SystemAlertsTemplateHandler;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class SystemAlertsTemplatesManager {

	private static final Logger log = Logger.getLogger(SystemAlertsTemplatesManager.class);
	
	public static final File SYSTEM_ALERTS_TEMPLATES_FOLDER = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/alerts/system/templates");
	public static final File SYSTEM_ALERTS_TEMPLATES_STYLES_FOLDER = new File(SYSTEM_ALERTS_TEMPLATES_FOLDER, "styles");

	public static final String DEFAULT_SYSTEM_ALERT_TEMPLATE_ID = "DefaultSystemAlertsTemplate";
	public static final String SCHEDULED_SYSTEM_ALERT_TEMPLATE_ID = "ScheduledSystemAlertsTemplate";

	public static final String CLUSTER_TEMPLATE_SUFFIX = "_cluster";
	
	private static SystemAlertsTemplatesManager current = null; 
	
	protected HashMap<String, SystemAlertsTemplate> systemAlertsTemplates;
	protected HashMap<String, String> systemAlertsTemplatesHtmlStyles;
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from building two
	 * instances.
	 */
	public static SystemAlertsTemplatesManager getInstance() {
		if(current == null) {
			synchronized(SystemAlertsTemplatesManager.class) {
				if(current == null) {
					current = new SystemAlertsTemplatesManager();
				}
			}
		}
		
		return current;
	}
	
	private SystemAlertsTemplatesManager() {
		this(true);
		
	}
	
	/**
	 * With doLoad false the maps stay empty; the no-argument constructor that getInstance uses
	 * always loads.
	 */
	private SystemAlertsTemplatesManager(boolean doLoad) {
		this.systemAlertsTemplates = new HashMap<String, SystemAlertsTemplate>();
		this.systemAlertsTemplatesHtmlStyles = new HashMap<String, String>();
		if (doLoad) {
			load();
		}

	}

	private void load() {
		this.loadTemplates();
		this.loadTemplatesHtmlStyles();
	}

	private void loadTemplates(){
		File folder = new File(SYSTEM_ALERTS_TEMPLATES_FOLDER.getAbsolutePath());
		// A missing folder leaves the map empty; listFiles can also return null on an I/O error,
		// which the next check covers.
		if(!folder.exists()) {
			return;
		}
		File[] files = folder.listFiles();
		if(files != null) {
			File file = null;
			for(int i=0; i<files.length; i++) {
				file = files[i];
				if(file.isFile()) {
					try {
						Document doc = XMLUtil.parseXML(file.getAbsolutePath());
						// Only the first SystemAlertsTemplate element in each file is used.
						NodeList nl = doc.getElementsByTagName(SystemAlertsTemplate.SYSTEM_ALERTS_TEMPLATE_TAG);
						if(nl != null) {
							SystemAlertsTemplate template = new SystemAlertsTemplate();
							template.setConfiguration((Element) nl.item(0));
							// Templates with a null id are dropped. For a repeated id, the file
							// that comes later in the listing wins, and File.listFiles does not
							// fix that order.
							this.addSystemAlertsTemplate(template);
						}
					} catch(Exception e) {
						log.error("Failed to load system alerts template from " + file.getAbsolutePath(), e);
					}
				}
			}
		}
	}

	public void addSystemAlertsTemplate(SystemAlertsTemplate systemAlertsTemplate) {
		if(systemAlertsTemplate != null) {
			String id = systemAlertsTemplate.getId();
			if(id != null) {
				this.systemAlertsTemplates.put(id, systemAlertsTemplate);
			}
		}
	}
	
	public SystemAlertsTemplate getSystemAlertsTemplate(String templateId) {
		return this.systemAlertsTemplates.get(templateId);
	}
	
	public boolean isHtml(String templateId) {
		SystemAlertsTemplate template = getSystemAlertsTemplate(templateId);
		if (template == null) {
			return false;
		}
		return template.isHtml();
	}
	
	/**
	 * Creates a new handler through Configurator on each call. Null means there is no template, no
	 * handler class key, or creating the handler failed, which is logged.
	 */
	public SystemAlertsTemplateHandler getSystemAlertsTemplateHandler(String templateId) {
		SystemAlertsTemplate template = getSystemAlertsTemplate(templateId);
		if(template == null) {
			return null;
		}
		String handlerClassKey = template.getHandlerClassKey();
		if(handlerClassKey != null && handlerClassKey.length() > 0) {
			try {
				SystemAlertsTemplateHandler handler = (SystemAlertsTemplateHandler)Configurator.createInstance(handlerClassKey);
				if(handler == null) {
					return null;
				}
				handler.setTemplate(template);
				return handler;
			} catch(Throwable t) {
				log.error("Failed to load system alerts template handler from class key " + handlerClassKey, t);
				return null;
			}
		}
		
		return null;
	}
	
	private void loadTemplatesHtmlStyles(){
		File folder = new File(SYSTEM_ALERTS_TEMPLATES_STYLES_FOLDER.getAbsolutePath());
		if(!folder.exists()) {
			return;
		}
		File[] files = folder.listFiles();
		if(files != null) {
			File file = null;
			for(int i=0; i<files.length; i++) {
				file = files[i];
				if(file.isFile()) {
					int bytesToRead = (int)file.length();
					InputStream is = null;
					try {
						// Drops the last four characters as the extension, so "alert.css" is
						// stored under "alert". A name shorter than four characters throws here
						// and is logged.
						String key = file.getName().substring(0, file.getName().length()-4);
						is = new FileInputStream(file);
						byte bytes[] = new byte[bytesToRead];
						// Only one read is made; if it returns fewer bytes than the file length,
						// the style is skipped rather than stored in part.
						int read = is.read(bytes);
						if(read == bytesToRead) {
							// The bytes are decoded with the platform default charset.
							String htmlStyle = new String(bytes);
							this.systemAlertsTemplatesHtmlStyles.put(key, htmlStyle);
						}
					} catch(Exception e) {
						log.error("Failed to load system alerts template html style from " + file.getAbsolutePath(), e);
					} finally {
						if(is != null) {
							try { is.close(); } catch(IOException e) { }
						}
					}
				}
			}
		}
	}
	
	public String getTemplatesHtmlStyle(String key){
		return this.systemAlertsTemplatesHtmlStyles.get(key);
	}
}

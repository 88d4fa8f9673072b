/*
 * Discovers external media plug-ins from archives in the lib/medias directory and builds one class
 * loader over them. The lazily created singleton scans each archive once, turning every info.xml
 * entry whose root is an ExternalMediaInfo element into a registry entry keyed by type, together
 * with a display name for that type. The create methods look up a type's class names in that
 * registry and instantiate them reflectively through the plug-in loader. The remaining methods
 * answer queries from the registry: display names, the split into predefined types (with an admin
 * URL) and generic ones, field types and configuration copies.
 */
package zalmerio.eye.media.ext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.XMLUtil;

public class ExternalMediasManager {
	public static final int UI_TYPE_OTHER 	= 0;
	public static final int UI_TYPE_S3 		= 1;

	/**
	 * The root path is joined directly, so it needs a trailing separator for this to name the
	 * directory.
	 */
	public static final String EXTERNAL_MEDIAS_DIRECTORY			= Configuration.ZALMERIO_ROOT_PATH + "lib/medias";
	public static final String EXTERNAL_MEDIA_INFO_FILE_NAME		= "info.xml";
	
	/**
	 * Keyed by type; a later info with the same type replaces the earlier one.
	 */
	protected HashMap<String, ExternalMediaInfo> externalMediasInfos = new HashMap<String, ExternalMediaInfo>();
	/**
	 * Filled together with the info map, holding the type itself when no display name is given.
	 */
	protected HashMap<String, String> externalMediasTypeDisplay = new HashMap<String, String>();
	
	protected static ExternalMediasManager current = null;
	protected URLClassLoader cload = null;
	protected URLClassLoader ffcload = null;
	protected static final Logger log = Logger.getLogger(ExternalMediasManager.class);
	
	/**
	 * Initialisation runs on a local object under the class lock and is assigned only afterwards,
	 * so the archive scan happens at most once and current is never set to a half-built manager.
	 */
	public static ExternalMediasManager getInstance() {
		if ( current == null ) {
			synchronized (ExternalMediasManager.class) {
				if ( current == null ) {
					ExternalMediasManager tmp = new ExternalMediasManager();
					tmp.init();
					current = tmp;
				}
			}
		}
		return current;
	}
	
	protected void init() {
		initialzeExternalMediasClassLoader();
	}
	
	/**
	 * For each archive its URL is collected and its info.xml entries registered, in listFiles
	 * order. The loader's parent is the system class loader, so plug-in classes can resolve
	 * classes from the application class path. Any throwable is logged and leaves cload null.
	 */
	protected void initialzeExternalMediasClassLoader() {
		URLClassLoader temp = null;
		try {
			File f = new File(EXTERNAL_MEDIAS_DIRECTORY);
			// listFiles returns null when the path is not a readable directory, giving a loader
			// with no URLs.
			File[] externalMediasJars = f.listFiles(new DBMedia.JarZipFilter());
			URL[] urls = new URL[ externalMediasJars == null ? 0  : externalMediasJars.length];
		
			if ( externalMediasJars != null ) {
				for ( int i = 0 ; i < urls.length; i++ ) {
					// An exception here ends the loop and skips creating the loader, while infos
					// already registered from earlier archives remain.
					urls[i] = externalMediasJars[i].toURI().toURL();
					this.loadExternalMediaInfos(externalMediasJars[i]);
				}
			}
			
			temp = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
			this.cload = temp;
		}catch(Throwable e) {
			log.error("Failed to initialzeDriverClassLoader", e);
		}
	}
	
	// Registers every ExternalMediaInfo found in an info.xml entry of the given jar
	protected List<ExternalMediaInfo> loadExternalMediaInfos(File externalMediaJar) {
		List<ExternalMediaInfo> externalMediaInfos = null;
		ZipFile jar = null;
		try {
			jar = new ZipFile(externalMediaJar);
			Enumeration entries = jar.entries();
			while(entries.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry)entries.nextElement();
				String zipEntryName = zipEntry.getName();
				if ( zipEntryName != null ) {
					// Matches any entry whose name contains "/info.xml", such as
					// "META-INF/info.xml" or "a/b/info.xml"; a top-level "info.xml" with no slash
					// does not match.
					if ( zipEntryName.indexOf("/" + EXTERNAL_MEDIA_INFO_FILE_NAME) != -1 ) {
						InputStream stream = jar.getInputStream(zipEntry);
						if ( stream != null ) {
							Document doc = XMLUtil.parseXML(stream);
							if ( doc != null ) {
								Element elem = doc.getDocumentElement();
								if ( elem != null ) {
									String tagName = elem.getNodeName();
									// Documents with any other root tag are skipped without
									// logging.
									if ( tagName != null && tagName.equals(ExternalMediaInfo.EXTERNAL_MEDIA_INFO_TAG) ) {
										ExternalMediaInfo externalMediaInfo = new ExternalMediaInfo();
										externalMediaInfo.setConfiguration(elem);
										this.addExternalMediaInfo(externalMediaInfo);										
									}
								}
							}
						}
					}
				}
			}
			
		}catch(Exception e) {
			log.error("Failed to load external media info from "+ externalMediaJar, e);
		}finally {
			// Closing in finally releases the archive whether parsing succeeded or not.
			if ( jar != null ) {
				try {
					jar.close();
				}catch(IOException e) {
					log.error("Failed to close jar file " + externalMediaJar, e);
				}
			}
		}
		return externalMediaInfos;
	}
	
	/**
	 * The class is loaded and initialised through the plug-in loader and built with its
	 * no-argument constructor; a null name or any failure, including a class that is not an
	 * ExternalAccount failing the cast inside the try, yields null.
	 */
	public ExternalAccount createExternalAccount(String className){
		ExternalAccount result = null;
		if ( className != null ){
			try{
				Class<ExternalAccount> cls = (Class<ExternalAccount>) Class.forName(className, true, cload);
				result = cls.newInstance();
			}catch(Exception e){
				log.error("Failed to load external media " + className, e);
			}
		}
		return result;
	}
	
	/**
	 * Same creation as createExternalAccount, with the class name taken from the registered info;
	 * an unknown type or a missing account class name returns null.
	 */
	public ExternalAccount createExternalAccountByType(String type){
		ExternalMediaInfo externalMediaInfo = this.externalMediasInfos.get(type);
		if ( externalMediaInfo != null ) {
			String className = externalMediaInfo.getAccountClassName();
			if ( className != null ){
				ExternalAccount result = null;
				try{
					Class<ExternalAccount> cls = (Class<ExternalAccount>) Class.forName(className, true, cload);
					result = cls.newInstance();
				}catch(Exception e){
					log.error("Failed to load external media " + className, e);
				}
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Media counterpart of createExternalAccountByType, using the registered media class name; any
	 * failure returns null.
	 */
	public AbstractExternalMedia createExternalMedia(String type){
		ExternalMediaInfo externalMediaInfo = this.externalMediasInfos.get(type);
		if ( externalMediaInfo != null ) {
			String className = externalMediaInfo.getMediaClassName();
			if ( className != null ){
				AbstractExternalMedia result = null;
				try{
					Class<AbstractExternalMedia> cls = (Class<AbstractExternalMedia>) Class.forName(className, true, cload) ;
					result = cls.newInstance();
				}catch(Exception e){
					log.error("Failed to load external media " + className, e);
				}
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Only infos whose type, media class name and account class name are all non-null are
	 * registered; others are dropped silently. A repeated type replaces both the info and its
	 * display name, and a blank display name falls back to the type.
	 */
	public void addExternalMediaInfo(ExternalMediaInfo externalMediaInfo) {
		if ( externalMediaInfo != null ) {
			String type = externalMediaInfo.getType();
			String mediaClassName = externalMediaInfo.getMediaClassName();
			String accountClassName = externalMediaInfo.getAccountClassName();
			if ( type != null && mediaClassName != null && accountClassName != null ) {
				this.externalMediasInfos.put(type, externalMediaInfo);
				String typeDisplay = externalMediaInfo.getTypeDisplay();
				if ( typeDisplay == null || typeDisplay.trim().length() == 0 )
					typeDisplay = type;
				this.externalMediasTypeDisplay.put(type, typeDisplay);
			}
		}
	}
	
	/**
	 * Returns "N/A" for a null type or a type that was never registered.
	 */
	public String getExternalMediaTypeDisplay(String type){
		String typeDisplay = null;
		if ( type != null ){
			typeDisplay = this.externalMediasTypeDisplay.get(type);
		}
		if (typeDisplay == null)
			typeDisplay = "N/A";
		return typeDisplay;
	}
	
	public List<ExternalMediaInfo> getPredefinedExternalMediaInfos() {
		return getExternalMediaInfos(true, false);
	}
	
	public List<ExternalMediaInfo> getGenericExternalMediaInfos() {
		return getExternalMediaInfos(false, true);
	}
	
	/**
	 * An info counts as predefined when its admin URL is non-blank. The result is sorted by
	 * display name ignoring case, so "beta" and "Alpha" come out as "Alpha", "beta"; both flags
	 * true returns every info, both false returns an empty list.
	 */
	private List<ExternalMediaInfo> getExternalMediaInfos(boolean includePredefined, boolean includeGeneric) {
		List<ExternalMediaInfo> predefinedInfos = new ArrayList<ExternalMediaInfo>();
		if ( this.externalMediasInfos != null && this.externalMediasInfos.size() > 0 ) {
			Iterator<ExternalMediaInfo> it = this.externalMediasInfos.values().iterator();
			while ( it.hasNext() ) {
				ExternalMediaInfo info = it.next();
				String adminUrl = info.getAdminUrl();
				boolean isPredefined = adminUrl != null && adminUrl.trim().length() > 0;
				if ( isPredefined ) {
					if ( includePredefined )
						predefinedInfos.add(info);
				} else if ( !isPredefined && includeGeneric) {
					predefinedInfos.add(info);
				}
			}
			if ( predefinedInfos.size() > 1 ) {
				Collections.sort(predefinedInfos, new Comparator<ExternalMediaInfo>(){
					public int compare(ExternalMediaInfo arg0, ExternalMediaInfo arg1) {
						return getExternalMediaTypeDisplay(arg0.getType()).compareToIgnoreCase(getExternalMediaTypeDisplay(arg1.getType()));
					}					
				});
			}
		}
		return predefinedInfos;
	}
	
	/**
	 * False for a null or unregistered type, so an unknown type is neither generic nor predefined;
	 * true only for a registered type with a missing or blank admin URL.
	 */
	public boolean isGenericExternalMedia(String type) {
		if ( type != null && this.externalMediasInfos != null ) {
			ExternalMediaInfo info = this.externalMediasInfos.get(type);
			if ( info != null ) {
				String adminUrl = info.getAdminUrl();
				return adminUrl == null || adminUrl.trim().length() == 0;
			}
		}
		return false;
	}
	
	/**
	 * An unregistered type gives FIELD_TYPE_STRING, the same code as a real string field.
	 */
	public int getExternalMediaInfoFieldType(String type, String fieldName) {
		int fieldType = ExternalMediaInfo.FIELD_TYPE_STRING;
		ExternalMediaInfo externalMediaInfo = this.externalMediasInfos.get(type);
		if ( externalMediaInfo != null )
			fieldType = externalMediaInfo.getFieldType(fieldName);
		return fieldType;
	}
	
	/**
	 * Returns a shallow copy via the info's getter, or null for an unknown type or a type without
	 * configuration.
	 */
	public JSONObject getExternalMediaInfoConfiguration(String type) {
		ExternalMediaInfo externalMediaInfo = this.externalMediasInfos.get(type);
		if ( externalMediaInfo != null )
			return externalMediaInfo.getConfiguration();
		return null;
	}
	
	/**
	 * Holds the registered objects themselves, not clones, in HashMap iteration order.
	 */
	public ExternalMediaInfo[] getAllExternalMediaInfos() {
		return this.externalMediasInfos.values().toArray(new ExternalMediaInfo[this.externalMediasInfos.size()]);
	}
	
	/**
	 * Returns the stored instance, so changing its type later does not re-key the registry.
	 */
	public ExternalMediaInfo getExternalMediaInfo(String type) {
		return this.externalMediasInfos.get(type);
	}
	
	/**
	 * Null when loader initialisation failed.
	 */
	public URLClassLoader getExternalClassLoader() {
		return cload;
	}
	
}

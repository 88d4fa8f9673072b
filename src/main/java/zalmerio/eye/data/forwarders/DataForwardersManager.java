/*
 * Keeps a lazily built, process-wide registry of data forwarder factories keyed by name, filled on
 * first access from the plugin manager's data forwarder metadata, and creates forwarders by
 * looking names up in it. A second path scans jar or zip files in the forwarders directory, reads
 * the info.xml entries inside them, and records data forwarder or data filter descriptors by type,
 * each with a display name. Forwarders and filters from that path are then created by class name
 * through a URLClassLoader built over the same jars. Display names, field types and configuration
 * are read back from these descriptor maps.
 */
package zalmerio.eye.data.forwarders;

import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarderFactory;
import com.zalmerio.plugins.common.interfaces.forwarders.datafilters.DataFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.forwarders.datafilters.DataFilterInfo;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.util.XMLUtil;

public class DataForwardersManager {
	public static final int UI_TYPE_OTHER = 0;
	public static final int UI_TYPE_SYSLOG = 1;
	public static final int UI_TYPE_HTTP = 2;
	
	/**
	 * The configured root path is joined by plain string concatenation, so it has to end with a
	 * path separator for these directories to sit under it.
	 */
	public static final String FORWARDERS_DIRECTORY = Configuration.ZALMERIO_ROOT_PATH + "lib/forwarders";
	/**
	 * Inside each jar, any entry whose path contains "/info.xml" matches, such as
	 * "META-INF/info.xml" or "a/b/info.xml"; an info.xml at the top level of the jar has no
	 * leading slash and is not matched.
	 */
	public static final String FORWARDER_INFO_FILE_NAME = "info.xml";
	public static final String DATA_FILTERS_DIRECTORY = Configuration.ZALMERIO_ROOT_PATH + "lib/forwarders/datafilters";
	public static final String DATA_FILTER_INFO_FILE_NAME = "info.xml";

	/**
	 * These descriptor maps are keyed by type string; the add methods never store a blank display
	 * name and fall back to the type itself.
	 */
	protected HashMap<String, DataForwarderInfo> forwardersInfos = new HashMap<>();
	protected HashMap<String, String> forwardersTypeDisplay = new HashMap<>();
	protected HashMap<String, DataFilterInfo> dataFiltersInfos = new HashMap<>();
	protected HashMap<String, String> dataFiltersTypeDisplay = new HashMap<>();
	/**
	 * Singleton slot, written only inside the synchronized block in getInstance, after init has
	 * run.
	 */
	protected static DataForwardersManager current = null;
	/**
	 * Built by initialzeForwardersClassLoader and used by the older create methods; while it is
	 * null, Class.forName falls back to the bootstrap loader.
	 */
	protected URLClassLoader cload = null;
	protected URLClassLoader ffcload = null;
	
	protected static final Logger log = Logger.getLogger(DataForwardersManager.class);
	
	/**
	 * Filled by init and addZalmerioFactory; a later factory with the same name replaces the
	 * earlier one.
	 */
	protected Map<String, DataForwarderFactory> nameToDataForwarderFactory = new HashMap<>();


	public static DataForwardersManager getInstance ( )
	{
		if ( current == null )
		{
			synchronized ( DataForwardersManager.class )
			{
				// The second check under the lock stops two threads that both saw null from each
				// building a manager.
				if ( current == null )
				{
					DataForwardersManager dataForwardersManager = new DataForwardersManager ( );
					dataForwardersManager.init();
					current = dataForwardersManager;
				}
			}
		}

		return current;
	}
	
	/**
	 * Each metadata entry's factory is looked up by plugin key and registered under the factory's
	 * own name. One try block covers the whole loop, so an exception on one entry stops
	 * registration of the remaining entries, while factories added before it stay.
	 */
	protected void init() {
		PluginManager pluginManager = PluginManager.getInstance();
		final List<PluginSubpartMetadata> allDataForwarderMetadatas = pluginManager.getAllDataForwardersMetadatas();
		
		try {
			for (PluginSubpartMetadata dataForwarderMetadata : allDataForwarderMetadatas) {
				final DataForwarderFactory dataForwarderFactory = pluginManager.getDataForwarderByKey(dataForwarderMetadata.getPluginKey());
				final String name = dataForwarderFactory.getName();
				
				nameToDataForwarderFactory.put(name, dataForwarderFactory);
			}
		} catch (Exception e) {
			log.error("Could not load data forwarder metadatas", e);
		}
	} 
	
	protected void initOld() {
		// Building the loader also fills the descriptor maps, because each jar is scanned while
		// its URL is collected.
		initialzeForwardersClassLoader();
	}
	
	protected void initialzeForwardersClassLoader ()
	{
		URLClassLoader temp = null;
		try {
			File f = new File(FORWARDERS_DIRECTORY);
			// listFiles returns null when the directory is missing or unreadable; the loader is
			// then built with an empty URL array.
			File[] forwardersJars = f.listFiles(new DBMedia.JarZipFilter());

			URL[] urls = new URL[forwardersJars == null ? 0 : forwardersJars.length];

			if (forwardersJars != null) {
				for (int i =0;i<urls.length;i++) {
					urls[i] = forwardersJars[i].toURI().toURL();			
					loadForwarderInfos(forwardersJars[i]);
				}

			}

			// With the system class loader as parent, parent-first delegation finds classes
			// visible there before those in the forwarder jars.
			temp = new URLClassLoader ( urls , ClassLoader.getSystemClassLoader() ) ;
			
			// cload is assigned only after construction succeeds, so on any failure it keeps its
			// earlier value.
			cload = temp;

		} catch (Throwable e1) {
			log.error("Failed to initialzeDriverClassLoader", e1);
		}
	}
	
	protected List<DataForwarderInfo> loadForwarderInfos(File forwarderJar) {
		List<DataForwarderInfo> dataForwarderInfos  = null;
		ZipFile jar = null;
		try {
			jar = new ZipFile(forwarderJar);
			Enumeration entries = jar.entries();
			// Every entry is checked, so one jar can register several descriptors.
			while(entries.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry)entries.nextElement();
				String zipEntryName = zipEntry.getName();
				if (zipEntryName != null && zipEntryName.indexOf("/" + FORWARDER_INFO_FILE_NAME) != -1) {
					InputStream stream = jar.getInputStream(zipEntry);					
					if (stream != null) {
						Document doc = XMLUtil.parseXML(stream);
						if (doc == null) {
							// Documents that cannot be parsed, or that have no root, are skipped
							// and scanning moves on to the next entry.
							continue;
						}
						Element elem = doc.getDocumentElement();
						if (elem == null) {
							continue;
						}
						// the root tag tells whether the jar holds a data filter or a data forwarder
						String tagName = elem.getNodeName();
						if (tagName == null) {
							continue;
						}
						// Root tags other than these two are ignored.
						if (tagName.equals("DataFilterInfo")) {
							DataFilterInfo dataFilterInfo = new DataFilterInfo();							 
							dataFilterInfo.setConfiguration(elem);
							addDataFilterInfo(dataFilterInfo);							 
						} else if (tagName.equals("DataForwarderInfo")) {
							DataForwarderInfo dataForwarderInfo = new DataForwarderInfo();
							dataForwarderInfo.setConfiguration(elem);
							addDataForwarderInfo(dataForwarderInfo);
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception ends the scan of this jar, but descriptors already added from it stay
			// registered.
			log.error("Failed to load forwarder info from " + forwarderJar, e);
		} finally {
			// The jar is closed in finally whether scanning succeeded or failed.
			if (jar != null) {
				try {
					jar.close();
				} catch (IOException e) {
					log.error("Failed to close jar file " + forwarderJar, e);
				}
			}
		}
		
		return dataForwarderInfos;
	}
	
	protected DataForwarderFactory addZalmerioFactory(String name, String className) {
		// Returns the factory previously registered under this name, or null if there was none, as
		// Map.put does; the new factory tries to load its class as soon as it is constructed.
		return nameToDataForwarderFactory.put(name, new ZalmeRioDataForwarderFactory(name, className));
	}
	
	public DataForwarder createDataForwarder(String type) {
		DataForwarder ret = null;
		// Looks the type up in the plugin-fed map; an unknown name returns null, and a known
		// factory receives a null configuration.
		final DataForwarderFactory dataForwarderFactory = nameToDataForwarderFactory.get(type);
		
		if (dataForwarderFactory == null) {
			return null;
		}
		
		ret = dataForwarderFactory.createDataForwarder(null);
				
		return ret;
	}
	
	public DataForwarder createDataForwarderOld(String type) {
		DataForwarder ret = null;
		// Instantiates the descriptor's class through its no-argument constructor, using cload.
		// Returns null if the type is unknown, the descriptor has no class name, or loading or
		// instantiation fails; the failure is logged.
		DataForwarderInfo dataForwarderInfo = forwardersInfos.get(type);
		if (dataForwarderInfo != null) { 
			String className = dataForwarderInfo.getClassName();
			if (className != null) {
				try {
					ret = (DataForwarder) Class.forName(className, true,
							cload).newInstance();
				} catch (Exception ex) {
					log.error("Failed to load data forwarder " + className, ex);
				}
			}
		}
		return ret;
	}
	
	public void addDataForwarderInfo(DataForwarderInfo dataForwarderInfo) {
		if (dataForwarderInfo != null) {
			String type = dataForwarderInfo.getType();
			String className = dataForwarderInfo.getClassName();
			// Descriptors that lack a type or a class name are dropped, and a repeated type
			// overwrites both its descriptor and its display name. For example, type "syslog" with
			// display "  " is stored with display "syslog".
			if (type != null && className != null) {
				forwardersInfos.put(type, dataForwarderInfo);
				String typeDisplay = dataForwarderInfo.getTypeDisplay();
				if (typeDisplay == null || typeDisplay.trim().length() == 0) {
					typeDisplay = type;
				}
				forwardersTypeDisplay.put(type, typeDisplay);
			}
		}
	}
	
	public String getDataForwarderTypeDisplay(String type) {
		String typeDisplay = null;
		if (type != null) {
			typeDisplay = forwardersTypeDisplay.get(type);
		}
		// A null or unregistered type gives "N/A".
		if (typeDisplay == null) {
			typeDisplay = "N/A";
		}
		return typeDisplay;
	}
	
	public DataFilter createDataFilter(String type) {
		DataFilter ret = null;
		// Works like createDataForwarderOld, but reads descriptors from dataFiltersInfos.
		DataFilterInfo dataFilterInfo = dataFiltersInfos.get(type);
		if (dataFilterInfo != null) { 
			String className = dataFilterInfo.getClassName();
			if (className != null) {
				try {
					ret = (DataFilter) Class.forName(className, true,
							cload).newInstance();
				} catch (Exception ex) {
					log.error("Failed to load data filter " + className, ex);
				}
			}
		}
		return ret;
	}
	
	public void addDataFilterInfo(DataFilterInfo dataFilterInfo) {
		if (dataFilterInfo != null) {
			String type = dataFilterInfo.getType();
			String className = dataFilterInfo.getClassName();
			// Follows the same rules as addDataForwarderInfo, applied to the filter maps.
			if (type != null && className != null) {
				dataFiltersInfos.put(type, dataFilterInfo);
				String typeDisplay = dataFilterInfo.getTypeDisplay();
				if (typeDisplay == null || typeDisplay.trim().length() == 0) {
					typeDisplay = type;
				}
				dataFiltersTypeDisplay.put(type, typeDisplay);
			}
		}
	}

	public List<DataForwarderInfo> getPredefinedDataForwarderInfos() {
		return null;
	}

	public List<DataForwarderInfo> getGenericDataForwarderInfos() {
		return null;
	}
	
	public int getDataForwarderInfoFieldType (String type, String fieldName) 
	{
		// Stays 0 when the type has no descriptor; otherwise the descriptor decides the value for
		// the field name.
		int fieldType = 0;
		
		DataForwarderInfo dataForwarderInfo = forwardersInfos.get(type);
		if (dataForwarderInfo != null) { 
			fieldType = dataForwarderInfo.getFieldType(fieldName);
		}
		
		return fieldType;
	}
	
	public JSONObject getDataForwarderInfoConfiguration(String type) {
		DataForwarderInfo dataForwarderInfo = forwardersInfos.get(type);
		if (dataForwarderInfo != null) { 
			return dataForwarderInfo.getConfiguration();
		}
		// Returned for an unknown type.
		return null;
	}

	public Map<String, DataForwarderFactory> getNameToDataForwarderFactory() {
		// Returns the map field itself, so changes made by a caller affect later
		// createDataForwarder lookups.
		return nameToDataForwarderFactory;
	}

	
}

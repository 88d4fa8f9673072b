/*
 * Holds data sources in two maps keyed by source type, one for required sources and one for
 * optional ones. Only the required map feeds search-query rewriting, the composite key, XML output
 * and JSON output. Both maps are copied by clone and merge and scanned by getLogTypes. XML input
 * fills only the required map. merge works on a clone, so neither operand is changed.
 */
package zalmerio.eye.util.datasources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ZalmerioDataSources implements Cloneable, Serializable {
	
	private static final long serialVersionUID = 6876070089200975215L;
	
	/**
	 * Each list keeps insertion order and may hold duplicates; the type key may be null or empty,
	 * and such sources are grouped under that key.
	 */
	protected HashMap<String, List<ZalmerioDataSource>> optionalSources = new HashMap<String, List<ZalmerioDataSource>>();
	protected HashMap<String, List<ZalmerioDataSource>> requiredSources = new HashMap<String, List<ZalmerioDataSource>>();
	
	public static final String ZALMERIO_DATA_SOURCES_TAG = "DataSources";
	
	protected static final Logger log = Logger.getLogger(ZalmerioDataSources.class);
	
	public ZalmerioDataSources() {
	}
	
	public boolean isEmpty() {
		return ((optionalSources == null || optionalSources.isEmpty())
				&& (requiredSources == null || requiredSources.isEmpty()));
	}
	
	/**
	 * A null source is ignored; the list for a type is created the first time that type is added.
	 */
	public void addDataSource(ZalmerioDataSource zalmerioDataSource, boolean optional) {
		if (zalmerioDataSource != null) {
			HashMap<String, List<ZalmerioDataSource>> sourcesMap = optional ? optionalSources : requiredSources;
			String sourceType = zalmerioDataSource.getSourceType();
			List<ZalmerioDataSource> dataSourcesList = sourcesMap.get(sourceType);
			if (dataSourcesList == null) {
				dataSourcesList = new ArrayList<ZalmerioDataSource>();
				sourcesMap.put(sourceType, dataSourcesList); 
			}
			dataSourcesList.add(zalmerioDataSource);
		}
	}
	
	/**
	 * The caller supplies the type key, and the listed sources are not checked against it; they
	 * are added by reference, not copied.
	 */
	public void addDataSources(String sourceType, List<ZalmerioDataSource> zalmerioDataSources, boolean optional) {
		if (zalmerioDataSources != null) {
			HashMap<String, List<ZalmerioDataSource>> sourcesMap = optional ? optionalSources : requiredSources;
			List<ZalmerioDataSource> dataSourcesList = sourcesMap.get(sourceType);
			if (dataSourcesList == null) {
				dataSourcesList = new ArrayList<ZalmerioDataSource>();
				sourcesMap.put(sourceType, dataSourcesList); 
			}
			dataSourcesList.addAll(zalmerioDataSources);
		}
	}
	
	/**
	 * Appends each required source to the part of the query before the first "|" and keeps the
	 * rest unchanged. For example, "error | stats" with log:[a,b] gives "error  in log.a in log.b|
	 * stats". Sources with a null or empty name are skipped. Types are visited in HashMap order,
	 * which is unspecified. With no required sources, the query is returned untouched.
	 */
	public String updateSearchQuery(String searchQuery) {
		if (requiredSources != null && requiredSources.size() > 0) {
			String simplePart = searchQuery;
			String complexPart = "";
			int index = searchQuery.indexOf("|");
			if (index != -1) {
				simplePart = searchQuery.substring(0, index);
				complexPart = searchQuery.substring(index);
			}
			
			StringBuffer querySb = new StringBuffer(simplePart);
			Iterator<Map.Entry<String, List<ZalmerioDataSource>>> it = requiredSources.entrySet().iterator();
			while (it.hasNext()) {
				StringBuffer typeSb = new StringBuffer();
				Map.Entry<String, List<ZalmerioDataSource>> entry = it.next();
				String type = entry.getKey();
				List<ZalmerioDataSource> dataSources = entry.getValue();
				for (int i = 0; i < dataSources.size(); i++) {
					ZalmerioDataSource zalmerioDataSource = dataSources.get(i);
					if (zalmerioDataSource.getSourceName() != null && zalmerioDataSource.getSourceName().length() != 0) {
						if (typeSb.length() > 0) {
							typeSb.append(" in "); 
						}							
					
						// A null or empty type key emits the bare name with no type prefix.
						if (type != null && !type.equals("")) {
							typeSb.append(type + "." + zalmerioDataSource.getSourceName());		
						}
						else {
							typeSb.append(zalmerioDataSource.getSourceName());							
						}
					}
				}
				if (typeSb.length() > 0) {
					querySb.append(" in " + typeSb); 
				}
			}			
			// When both the simple part and the added text are empty, the original query is kept
			// rather than replaced with the complex part alone.
			if (querySb.length() > 0) {
				searchQuery = querySb.toString() + complexPart;
			}
		}
		return searchQuery;
	}
	
	/**
	 * Flattens every required source and sorts them with the case-insensitive compareTo. The key
	 * therefore does not depend on insertion order or HashMap order. Keys are concatenated with no
	 * separator, so log:[b,a] gives "log.alog.b". Returns null when there are no required sources.
	 */
	public String getKey() {
		if (requiredSources != null && requiredSources.size() > 0) {
			List<ZalmerioDataSource> requiredSourcesList = new ArrayList<ZalmerioDataSource>();
			Iterator<List<ZalmerioDataSource>> it = requiredSources.values().iterator();
			while (it.hasNext()) {
				List<ZalmerioDataSource> dataSources = it.next();
				for (int i = 0; i < dataSources.size(); i++) {
					ZalmerioDataSource zalmerioDataSource = dataSources.get(i);
					requiredSourcesList.add(zalmerioDataSource);
				}
			}
			
			if (requiredSourcesList.size() > 1) {
				Collections.sort(requiredSourcesList);
			}
			
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < requiredSourcesList.size(); i++) {
				ZalmerioDataSource zalmerioDataSource = requiredSourcesList.get(i);
				sb.append(zalmerioDataSource.getKey());
			}
			return sb.toString();
		}
		return null;
		
	}
	
	public void setConfiguration(Element elem) {
		// Each DataSource child becomes a required source; optional sources are never read from
		// XML, and existing entries are kept, not replaced.
		List list = XMLUtil.getChildsElementsByTagName(elem, ZalmerioDataSource.DATA_SOURCE_TAG);
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element)list.get(i);
				ZalmerioDataSource zalmerioDataSource = new ZalmerioDataSource();
				zalmerioDataSource.setConfiguration(e);
				addDataSource(zalmerioDataSource, false);
			}
		}
	}
	
	/**
	 * Writes only required sources, so optional ones do not survive an XML round trip; children
	 * follow HashMap iteration order.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(ZALMERIO_DATA_SOURCES_TAG);
		if (requiredSources != null && requiredSources.size() > 0) { 
			Iterator<List<ZalmerioDataSource>> it = requiredSources.values().iterator();
			while (it.hasNext()) {
				List<ZalmerioDataSource> dataSources = it.next();
				for (int i = 0; i < dataSources.size(); i++) {
					ZalmerioDataSource zalmerioDataSource = dataSources.get(i);
					Element e = zalmerioDataSource.getConfiguration(doc);
					if (e != null) {
						elem.appendChild(e);
					}
				}
			}
		}
	
		return elem;
	}
		
	/**
	 * Produces {"required":[{"type":..,"value":..},...]}; the array is present but empty when
	 * there are no required sources.
	 */
	public JSONObject toJsonObject() {
		JSONObject jsonObj = new JSONObject();
		JSONArray jsonArr = new JSONArray();
		if (requiredSources != null && requiredSources.size() > 0) { 
			Iterator<List<ZalmerioDataSource>> it = requiredSources.values().iterator();
			while (it.hasNext()) {
				List<ZalmerioDataSource> dataSources = it.next();
				for (int i = 0; i < dataSources.size(); i++) {
					ZalmerioDataSource zalmerioDataSource = dataSources.get(i);
					JSONObject dataSourceObj = zalmerioDataSource.toJsonObject();
					if (dataSourceObj != null) {
						jsonArr.add(dataSourceObj);
					}
				}
			}
		}
		jsonObj.put("required", jsonArr);
		
		return jsonObj;
	}
	
	public ZalmerioDataSources merge(ZalmerioDataSources zalmerioDataSources) {
		// Starts from a copy so this object's lists are never mutated by the additions below.
		ZalmerioDataSources result = (ZalmerioDataSources)clone(); 
		if (zalmerioDataSources != null) {
			HashMap<String, List<ZalmerioDataSource>> optionalSources = zalmerioDataSources.optionalSources;
			if (optionalSources != null && optionalSources.size() > 0) {
				Iterator<Map.Entry<String, List<ZalmerioDataSource>>> it=optionalSources.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, List<ZalmerioDataSource>> entry = it.next();
					String sourceType = entry.getKey();
					List<ZalmerioDataSource> dataSourcesList = entry.getValue();
					if (dataSourcesList != null && dataSourcesList.size() > 0) {
						// Lists for a type already in the copy are concatenated, not deduplicated.
						result.addDataSources(sourceType, dataSourcesList, true);
					}
				}
			}
			
			HashMap<String, List<ZalmerioDataSource>> requiredSources = zalmerioDataSources.requiredSources;
			if (requiredSources != null && requiredSources.size() > 0) {
				Iterator<Map.Entry<String, List<ZalmerioDataSource>>> it=requiredSources.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, List<ZalmerioDataSource>> entry = it.next();
					String sourceType = entry.getKey();
					List<ZalmerioDataSource> dataSourcesList = entry.getValue();
					if (dataSourcesList != null && dataSourcesList.size() > 0) {
						result.addDataSources(sourceType, dataSourcesList, false);
					}
				}
			}
		}
		return result;
	}
	
	protected void clear() {
		if (optionalSources != null) {
			optionalSources.clear();
		} 
		if (requiredSources != null) {
			requiredSources.clear();
		}
	}

	@Override
	public Object clone() {
		ZalmerioDataSources result = null;
		try {
			result = (ZalmerioDataSources)super.clone();
			// Fresh maps and lists keep the copy's collections independent of the original, though
			// the ZalmerioDataSource objects themselves are shared; without this, super.clone
			// would share the maps.
			result.optionalSources = new HashMap<String, List<ZalmerioDataSource>>();
			result.requiredSources = new HashMap<String, List<ZalmerioDataSource>>();
			if (optionalSources != null && optionalSources.size() > 0) { 
				Iterator<List<ZalmerioDataSource>> it = optionalSources.values().iterator();
				while (it.hasNext()) {
					List<ZalmerioDataSource> dataSources = it.next();
					for (int i = 0; i < dataSources.size(); i++) {
						ZalmerioDataSource zalmerioDataSource = dataSources.get(i);
						result.addDataSource(zalmerioDataSource, true);
					}
				}
			}
			if (requiredSources != null && requiredSources.size() > 0) { 
				Iterator<List<ZalmerioDataSource>> it = requiredSources.values().iterator();
				while (it.hasNext()) {
					List<ZalmerioDataSource> dataSources = it.next();
					for (int i = 0; i < dataSources.size(); i++) {
						ZalmerioDataSource zalmerioDataSource = dataSources.get(i);
						result.addDataSource(zalmerioDataSource, false);
					}
				}
			}
		}
		catch(CloneNotSupportedException e) {
			log.error("Failed to clone ZalmerioDataSources", e);
		}
		return result;
	}

	/**
	 * Returns the distinct log type names joined by commas in unspecified HashSet order, or ""
	 * when none are found.
	 */
	public String getLogTypes() {
		Set<String> logTypesSet = new HashSet<String>();
		if (optionalSources != null && optionalSources.size() > 0) {
			addLogTypes(logTypesSet, optionalSources);
		}
		if (requiredSources != null && requiredSources.size() > 0) {
			addLogTypes(logTypesSet, requiredSources);
		}
		if (!logTypesSet.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			Iterator<String> it = logTypesSet.iterator();
			while (it.hasNext()) {
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append(it.next());
			}
			return builder.toString();
		}
		return "";
	}
	
	protected void addLogTypes(Set<String> logTypesSet, HashMap<String, List<ZalmerioDataSource>> sources) {
		Iterator<List<ZalmerioDataSource>> it=sources.values().iterator();
		while (it.hasNext()) {
			List<ZalmerioDataSource> dataSources = it.next();
			for (int i = 0; i < dataSources.size(); i++) {
				ZalmerioDataSource zalmerioDataSource = dataSources.get(i);
				String sourceType = zalmerioDataSource.getSourceType();			
				// Only untyped sources and sources typed "logtype" (any case) contribute; every
				// other type is skipped.
				if (sourceType == null || sourceType.length() == 0 || sourceType.equalsIgnoreCase("logtype")) {
					String sourceName = zalmerioDataSource.getSourceName();	
					if (sourceName != null && sourceName.length() > 0) {
						sourceName = sourceName.toLowerCase().trim();					
						// Names are lower-cased and trimmed first, so for an untyped source
						// "LogType.Access, Error" becomes "logtype.access, error". The prefix is
						// then stripped to give "access, error", which splits into "access" and
						// "error". For type "logtype" the name is used without stripping a prefix.
						if (sourceType == null || sourceType.length() == 0) {
							// if the sourceType of datasource is "" that this datasource can be logtype or folder or other 
							// a log type name without an explicit type is expected to begin with "logtype."
							if (!sourceName.startsWith("logtype.")) {
								continue;
							}
							sourceName = sourceName.substring("logtype.".length());
						}
					}	
					if (sourceName == null) {
						continue;
					}
					// One source may list several types separated by commas; each piece is trimmed
					// before it goes into the set.
					String[] names = sourceName.split(",");
					for (int j = 0; j < names.length; j++) {
						String name = names[j].trim();
						logTypesSet.add(name);
					}
				}
			}
		}
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller alter this object's state.
	 */
	public HashMap<String, List<ZalmerioDataSource>> getRequiredSources() {
		return requiredSources;
	}
}

/*
 * Holds data sources in two maps, required and optional, each grouping sources by source type.
 * Sources arrive through the add methods, from XML DataSource elements (always as required), or by
 * merge, which clones this object and appends another's lists. Required sources alone drive the
 * search-query rewrite, the key, XML output and JSON output, while getLogTypes reads both maps.
 * Clone and merge build new maps and lists but reuse the same ZalmerioDataSource objects, so a
 * change to one source is seen through every copy.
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
	 * Lists keep insertion order and allow duplicates; only isEmpty, clone, merge and getLogTypes
	 * read the optional map.
	 */
	protected HashMap<String, List<ZalmerioDataSource>> optionalSources = new HashMap<String, List<ZalmerioDataSource>>();

	protected HashMap<String, List<ZalmerioDataSource>> requiredSources = new HashMap<String, List<ZalmerioDataSource>>();

	public static final String ZALMERIO_DATA_SOURCES_TAG = "DataSources";

	protected static final Logger log = Logger
			.getLogger(ZalmerioDataSources.class);

	/**
	 * A type mapped to an empty list, as addDataSources can create, still makes this return false.
	 */
	public boolean isEmpty() {
		return (optionalSources == null || optionalSources.isEmpty())
				&& (requiredSources == null || requiredSources.isEmpty());
	}

	/**
	 * Null sources are skipped; a null source type is stored as a null HashMap key.
	 */
	public void addDataSource(ZalmerioDataSource zalmerioDataSource, boolean optional) {
		if (zalmerioDataSource != null) {
			HashMap<String, List<ZalmerioDataSource>> sourcesMap = optional ? optionalSources
					: requiredSources;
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
	 * A non-null but empty list still creates an entry for sourceType.
	 */
	public void addDataSources(String sourceType,
			List<ZalmerioDataSource> zalmerioDataSources, boolean optional) {
		if (zalmerioDataSources != null) {
			HashMap<String, List<ZalmerioDataSource>> sourcesMap = optional ? optionalSources
					: requiredSources;
			List<ZalmerioDataSource> dataSourcesList = sourcesMap.get(sourceType);
			if (dataSourcesList == null) {
				dataSourcesList = new ArrayList<ZalmerioDataSource>();
				sourcesMap.put(sourceType, dataSourcesList);
			}
			dataSourcesList.addAll(zalmerioDataSources);
		}
	}

	/**
	 * Inserts " in " clauses for required sources before the first "|" and moves "not in" parts to
	 * the end. Example: "error | count" with type "host" holding a and b gives "error  in host.a
	 * in host.b| count". Typed sources become "type.name"; untyped names are split at "not in", so
	 * "x not in y" with query "err" gives "err in x  not in y". The query is returned unchanged
	 * when there are no required sources.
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
			// Lower case is used only to find " not in"; the substrings keep the original case.
			String simplePartLower = simplePart.toLowerCase();
			int notInSimpleIndex = simplePartLower.indexOf(" not in");
			StringBuffer notQuerySb = new StringBuffer();
			// The index must be above 0, so a query starting with " not in" is not split.
			if (notInSimpleIndex > 0) {
				String notInQuery = simplePart.substring(notInSimpleIndex);
				simplePart = simplePart.substring(0, notInSimpleIndex);
				notQuerySb.append(notInQuery);
			}
			StringBuffer querySb = new StringBuffer(simplePart);
			Iterator<Map.Entry<String, List<ZalmerioDataSource>>> it = requiredSources
					.entrySet().iterator();
			while (it.hasNext()) {
				StringBuffer typeSb = new StringBuffer();
				StringBuffer notTypeSb = new StringBuffer();
				Map.Entry<String, List<ZalmerioDataSource>> entry = it.next();
				String type = entry.getKey();
				List<ZalmerioDataSource> dataSources = entry.getValue();
				for (int i = 0; i < dataSources.size(); i++) {
					ZalmerioDataSource zalmerioDataSource = dataSources.get(i);
					// Sources with a null or empty name add nothing to the query.
					if (zalmerioDataSource.getSourceName() != null
							&& zalmerioDataSource.getSourceName().length() != 0) {
						if (type != null && !type.equals("")) {
							addInToBuffer(typeSb, true);
							typeSb.append(type + "."
									+ zalmerioDataSource.getSourceName());
						} else {
							int dsNotInSimpleIndex = zalmerioDataSource
									.getSourceName().toLowerCase()
									.indexOf("not in");
							if (dsNotInSimpleIndex >= 0) {
								if (dsNotInSimpleIndex > 0) {
									String inQuery = zalmerioDataSource
											.getSourceName()
											.substring(0, dsNotInSimpleIndex)
											.trim();
									if(inQuery.length()>0) {
										addInToBuffer(typeSb, true);
										typeSb.append(inQuery);
									}
									
								}
								String notInQuery = zalmerioDataSource
										.getSourceName().substring(
												dsNotInSimpleIndex);
								if(notInQuery.length()>0) {
									if(!notTypeSb.isEmpty()) {
										notTypeSb.append(" ");
									}
									notTypeSb.append(notInQuery);
								}
							} else {
								addInToBuffer(typeSb, true);
								typeSb.append(zalmerioDataSource.getSourceName());
							}
						}
					}
				}

				// One " in " clause per source type; entries inside it are joined by
				// addInToBuffer.
				if (typeSb.length() > 0) {
					querySb.append(" in " + typeSb);
				}
				
				if (!notTypeSb.isEmpty()) {
					notQuerySb.append(" ");
					notQuerySb.append(notTypeSb);
				}
			}

			if (!notQuerySb.isEmpty()) {
				querySb.append(" ");
				querySb.append(notQuerySb);
			}

			// This is false only when the simple part was empty and no clause was added, leaving
			// the original query in place.
			if (querySb.length() > 0) {
				searchQuery = querySb + complexPart;
			}
		}
		return searchQuery;
	}

	/**
	 * With ifNotEmpty true, as every caller passes, " in " goes between entries but never before
	 * the first one.
	 */
	private void addInToBuffer(StringBuffer sb, boolean ifNotEmpty) {
		if (!ifNotEmpty || !sb.isEmpty()) {
			sb.append(" in ");
		}
	}

	/**
	 * Flattens all required sources, sorts them by their natural order so the result does not
	 * depend on HashMap or insertion order, and concatenates their keys without a separator; null
	 * when there are no required sources.
	 */
	public String getKey() {
		if (requiredSources != null && requiredSources.size() > 0) {
			List<ZalmerioDataSource> requiredSourcesList = new ArrayList<ZalmerioDataSource>();
			Iterator<List<ZalmerioDataSource>> it = requiredSources.values()
					.iterator();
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

	/**
	 * Each DataSource child is appended as required; existing sources are kept, not replaced.
	 */
	public void setConfiguration(Element elem) {

		List list = XMLUtil.getChildsElementsByTagName(elem, "DataSource");
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				ZalmerioDataSource zalmerioDataSource = new ZalmerioDataSource();
				zalmerioDataSource.setConfiguration(e);
				addDataSource(zalmerioDataSource, false);
			}
		}
	}

	/**
	 * Only required sources are written, in HashMap iteration order; children for which the source
	 * returns null are skipped.
	 */
	public Element getConfiguration(Document doc) {

		Element elem = doc.createElement(ZALMERIO_DATA_SOURCES_TAG);

		if (requiredSources != null && requiredSources.size() > 0) {

			Iterator<List<ZalmerioDataSource>> it = requiredSources.values()
					.iterator();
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
	 * The "required" array is always present, empty when there are no required sources.
	 */
	public JSONObject toJsonObject() {
		JSONObject jsonObj = new JSONObject();
		JSONArray jsonArr = new JSONArray();

		if (requiredSources != null && requiredSources.size() > 0) {

			Iterator<List<ZalmerioDataSource>> it = requiredSources.values()
					.iterator();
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

	/**
	 * Returns a new object; this one keeps its own maps and lists. Sources with the same type are
	 * appended with no duplicate check, and a null argument yields a plain copy.
	 */
	public ZalmerioDataSources merge(ZalmerioDataSources zalmerioDataSources) {
		ZalmerioDataSources result = (ZalmerioDataSources) clone();
		if (zalmerioDataSources != null) {

			// This local shadows the field and reads the argument's map, not this object's.
			HashMap<String, List<ZalmerioDataSource>> optionalSources = zalmerioDataSources.optionalSources;
			if (optionalSources != null && optionalSources.size() > 0) {
				Iterator<Map.Entry<String, List<ZalmerioDataSource>>> it = optionalSources
						.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, List<ZalmerioDataSource>> entry = it.next();
					String sourceType = entry.getKey();
					List<ZalmerioDataSource> dataSourcesList = entry.getValue();
					if (dataSourcesList != null && dataSourcesList.size() > 0) {
						result.addDataSources(sourceType, dataSourcesList, true);
					}
				}
			}

			HashMap<String, List<ZalmerioDataSource>> requiredSources = zalmerioDataSources.requiredSources;
			if (requiredSources != null && requiredSources.size() > 0) {
				Iterator<Map.Entry<String, List<ZalmerioDataSource>>> it = requiredSources
						.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, List<ZalmerioDataSource>> entry = it.next();
					String sourceType = entry.getKey();
					List<ZalmerioDataSource> dataSourcesList = entry.getValue();
					if (dataSourcesList != null && dataSourcesList.size() > 0) {
						result.addDataSources(sourceType, dataSourcesList,
								false);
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
			result = (ZalmerioDataSources) super.clone();
			result.optionalSources = new HashMap<String, List<ZalmerioDataSource>>();
			result.requiredSources = new HashMap<String, List<ZalmerioDataSource>>();
			Iterator<List<ZalmerioDataSource>> it;
			if (optionalSources != null && optionalSources.size() > 0) {
				it = optionalSources.values().iterator();
				while (it.hasNext()) {
					List<ZalmerioDataSource> dataSources = it.next();
					for (int i = 0; i < dataSources.size(); i++) {
						ZalmerioDataSource zalmerioDataSource = dataSources.get(i);
						result.addDataSource(zalmerioDataSource, true);
					}
				}
			}

			if (requiredSources != null && requiredSources.size() > 0) {
				it = requiredSources.values().iterator();
				while (it.hasNext()) {
					List<ZalmerioDataSource> dataSources = it.next();
					for (int i = 0; i < dataSources.size(); i++) {
						ZalmerioDataSource zalmerioDataSource = dataSources.get(i);
						result.addDataSource(zalmerioDataSource, false);
					}
				}
			}

		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone ZalmerioDataSources", e);
		}
		return result;
	}

	/**
	 * Joins distinct log types with commas in HashSet order, which is not defined; returns "" when
	 * none are found.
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

	/**
	 * Only sources with an empty type or type "logtype" (any case) count. Names are lower-cased,
	 * trimmed and split on commas: type "logtype" with "Win, Linux" adds "win" and "linux". With
	 * an empty type the name must start with "logtype.", so "LogType.iis" adds "iis" and "iis"
	 * alone is skipped.
	 */
	protected void addLogTypes(Set<String> logTypesSet,
			HashMap<String, List<ZalmerioDataSource>> sources) {

		Iterator<List<ZalmerioDataSource>> it;
		it = sources.values().iterator();
		while (it.hasNext()) {
			List<ZalmerioDataSource> dataSources = it.next();
			for (int i = 0; i < dataSources.size(); i++) {
				ZalmerioDataSource zalmerioDataSource = dataSources.get(i);

				String sourceType = zalmerioDataSource.getSourceType();
				if (sourceType == null || sourceType.length() == 0
						|| sourceType.equalsIgnoreCase("logtype")) {

					String sourceName = zalmerioDataSource.getSourceName();
					if (sourceName != null && sourceName.length() > 0) {
						sourceName = sourceName.toLowerCase().trim();
						if (sourceType == null || sourceType.length() == 0) {
							if (!sourceName.startsWith("logtype.")) {
								continue;
							}
							sourceName = sourceName.substring("logtype."
									.length());
						}
					}

					// A null name under type "logtype" is skipped here, since only the untyped
					// branch reaches the continue above.
					if (sourceName == null) {
						continue;
					}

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
	 * Returns the live map, so changes made through it alter this object.
	 */
	public HashMap<String, List<ZalmerioDataSource>> getRequiredSources () {
		return requiredSources;
	}
}

/*
 * Holds a named set of statistics results: one result per time frame type, plus nested dimension
 * result sets keyed by id. It moves these between memory and XML files under a base directory.
 * setConfiguration reads the time frame results fully but only the id, name and type of each
 * dimension, and it clears dimsUpdated; updateDimsMap later fills those shells from dims/<id>.xml
 * and sets the flag. save writes statistics.xml with the totals, then asks each dimension set to
 * write itself under dims. mergeResults and mergeDimsStatResults combine two sets key by key,
 * merging entries found on both sides and keeping the rest.
 */
package zalmerio.eye.site.statistics.result;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.site.statistics.admin.StatisticsComputationQuery;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class StatisticsResults implements Cloneable
{
	public static final String STATISTICS_RESULTS_TAG = "StatisticsResults";
	public static final String RESULTS_TAG = "Results";
	public static final String STAT_DIMS_TAG = "StatDims";
	public static final String BASE_DIR = "base";
	public static final String OVER_TIME_DIR = "overtime";
	public static final String DIMS_DIR = "dims";

	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String TYPE_ATT = "type";

	protected Logger log = Logger.getLogger(getClass());

	protected String id;
	protected String type;
	protected String name;
	/**
	 * Time frame results keyed by the string form of each result's time frame type, so adding a
	 * second result of the same type replaces the first.
	 */
	protected HashMap members = new HashMap();
	/**
	 * Dimension result sets keyed by id; after setConfiguration these hold only id, name and type
	 * until updateDimsMap loads the rest.
	 */
	protected HashMap dimsStatResults = new HashMap();
	/**
	 * False while the dimension entries are shells read by setConfiguration; updateDimsMap loads
	 * files only while this is false and then sets it true.
	 */
	protected boolean dimsUpdated = true;
	/**
	 * When set, this is the base directory, and the execution manager is not asked.
	 */
	protected File baseFile;

	public StatisticsResults()
	{
	}
	
	/**
	 * A null query leaves id, name and type null.
	 */
	public StatisticsResults(StatisticsComputationQuery info)
	{
		if (info != null)
		{
			setId(info.getId());
			setName(info.getName());
			setType(info.getType());
		}
	}
	
	/**
	 * Returns a clone with resultsToMerge folded in: a time frame result or dimension set found on
	 * both sides is merged, and one found only in resultsToMerge is added as it is.
	 */
	public StatisticsResults mergeResults(StatisticsResults resultsToMerge)
	{
		// super.clone copies field references, so the clone shares the members and dimsStatResults
		// maps with this object, and the additions below show up in both.
		StatisticsResults statResults = (StatisticsResults) clone();
		Iterator it = resultsToMerge.getMembers().keySet().iterator();
		while (it.hasNext())
		{
			String key = (String) it.next();
			StatisticsResult statResultToMerge = resultsToMerge.getResultByKey(key);
			StatisticsResult statResult = statResults.getResultByKey(key);
			if (statResult != null)
				statResult = statResult.merge(statResultToMerge);
			else
				statResult = statResultToMerge;
			statResults.addStatisticsResult(statResult);
		}
		it = resultsToMerge.getDimsStatResults().keySet().iterator();
		while (it.hasNext())
		{
			String id = (String) it.next();
			StatisticsResults dimsResultsToMerge = (StatisticsResults) resultsToMerge.getDimStatResults(id);
			// getDimStatResults falls back to loading dims/<id> from disk when the id is not in
			// the map, so a miss still yields an object.
			StatisticsResults dimsResults = (StatisticsResults) statResults.getDimStatResults(id);
			if (dimsResults != null)
				dimsResults = dimsResults.mergeResults(dimsResultsToMerge);
			else
				dimsResults = dimsResultsToMerge;
			statResults.addDimStatisticsResults(dimsResults);
		}
		return statResults;
	}

	public void addStatisticsResult(StatisticsResult result)
	{
		members.put(String.valueOf(result.getTimeFrameType()), result);
		// The result is told which set owns it.
		result.setParent(this);
	}
	
	public StatisticsResult getResultByKey(String key)
	{
		return (StatisticsResult) members.get(key);
	}

	public void addDimStatisticsResults(StatisticsResults dimStatResults)
	{
		dimsStatResults.put(dimStatResults.getId(), dimStatResults);
	}

	/**
	 * Returns the in-memory dimension set for id, or a new one loaded from the dims/<id>
	 * directory; a loaded set is not put into the map, so each miss loads again.
	 */
	public StatisticsDimResults getDimStatResults(String id)
	{
		StatisticsDimResults dimResults = (StatisticsDimResults) dimsStatResults.get(id);
		if (dimResults == null)
			dimResults = getDimStatResultsFromFile(id);
		return dimResults;
	}

	/**
	 * A failed clone is logged and null is returned.
	 */
	public Object clone()
	{
		StatisticsResults result = null;
		try
		{
			result = (StatisticsResults) super.clone();
		}
		catch (Exception e)
		{
			log.error("Failed to clone statistics computation results", e);
		}
		return result;
	}

	/**
	 * Reads only id, name and type; an attribute missing from elem gives null.
	 */
	public void setBasicConfiguration(Element elem)
	{
		setId(XMLUtil.getAttribute(elem, ID_ATT, (String) null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, (String) null));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, (String) null));
	}
	
	public void setConfiguration(Element elem)
	{
		setBasicConfiguration(elem);
		// Results read here are added without clearing members first, so a key not present in elem
		// keeps its old result.
		Element resultsElement = XMLUtil.getFirstElementByTagName(elem, RESULTS_TAG);
		if (resultsElement != null)
		{
			List list = XMLUtil.getChildsElementsByTagName(resultsElement,
					"StatisticsResult");
			if (list != null)
			{
				for (int i = 0; i < list.size(); i++)
				{
					Element e = (Element) list.get(i);
					StatisticsResult statCompResult = (StatisticsResult) Configurator.createInstance(e);
					if (statCompResult != null)
					{
						statCompResult.setConfiguration(e);
						addStatisticsResult(statCompResult);
					}
				}
			}
		}
		// Dimension entries are rebuilt from scratch and get only their basic attributes here;
		// their full data lives in separate files.
		dimsStatResults.clear();
		Element dimsElement = XMLUtil.getElementByTagName(elem, STAT_DIMS_TAG);
		if (dimsElement != null)
		{
			List list = XMLUtil.getChildsElementsByTagName(dimsElement, STATISTICS_RESULTS_TAG);
			if (list != null)
			{
				for (int i = 0; (list != null) && (i < list.size()); i++)
				{
					Element e = (Element) list.get(i);
					StatisticsDimResults statDimsResult = (StatisticsDimResults) Configurator.createInstance(e);
					statDimsResult.setBasicConfiguration(e);
					dimsStatResults.put(statDimsResult.getId(), statDimsResult);
				}
			}
		}
		// Marks the dimension entries as not yet loaded, for updateDimsMap.
		dimsUpdated = false;
	}
	
	public void loadExtraData(File baseDir)
	{
	}
	
	public void save()
	{
		saveTotals();
		saveAggDimsResults();
	}

	public void saveTotals()
	{
		// Writes getConfiguration's element as statistics.xml in the base directory; any exception
		// is logged and not rethrown.
		try
		{
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			File f = getBaseDirectory();
			if (!f.exists())
			{
				// A failed mkdirs is logged, but the save is still attempted, and its failure is
				// caught below.
				if (!f.mkdirs())
				{
					log.error("Failed to save statistics for " + id);
				}
			}
			XMLUtil
				.saveXml(doc, new File(f, "statistics.xml"));
		}
		catch (Exception e)
		{
			log.error("Failed to save statistics for " + id, e);
		}
	}

	protected void saveAggDimsResults()
	{
		File baseDir = getBaseDirectory();
		File dimsDir = new File(baseDir, DIMS_DIR);
		if (!dimsDir.exists())
		{
			if (!dimsDir.mkdirs())
			{
				log.error("Failed to save statistics totals for " + getName());
			}
		}
		// Each dimension set writes itself into the dims directory; an exception from one is
		// logged and the loop goes on to the next.
		Iterator it = dimsStatResults.values().iterator();
		StatisticsDimResults statDimsResult = null;
		while (it.hasNext())
		{
			try
			{
				statDimsResult = (StatisticsDimResults) it.next();
				statDimsResult.writeToFile(dimsDir);
			}
			catch (Exception e)
			{
				log.error("Failed to save statistics totals for " + getName(), e);
			}
		}
	}

	/**
	 * Parses dims/<id>.xml into a new instance of the class Configurator picks for the root
	 * element. When the file is missing or has no root element, the in-memory entry for id is
	 * returned instead, and that entry may be null.
	 */
	public StatisticsDimResults getDimStatResultsFromXML(String id)
	{
		File baseDir = getBaseDirectory();
		File dimsDir = new File(baseDir, DIMS_DIR);
		String fileName = id + ".xml";
		File f = new File(dimsDir, fileName);
		StatisticsDimResults dimResults = (StatisticsDimResults) dimsStatResults.get(id);
		if (f.exists())
		{
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			Element e = doc == null ? null : doc.getDocumentElement();
			if (e != null)
			{
				StatisticsDimResults results = (StatisticsDimResults) Configurator.createInstance(e);
				results.setConfiguration(e);
				return results;
			}
			else
				return dimResults;
		}
		else
			return dimResults;
	}

	/**
	 * Unlike getDimStatResultsFromXML, this reads from a dims/<id> directory and returns a new
	 * StatisticsDimResults carrying the given id.
	 */
	public StatisticsDimResults getDimStatResultsFromFile(String id)
	{
		File baseDir = getBaseDirectory();
		File dimsDir = new File(baseDir, DIMS_DIR);
		File dimDir = new File(dimsDir, id);
		StatisticsDimResults dimResults = new StatisticsDimResults();
		dimResults.loadFromFile(dimDir);
		dimResults.setId(id);
		return dimResults;
	}
	
	/**
	 * Fills the shell dimension entries from dims/<id>.xml; a missing file leaves the entry
	 * unchanged, and a parse failure is logged and skipped. The flag is set afterwards, so later
	 * calls do nothing until setConfiguration clears it again.
	 */
	protected void updateDimsMap()
	{
		if ((dimsStatResults == null) || (dimsStatResults.isEmpty()))
			return;
		if (dimsUpdated)
			return;
		File baseDir = getBaseDirectory();
		File dimsDir = new File(baseDir, DIMS_DIR);
		Iterator it = dimsStatResults.values().iterator();
		StatisticsResults result = null;
		while (it.hasNext())
		{
			result = (StatisticsResults) it.next();
			String fileName = result.getId() + ".xml";
			File f = new File(dimsDir, fileName);
			if (f.exists())
			{
				try
				{
					Document doc = XMLUtil.parseXML(f.getAbsolutePath());
					Element e = doc == null ? null : doc.getDocumentElement();
					if (e != null)
						result.setConfiguration(e);
				}
				catch (Exception e)
				{
					log.error("Failed to load file for result " + result.getId());
				}
			}
		}
		dimsUpdated = true;
	}
	
	public Element getBasicConfiguration(Document doc)
	{
		// Writes id, name and type only when they are non-null, so setBasicConfiguration reads
		// absent ones back as null.
		Element elem = doc.createElement(getTagName());
		updateElementWithClassKey(elem);
		if (id != null)
			elem.setAttribute(ID_ATT, id);
		if (name != null)
			elem.setAttribute(NAME_ATT, name);
		if (type != null)
			elem.setAttribute(TYPE_ATT, type);
		return elem;
	}

	/**
	 * Subclasses can override this and updateElementWithClassKey to change the element name and
	 * the recorded class.
	 */
	protected String getTagName()
	{
		return STATISTICS_RESULTS_TAG;
	}

	protected void updateElementWithClassKey(Element elem)
	{
		// The class name is fixed here, so a subclass that does not override this method is
		// recorded as StatisticsResults.
		elem.setAttribute("classKey", "zalmerio.eye.site.statistics.result.StatisticsResults");
	}

	/**
	 * The basic attributes, time frame results and the basic attributes of each dimension are
	 * written here; full dimension results are saved to their own files.
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = getBasicConfiguration(doc);
		if ((members != null) && (members.size() > 0))
		{
			Element resultsElement = doc.createElement(RESULTS_TAG);
			// Element order follows HashMap iteration, not time frame order.
			Iterator it = members.values().iterator();
			while (it.hasNext())
			{
				StatisticsResult statCompResult = (StatisticsResult) it.next();
				Element e = statCompResult.getConfiguration(doc);
				if (e != null)
					resultsElement.appendChild(e);
			}
			elem.appendChild(resultsElement);
		}
		if ((dimsStatResults != null) && (dimsStatResults.size() > 0))
		{
			Element dimsElement = doc.createElement(STAT_DIMS_TAG);
			Iterator it = dimsStatResults.values().iterator();
			while (it.hasNext())
				dimsElement.appendChild(((StatisticsResults) it.next()).getBasicConfiguration(doc));
			elem.appendChild(dimsElement);
		}
		return elem;
	}

	/**
	 * Replaces the dimension map with a merge of this object's dimension sets and those of
	 * baseResults. For example, with ids a and b here and b and c in baseResults, the new map
	 * holds a unchanged, b merged through mergeResults, and c taken from baseResults.
	 */
	public void mergeDimsStatResults(StatisticsResults baseResults)
	{
		// Copying the map first keeps the loops below unaffected by later structural changes to
		// the map of baseResults.
		HashMap baseResultsMap = (HashMap) baseResults.getDimsStatResults().clone();
		// Loads the full data of shell entries first, so merging is not done on id-only shells.
		updateDimsMap();
		Iterator it = dimsStatResults.keySet().iterator();
		String id = null;
		HashMap newMap = new HashMap();
		StatisticsResults dimsResults, baseDimsResults;
		while (it.hasNext())
		{
			id = (String) it.next();
			dimsResults = (StatisticsResults) dimsStatResults.get(id);
			baseDimsResults = (StatisticsResults) baseResultsMap.get(id);
			if (baseDimsResults != null)
				dimsResults = dimsResults.mergeResults(baseDimsResults);
			newMap.put(id, dimsResults);
		}
		Map.Entry entry;
		it = baseResultsMap.entrySet().iterator();
		while (it.hasNext())
		{
			entry = (Map.Entry) it.next();
			id = (String) entry.getKey();
			if (dimsStatResults.containsKey(id))
				continue;
			baseDimsResults = (StatisticsResults) entry.getValue();
			newMap.put(id, baseDimsResults);
		}
		// The finished map is swapped in under this object's lock; building it above is not
		// locked.
		synchronized (this)
		{
			dimsStatResults = newMap;
		}
	}

	/**
	 * Returns a snapshot array in map iteration order; later additions do not change it.
	 */
	public StatisticsResult[] getAllStatisticsResults()
	{
		List list = new ArrayList(members.values());
		return (StatisticsResult[]) list.toArray(new StatisticsResult[list
			.size()]);
	}

	public void updateStatistics()
	{
	}
	
	/**
	 * Uses baseFile when it is set; otherwise asks the execution manager for the directory of this
	 * type and id and appends the base subdirectory. A null answer from the manager is returned as
	 * null.
	 */
	public File getBaseDirectory()
	{
		File baseDir = null;
		if (getBaseFile() != null)
			baseDir = getBaseFile();
		else
		{
			ComputationExecutionQuery query = new ComputationExecutionQuery(
				2, getType(), getId(), null);
			baseDir = ComputationExecutionManager.getInstance().getBaseDir(query);
			if (baseDir != null)
				baseDir = new File(baseDir, BASE_DIR);
		}
		return baseDir;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public HashMap getMembers()
	{
		return members;
	}

	public void setMembers(HashMap members)
	{
		this.members = members;
	}

	public HashMap getDimsStatResults()
	{
		return dimsStatResults;
	}

	public void setDimsStatResults(HashMap dimsStatResults)
	{
		this.dimsStatResults = dimsStatResults;
	}

	public File getBaseFile()
	{
		return baseFile;
	}

	public void setBaseFile(File baseFile)
	{
		this.baseFile = baseFile;
	}
	
}

/*
 * Holds the search engine's settings, reads them from an XML element and writes them back, and
 * chooses the directory where an index for a given id should live. setConfiguration fills the
 * fields from attributes and child elements (alternate indexing paths, search context, filter
 * collections, views), getConfiguration builds the matching element, and merge overlays the
 * non-empty values of another instance. getIndexDirectory defers to the data store when it is
 * enabled. Otherwise it looks for an existing directory named by the id under the main path and
 * then under the alternates, and when creating it may move to the root with the most room under
 * its disk threshold. Special characters are kept both as a string and as a boolean table indexed
 * by char code, and the table is rebuilt each time a non-null string is set.
 */
package zalmerio.eye.data.index;

import com.zalmerio.logcollection.util.constants.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.SimpleFilterIndexing;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.ui.views.SearchViewsConfiguration;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.ui.FixedIntervalsMenu;

/**
 * <b>Introduction</b>: <br>
 *         Configuration for Search Engine (indexing, searching).
 */

public class SearchEngineConfiguration implements Cloneable
{
    static Logger log = Logger.getLogger(SearchEngineConfiguration.class);
    public static final String SEARCH_ENGINE_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/searchEngine.xml";

    /**
     * Name of the root element that getConfiguration creates; setConfiguration does not check the
     * tag name of the element it is given.
     */
    public static final String SEARCH_ENGINE_CONFIGURATION_TAG = "SearchEngineConfiguration";
    public static final String RESULTS_PER_PAGE_ATT = "resultsPerPage";
    public static final String MIN_DELTA_TO_INDEX_ATT = "minDelta";
    public static final String INDEXING_JOB_ID_ATT = "indexingJobId";
    public static final String INCREMENTAL_INDEXING_JOB_ID_ATT = "incrementalIndexingJobId";
    public static final String DEFAULT_INDEX_ADAPTER_ATT = "defaultIndexAdapter";
    public static final String DEFAULT_SEARCH_ADAPTER_ATT = "defaultSearchAdapter";
    public static final String INDEX_NUMBERS_ATT = "indexNumbers";
    public static final String INDEX_SPECIAL_CHARS_ATT = "indexSpecialChars";
    public static final String INDEX_IGNORE_DATES_ATT = "indexIgnoreDates";
    public static final String INDEX_PATH_ATT = "indexPath";
    public static final String DISK_SPACE_THRESHOLD_ATT = "diskSpaceThreshold";
    public static final String DISK_SPACE_THRESHOLD_PERCENT_ATT = "diskSpaceThresholdPercent";
    public static final String ALTERNATE_INDEX_PATHS_TAG = "AlternateIndexPaths";
    public static final String SEARCH_STRINGS_MAPPING_TAG = "SearchStringsMapping";
    public static final String SEARCH_STRING_MAPPING_TAG = "SearchStringMapping";

    public static final String SEARCH_STRING_FROM_ATT = "from";
    public static final String SEARCH_STRING_TO_ATT = "to";

    public static final int DEFAULT_MIN_DELTA_TO_INDEX = 1000000;
    public static final int DEFAULT_RESULTS_PER_PAGE = 5;

    /**
     * getConfiguration leaves the percent attribute out when it equals this value, and
     * setConfiguration restores this value when the attribute is absent, so the default survives a
     * save and reload.
     */
    public static final double DEFAULT_DISK_SPACE_THRESHOLD_PERCENT = 80;

    public static final String SEARCH_CONTEXT_TAG = "SearchContext";

    public static final String SEARCH_VIEWS_TAG = "SearchViews";

    /**
     * Compared with equals against FilterCollection names in setConfiguration, so a configured
     * rule must use this exact spelling to be picked up.
     */
    public static final String DEFAULT_DISPLAY_TIME_RULE_NAME = "default dispaly time rule";

    protected String indexingJobId;
    protected String incrementalIndexingJobId;

    /**
     * -1 marks the limit as unset; merge copies another instance's limit only when it differs from
     * -1.
     */
    protected double cpuLimit = -1;

    protected int resultsPerPage = DEFAULT_RESULTS_PER_PAGE;
    protected int minDeltaToIndex = DEFAULT_MIN_DELTA_TO_INDEX;

    /**
     * Fallback adapter ids, also used as the defaults when setConfiguration finds no adapter
     * attribute.
     */
    protected String defaultIndexId = "DefaultIndexAdapter";
    protected String defaultSearchId = "DefaultSearchAdapter";

    protected boolean indexNumbers = false;

    protected String indexSpecialChars;
    /**
     * Lookup table indexed by char code whose length is the highest configured char plus one; it
     * stays null until a non-null special-chars string has been set.
     */
    protected boolean[] specialCharsArray = null;

    protected boolean ignoreDates = false;

    /**
     * Maps a search string to its replacement; keys and values are Strings, and a key with no
     * entry maps to itself in getMappedSearchString.
     */
    protected HashMap searchStringsMapping = new HashMap();

    /**
     * Null or empty means Configuration.ZALMERIO_INDEXING_PATH is used as the main root.
     */
    protected String indexPath = null;

    /**
     * -1 means no threshold is set; with zero or less, getIndexDirectory never balances across
     * roots.
     */
    protected long diskSpaceThreshold = -1;
    /**
     * Unit code handed to ZalmerioUtil.getSizeInBytes together with the threshold; codes 0 and 1
     * are saved without a suffix.
     */
    protected int diskSpaceThresholdUnit = 1;
    protected double diskSpaceThresholdPercent = DEFAULT_DISK_SPACE_THRESHOLD_PERCENT;

    /**
     * Holds IndexingPath objects, each with its own path and disk threshold.
     */
    protected List alternateIndexPaths = new ArrayList();

    protected SearchContext defaultSearchContext = new SearchContext();

    protected FilterCollection defaultDisplayTimeRule = null;

    protected SearchViewsConfiguration viewsConfiguration = new SearchViewsConfiguration();
    
    /**
     * @return the data store index directory when the data store is enabled, otherwise an existing
     *         index path for the id, or the main (or least loaded) indexing path
     */
    public String getIndexDirectory(boolean create, String id)
    {
        // The data store takes precedence over id, create and every path setting.
        boolean useDataStore = ZalmerioDataStoreManager.getInstance().isEnabled();

        if(useDataStore)
        {
            return ZalmerioDataStoreManager.getInstance().getZalmerioLogIndexDirectory(id);
        }
        else
        {
            String path = null;

            // getExistingIndexPath returns the main path when no alternates are configured, even
            // if no directory for the id exists there, so in that case the main path comes back at
            // once.
            if((id != null) && (id.length() > 0))
            {
                path = getExistingIndexPath(id);
                if((path != null) && (path.length() > 0))
                    return path;
            }

            // Reached when the id is empty or no root holds a directory for it.
            if((path == null) || (path.length() == 0))
                path = getMainIndexingPath();

            // Plain lookups skip the disk usage check; only creation may be redirected to another
            // root.
            if((!create))
                return path;

            long threshold = getDiskSpaceThresholdInBytes();
            if(threshold > 0)
            {
                // For example, with a 10 GB threshold at 80 percent, the main path counts as full
                // once its size passes 8 GB, and getBestPath then picks the root with the most
                // headroom.
                if(diskSpaceThresholdExceeded(path, threshold, getDiskSpaceThresholdPercent()))
                    return getBestPath();
                else
                    return path;
            }
            else
                return path;
        }
    }

    /**
     * @return the configured index path, or the default indexing path when none is configured
     */
    public String getMainIndexingPath()
    {
        String path = getIndexPath();

        if((path == null) || (path.length() == 0))
            path = Configuration.ZALMERIO_INDEXING_PATH;
        return path;
    }

    /**
     * Searches the main root and then each alternate in list order for a subdirectory named by the
     * id, and returns the first root that has one, or null when none does.
     */
    protected String getExistingIndexPath(String id)
    {
        String existingPath = null;

        String path = getIndexPath();

        if((path == null) || (path.length() == 0))
            path = Configuration.ZALMERIO_INDEXING_PATH;

        File file = new File(path, id);

        List alternatePaths = getAlternateIndexPaths();
        // With no alternates there is nowhere else to look, so the main path is returned whether
        // or not the id directory exists.
        if((alternatePaths == null) || (alternatePaths.size() == 0) || file.exists())
        {
            existingPath = path;
            return existingPath;
        }

        for(int i = 0; i < alternatePaths.size(); i++)
        {
            IndexingPath indexingPath = (IndexingPath)alternatePaths.get(i);
            path = indexingPath.getIndexPath();

            // Alternate paths pass through DefaultIndexingHelper.updateIndexPath before use, as in
            // getBestPath and getAllIndexPaths; the main path does not.
            path = DefaultIndexingHelper.updateIndexPath(path);

            file = new File(path, id);

            if(file.exists())
            {
                existingPath = path;
                return existingPath;
            }
        }

        return existingPath;
    }

    /**
     * Picks the root with the largest headroom, meaning its effective threshold minus the size
     * FileUtil.getFileSize reports for it. The main root uses this object's threshold and percent,
     * and each alternate uses its own. On a tie the earlier root wins, so the main path is kept
     * unless an alternate has strictly more headroom.
     */
    protected String getBestPath()
    {
        String path = getIndexPath();

        if((path == null) || (path.length() == 0))
            path = Configuration.ZALMERIO_INDEXING_PATH;

        List alternatePaths = getAlternateIndexPaths();
        if((alternatePaths == null) || (alternatePaths.size() == 0))
        {
            return path;
        }

        File defaultIndexingDir = new File(path);
        long indexingDirSize = FileUtil.getFileSize(defaultIndexingDir);

        long threshold = getDiskSpaceThresholdInBytes();
        double percent = getDiskSpaceThresholdPercent();

        // The compound assignment multiplies in double and narrows back to long, dropping any
        // fraction of a byte.
        if(percent > 0)
            threshold *= (percent / 100);

        // Headroom can be negative when a root is already past its limit; the comparison still
        // chooses the largest value. Example: main 10 GB at 80 percent with 7 GB used gives 1 GB,
        // and an alternate 20 GB at 50 percent with 4 GB used gives 6 GB, so the alternate wins.
        long delta = threshold - indexingDirSize;

        long maxDelta = delta;
        String bestPath = path;

        for(int i = 0; i < alternatePaths.size(); i++)
        {
            IndexingPath indexingPath = (IndexingPath)alternatePaths.get(i);
            path = indexingPath.getIndexPath();

            path = DefaultIndexingHelper.updateIndexPath(path);

            File dir = new File(path);
            indexingDirSize = FileUtil.getFileSize(dir);

            threshold = indexingPath.getDiskSpaceThresholdInBytes();
            percent = indexingPath.getDiskSpaceThresholdPercent();

            if(percent > 0)
                threshold *= (percent / 100);

            delta = threshold - indexingDirSize;

            if(delta > maxDelta)
            {
                maxDelta = delta;
                bestPath = path;
            }
        }

        return bestPath;
    }

    /**
     * Returns File objects rather than strings. The main root is always first, whether it exists
     * or not, and alternates are added only when their directory exists.
     */
    public List getAllIndexPaths()
    {
        String path = getIndexPath();

        if((path == null) || (path.length() == 0))
            path = Configuration.ZALMERIO_INDEXING_PATH;

        File defaultIndexingDir = new File(path);

        List list = new ArrayList();
        list.add(defaultIndexingDir);

        List alternatePaths = getAlternateIndexPaths();
        if((alternatePaths == null) || (alternatePaths.size() == 0))
            return list;

        for(int i = 0; i < alternatePaths.size(); i++)
        {
            IndexingPath indexingPath = (IndexingPath)alternatePaths.get(i);
            path = indexingPath.getIndexPath();

            path = DefaultIndexingHelper.updateIndexPath(path);

            File dir = new File(path);
            if(dir.exists())
                list.add(dir);
        }

        return list;
    }

    /**
     * Zero or negative thresholds never count as exceeded. A positive percent scales the
     * threshold: with 1000 bytes at 80 percent, any size over 800 exceeds it. The scaling happens
     * in double here, so there is no truncation.
     */
    protected boolean diskSpaceThresholdExceeded(String path, long threshold, double percent)
    {
        if(threshold <= 0)
            return false;

        File dir = new File(path);

        long pathSize = FileUtil.getFileSize(dir);

        if(percent > 0)
            return pathSize > (threshold * (percent / 100));

        return pathSize > threshold;
    }

    public void setConfiguration(Element elem)
    {
        // DOM getAttribute returns an empty string for a missing attribute, so a missing
        // results-per-page or min-delta attribute makes parseInt throw and stops the load before
        // any later field is set.
        resultsPerPage = Integer.parseInt(elem.getAttribute(RESULTS_PER_PAGE_ATT));
        minDeltaToIndex = Integer.parseInt(elem.getAttribute(MIN_DELTA_TO_INDEX_ATT));

        // A missing job id attribute becomes an empty string rather than null; merge treats an
        // empty id as unset.
        indexingJobId = elem.getAttribute(INDEXING_JOB_ID_ATT);

        incrementalIndexingJobId = elem.getAttribute(INCREMENTAL_INDEXING_JOB_ID_ATT);

        defaultIndexId = XMLUtil.getAttribute(elem, DEFAULT_INDEX_ADAPTER_ATT, "DefaultIndexAdapter");
        defaultSearchId = XMLUtil.getAttribute(elem, DEFAULT_SEARCH_ADAPTER_ATT, "DefaultSearchAdapter");

        // The CPU limit comes from CPULimitation under a fixed type key, not from the element.
        cpuLimit = CPULimitation.getCpuLimitByType("zalmerio.eye.search.index");

        String indexNumbersStr = elem.getAttribute(INDEX_NUMBERS_ATT);
        // Only the exact lowercase value "true" turns number indexing on.
        indexNumbers = indexNumbersStr != null && indexNumbersStr.equals("true");

        // Goes through the setter so the lookup table is rebuilt; when the attribute is absent,
        // null is stored and the previous table is left as it was.
        setIndexSpecialChars(XMLUtil.getAttribute(elem, INDEX_SPECIAL_CHARS_ATT,(String) null));

        // ignoreDates is read from the properties manager, not from the indexIgnoreDates attribute
        // that getConfiguration writes.
        ignoreDates = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.ignoreDates", false);

        indexPath = XMLUtil.getAttribute(elem, INDEX_PATH_ATT,(String) null);

        updateDiskSpaceThreshold(elem);
        diskSpaceThresholdPercent = XMLUtil.getAttribute(elem, DISK_SPACE_THRESHOLD_PERCENT_ATT,DEFAULT_DISK_SPACE_THRESHOLD_PERCENT);

        // The alternate list is replaced only when the element exists and has at least one
        // IndexingPath child; otherwise the current list stays.
        Element alternateIndexPathsElem = XMLUtil.getFirstElementByTagName(elem, ALTERNATE_INDEX_PATHS_TAG);
        if(alternateIndexPathsElem != null)
        {
            List paths = new ArrayList();
            List list = XMLUtil.getChildsElementsByTagName(alternateIndexPathsElem, "IndexingPath");
            if(list != null && list.size() > 0)
            {
                for(int i = 0; i < list.size(); i++)
                {
                    Element e = (Element)list.get(i);
                    IndexingPath indexingPath = new IndexingPath();
                    indexingPath.setConfiguration(e);
                    paths.add(indexingPath);
                }
                setAlternateIndexPaths(paths);
            }
        }

        Element searchContextElem = XMLUtil.getElementByTagName(elem, SEARCH_CONTEXT_TAG);
        defaultSearchContext.setConfiguration(searchContextElem);

        // Each FilterCollection child is parsed with the default indexing and a fresh
        // FilterManager. Only one named by DEFAULT_DISPLAY_TIME_RULE_NAME is kept, and the last
        // such one wins. When none match, the previous rule remains.
        List list = XMLUtil.getChildsElementsByTagName(elem, "FilterCollection");
        if(list != null)
        {
            for(int i = 0; i < list.size(); i++)
            {
                Element filterElem = (Element)list.get(i);
                if(filterElem != null)
                {
                    FilterCollection fc = new FilterCollection();
                    Indexing indexing = SimpleFilterIndexing.DEFAULT_INDEXING;
                    FilterManager fman = new FilterManager();
                    fc.setConfiguration(filterElem, indexing, fman);
                    if(fc.getName().equals(DEFAULT_DISPLAY_TIME_RULE_NAME))
                    {
                        defaultDisplayTimeRule = fc;
                    }
                }
            }
        }

        Element viewsElem  = XMLUtil.getElementByTagName(elem, SEARCH_VIEWS_TAG);
        // Views are built into a new object and then swapped in, so a missing SearchViews element
        // resets them to a fresh default instead of keeping the old ones.
        SearchViewsConfiguration newViewsConfiguration = new SearchViewsConfiguration();

        if(viewsElem != null)
            newViewsConfiguration.setConfiguration(viewsElem);

        viewsConfiguration = newViewsConfiguration;
        
    }

    /**
     * The attribute must match entirely as digits followed by optional word characters: "500MB"
     * splits into "500" and "MB", while "500 MB" does not match and is ignored. A number that
     * fails to parse, for example one too large for a long, is logged and the threshold is left
     * unchanged, but a suffix is still applied as the unit. With no suffix the unit stays as it
     * was.
     */
    protected void updateDiskSpaceThreshold(Element elem)
    {
        String diskSpaceThresholdStr = XMLUtil.getAttribute(elem, DISK_SPACE_THRESHOLD_ATT,(String)null);
        if(diskSpaceThresholdStr != null)
        {
            Pattern p = Pattern.compile("(\\d+)(\\w*)");
            Matcher m = p.matcher(diskSpaceThresholdStr);
            if(m.matches())
            {
                String sizeStr = m.group(1);
                try
                {
                    setDiskSpaceThreshold(Long.parseLong(sizeStr));
                }
                catch(Throwable t)
                {
                    log.error("Failed to parse threshold " + sizeStr, t);
                }
                String unitStr = m.group(2);

                if(unitStr != null && unitStr.length() > 0)
                {
                    int unit = Constants.InformationUnits.getUnit(unitStr);
                    setDiskSpaceThresholdUnit(unit);
                }
            }
        }
    }

    public Element getConfiguration(Document doc)
    {
        Element elem = doc.createElement(SEARCH_ENGINE_CONFIGURATION_TAG);

        // Records the runtime class name, so a subclass instance saves its own class.
        elem.setAttribute("classKey", getClass().getName());

        // Search string mappings, the CPU limit and the views configuration are not written into
        // this element.
        elem.setAttribute(RESULTS_PER_PAGE_ATT, String.valueOf(resultsPerPage));
        elem.setAttribute(MIN_DELTA_TO_INDEX_ATT, String.valueOf(minDeltaToIndex));
        elem.setAttribute(INDEXING_JOB_ID_ATT, indexingJobId);
        elem.setAttribute(INCREMENTAL_INDEXING_JOB_ID_ATT, incrementalIndexingJobId);

        elem.setAttribute(DEFAULT_INDEX_ADAPTER_ATT, defaultIndexId);
        elem.setAttribute(DEFAULT_SEARCH_ADAPTER_ATT, defaultSearchId);

        elem.setAttribute(INDEX_NUMBERS_ATT, indexNumbers ? "true" : "false");

        if(indexSpecialChars != null)
            elem.setAttribute(INDEX_SPECIAL_CHARS_ATT, indexSpecialChars);

        elem.setAttribute(INDEX_IGNORE_DATES_ATT, String.valueOf(ignoreDates));

        if(indexPath != null)
            elem.setAttribute(INDEX_PATH_ATT, indexPath);

        if(alternateIndexPaths != null && alternateIndexPaths.size() > 0)
        {
            Element alternateIndexPathsElem = doc.createElement(ALTERNATE_INDEX_PATHS_TAG);
            for(int i = 0; i < alternateIndexPaths.size(); i++)
            {
                IndexingPath indexingPath = (IndexingPath)alternateIndexPaths.get(i);

                Element e = indexingPath.getConfiguration(doc);
                if(e != null)
                    alternateIndexPathsElem.appendChild(e);
            }
            elem.appendChild(alternateIndexPathsElem);
        }

        // The threshold is written only when positive, so the -1 default produces no attribute.
        updateDiskSpaceThresholdElement(elem);

        // Written only when it differs from the default, because setConfiguration falls back to
        // the default when the attribute is missing.
        if((diskSpaceThresholdPercent > 0) && (diskSpaceThresholdPercent != DEFAULT_DISK_SPACE_THRESHOLD_PERCENT))
            elem.setAttribute(DISK_SPACE_THRESHOLD_PERCENT_ATT, String.valueOf(diskSpaceThresholdPercent));

        elem.appendChild(defaultSearchContext.getConfiguration(doc));

        if(defaultDisplayTimeRule != null)
        {
            Element e = defaultDisplayTimeRule.getConfiguration(doc);
            if(e != null)
                elem.appendChild(e);
        }

        return elem;
    }

    protected void updateDiskSpaceThresholdElement(Element elem)
    {
        long threshold = getDiskSpaceThreshold();
        if(threshold > 0)
        {
            int thresholdUnit = getDiskSpaceThresholdUnit();
            String thresholdStr = String.valueOf(threshold);

            // units 0 and 1 are written without a unit suffix
            if ((thresholdUnit != 0)
                    && (thresholdUnit != 1))
            {
                // When the unit has no description, the bare number is written; on reload the unit
                // then keeps whatever value the instance already had.
                String unit = Constants.InformationUnits.getUnitDescription(thresholdUnit);
                if (unit != null) {
                    thresholdStr = thresholdStr + unit;
                }
            }
            elem.setAttribute(DISK_SPACE_THRESHOLD_ATT, thresholdStr);
        }
    }

    public void addSearchStringMapping(String from, String to)
    {
        // An existing mapping for the same key is replaced.
        searchStringsMapping.put(from, to);
    }

    public void addAllSearchStringMapping(HashMap searchStringsMapping)
    {
        this.searchStringsMapping.putAll(searchStringsMapping);
    }

    /**
     * Strings without a mapping pass through unchanged.
     */
    public String getMappedSearchString(String from)
    {
        if(searchStringsMapping.containsKey(from))
            return (String)searchStringsMapping.get(from);
        else
            return from;
    }

    /**
     * Returns the live map, so callers' changes affect this configuration.
     */
    public HashMap getSearchStringsMapping()
    {
        return searchStringsMapping;
    }

    /**
     * Chars beyond the end of the table, and any char while the table is null, count as not
     * special, so no index check is needed by callers.
     */
    public boolean isSpecialChar(char c)
    {
        return specialCharsArray != null && c < specialCharsArray.length && specialCharsArray[c] == true;
    }

    public long getDiskSpaceThresholdInBytes()
    {
        return ZalmerioUtil.getSizeInBytes(diskSpaceThreshold, diskSpaceThresholdUnit);
    }

    public int getResultsPerPage()
    {
        return resultsPerPage;
    }

    public void setResultsPerPage(int resultsPerPage)
    {
        this.resultsPerPage = resultsPerPage;
    }

    public int getMinDeltaToIndex()
    {
        return minDeltaToIndex;
    }

    public void setMinDeltaToIndex(int minDeltaToIndex)
    {
        this.minDeltaToIndex = minDeltaToIndex;
    }

    public String getIndexingJobId()
    {
        return indexingJobId;
    }

    public void setIndexingJobId(String indexingJobId)
    {
        this.indexingJobId = indexingJobId;
    }

    public String getIncrementalIndexingJobId()
    {
        return incrementalIndexingJobId;
    }

    public void setIncrementalIdexingJobId(String incrementalIndexingJobId)
    {
        this.incrementalIndexingJobId = incrementalIndexingJobId;
    }

    /**
     * Object.clone is shallow: the copy shares the alternate path list, the search string map, the
     * search context, the views, the display rule and the special-char table. Adding through one
     * instance therefore shows in the other.
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            log.error("Error cloning search engine manager", e);
            return null;
        }
    }

    public String toString()
    {
        return "jobId=" + indexingJobId + ";resultsPerPage=" + resultsPerPage;
    }

    public String getDefaultIndexId()
    {
        return defaultIndexId;
    }

    public void setDefaultIndexId(String defaultIndexId)
    {
        this.defaultIndexId = defaultIndexId;
    }

    public String getDefaultSearchId()
    {
        return defaultSearchId;
    }

    public void setDefaultSearchId(String defaultSearchId)
    {
        this.defaultSearchId = defaultSearchId;
    }

    public double getCpuLimit()
    {
        return cpuLimit;
    }

    public void setCpuLimit(double cpuLimit)
    {
        this.cpuLimit = cpuLimit;
    }

    public boolean isIndexNumbers()
    {
        return indexNumbers;
    }

    public void setIndexNumbers(boolean indexNumbers)
    {
        this.indexNumbers = indexNumbers;
    }

    public String getIndexSpecialChars()
    {
        return indexSpecialChars;
    }

    /**
     * Rebuilds the lookup table at once; passing null keeps the existing table.
     */
    public void setIndexSpecialChars(String indexSpecialChars)
    {
        this.indexSpecialChars = indexSpecialChars;
        updateSpecialChars();
    }

    /**
     * Builds a table just long enough for the highest char. Example: "-_." has codes 45, 95 and
     * 46, giving length 96 with true at those three positions. Duplicates collapse through the
     * set, and an empty string gives a one-slot table with nothing marked. The new table is
     * assigned whole, so readers see either the old array or the new one.
     */
    protected void updateSpecialChars()
    {
        char maxChar = 0;
        if(indexSpecialChars != null)
        {
            synchronized(indexSpecialChars)
            {
                boolean[] delimitersArray = null;
                if(indexSpecialChars != null)
                {
                    HashSet set = new HashSet();
                    int len = indexSpecialChars.length();
                    for(int i = 0; i < len; i++)
                    {
                        char c = indexSpecialChars.charAt(i);
                        if(c > maxChar)
                            maxChar = c;
                        set.add(new Character(c));
                    }

                    delimitersArray = new boolean[maxChar + 1];
                    Iterator it = set.iterator();
                    while(it.hasNext())
                    {
                        int pos = ((Character)it.next()).charValue();
                        delimitersArray[pos] = true;
                    }
                }
                else
                    delimitersArray = new boolean[0];
                specialCharsArray = delimitersArray;
            }
        }
    }

    public boolean isIgnoreDates()
    {
        return ignoreDates;
    }

    public void setIgnoreDates(boolean ignoreDates)
    {
        this.ignoreDates = ignoreDates;
    }

    public String getIndexPath()
    {
        return indexPath;
    }

    public void setIndexPath(String indexPath)
    {
        this.indexPath = indexPath;
    }

    public List getAlternateIndexPaths()
    {
        return alternateIndexPaths;
    }

    public void setAlternateIndexPaths(List alternateIndexPaths)
    {
        this.alternateIndexPaths = alternateIndexPaths;
    }

    public void addAllAlternateIndexPaths(List alternateIndexPaths)
    {
        // Appends to the current list object, which may be shared with clones or be the list a
        // caller passed to setAlternateIndexPaths.
        this.alternateIndexPaths.addAll(alternateIndexPaths);
    }

    public long getDiskSpaceThreshold()
    {
        return diskSpaceThreshold;
    }

    public void setDiskSpaceThreshold(long diskSpaceThreshold)
    {
        this.diskSpaceThreshold = diskSpaceThreshold;
    }

    public double getDiskSpaceThresholdPercent()
    {
        return diskSpaceThresholdPercent;
    }

    public void setDiskSpaceThresholdPercent(double diskSpaceThresholdPercent)
    {
        this.diskSpaceThresholdPercent = diskSpaceThresholdPercent;
    }

    public int getDiskSpaceThresholdUnit()
    {
        return diskSpaceThresholdUnit;
    }

    public void setDiskSpaceThresholdUnit(int diskSpaceThresholdUnit)
    {
        this.diskSpaceThresholdUnit = diskSpaceThresholdUnit;
    }

    public String getViewType()
    {
        return defaultSearchContext.getViewType();
    }

    public String getViewGroupType()
    {
        return defaultSearchContext.getViewGroupType();
    }

    public String getTimeInterval()
    {
        return defaultSearchContext.getFixedInterval();
    }

    public FixedIntervalsMenu getFixedIntervalsMenu()
    {
        return defaultSearchContext.getFixedIntervalsMenu();
    }

    public SearchContext getDefaultSearchContext()
    {
        return defaultSearchContext;
    }

    public void setDefaultDisplayTimeRule(FilterCollection defaultDisplayTimeRule)
    {
        this.defaultDisplayTimeRule = defaultDisplayTimeRule;
    }

    public FilterCollection getDefaultDisplayTimeRule()
    {
        // Returns a clone so callers can change the rule without altering the stored one.
        if(defaultDisplayTimeRule == null)
            return null;

        return (FilterCollection)defaultDisplayTimeRule.clone();
    }

    public boolean[] getSpecialCharsArray()
    {
        return specialCharsArray;
    }

    /**
     * Overlays another configuration. Strings are copied only when non-empty, counts and the
     * percent only when positive, and the CPU limit only when it is not -1. Mappings and alternate
     * paths are added to the existing ones, and the threshold and its unit are copied together.
     * ignoreDates and the views configuration are left untouched.
     */
    public void merge(SearchEngineConfiguration other)
    {
        if((other.getIndexingJobId() != null) && (other.getIndexingJobId().length() > 0))
            setIndexingJobId(other.getIndexingJobId());
        if((other.getIncrementalIndexingJobId() != null) && (other.getIncrementalIndexingJobId().length() > 0))
            setIncrementalIdexingJobId(other.getIncrementalIndexingJobId());
        if(other.getCpuLimit() != -1)
            setCpuLimit(other.getCpuLimit());
        if(other.getResultsPerPage() > 0)
            setResultsPerPage(other.getResultsPerPage());
        if(other.getMinDeltaToIndex() > 0)
            setMinDeltaToIndex(other.getMinDeltaToIndex());

        if((other.getDefaultIndexId() != null) && (other.getDefaultIndexId().length() > 0))
            setDefaultIndexId(other.getDefaultIndexId());
        if((other.getDefaultSearchId() != null) && (other.getDefaultSearchId().length() > 0))
            setDefaultSearchId(other.getDefaultSearchId());

        // Copied unconditionally, so a false in the other configuration turns off a true here.
        setIndexNumbers(other.isIndexNumbers());

        if((other.getIndexSpecialChars() != null) && (other.getIndexSpecialChars().length() > 0))
            setIndexSpecialChars(other.getIndexSpecialChars());

        if(other.getSearchStringsMapping() != null && other.getSearchStringsMapping().size() > 0)
            addAllSearchStringMapping(other.getSearchStringsMapping());

        if((other.getIndexPath() != null) && (other.getIndexPath().length() > 0))
            setIndexPath(other.getIndexPath());

        if(other.getDiskSpaceThreshold() > 0)
        {
            setDiskSpaceThreshold(other.getDiskSpaceThreshold());
            setDiskSpaceThresholdUnit(other.getDiskSpaceThresholdUnit());
        }

        if(other.getDiskSpaceThresholdPercent() > 0)
            setDiskSpaceThresholdPercent(other.getDiskSpaceThresholdPercent());

        if(other.getAlternateIndexPaths() != null && other.getAlternateIndexPaths().size() > 0)
            addAllAlternateIndexPaths(other.getAlternateIndexPaths());


        SearchContext otherSearchContext = other.getDefaultSearchContext();
        if(otherSearchContext != null)
        {
            getDefaultSearchContext().setFixedInterval(otherSearchContext.getFixedInterval(), true);
            
            // The other configuration's getter hands over a clone, so the two instances never
            // share the rule object.
            if(other.getDefaultDisplayTimeRule() != null)
                setDefaultDisplayTimeRule(other.getDefaultDisplayTimeRule());
        }
    }

    public SearchViewsConfiguration getViewsConfiguration()
    {
        return viewsConfiguration;
    }

    public void setViewsConfiguration(SearchViewsConfiguration viewsConfiguration)
    {
        this.viewsConfiguration = viewsConfiguration;
    }

}

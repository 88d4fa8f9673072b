/*
 * Holds one jobs group's settings and maps them to and from a JobsGroupConfig XML element, using
 * one attribute per field. setConfiguration fills each field from its attribute: limits default to
 * -1, strings to empty, system to false and masterOnly to true. It then builds defKey from type,
 * key, pattern, include and exclude. The include and exclude strings are turned into sets of
 * source names by SourceQueryFilter only when isIncludeQuery or isExcludeQuery first needs them.
 * resetFilters and clone clear that state so the sets are rebuilt from the current strings. The
 * setters do not rebuild defKey or the filter sets.
 */
package zalmerio.eye.jobs.config;

import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.filters.query.SourceQueryFilter;
import zalmerio.eye.util.XMLUtil;

public class ZalmeRioJobsGroupConfiguration implements Cloneable
{
    /**
     * Created per instance from the runtime class, so a subclass logs under its own class name.
     */
    protected Logger log = Logger.getLogger(getClass());

    public static final String JOBS_GROUP_CONFIG_ELE="JobsGroupConfig";
    public static final String ID_ATT="id";
    public static final String NAME_ATT="name";
    public static final String TYPE_ATT="type";
    public static final String KEY_ATT="key";
    public static final String PATTERN_ATT="pattern";
    public static final String MAX_JOBS_ATT="maxJobs";
    public static final String JOBS_PER_CPU_ATT="jobsPerCpu";
    public static final String HEAVY_JOBS_PERCENT_ATT="heavyJobsPercent";
    public static final String IS_SYSTEM_ATT="isSystem";
    public static final String WORKER_ATT="workerId";
    public static final String INCLUDE_ATT="include";
    public static final String EXCLUDE_ATT="exclude";
    public static final String MASTER_ONLY_ATT="masterOnly";

    protected String id="";
    protected String name="";
    protected String type="";
    protected String key="";
    protected String keyPatternStr="";
    /**
     * Compiled from keyPatternStr. It stays null until a non-empty string compiles, and it is
     * replaced only when a later non-empty string compiles.
     */
    protected Pattern keyPattern=null;
    /**
     * maxJobs, jobsPerCpu and heavyJobsPercent start at -1, the same default setConfiguration uses
     * when the attribute is absent.
     */
    protected int maxJobs=-1;
    protected double jobsPerCpu=-1;
    protected int heavyJobsPercent=-1;
    protected boolean  system=false;
    protected String workerId="";
    protected String include="";
    protected String exclude="";
    /**
     * Stays null until initDefKey runs; getDefKey builds it on demand.
     */
    protected String defKey=null;
    /**
     * A null set means the matching query string was empty and no filtering applies.
     */
    protected Set /*String*/ includeQuerySet=null;
    protected Set /*String*/ excludeQuerySet=null;
    /**
     * While false, the next isIncludeQuery or isExcludeQuery call rebuilds both sets through
     * updateFilters.
     */
    protected boolean initFilters=false;
    protected boolean masterOnly=true;

    public ZalmeRioJobsGroupConfiguration(int maxJobs)
    {
        this.maxJobs=maxJobs;
    }

    public ZalmeRioJobsGroupConfiguration()
    {

    }

    /**
     * A null element returns at once and leaves every field as it was.
     */
    protected void setConfiguration(Element elem)
    {
        if(elem==null)return;

        setId(XMLUtil.getAttribute(elem, ID_ATT,""));
        setName(XMLUtil.getAttribute(elem, NAME_ATT,""));
        setType(XMLUtil.getAttribute(elem, TYPE_ATT,""));

        setKey(XMLUtil.getAttribute(elem, KEY_ATT,""));
        // Runs before initDefKey, so if the pattern fails to compile, the logged defKey may be
        // built without the include and exclude values read below.
        setKeyPatternStr(XMLUtil.getAttribute(elem, PATTERN_ATT,""));
        setMaxJobs(XMLUtil.getAttribute(elem, MAX_JOBS_ATT,-1));
        setJobsPerCpu(XMLUtil.getAttribute(elem, JOBS_PER_CPU_ATT,-1.0));
        setHeavyJobsPercent(XMLUtil.getAttribute(elem, HEAVY_JOBS_PERCENT_ATT,-1));
        setSystem(XMLUtil.getAttribute(elem, IS_SYSTEM_ATT,false));
        setMasterOnly(XMLUtil.getAttribute(elem, MASTER_ONLY_ATT,true));

        setWorkerId(XMLUtil.getAttribute(elem, WORKER_ATT,""));
        setInclude(XMLUtil.getAttribute(elem, INCLUDE_ATT,""));
        setExclude(XMLUtil.getAttribute(elem, EXCLUDE_ATT,""));

        // Recomputed after all fields are read, so it replaces any partial key built while logging
        // a pattern error.
        initDefKey();

    }

    /**
     * Writes every field as an attribute, numbers through String.valueOf; for example, the default
     * jobsPerCpu is written as "-1.0".
     */
    public Element getConfiguration(Document doc)
    {
        Element elem=doc.createElement(JOBS_GROUP_CONFIG_ELE);
        elem.setAttribute(ID_ATT, getId());
        elem.setAttribute(NAME_ATT, getName());
        elem.setAttribute(TYPE_ATT, getType());

        elem.setAttribute(KEY_ATT, getKey());
        elem.setAttribute(PATTERN_ATT, getKeyPatternStr());
        elem.setAttribute(MAX_JOBS_ATT, String.valueOf(getMaxJobs()));
        elem.setAttribute(JOBS_PER_CPU_ATT, String.valueOf(getJobsPerCpu()));
        elem.setAttribute(HEAVY_JOBS_PERCENT_ATT, String.valueOf(getHeavyJobsPercent()));
        elem.setAttribute(WORKER_ATT, getWorkerId());
        elem.setAttribute(INCLUDE_ATT, getInclude());
        elem.setAttribute(EXCLUDE_ATT, getExclude());
        elem.setAttribute(IS_SYSTEM_ATT, String.valueOf(isSystem()));
        elem.setAttribute(MASTER_ONLY_ATT, String.valueOf(isMasterOnly()));

        return elem;
    }

    /**
     * Joins five fields with underscores. For example, type "indexing", key "k", pattern "a.*" and
     * empty include and exclude give "indexing_k_a.*__".
     */
    protected void initDefKey()
    {
        StringBuffer buffer=new StringBuffer();
        buffer.append(getType()).append("_");
        buffer.append(getKey()).append("_");
        buffer.append(getKeyPatternStr()).append("_");
        buffer.append(getInclude()).append("_");
        buffer.append(getExclude());
        defKey=buffer.toString();
    }


    public int getMaxJobs()
    {
        return maxJobs;
    }
    public void setMaxJobs(int maxJobs)
    {
        this.maxJobs=maxJobs;
    }
    public boolean isSystem()
    {
        return system;
    }
    public void setSystem(boolean system)
    {
        this.system=system;
    }
    public String getKey()
    {
        return key;
    }
    public void setKey(String key)
    {
        this.key=key;
    }
    public String getKeyPatternStr()
    {
        return keyPatternStr;
    }
    public void setKeyPatternStr(String keyPatternStr)
    {
        this.keyPatternStr=keyPatternStr;
        if(keyPatternStr!=null&&keyPatternStr.length()>0)
        {
            try
            {
                keyPattern=Pattern.compile(keyPatternStr);
            }
            catch(Exception e)
            {
                log.error("Failed to compile pattern for group type "+getDefKey());
            }
        }
    }
    public Pattern getKeyPattern()
    {
        return keyPattern;
    }

    public String getType()
    {
        return type;
    }
    public void setType(String type)
    {
        this.type=type;
    }
    public String getDefKey()
    {
        if(defKey==null)
        {
            initDefKey();
        }
        return defKey;
    }

    public String getWorkerId()
    {
        return workerId;
    }
    public void setWorkerId(String workerId)
    {
        this.workerId=workerId;
    }

    public String getInclude()
    {
        return include;
    }
    public void setInclude(String include)
    {
        this.include=include;
    }
    public String getExclude()
    {
        return exclude;
    }
    public void setExclude(String exclude)
    {
        this.exclude=exclude;
    }

    /**
     * Returns null for a null or empty query, which callers read as "no filter"; otherwise it
     * returns the source set that SourceQueryFilter builds from the query.
     */
    protected Set /*String*/ initQueryFilter(String query)
    {
        if(query==null||query.length()==0)
        {
            return null; // we do not filter
        }
        SourceQueryFilter filter=new SourceQueryFilter();
        return filter.getQuerySources(query, true);
    }

    /**
     * Both sets are assigned before the flag is set true, inside the instance lock.
     */
    public synchronized void updateFilters()
    {
        includeQuerySet=initQueryFilter(getInclude());
        excludeQuerySet=initQueryFilter(getExclude());
        initFilters=true;
    }



    /**
     * Returns true for an empty name or when no include set exists; otherwise it returns true only
     * if the name is in the set.
     */
    public boolean isIncludeQuery(String name)
    {
        if(name==null||name.length()==0)
        {
            return true; // no name, we do not filter
        }
        if(!initFilters)
        {
            updateFilters();
        }
        Set set=includeQuerySet;
        return set==null||set.contains(name);
    }

    /**
     * Returns false for an empty name or when no exclude set exists; otherwise it returns true
     * only if the name is in the set.
     */
    public boolean isExcludeQuery(String name)
    {
        if(name==null||name.length()==0)
        {
            return false;
        }
        if(!initFilters)
        {
            updateFilters();
        }
        Set set=excludeQuerySet;
        return set!=null&&set.contains(name);
    }

    /**
     * Only clears the flag; the old sets stay in place until the next query call rebuilds them
     * from the current include and exclude strings.
     */
    public void resetFilters()
    {
        initFilters=false;
    }


    public boolean isMasterOnly()
    {
        return masterOnly;
    }
    public void setMasterOnly(boolean masterOnly)
    {
        this.masterOnly=masterOnly;
    }

    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name=name;
    }
    public String getId()
    {
        return id;
    }
    public void setId(String id)
    {
        this.id=id;
    }

    /**
     * Object.clone copies the fields shallowly, so the clone starts out sharing the filter sets;
     * resetting its flag makes it build its own sets on first use.
     */
    public Object clone() throws CloneNotSupportedException
    {
        ZalmeRioJobsGroupConfiguration result=(ZalmeRioJobsGroupConfiguration)super.clone();
        if(result!=null)
        {
            result.resetFilters();
        }
        return result;
    }

    public double getJobsPerCpu()
    {
        return jobsPerCpu;
    }

    public void setJobsPerCpu(double jobsPerCpu)
    {
        this.jobsPerCpu=jobsPerCpu;
    }

    public int getHeavyJobsPercent()
    {
        return heavyJobsPercent;
    }

    public void setHeavyJobsPercent(int heavyJobsPercent)
    {
        this.heavyJobsPercent=heavyJobsPercent;
    }


}

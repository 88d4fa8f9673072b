package zalmerio.eye.site.statistics.admin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What a statistics computation runs over: the object (id, name, type), the computation
 * directories it reads, the time range and step, and the data range the base result covers.
 */
public class StatisticsComputationQuery
{
	protected String id;
	protected String name;
	protected String type;
	protected List statisticsDirs = new ArrayList();
	protected long startTime = -1;
	protected long endTime = -1;
	protected long steps = -1;
	protected long baseResultFirstData = -1;
	protected long baseResultLastData = -1;

	public StatisticsComputationQuery()
	{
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

	/** The computation directories (File) to read. */
	public List getStatisticsDirs()
	{
		return statisticsDirs;
	}

	public void setStatisticsDirs(List statisticsDirs)
	{
		this.statisticsDirs = statisticsDirs;
	}

	public File[] getStatisticsDirsArr()
	{
		if (statisticsDirs == null)
		{
			return new File[0];
		}
		return (File[]) statisticsDirs.toArray(new File[statisticsDirs.size()]);
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getSteps()
	{
		return steps;
	}

	public void setSteps(long steps)
	{
		this.steps = steps;
	}

	public long getBaseResultFirstData()
	{
		return baseResultFirstData;
	}

	public void setBaseResultFirstData(long baseResultFirstData)
	{
		this.baseResultFirstData = baseResultFirstData;
	}

	public long getBaseResultLastData()
	{
		return baseResultLastData;
	}

	public void setBaseResultLastData(long baseResultLastData)
	{
		this.baseResultLastData = baseResultLastData;
	}
}

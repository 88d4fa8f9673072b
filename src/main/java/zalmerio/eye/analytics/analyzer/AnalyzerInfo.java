package zalmerio.eye.analytics.analyzer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One value an analyzer found: its id, name and type, the value and the number of samples it
 * sums, a weight, extra data, and member infos kept by their id (in the order added).
 */
public class AnalyzerInfo implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;
	protected String type;
	protected double value = 0;
	protected int count = 0;
	protected int weight = 1;
	protected HashMap data;
	protected LinkedHashMap<String, AnalyzerInfo> members;

	public AnalyzerInfo()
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

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}

	public HashMap getData()
	{
		return data;
	}

	public void setData(HashMap data)
	{
		this.data = data;
	}

	/**
	 * Keeps one extra value under its key; the data map is created on first use.
	 */
	public void putData(String key, Object value)
	{
		if (data == null)
		{
			data = new HashMap();
		}
		data.put(key, value);
	}

	/**
	 * Adds the member under its id; a member with the same id is replaced.
	 */
	public void addMember(AnalyzerInfo member)
	{
		if (member == null)
		{
			return;
		}
		if (members == null)
		{
			members = new LinkedHashMap<String, AnalyzerInfo>();
		}
		members.put(member.getId(), member);
	}

	public AnalyzerInfo getMember(String id)
	{
		return (members == null) ? null : members.get(id);
	}

	public boolean hasMembers()
	{
		return members != null && !members.isEmpty();
	}

	public AnalyzerInfo[] getMembers()
	{
		if (members == null)
		{
			return new AnalyzerInfo[0];
		}
		return members.values().toArray(new AnalyzerInfo[members.size()]);
	}

	/**
	 * The copy has its own data and member maps (the values in them are shared), so merging
	 * into the copy leaves this info as it was.
	 */
	public Object clone()
	{
		try
		{
			AnalyzerInfo result = (AnalyzerInfo) super.clone();
			if (data != null)
			{
				result.data = new HashMap(data);
			}
			if (members != null)
			{
				result.members = new LinkedHashMap<String, AnalyzerInfo>(members);
			}
			return result;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}

	public String toString()
	{
		return "AnalyzerInfo[id=" + id + ", name=" + name + ", type=" + type + ", value=" + value + ", count=" + count + (members != null ? ", members=" + members.size() : "") + "]";
	}
}

package zalmerio.logic.detect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.CPULimitation;
import zalmerio.logic.sources.DataObj;
import zalmerio.logic.sources.ModelSampler;
import zalmerio.logic.sources.xplg.XplgModelSampler;

/**
 * Merges several samplers into a single stream of data objects ordered by
 * their timestamps.
 */
public class TransactionDetectionSampler
{
	/**
	 * Comparator ordering sample objects by the timestamp of their last data
	 * object.
	 */
	public static DataSampleObjComparator dataObjDateComparator = new DataSampleObjComparator();
	// The samplers that are searched by this Detection sampler.
	protected ArrayList samplers = null;
	// The current location of the sampler.
	protected int location = 0;
	/**
	 * Holds one entry per sampler, sorted so that index 0 holds the earliest pending object; an
	 * exhausted sampler keeps a null object, which sorts last.
	 */
	protected DataSampleObj[] dsObjArr = null;
	// The index of the sampler that supplied the last returned data object.
	protected int samplerIndex;
	// The current CPU limitation of the sampler.
	protected CPULimitation cpuLimitation;
	// The data rules of the sampler.
	protected FilterCollection dataRules;

	/**
	 * Constructs a new <code>TransactionDetectionSampler</code> with the given
	 * samplers.
	 * 
	 * @param samplers
	 *            The samplers that should be used by this
	 *            <code>TransactionDetectionSampler</code>.
	 */
	public TransactionDetectionSampler(ArrayList samplers)
	{
		this.samplers = samplers;
	}

	private void initDsObjArr()
	{
		// Each sampler is read once here, so this must run after the samplers have their rules, as
		// initSamplerWithRules makes sure.
		dsObjArr = new DataSampleObj[samplers.size()];
		// For each sampler, reads its first data object.
		for (int i = 0; i < samplers.size(); i++)
		{
			dsObjArr[i] = new DataSampleObj();
			dsObjArr[i].samplerIndex = i;
			ModelSampler sampler = (ModelSampler) samplers.get(i);
			dsObjArr[i].lastDataObj = sampler.buildNextDataObj();
		}
		Arrays.sort(dsObjArr, dataObjDateComparator);
	}

	/**
	 * Returns the earliest pending data object of all samplers and reads the
	 * next one from the sampler that supplied it.
	 * 
	 * @return The next data object, or null if there is none.
	 */
	synchronized public DataObj buildNextDataObj()
	{
		// Null is returned before initialization, after close() clears the array, and when there
		// are no samplers.
		if (dsObjArr == null || dsObjArr.length == 0 || dsObjArr[0] == null)
		{
			return null;
		}
		// Because of the sort, index 0 has the earliest timestamp, so returning it and then
		// refilling that slot gives the output of all samplers merged in time order.
		DataObj dobj = dsObjArr[0].lastDataObj;
		samplerIndex = dsObjArr[0].samplerIndex;
		// Retrieves the next data item from the sampler that supplied it.
		ModelSampler sampler = (ModelSampler) samplers.get(dsObjArr[0].samplerIndex);
		// An exhausted sampler returns null here, and the comparator then moves it to the end.
		dsObjArr[0].lastDataObj = sampler.buildNextDataObj();
		// Sorts the current samplers array.
		Arrays.sort(dsObjArr, dataObjDateComparator);
		return dobj;
	}

	/**
	 * Prints the pending data object of each sampler to the standard output.
	 */
	public void printArray()
	{
		// Throws if called before initialization.
		for (int i = 0; i < dsObjArr.length; i++)
		{
			if (dsObjArr[i] == null)
			{
				System.out.println("Index: " + i + " time: null");
			}
			else
			{
				System.out.println("Index: " + i + " data: " + dsObjArr[i].lastDataObj);
			}
		}
	}

	/**
	 * Returns the samplers that are assigned to this
	 * <code>TransactionDetectionSampler</code>.
	 * 
	 * @return The samplers that are assigned to this
	 *         <code>TransactionDetectionSampler</code>.
	 */
	public ArrayList getSamplers()
	{
		return samplers;
	}

	/**
	 * Returns a sampler according to the given sampler's index.
	 * 
	 * @param index
	 *            The index of the sampler required.
	 * @return The sampler with the given index.
	 */
	public ModelSampler getSampleByIndex(int index)
	{
		// Out-of-range indexes give null instead of throwing.
		if (index < 0 || index > (samplers.size() - 1))
		{
			return null;
		}
		return (ModelSampler) samplers.get(index);
	}

	/**
	 * Sets the samplers that should be assigned to this
	 * <code>TransactionDetectionSampler</code>.
	 * 
	 * @param smaplers
	 *            The samplers that should be assigned to this
	 *            <code>TransactionDetectionSampler</code>.
	 */
	public void setSamplers(ArrayList smaplers)
	{
		this.samplers = smaplers;
	}

	public CPULimitation getCpuLimitation()
	{
		return cpuLimitation;
	}

	/**
	 * Sets the CPU limitation of this sampler.
	 * 
	 * @param cpuLimitation
	 *            The CPU limitation that should be set to this sampler.
	 */
	public void setCpuLimitation(CPULimitation cpuLimitation)
	{
		this.cpuLimitation = cpuLimitation;
		XplgModelSampler sampler = null;
		LogBrowsingManager lbm = null;
		LinearRecordsBuilder lrb = null;
		LinearDataSource ds = null;
		if (samplers != null)
		{
			for (int i = 0; i < samplers.size(); i++)
			{
				// Every sampler must be an XplgModelSampler; any other ModelSampler causes a
				// ClassCastException here.
				sampler = (XplgModelSampler) samplers.get(i);
				lbm = sampler.getLogBrowsingManager();
				lrb = LogAdminHelper.getLinearRecordsBuilder(lbm);
				if (lrb != null)
				{
					ds = lrb.getLinearDataSource();
					if (ds != null)
					{
						ds.setCpuLimit(cpuLimitation);
					}
				}
			}
		}
	}

	public FilterCollection getDataRules()
	{
		return dataRules;
	}

	/**
	 * Closes all samplers and clears the pending data objects.
	 */
	public void close()
	{
		if (samplers == null)
		{
			return;
		}
		for (int i = 0; i < samplers.size(); i++)
		{
			((ModelSampler) samplers.get(i)).close();
		}
		// The list is cleared as well, so this instance cannot be used again without new samplers
		// and a new initialization.
		samplers.clear();
		if (dsObjArr != null)
		{
			Arrays.fill(dsObjArr, null);
		}
	}

	/**
	 * Initializes all samplers with their rules and reads the first data
	 * object of each.
	 */
	public void initSamplerWithRules()
	{
		ModelSampler sampler;
		for (int i = 0; i < samplers.size(); i++)
		{
			sampler = (ModelSampler) samplers.get(i);
			sampler.initSamplerWithRules();
		}
		initDsObjArr();
	}

	/**
	 * Assigns a copy of the given data rules to each sampler.
	 * 
	 * @param flc
	 *            The data rules.
	 */
	public void setDataRules(FilterCollection flc)
	{
		ModelSampler sampler;
		for (int i = 0; i < samplers.size(); i++)
		{
			sampler = (ModelSampler) samplers.get(i);
			// Each sampler gets its own clone, so a change made by one sampler does not reach the
			// others or the kept original.
			sampler.setDataRules((FilterCollection) flc.clone());
		}
		dataRules = flc;
	}

	/**
	 * A sampler index together with the data object last read from it.
	 */
	public class DataSampleObj
	{
		public int samplerIndex;
		public DataObj lastDataObj;
	}

	/**
	 * Orders sample objects by timestamp, with nulls last and ties broken by
	 * sampler index.
	 */
	public static class DataSampleObjComparator implements Comparator
	{
		/**
		 * Null entries and null objects both sort last, so exhausted samplers sink to the end and
		 * never hide pending data at index 0.
		 */
		public int compare(Object o1, Object o2)
		{
			if (o1 == null && o2 == null)
			{
				return 0;
			}
			if (o1 == null)
			{
				return 1;
			}
			if (o2 == null)
			{
				return -1;
			}
			DataSampleObj do0 = (DataSampleObj) o1;
			DataSampleObj do1 = (DataSampleObj) o2;
			if (do0.lastDataObj == null && do1.lastDataObj == null)
			{
				return 0;
			}
			if (do0.lastDataObj == null)
			{
				return 1;
			}
			if (do1.lastDataObj == null)
			{
				return -1;
			}
			int resp = do0.lastDataObj.getDataTimestamp().compareTo(do1.lastDataObj.getDataTimestamp());
			if (resp == 0)
			{
				// Equal timestamps are ordered by sampler index, which keeps the merge order
				// fixed; the subtraction is safe because indexes are array positions and never
				// negative.
				resp = do0.samplerIndex - do1.samplerIndex;
			}
			return resp;
		}
	}
}

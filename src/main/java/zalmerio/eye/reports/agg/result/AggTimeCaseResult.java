/*
 * Holds the aggregation result for one time window (start, end, total and an optional frame key)
 * and round-trips it through a "TimeCaseResult" element. Subclasses extend setConfiguration and
 * getConfiguration with child elements, and override write to emit one line per entry. Each line
 * starts with the key from getClassKey, which the static classKeys map turns back into a class
 * name. The comparator orders results by start time, and the text encoding is read from
 * ReportsManager when each instance is created.
 */
package zalmerio.eye.reports.agg.result;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.util.XMLUtil;

public class AggTimeCaseResult
	{
	public static final String TIME_CASE_RESULT_TAG = "TimeCaseResult";

	public static final String TOTAL_ATT = "total";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";

	/**
	 * Stateless, so a single shared instance serves all sorts.
	 */
	public static final AggTimeCaseResultComparator aggTimeCaseComp = new AggTimeCaseResultComparator();

	protected long startTime;
	protected long endTime;
	protected long total;
	protected String frameKey;
	
	/**
	 * When the USE_UTF8 flag is off this stays null, and write then encodes with the platform
	 * default charset.
	 */
	protected String encoding = ReportsManager.getInstance().USE_UTF8?"UTF-8":null;

	/**
	 * Maps the short class keys written as the first column of each line to fully qualified class
	 * names. The keys are compile-time constants, so using AGG_TIME_CASE_RESULT_CLASS_KEY above
	 * its declaration still yields "1".
	 */
	public static final HashMap classKeys = new HashMap();
	static
		{
		classKeys.put(AggTimeCaseResult.AGG_TIME_CASE_RESULT_CLASS_KEY, AggTimeCaseResult.class.getName());
		classKeys.put(AggTimeDimsResult.AGG_TIME_DIMS_RESULT_CLASS_KEY, AggTimeDimsResult.class.getName());
		classKeys.put(AggTimeKnowledgeResult.AGG_TIME_KNOWLEDGE_RESULT_CLASS_KEY, AggTimeKnowledgeResult.class.getName());
		classKeys.put(AggTimeSimilarityResult.AGG_TIME_SIMILARITY_RESULT_CLASS_KEY, AggTimeSimilarityResult.class.getName());
		}

	public static final String AGG_TIME_CASE_RESULT_CLASS_KEY = "1";

	public long getEndTime()
		{
		return endTime;
		}

	public void setEndTime(long endTime)
		{
		this.endTime = endTime;
		}

	public long getStartTime()
		{
		return startTime;
		}

	public void setStartTime(long startTime)
		{
		this.startTime = startTime;
		}

	public long getTotal()
		{
		return total;
		}

	public void setTotal(long total)
		{
		this.total = total;
		}

	public void setConfiguration(Element elem)
		{
		if (elem == null)
			return;
		// Missing attributes default to 0.
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
		}

	public Element getConfiguration(Document doc)
		{
		Element e = doc.createElement(TIME_CASE_RESULT_TAG);

		e.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
		e.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		e.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));

		return e;
		}

	protected String getInstanceKey()
		{
		return this.getClass().getName();
		}

	// Writes one separator-delimited line describing this result
	public void write(OutputStream os, String parentId) throws Exception
		{
		// The fields are class key, parent id or "-", start, end, frame key or "-", total, two "-"
		// placeholders, the current time and a closing "-". For example, key "1", no parent, start
		// 100, end 200, no frame and total 5 give "1*;*-*;*100*;*200*;*-*;*5*;*-*;*-*;*<now>*;*-".
		// The placeholders fill the columns where AggTimeDimsResult writes dim and context.
		String sep = "*;*";
		StringBuffer sb = new StringBuffer();
		
		sb.append(getClassKey() + sep);
		sb.append((parentId != null ? parentId : "-") + sep);
		sb.append(getStartTime() + sep);
		sb.append(getEndTime() + sep);
		sb.append((getFrameKey() != null ? getFrameKey() : "-") + sep);
		sb.append(getTotal() + sep);
		sb.append("-" + sep);
		sb.append("-" + sep);
		sb.append(System.currentTimeMillis() + sep);
		sb.append("-");
		sb.append("\n");
		
		String enc = getEncoding();
		
		// An unknown encoding name makes getBytes throw UnsupportedEncodingException before
		// anything is written.
		byte[] bytes = enc == null?sb.toString().getBytes():sb.toString().getBytes(enc);
		
		os.write(bytes);
		
		}

	public static class AggTimeCaseResultComparator implements Comparator, Serializable
		{
		private static final long	serialVersionUID	= -5190354130850473244L;

		public int compare(Object o1, Object o2)
			{
			return compare((AggTimeCaseResult) o1, (AggTimeCaseResult) o2);
			}

		public int compare(AggTimeCaseResult result1, AggTimeCaseResult result2)
			{
			if (result1 == result2)
				return 0;
			// Nulls sort after every non-null result.
			if (result1 == null)
				return 1;
			if (result2 == null)
				return -1;
			
			// Only the sign of the difference is returned: start times 500 and 200 give 300, which
			// maps to 1.
			long diff = result1.getStartTime() - result2.getStartTime();

			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);

			}

		}

	public String getFrameKey()
		{
		return frameKey;
		}

	public void setFrameKey(String frameKey)
		{
		this.frameKey = frameKey;
		}
	
	public String getClassKey()
		{
		// Subclasses override this so that each line names its own type.
		return AGG_TIME_CASE_RESULT_CLASS_KEY;
		}
	
	public static String getClassStringFromKey(String key)
		{		
		// Returns null for a key that is not registered.
		return (String)classKeys.get(key);
		}

	public String getEncoding()
		{
		return encoding;
		}

	public void setEncoding(String encoding)
		{
		this.encoding = encoding;
		}
	}

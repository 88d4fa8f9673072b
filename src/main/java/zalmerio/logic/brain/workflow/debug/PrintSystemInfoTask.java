/*
 * Debug workflow task that prints JVM heap figures in megabytes, but only on every interval-th
 * call. Each execute increments a per-instance counter and prints only when the counter is a
 * multiple of interval, so interval 3 prints on calls 3, 6 and 9. The memory key expands into
 * three pairs: free, total, and their difference as usage. Each is formatted with the decimal
 * pattern read during configuration.
 */
package zalmerio.logic.brain.workflow.debug;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.logic.brain.workflow.tasks.CortexWorkTask;
import zalmerio.logic.routine.data.Routine;

public class PrintSystemInfoTask extends CortexWorkTask {

	
	public static final String KEYS_ATT = "keys";

	public static final String DATE_FORMAT_ATT = "dateFormat";

	public static final String DEC_FORMAT_ATT = "decFormat";
	
	public static final String INTERVAL_ATT = "interval";

	/**
	 * Bytes per megabyte, held as a double so the divisions keep their fractions. For example,
	 * 52428800 free bytes give 50, which prints as free(M)=50 with the #.## default.
	 */
	static final double MB = 1024 * 1024d;

	protected DecimalFormat decFormat;
	
	protected long interval = 1;
	
	/**
	 * Counts every call, including calls that print nothing, and is never reset.
	 */
	protected long counter = 0;
	
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

	protected String[] keys = {"memory"};
	

	@Override
	public void execute(WorkFlowContextRuntime context) throws Exception {
		// print only on every interval-th execution
		counter++;
		if ((counter % interval) > 0)
			return;
		Routine routine = getRoutine(context);
		if (routine == null) {
			System.out.println("No routine was found");
			return;
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < keys.length; i++)
			addParameter(buffer, routine, keys[i]);
		System.out.println("PrintSystemInfo [" + buffer.toString() + "]");
	}

	protected void addParameter(StringBuffer buffer, Routine routine, String key) {
		if (key.equalsIgnoreCase("memory")) {
			Runtime runtime = Runtime.getRuntime();
			double free = runtime.freeMemory();
			double total = runtime.totalMemory();
			addParameter(buffer, "free(M)", decFormat.format(free / MB));
			addParameter(buffer, "total(M)", decFormat.format(total / MB));
			// Usage is total minus free from the same Runtime readings. For example, total 256 and
			// free 56 give usage(M)=200.
			addParameter(buffer, "usage(M)", decFormat.format((total - free) / MB));
		}
		
	}

	protected void addParameter(StringBuffer buffer, String key, Object value) {
		if (buffer.length() > 0)
			buffer.append(", ");
		buffer.append(key).append("=");
		if (value != null)
			buffer.append(value);
	}

	
	
	
	public String getTagName() {
		return "PrintSystemInfo";
	}
	
	@Override
	public void seWorkFlowConfiguration(Element element) {
		super.seWorkFlowConfiguration(element);
		String keysStr = XMLUtil.getAttribute(element, KEYS_ATT, null);
		if (keysStr != null)
			keys = keysStr.split(",");
		String format = XMLUtil.getAttribute(element, DATE_FORMAT_ATT, null);
		if (format != null)
			dateFormat = new SimpleDateFormat(format);
		
		// decFormat is assigned only here, so configuration must run before execute. An absent
		// attribute falls back to #.##.
		format = XMLUtil.getAttribute(element, DEC_FORMAT_ATT , "#.##");
		decFormat = new DecimalFormat(format);
		interval = XMLUtil.getAttribute(element, INTERVAL_ATT , 1);
		
	}
}

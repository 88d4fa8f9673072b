/*
 * Debug workflow task that prints the current routine as one line of key=value pairs. It walks the
 * key list in order: the defaults, or the configuration's comma-separated keys attribute. Each
 * recognised key reads one property of the routine, its paradigm or its parent transaction, and
 * unrecognised keys add nothing. When the routine has no paradigm or no parent transaction, the
 * keys that need one print an empty value.
 */
package zalmerio.logic.brain.workflow.debug;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.logic.brain.workflow.tasks.CortexWorkTask;
import zalmerio.logic.routine.data.Routine;

public class PrintRoutineTask extends CortexWorkTask {

	public static final String KEYS_ATT = "keys";

	public static final String DATE_FORMAT_ATT = "dateFormat";
	
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

	/**
	 * Default print order. A configured list replaces it entirely rather than adding to it.
	 */
	protected String[] keys = {"id", "paradigmId", "paradigmName", "transactionId", "key", "createdTime"};
	
	@Override
	public void execute(WorkFlowContextRuntime context) throws Exception {
		Routine routine = getRoutine(context);
		if (routine == null) {
			System.out.println("No routine was found");
			return;
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < keys.length; i++)
			addParameter(buffer, routine, keys[i]);
		System.out.println("Routine [" + buffer.toString() + "]");
	}

	/**
	 * Keys match ignoring case but print as written in the list, so a key configured as ID prints
	 * ID=.
	 */
	protected void addParameter(StringBuffer buffer, Routine routine, String key) {
		if (key.equalsIgnoreCase("id")) {
			addParameter(buffer, key, routine.getId());
		} else if (key.equalsIgnoreCase("paradigmId")) {
			addParameter(buffer, key, routine.getRoutineParadigm() == null ? "" : routine.getRoutineParadigm().getId());
		} else if (key.equalsIgnoreCase("paradigmName")) {
			addParameter(buffer, key, routine.getRoutineParadigm() == null ? "" : routine.getRoutineParadigm().getName());
		} else if (key.equalsIgnoreCase("transactionId")) {
			addParameter(buffer, key, 
					routine.getParentTransaction() == null ? "" : routine.getParentTransaction().getId());
		} else if (key.equalsIgnoreCase("key")) {
			addParameter(buffer, key, routine.getKey());
		} else if (key.equalsIgnoreCase("createdTime")) {
			// A timestamp of zero or less counts as unset and prints empty. Otherwise it is
			// formatted with dateFormat, which by default is MM/dd/yyyy HH:mm:ss.SSS.
			long time = routine.getCreatedTimeStamp();
			addParameter(buffer, key, time <= 0 ? "" : dateFormat.format(new Date(time)));
		} else if (key.equalsIgnoreCase("applicationName")) {
			addParameter(buffer, key,
					routine.getParentTransaction() == null ? "" : routine.getParentTransaction().getApplicationName());
		} else if (key.equalsIgnoreCase("transactionParadigmId")) {
			// paradigmId above comes from the routine's own paradigm. These transaction keys read
			// the parent transaction's paradigm instead.
			addParameter(buffer, key,
					routine.getParentTransaction() == null ? ""
							: routine.getParentTransaction().getTransactionParadigmID());
		} else if (key.equalsIgnoreCase("transactionParadigmName")) {
			addParameter(buffer, key,
					routine.getParentTransaction() == null ? ""
							: routine.getParentTransaction().getTransactionParadigm().getName());
		} else if (key.equalsIgnoreCase("transactionSystemState")) {
			// The state is printed as its decimal string through String.valueOf.
			addParameter(buffer, key,
					routine.getParentTransaction() == null ? "" 
							: String.valueOf(routine.getParentTransaction().getSystemState()));
		} else if (key.equalsIgnoreCase("routineSystemState")) {
			addParameter(buffer, key, String.valueOf(routine.getSystemState()));
		}
		
	}

	/**
	 * Same pair format as the other print tasks: a comma and space between pairs, and nothing
	 * after = for a null value.
	 */
	protected void addParameter(StringBuffer buffer, String key, Object value) {
		if (buffer.length() > 0)
			buffer.append(", ");
		buffer.append(key).append("=");
		if (value != null)
			buffer.append(value);
	}

	
	
	
	public String getTagName() {
		return "PrintRoutine";
	}
	
	@Override
	public void seWorkFlowConfiguration(Element element) {
		super.seWorkFlowConfiguration(element);
		String keysStr = XMLUtil.getAttribute(element, KEYS_ATT, null);
		if (keysStr != null)
			keys = keysStr.split(",");
		String format = XMLUtil.getAttribute(element, DATE_FORMAT_ATT, null);
		// SimpleDateFormat rejects an invalid pattern here, during configuration, rather than at
		// print time.
		if (format != null)
			dateFormat = new SimpleDateFormat(format);
	}
}

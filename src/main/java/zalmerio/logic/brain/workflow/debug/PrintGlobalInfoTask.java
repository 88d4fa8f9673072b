/*
 * Debug workflow task that prints one line of counts from the brain session data repository,
 * scoped by the current routine's transaction paradigm. Configuration sets the keys to print and
 * fetches the repository from the configuration context. Execute then walks the keys in order and
 * appends key=value pairs to one buffer. Unrecognised keys add nothing. With no repository every
 * key is skipped, and the line prints as empty brackets.
 */
package zalmerio.logic.brain.workflow.debug;

import java.text.SimpleDateFormat;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.workflow.CortexWorkFlowConstant;
import zalmerio.logic.brain.workflow.tasks.CortexWorkTask;
import zalmerio.logic.routine.data.Routine;

public class PrintGlobalInfoTask extends CortexWorkTask {

	
	/**
	 * Holds a comma-separated key list that is split on commas only. Spaces around a name stay
	 * part of the key, and such a key then matches no branch.
	 */
	public static final String KEYS_ATT = "keys";

	public static final String DATE_FORMAT_ATT = "dateFormat";
	
	protected BrainSessionDataRepository dataRepository;
	
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

	protected String[] keys = {"routinesSize", "transactionsSize"};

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
		System.out.println("PrintGlobalInfo [" + buffer.toString() + "]");
	}

	protected void addParameter(StringBuffer buffer, Routine routine, String key) {
		if (dataRepository == null)
			return;
		// The paradigm's transaction paradigm id scopes the count. A routine with no paradigm is
		// counted under the empty string.
		if (key.equalsIgnoreCase("routinesSize")) {
			addParameter(buffer, key, dataRepository.getRoutineHandler().getRoutinesCount(
					routine.getRoutineParadigm() == null ? ""
							: routine.getRoutineParadigm()
									.getTransactionParadigmId()));
		} else if (key.equalsIgnoreCase("routinesSizeNoTran")) {
			// Printed only for a routine that has no parent transaction; otherwise this key adds
			// nothing.
			if (routine.getParentTransaction() == null)
				addParameter(buffer, key, dataRepository.getRoutineHandler()
						.getRoutinesCount(null));
		} else if (key.equalsIgnoreCase("allRoutines")) {
			StringBuffer buf = new StringBuffer();
			// Lists every routine of the same transaction paradigm as paradigm:id pairs, separated
			// by commas and wrapped in braces.
			Routine[] routines = dataRepository.getRoutineHandler()
					.getAllRoutinesForTran(
							routine.getRoutineParadigm() == null ? ""
									: routine.getRoutineParadigm()
											.getTransactionParadigmId());
			buf.append("{");
			for (int i = 0; i < routines.length; i++) {
				if (i > 0)
					buf.append(",");
				buf.append(routines[i].getRoutineParadigm()).append(":").append(
						routines[i].getId());
			}
			buf.append("}");
			addParameter(buffer, key, buf.toString());
		} 		
		// This is a plain if rather than else-if, but because the keys differ, only this branch
		// can match transactionsSize.
		if (key.equalsIgnoreCase("transactionsSize")) {
			addParameter(buffer, key, String.valueOf(dataRepository.getTransactionHandler().getTransactionsCount()));
		}
		
	}

	/**
	 * Puts a comma and space before every pair except the first, and a null value prints as key=
	 * with nothing after it. For example, routinesSize 3 and then transactionsSize 5 build
	 * routinesSize=3, transactionsSize=5.
	 */
	protected void addParameter(StringBuffer buffer, String key, Object value) {
		if (buffer.length() > 0)
			buffer.append(", ");
		buffer.append(key).append("=");
		if (value != null)
			buffer.append(value);
	}

	
	
	
	
	public String getTagName() {
		return "PrintGlobalInfo";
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
	
		// The repository is read once here, so execute depends on configuration having run first.
		dataRepository = (BrainSessionDataRepository)getContext().getFieldMapper().get(CortexWorkFlowConstant.DATA_SESSION_REP_FIELD);
	}
}

/*
 * Converts between DOM elements and start edges that link a source transaction to a target, which
 * is either a sub-transaction or a routine. createTranToRoutineEdgeParadigm instantiates the edge
 * from the class name in edgeKey. It resolves the source and target ids through a
 * BrainConfigurationRepository and parses the numeric attributes.
 * getTranToRoutineEdgeParadigmDescriptor writes the same attributes back and records the edge's
 * class so a later read can re-create it. The type attribute links the two directions: the writer
 * derives it from node types, and the reader uses it to choose which repository lookup resolves
 * the target id.
 */
package zalmerio.logic.brain.admin.xml.edge;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class XMLTranToRoutineEdgeParadigmBuilder extends XMLEdgeParadigmBuilder {

	public static final String TRAN_ROUTINE_EDGE_ELE = "TranRoutineEdge";
	public static final String TRAN_ROUTINE_EDGE_ID_ATT = "id";
	public static final String TRAN_ROUTINE_EDGE_NAME_ATT = "name";
	public static final String TRAN_ROUTINE_EDGE_DESCRIPTION_ATT = "description";
	public static final String TRAN_ROUTINE_EDGE_TRAN_SOURCE_ID_ATT = "tranSourceId";
	public static final String TRAN_ROUTINE_EDGE_ROUTINE_TARGET_ID_ATT = "routineTargetId";
	public static final String TRAN_ROUTINE_EDGE_EDGE_REPEAT_ATT = "edgeRepeat";
	public static final String TRAN_ROUTINE_EDGE_TYPE_ATT = "type";
	public static final String TRAN_ROUTINE_EDGE_LOGIC_TYPE_ATT = "logicType";
	public static final String TRAN_ROUTINE_EDGE_SYSTEM_STATE_ATT = "systemState";
	private static Logger log = Logger.getLogger(XMLTranToRoutineEdgeParadigmBuilder.class);

	public StartEdgeParadigm createTranToRoutineEdgeParadigm(Element elem) {
		// Passing a null repository makes the two-argument overload fall back to the global
		// repository.
		return createTranToRoutineEdgeParadigm(null, elem);
	}

	public StartEdgeParadigm createTranToRoutineEdgeParadigm(BrainConfigurationRepository rep, Element elem) {
		if (rep == null)
			rep = BrainConfigurationRepository.getRepository();

		String edgeKey = elem.getAttribute("edgeKey");
		// If no object is created for edgeKey, every population step is skipped and the method
		// returns null.
		StartEdgeParadigm edge = (StartEdgeParadigm) ClassResourceManager.createObject(edgeKey);

		if (edge != null) {
			edge.setId(elem.getAttribute(TRAN_ROUTINE_EDGE_ID_ATT));
			edge.setName(elem.getAttribute(TRAN_ROUTINE_EDGE_NAME_ATT));
			edge.setDescription(elem.getAttribute(TRAN_ROUTINE_EDGE_DESCRIPTION_ATT));

			TransactionParadigm tran = rep.getTransactionParadigmById(elem.getAttribute(TRAN_ROUTINE_EDGE_TRAN_SOURCE_ID_ATT));
			edge.setSourcetransactionParadigm(tran);
			edge.setType(elem.getAttribute(TRAN_ROUTINE_EDGE_TYPE_ATT));

			// The target lookup depends on type. "tranToSubTran" resolves the target id as a
			// transaction, and "tranToRoutine" resolves it as a routine. Any other value,
			// including a missing attribute, leaves the target unset.
			if (edge.getType().equals("tranToSubTran")) {
				TransactionParadigm transaction = rep
						.getTransactionParadigmById(elem.getAttribute(TRAN_ROUTINE_EDGE_ROUTINE_TARGET_ID_ATT));
				edge.setTargetParadigm(transaction);

			} else if (edge.getType().equals("tranToRoutine")) {
				RoutineParadigm routine = rep.getRoutineParadigmById(elem.getAttribute(TRAN_ROUTINE_EDGE_ROUTINE_TARGET_ID_ATT));
				edge.setTargetParadigm(routine);
			}

			String systemStateStr = elem.getAttribute(TRAN_ROUTINE_EDGE_SYSTEM_STATE_ATT);
			// DOM returns an empty string for a missing attribute, so an absent systemState leaves
			// the edge's current value. A non-numeric value makes Integer.parseInt throw
			// NumberFormatException out of this method.
			if (systemStateStr != null && systemStateStr.length() > 0) {
				int systemState = Integer.parseInt(systemStateStr);
				edge.setSystemState(systemState);
			}

			String logicTypeStr = elem.getAttribute(TRAN_ROUTINE_EDGE_LOGIC_TYPE_ATT);
			// Unlike systemState, logicType is always set. A missing attribute resets it to 0, and
			// a value the descriptor wrote as "3" reads back as 3.
			int logicType = 0;
			if (logicTypeStr != null && logicTypeStr.length() > 0) {
				logicType = Integer.parseInt(logicTypeStr);
			}
			edge.setLogicType(logicType);
		}

		return edge;
	}

	public Element getTranToRoutineEdgeParadigmDescriptor(Document doc, StartEdgeParadigm edge) {
		Element elem = null;
		try {
			elem = doc.createElement(TRAN_ROUTINE_EDGE_ELE);
			// edgeKey holds the edge's runtime class name, and createTranToRoutineEdgeParadigm
			// reads it to instantiate the same class again.
			elem.setAttribute("edgeBuilderKey", getClass().getName());
			elem.setAttribute("edgeKey", edge.getClass().getName());
			elem.setAttribute(TRAN_ROUTINE_EDGE_ID_ATT, edge.getId());
			if (edge.getName() != null)
				elem.setAttribute(TRAN_ROUTINE_EDGE_NAME_ATT, edge.getName());
			if (edge.getDescription() != null)
				elem.setAttribute(TRAN_ROUTINE_EDGE_DESCRIPTION_ATT, edge.getDescription());
			elem.setAttribute(TRAN_ROUTINE_EDGE_TRAN_SOURCE_ID_ATT, edge.getSourcetransactionParadigm().getId());

			elem.setAttribute(TRAN_ROUTINE_EDGE_ROUTINE_TARGET_ID_ATT, edge.getTargetParadigm().getId());

			// The type is derived from node types rather than copied from the edge. A
			// TransactionParadigm source with a TransactionParadigm target gives "tranToSubTran",
			// and with a "routineParadigm" target gives "tranToRoutine". Any other pairing writes
			// no type, so the reader leaves that edge without a target.
			if (edge.getSourceParadigm().getNodeType().equals("TransactionParadigm")
					&& edge.getTargetParadigm().getNodeType().equals("TransactionParadigm")) {
				elem.setAttribute(TRAN_ROUTINE_EDGE_TYPE_ATT, "tranToSubTran");
			} else if (edge.getSourceParadigm().getNodeType().equals("TransactionParadigm")
					&& edge.getTargetParadigm().getNodeType().equals("routineParadigm")) {
				elem.setAttribute(TRAN_ROUTINE_EDGE_TYPE_ATT, "tranToRoutine");
			}

			elem.setAttribute(TRAN_ROUTINE_EDGE_EDGE_REPEAT_ATT, String.valueOf(edge.getEdgeRepeat()));

			elem.setAttribute(TRAN_ROUTINE_EDGE_LOGIC_TYPE_ATT, String.valueOf(edge.getLogicType()));
			elem.setAttribute(TRAN_ROUTINE_EDGE_SYSTEM_STATE_ATT, String.valueOf(edge.getSystemState()));

		} catch (Exception e) {
			log.error("failed to create element from edge " + edge.getName(), e);
		}
		return elem;
	}
}

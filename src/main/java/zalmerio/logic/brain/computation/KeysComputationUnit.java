package zalmerio.logic.brain.computation;

import java.util.ArrayList;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.routine.data.NodeKeyHandler;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.model.TransactionDataModel;

/**
 * This class creates a key from a routine or a transaction!
 * 
 * the key format is a followes:
 * 
 * out[[paradigmId]_[edgeId]_[value1],...],in[[paradigmId]_[edgeId]_[value1],...]
 * 
 * this essntially means that we have a list of keys of the output and a list of
 * keys of the input.
 * 
 * unless the unit is case sensitive, the values are converted to lower case.
 * 
 * a dummy key has the form [paradigmId];[transactionId].
 */
public class KeysComputationUnit {
	/**
	 * Key handler held for callers; no key computation here uses it.
	 */
	protected NodeKeyHandler keyHandler;

	protected boolean caseSensitive = false;

	public String getKeyForRoutine(NodeRuntimeInstance node,
			NodeModelParadigm paradigm) {
		return getKeyForRoutine(node, paradigm, null);

	}

	public String getKeyForRoutine(NodeRuntimeInstance node,
			NodeModelParadigm paradigm,
			BrainSessionConfigurationRepository sessionConfigRep) {
		// this is based on the keys of all the functions of all
		// the data of the node
		return getKeyForRoutine(paradigm, node.getDataModel(), sessionConfigRep);
	}

	public String getKeyForRoutine(NodeModelParadigm paradigm, DataModel data,
			BrainSessionConfigurationRepository sessionConfigRep) {
		StringBuffer buffer = new StringBuffer();
		boolean suc = getKeyForOutRoutine(buffer, paradigm, data,
				sessionConfigRep);
		// The in part is computed only when the out part succeeded; a failure in either makes the
		// whole key null.
		if (suc) {// add also the in values

			suc = getKeyForInRoutine(buffer, paradigm, data, sessionConfigRep);
		}

		// A routine whose edges all yield empty parts gets a null key, the same as a failure.
		return (suc && buffer.length() > 0) ? buffer.toString() : null;
	}

	public String getKeyForOutRoutine(NodeModelParadigm paradigm,
			DataModel data,
			BrainSessionConfigurationRepository sessionConfigRep) {
		StringBuffer buffer = new StringBuffer();
		getKeyForOutRoutine(buffer, paradigm, data, sessionConfigRep);
		// Failure and an empty result both give null here, since the boolean result is ignored.
		return buffer.length() > 0 ? buffer.toString() : null;
	}

	public boolean getKeyForOutRoutine(StringBuffer buffer,
			NodeModelParadigm paradigm, DataModel data,
			BrainSessionConfigurationRepository sessionConfigRep) {

		NodeFunctionEdge[] functions = paradigm
				.getOutgoingRoutineFunctionEdge();
		ArrayList outKeys = new ArrayList();
		// With no outgoing edges nothing is appended and the method still returns true.
		if (functions.length > 0) {
			for (int i = 0; i < functions.length; i++) {
				NodeFunctionEdge edge = functions[i];
				// and now we want to get the data from the source of the edge -
				// thus get its key
				String key = getKeyForSource(edge, data, paradigm.getId());

				// One edge without a function or without source data fails the whole routine key.
				if (key == null) {// we could not compute the key - fail
					return false;
				}
				if (key.length() > 0) {
					outKeys.add(key);
				}
			}
		}
		String[] keysStr = (String[]) outKeys.toArray(new String[outKeys.size()]);

		if (keysStr.length > 0) {
			// A comma is added only when the buffer already holds text, so "out[..]" and "in[..]"
			// are joined as "out[..],in[..]".
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			buffer.append("out[");
			for (int i = 0; i < keysStr.length; i++) {
				if (i > 0) {
					buffer.append(",");
				}
				buffer.append(keysStr[i]);

			}
			buffer.append("]");

		}
		return true;
	}

	public String getKeyForInRoutine(NodeModelParadigm paradigm,
			DataModel data,
			BrainSessionConfigurationRepository sessionConfigRep) {
		StringBuffer buffer = new StringBuffer();
		getKeyForInRoutine(buffer, paradigm, data, sessionConfigRep);
		return buffer.length() > 0 ? buffer.toString() : null;
	}

	public boolean getKeyForInRoutine(StringBuffer buffer,
			NodeModelParadigm paradigm, DataModel data,
			BrainSessionConfigurationRepository sessionConfigRep) {

		NodeFunctionEdge[] functions = paradigm
				.getIncomingRoutineFunctionEdge();
		ArrayList inKeys = new ArrayList();
		if (functions.length > 0) {
			for (int i = 0; i < functions.length; i++) {
				NodeFunctionEdge edge = functions[i];
				// and now we want to get the data from the target of the edge -
				// thus get its key
				String key = getKeyForTarget(edge, data, paradigm.getId());
				if (key == null) {// we could not compute the key - fail
					return false;
				}
				if (key.length() > 0) {
					// an empty key is not added to the list
					inKeys.add(key);
				}
			}
		}
		String[] keysStr = (String[]) inKeys.toArray(new String[inKeys.size()]);
		if (keysStr.length > 0) {
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			buffer.append("in[");
			for (int i = 0; i < keysStr.length; i++) {
				if (i > 0) {
					buffer.append(",");
				}
				buffer.append(keysStr[i]);

			}
			buffer.append("]");

		}
		return true;
	}

	/**
	 * Computes the key part of an edge from the source side data.
	 * 
	 * @param edge
	 * @param data
	 * @param nodeModelParadigmId
	 * @return [nodeModelParadigmId]_[edgeId]_[value], an empty string if the
	 *         value is too short, or null if there is no function or no
	 *         result
	 */
	public String getKeyForSource(NodeFunctionEdge edge, DataModel data,
			String nodeModelParadigmId) {
		Function func = edge.getFunction();
		if (func == null) {// no function - there is no key
			return null;
		}
		DataModel result = func.getDataFromSource(data);
		// the resuslt can be null - this is when the function appliy on the
		// promary data and this type of data does not exists
		if (result != null) {
			String key = result.createKey();
			// Keys of 2 characters or fewer count as no value and give "", which callers drop
			// instead of failing. Example: paradigm "p1", edge "e3", value "ABC" gives "p1_e3_abc"
			// when not case sensitive.
			if (key != null && key.length() > 2) {
				return "" + nodeModelParadigmId+"_" +edge.getId()+"_"+ (isCaseSensitive() ? key : key.toLowerCase());
			} else {// there is no kay and thus there is nnothing to return
				return "";
			}
		}
		return null;
	}

	/**
	 * Computes the key part of an edge from the target side data.
	 * 
	 * @param edge
	 * @param data
	 * @param nodeModelParadigmId
	 * @return [nodeModelParadigmId]_[edgeId]_[value], an empty string if the
	 *         value is too short, or null if there is no function or no
	 *         result
	 */
	public String getKeyForTarget(NodeFunctionEdge edge, DataModel data,
			String nodeModelParadigmId) {
		Function func = edge.getFunction();
		if (func == null) {// no function - there is no key
			return null;
		}
		DataModel result = func.getDataFromTarget(data);
		// the resuslt can be null - this is when the function appliy on the
		// promary data and this type of data does not exists
		if (result != null) {
			String key = result.createKey();
			if (key != null && key.length() > 2) {
				// Same rule as the source side: values of 2 characters or fewer give "", longer
				// ones give paradigmId_edgeId_value.
				return "" + nodeModelParadigmId+"_" +edge.getId()+"_"+ (isCaseSensitive() ? key : key.toLowerCase());
			} else {// there is no kay and thus there is nnothing to return
				return "";
			}
		}
		return null;
	}

	/**
	 * Creates the default dummy key of a routine: [paradigmId];[transactionId]
	 * of its parent transaction.
	 * 
	 * @param routine
	 * @return the key, or null if the paradigm or the parent transaction is
	 *         missing
	 */
	public String createKeyDefaultDummyKey(NodeRuntimeInstance routine) {
		return createKeyDefaultDummyKey(routine.getParadigm(),
				routine.getParentTransaction());

	}

	public String createKeyDefaultDummyKey(NodeModelParadigm paradigm,
			Transaction tran) {
		if (paradigm == null || tran == null) {
			return null;
		}
		// Dummy keys use ";" so they do not contain the "," or "[" used by function keys.
		return paradigm.getId() + ";" + tran.getId();
	}

	public String getKeyForTransaction(Transaction transaction,
			TransactionParadigm transactionParadigm) {
		// Assumes the transaction has a model; its data model is the input to every edge function.
		return getKeyForTransaction(transactionParadigm, transaction
				.getTransactionModel().getDataModel());

	}

	public String getKeyForTransaction(TransactionParadigm transactionParadigm,
			TransactionDataModel data) {
		StringBuffer buffer = new StringBuffer();
		boolean suc = getKeyForOutTransaction(buffer, transactionParadigm, data);
		if (suc) {// add also the in values

			suc = getKeyForInTransaction(buffer, transactionParadigm, data);
		}

		return (suc && buffer.length() > 0) ? buffer.toString() : null;
	}

	public String getKeyForOutTransaction(
			TransactionParadigm transactionParadigm, TransactionDataModel data) {
		StringBuffer buffer = new StringBuffer();
		getKeyForOutTransaction(buffer, transactionParadigm, data);
		return buffer.length() > 0 ? buffer.toString() : null;
	}

	public boolean getKeyForOutTransaction(StringBuffer buffer,
			TransactionParadigm transactionParadigm, TransactionDataModel data) {

		// Unlike the routine version, out[...] is built only inside the edge check, but the result
		// is the same: nothing is appended when there are no edges.
		NodeFunctionEdge[] functions = transactionParadigm
				.getOutgoingRoutineFunctionEdge();
		ArrayList outKeys = new ArrayList();
		if (functions.length > 0) {
			for (int i = 0; i < functions.length; i++) {
				NodeFunctionEdge edge = functions[i];
				// and now we want to get the data from the source of the edge -
				// thus get its key
				String key = getKeyForSource(edge, data, transactionParadigm
						.getId());
				// For transactions only the out side is strict; one missing out value makes the
				// whole key null.
				if (key == null) {// we could not compute the key - fail
					return false;
				}
				if (key.length() > 0) {
					// an empty key is not added to the list
					outKeys.add(key);
				}
			}

			String[] keysStr = (String[]) outKeys.toArray(new String[outKeys
					.size()]);

			if (keysStr.length > 0) {
				if (buffer.length() > 0) {
					buffer.append(",");
				}
				buffer.append("out[");
				for (int i = 0; i < keysStr.length; i++) {
					if (i > 0) {
						buffer.append(",");
					}
					buffer.append(keysStr[i]);

				}
				buffer.append("]");

			}
		}

		return true;
	}

	public String getKeyForInTransaction(
			TransactionParadigm transactionParadigm, TransactionDataModel data) {
		StringBuffer buffer = new StringBuffer();
		getKeyForInTransaction(buffer, transactionParadigm, data);
		return buffer.length() > 0 ? buffer.toString() : null;
	}

	public boolean getKeyForInTransaction(StringBuffer buffer,
			TransactionParadigm transactionParadigm, TransactionDataModel data) {

		NodeFunctionEdge[] functions = transactionParadigm
				.getIncomingRoutineFunctionEdge();
		ArrayList inKeys = new ArrayList();
		// now here we dont check for the correctness of others
		if (functions.length > 0) {
			for (int i = 0; i < functions.length; i++) {
				NodeFunctionEdge edge = functions[i];
				// and now we want to get the data from the target of the edge -
				// thus get its key
				String key = getKeyForTarget(edge, data, transactionParadigm
						.getId());
				// a key that could not be computed is skipped instead of
				// failing the whole key
				if (key != null && key.length() > 0) {
					inKeys.add(key);
				}
			}
		}
		String[] keysStr = (String[]) inKeys.toArray(new String[inKeys.size()]);
		if (keysStr.length > 0) {
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			buffer.append("in[");
			for (int i = 0; i < keysStr.length; i++) {
				if (i > 0) {
					buffer.append(",");
				}
				buffer.append(keysStr[i]);

			}
			buffer.append("]");

		}
		return true;
	}

	public String createKeyDefaultDummyKey(Transaction transaction,
			Transaction parentTransaction) {
		return createKeyDefaultDummyKey(transaction.getTransactionParadigm(),
				parentTransaction);
	}

	public String createKeyDefaultDummyKey(TransactionParadigm paradigm,
			Transaction tran) {
		if (paradigm == null || tran == null) {
			return null;
		}
		// Example: paradigm "tp1" and transaction "t7" give "tp1;t7".
		return paradigm.getId() + ";" + tran.getId();
	}

	public NodeKeyHandler getKeyHandler() {
		return keyHandler;
	}

	public void setKeyHandler(NodeKeyHandler keyHandler) {
		this.keyHandler = keyHandler;
	}

	/**
	 * When false, computed values are lower cased, so keys that differ only in case collide.
	 */
	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

}

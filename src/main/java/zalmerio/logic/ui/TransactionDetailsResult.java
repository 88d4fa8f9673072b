/*
 * Holds everything a view needs to show one transaction's details: its id and time string, message
 * and error-message lists, the routinesSec map, the graph model with its image descriptor, width
 * and height, a data filter id and a reset flag. Callers fill it through setters and read it back
 * through getters. No method here computes or checks a value, so each field holds exactly what was
 * last set. The list and map fields start empty rather than null, the graph, image descriptor and
 * strings start null, the sizes start at zero and the flag starts false.
 */
package zalmerio.logic.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.ui.graph.JGraphImageDescriptor;

/**
 * This class represents the result of the get transaction details from ZalmeRioDatabase as a single object
 */
public class TransactionDetailsResult {
	
	// returned transaction time
	protected String transactionTimeStr = null;

	/**
	 * Plain transaction id, null until setTranId is called.
	 */
	protected String tranId;
	
	public String getDataFilterId() {
		return dataFilterId;
	}

	public void setDataFilterId(String dataFilterId) {
		this.dataFilterId = dataFilterId;
	}

	/**
	 * Returns the list object itself, so a caller that adds to it changes this result's contents.
	 */
	public List getErrorMessages() {
		return errorMessages;
	}

	public void setErrorMessages(List errorMessages) {
		this.errorMessages = errorMessages;
	}

	/**
	 * Starts as an empty list, so getMessages returns null only after setMessages is given null.
	 */
	protected List messages = new ArrayList();
	
	// error messages while trying to get the details
	protected List errorMessages = new ArrayList();

	// messages panel width
	protected String messagesWidth ;
	
	/**
	 * Raw HashMap with no declared key or value types; setRoutinesSec replaces it outright rather
	 * than merging entries.
	 */
	protected HashMap routinesSec = new HashMap();

	// graph content of the transaction
	protected LogicDirectedGraph graphModel = null;

	// image descriptor for the graph
	protected JGraphImageDescriptor imageDescriptor = null;
	
	protected String dataFilterId;
	
	/**
	 * Graph size is kept as int, unlike messagesWidth, which is a String.
	 */
	protected int graphWidth ;
	
	protected int graphHeight ;	
	
	/**
	 * Defaults to false, so a reset happens only when a caller sets it explicitly.
	 */
	protected boolean doReset = false;
	

	public LogicDirectedGraph getGraphModel() {
		return graphModel;
	}

	public void setGraphModel(LogicDirectedGraph graphModel) {
		this.graphModel = graphModel;
	}

	public JGraphImageDescriptor getImageDescriptor() {
		return imageDescriptor;
	}

	public void setImageDescriptor(JGraphImageDescriptor imageDescriptor) {
		this.imageDescriptor = imageDescriptor;
	}

	public List getMessages() {
		return messages;
	}

	public void setMessages(List messages) {
		this.messages = messages;
	}

	public String getTranId() {
		return tranId;
	}

	public void setTranId(String tranId) {
		this.tranId = tranId;
	}

	public String getTransactionTimeStr() {
		return transactionTimeStr;
	}

	public void setTransactionTimeStr(String transactionTimeStr) {
		this.transactionTimeStr = transactionTimeStr;
	}

	public HashMap getRoutinesSec() {
		return routinesSec;
	}

	public void setRoutinesSec(HashMap routinesSec) {
		this.routinesSec = routinesSec;
	}

	public String getMessagesWidth() {
		return messagesWidth;
	}

	public void setMessagesWidth(String messagesWidth) {
		this.messagesWidth = messagesWidth;
	}

	public int getGraphHeight() {
		return graphHeight;
	}

	public void setGraphHeight(int graphHeight) {
		this.graphHeight = graphHeight;
	}

	public int getGraphWidth() {
		return graphWidth;
	}

	public void setGraphWidth(int graphWidth) {
		this.graphWidth = graphWidth;
	}

	public boolean isDoReset() {
		return doReset;
	}

	public void setDoReset(boolean doReset) {
		this.doReset = doReset;
	}

}

package zalmerio.logic.functions;

import zalmerio.logic.edge.EdgeParadigm;

/**
 * Edge paradigm that carries a Function and the id of its transaction paradigm.
 */
public class FunctionEdge extends EdgeParadigm {
	
	protected String transactionParadigmId;
	
	public void setTransactionParadigmId(String transactionParadigmId) {
		this.transactionParadigmId = transactionParadigmId;
	}
	
	public String getTransactionParadigmId() {
		return transactionParadigmId;
	}
	
	
	protected Function function;

	/**
	 * Returns the function of the edge.
	 * @return function of this edge
	 */
	public Function getFunction() {
		return function;
	}

	/**
	 * Sets the function of the edge.
	 * @param function the function about to be set.
	 */
	public void setFunction(Function function) {
		this.function = function;
	}
	
	@Override
	public Object clone() {
		// The superclass copy would share the same Function with this edge, so the function is
		// cloned separately below.
		FunctionEdge result=(FunctionEdge) super.clone();
		try {
			if(function != null){
				result.function=(Function)function.clone();
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
}

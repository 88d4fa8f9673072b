/*
 * Carries the inputs for a repository write: a base directory, a segment list, a multi-segment, a
 * write policy and a clearBeforeFirstTransaction value, each set through a constructor or setter
 * and read back unchanged.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.ArrayList;

public class SimpleTransactionsRepositoryWriteRequest {


    public SimpleTransactionsRepositoryWriteRequest() {
	}
    
    public SimpleTransactionsRepositoryWriteRequest(String baseDirectory) {
    	this.baseDirectory=baseDirectory;
	}
    



    
	protected String baseDirectory=null;

    public String getBaseDirectory() {
        return baseDirectory;
    }

    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }
    
	/**
	 * Starts as an empty untyped list; the getter returns the live list, so callers can add to it
	 * directly, and the setter replaces the reference without copying.
	 */
	protected ArrayList segmentsList = new ArrayList();

    public ArrayList getSegmentsList() {
        return segmentsList;
    }

    public void setSegmentsList(ArrayList segmentsList) {
        this.segmentsList = segmentsList;
    }

	protected SimpleTransactionsMultiSegment multiSegments=null;

	public SimpleTransactionsMultiSegment getMultiSegments() {
		return multiSegments;
	}

	public void setMultiSegments(SimpleTransactionsMultiSegment multiSegments) {
		this.multiSegments = multiSegments;
	}
	
	/**
	 * No default policy is created here; it stays null until a setter supplies one.
	 */
	protected SimpleTransactionsRepositoryWritePolicy writePolicy;
	
	public SimpleTransactionsRepositoryWritePolicy getWritePolicy() {
		return writePolicy;
	}

	public void setWritePolicy(SimpleTransactionsRepositoryWritePolicy writePolicy) {
		this.writePolicy = writePolicy;
	}

	protected String clearBeforeFirstTransaction=null;

	public String getClearBeforeFirstTransaction() {
		return clearBeforeFirstTransaction;
	}

	public void setClearBeforeFirstTransaction(String clearBeforeFirstTransaction) {
		this.clearBeforeFirstTransaction = clearBeforeFirstTransaction;
	}

}

/*
 * Holds the parameters of a repository read: base directory, multi-segment, segment limits,
 * transaction and object caps, minimum start and update times, an explicit segment list,
 * repository info and a read policy. Each int and long limit defaults to -1 and each reference to
 * null; the class only stores them, and its two policy checks derive their answers from the read
 * policy.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.List;

public class SimpleTransactionsRepositoryReadRequest implements Cloneable {

	protected String baseDirectory=null;

    public SimpleTransactionsRepositoryReadRequest() {
	}
	
    public SimpleTransactionsRepositoryReadRequest(String baseDirectory) {
		this.baseDirectory=baseDirectory;
	}




    public String getBaseDirectory() {
        return baseDirectory;
    }

    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    /**
     * The limits and minimum times below start at -1, and each getter returns that value unchanged
     * until its setter replaces it.
     */
    protected SimpleTransactionsMultiSegment multiSegments=null;
    protected int maxSegments=-1;
    protected int maxSegmentsTransactionsData=-1;
    protected int maxTransactionsCount=-1;
    protected int maxObjectsCount=-1;
    protected long minSegmentsStartTime=-1;
    protected long minSegmentsUpdateTime=-1;
    

    /**
     * Stored by reference; the setter does not copy the list, so later changes made to it are seen
     * through the getter.
     */
    protected List<SimpleTransactionsSegment> specifiedSegments=null;






	public SimpleTransactionsMultiSegment getMultiSegments() {
        return multiSegments;
    }

    public void setMultiSegments(SimpleTransactionsMultiSegment multiSegments) {
        this.multiSegments = multiSegments;
    }

    public int getMaxSegments() {
		return maxSegments;
	}

	public void setMaxSegments(int maxSegments) {
		this.maxSegments = maxSegments;
	}

	public int getMaxSegmentsTransactionsData() {
		return maxSegmentsTransactionsData;
	}

	public void setMaxSegmentsTransactionsData(int maxSegmentsTransactionsData) {
		this.maxSegmentsTransactionsData = maxSegmentsTransactionsData;
	}

	public List<SimpleTransactionsSegment> getSpecifiedSegments() {
		return specifiedSegments;
	}

	public void setSpecifiedSegments(List<SimpleTransactionsSegment> specifiedSegments) {
		this.specifiedSegments = specifiedSegments;
	}

	public int getMaxTransactionsCount() {
		return maxTransactionsCount;
	}

	public void setMaxTransactionsCount(int maxTransactionsCount) {
		this.maxTransactionsCount = maxTransactionsCount;
	}

	public int getMaxObjectsCount() {
		return maxObjectsCount;
	}

	public void setMaxObjectsCount(int maxObjectsCount) {
		this.maxObjectsCount = maxObjectsCount;
	}

	public long getMinSegmentsStartTime() {
		return minSegmentsStartTime;
	}

	public void setMinSegmentsStartTime(long minSegmentsStartTime) {
		this.minSegmentsStartTime = minSegmentsStartTime;
	}

	public long getMinSegmentsUpdateTime() {
		return minSegmentsUpdateTime;
	}

	public void setMinSegmentsUpdateTime(long minSegmentsUpdateTime) {
		this.minSegmentsUpdateTime = minSegmentsUpdateTime;
	}

	protected TransactionRepositoryInfo repositoryInfo=null;

	public TransactionRepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}

	public void setRepositoryInfo(TransactionRepositoryInfo repositoryInfo) {
		this.repositoryInfo = repositoryInfo;
	}



	protected ReadTransactionRepositoryPolicy readTransactionPolicy=null;

	public ReadTransactionRepositoryPolicy getReadTransactionPolicy() {
		return readTransactionPolicy;
	}

	public void setReadTransactionPolicy(ReadTransactionRepositoryPolicy readTransactionPolicy) {
		this.readTransactionPolicy = readTransactionPolicy;
	}


	/**
	 * False when no read policy is set; otherwise the policy's basic-transaction flag decides.
	 */
	public boolean isReadTransactionsBasicOnly() {
		return readTransactionPolicy!=null && readTransactionPolicy.isBasicTransactionOnly();
	}

	/**
	 * Same null rule as the check above, using the policy's basic-data-source flag instead.
	 */
	public boolean isReadDataSourceBasicOnly() {
		return readTransactionPolicy!=null && readTransactionPolicy.isBasicDataSourceOnly();
	}
	
	/**
	 * Object.clone copies fields shallowly: the limits and times are independent in the copy,
	 * while the multi-segment, segment list, repository info and read policy are shared with the
	 * original.
	 */
	public SimpleTransactionsRepositoryReadRequest clone() {
		try{
			SimpleTransactionsRepositoryReadRequest result=(SimpleTransactionsRepositoryReadRequest)super.clone();
			return result;
			
		}catch(CloneNotSupportedException e){}
		
		return this;
	}
	


}

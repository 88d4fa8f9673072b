/*
 * Holds the parameters of one read from a transactions repository: a base directory, an optional
 * multi-segment and list of specific segments, count and time thresholds, repository info and a
 * read policy. Every numeric threshold starts at -1 until a caller sets it. The two policy checks
 * ask the read policy and return false when no policy is set. clone gives a shallow copy, so the
 * copy and the original share the same segment list, multi-segment, repository info and policy
 * objects.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.List;

public class SimpleTransactionsRepositoryReadRequest implements Cloneable
{
	/**
	 * Null until set by the one-argument constructor or setBaseDirectory; the no-argument
	 * constructor leaves it null.
	 */
	protected String baseDirectory = null;
	protected SimpleTransactionsMultiSegment multiSegments = null;
	protected int maxSegments = -1;
	protected int maxSegmentsTransactionsData = -1;
	protected int maxTransactionsCount = -1;
	protected int maxObjectsCount = -1;
	protected long minSegmentsStartTime = -1;
	protected long minSegmentsUpdateTime = -1;
	/**
	 * The caller's list is stored as given and returned as is, so changes made through either
	 * reference show in both.
	 */
	protected List<SimpleTransactionsSegment> specifiedSegments = null;
	protected TransactionRepositoryInfo repositoryInfo = null;
	protected ReadTransactionRepositoryPolicy readTransactionPolicy = null;
	protected int segmentsLimit = -1;

	public SimpleTransactionsRepositoryReadRequest()
	{

	}

	public SimpleTransactionsRepositoryReadRequest(String baseDirectory)
	{
		super();
		this.baseDirectory = baseDirectory;
	}

	public String getBaseDirectory()
	{
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory)
	{
		this.baseDirectory = baseDirectory;
	}

	public SimpleTransactionsMultiSegment getMultiSegments()
	{
		return multiSegments;
	}

	public void setMultiSegments(SimpleTransactionsMultiSegment multiSegments)
	{
		this.multiSegments = multiSegments;
	}

	public int getMaxSegments()
	{
		return maxSegments;
	}

	public void setMaxSegments(int maxSegments)
	{
		this.maxSegments = maxSegments;
	}

	public int getMaxSegmentsTransactionsData()
	{
		return maxSegmentsTransactionsData;
	}

	public void setMaxSegmentsTransactionsData(int maxSegmentsTransactionsData)
	{
		this.maxSegmentsTransactionsData = maxSegmentsTransactionsData;
	}

	public List<SimpleTransactionsSegment> getSpecifiedSegments()
	{
		return specifiedSegments;
	}

	public void setSpecifiedSegments(List<SimpleTransactionsSegment> specifiedSegments)
	{
		this.specifiedSegments = specifiedSegments;
	}

	public int getMaxTransactionsCount()
	{
		return maxTransactionsCount;
	}

	public void setMaxTransactionsCount(int maxTransactionsCount)
	{
		this.maxTransactionsCount = maxTransactionsCount;
	}

	public int getMaxObjectsCount()
	{
		return maxObjectsCount;
	}

	public void setMaxObjectsCount(int maxObjectsCount)
	{
		this.maxObjectsCount = maxObjectsCount;
	}

	public long getMinSegmentsStartTime()
	{
		return minSegmentsStartTime;
	}

	public void setMinSegmentsStartTime(long minSegmentsStartTime)
	{
		this.minSegmentsStartTime = minSegmentsStartTime;
	}

	public long getMinSegmentsUpdateTime()
	{
		return minSegmentsUpdateTime;
	}

	public void setMinSegmentsUpdateTime(long minSegmentsUpdateTime)
	{
		this.minSegmentsUpdateTime = minSegmentsUpdateTime;
	}

	public TransactionRepositoryInfo getRepositoryInfo()
	{
		return repositoryInfo;
	}

	public void setRepositoryInfo(TransactionRepositoryInfo repositoryInfo)
	{
		this.repositoryInfo = repositoryInfo;
	}

	public ReadTransactionRepositoryPolicy getReadTransactionPolicy()
	{
		return readTransactionPolicy;
	}

	public void setReadTransactionPolicy(ReadTransactionRepositoryPolicy readTransactionPolicy)
	{
		this.readTransactionPolicy = readTransactionPolicy;
	}

	/**
	 * False when no read policy is set; otherwise the policy's basic-transaction flag alone
	 * decides.
	 */
	public boolean isReadTransactionsBasicOnly()
	{
		return readTransactionPolicy != null && readTransactionPolicy.isBasicTransactionOnly();
	}

	/**
	 * Same null rule as isReadTransactionsBasicOnly, but it asks the policy's basic data-source
	 * flag.
	 */
	public boolean isReadDataSourceBasicOnly()
	{
		return readTransactionPolicy != null && readTransactionPolicy.isBasicDataSourceOnly();
	}

	public int getSegmentsLimit()
	{
		return segmentsLimit;
	}

	public void setSegmentsLimit(int segmentsLimit)
	{
		this.segmentsLimit = segmentsLimit;
	}

	/**
	 * Object.clone copies each field one by one, so primitives are independent but object fields
	 * point to the same instances. The class implements Cloneable, so super.clone does not throw
	 * here, and the final return of this is reached only if it ever did; in that case the caller
	 * gets the original rather than a copy.
	 */
	@Override
	public SimpleTransactionsRepositoryReadRequest clone()
	{
		try
		{
			return (SimpleTransactionsRepositoryReadRequest) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
		}
		return this;
	}
}

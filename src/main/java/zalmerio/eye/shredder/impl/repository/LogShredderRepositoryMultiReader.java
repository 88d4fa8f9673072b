/*
 * Runs one query as a set of inner repository readers, one per entry of the query's inner query
 * list, each sharing this reader's logFlowInfo, handlerInitRequest and globalRepository. preRead
 * builds the inner readers and folds their data filters into a single combined filter. The result,
 * ref and lifecycle methods then forward to each non-null inner reader. All of these forwarding
 * methods iterate innerReaders, so preRead or readStandalone must fill that array first. Time and
 * block limits come from configuration and the query's read limitation, and the time budget grows
 * with the number of inner readers.
 */
package zalmerio.eye.shredder.impl.repository;

import java.util.Date;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.consumers.DataConsumerRef;
import zalmerio.eye.shredder.impl.LogShredderDataConsumerRef;
import zalmerio.eye.shredder.impl.handler.ShredderDataResults;

public class LogShredderRepositoryMultiReader extends LogShredderRepositoryReader
{	
	/**
	 * Builds a plain reader that shares this reader's flow info, init request and global
	 * repository; the inner reader receives its query later, through preRead or read.
	 */
	protected LogShredderRepositoryReader createInnerLogShredderRepositoryReader(LogShredderReaderQuery query)
	{
		LogShredderRepositoryReader result = new LogShredderRepositoryReader();
		result.logFlowInfo = logFlowInfo;
		result.handlerInitRequest = handlerInitRequest;
		result.globalRepository = globalRepository;
		return result;
	}
	
	protected void updateLastRepositoryRef(LogShredderDataConsumerRef ref) throws Exception
	{
		// Slots left null for null inner queries are skipped here and in every other forwarding
		// loop.
		for(int i=0;i<innerReaders.length;i++)
		{
			if(innerReaders[i] != null)
			{
				innerReaders[i].updateLastRepositoryRef(ref);
			}
		}
	}
	
	public void read(LogShredderReaderQuery query) throws Exception
	{
		super.read(query);
	}
	
	/**
	 * Replaces any earlier inner readers with a fresh set and runs each one's full read on its own
	 * query, without building the merged data filter that preRead creates. The array matches the
	 * inner query list in length, and a null query leaves its slot null.
	 */
	public void readStandalone(LogShredderReaderQuery query) throws Exception
	{
		List<LogShredderReaderQuery> innerReaderQueries = query.getInnerReaderQueries();
		innerReaders = new LogShredderRepositoryReader[innerReaderQueries.size()];
		for(int i=0;i<innerReaderQueries.size();i++)
		{
			LogShredderReaderQuery logShredderReaderQuery = innerReaderQueries.get(i);
			if(logShredderReaderQuery != null)
			{
				innerReaders[i] = createInnerLogShredderRepositoryReader(logShredderReaderQuery);
				if(innerReaders[i] != null)
					innerReaders[i].read(logShredderReaderQuery);
			}
		}
	}
	
	protected void preRead(LogShredderReaderQuery query)
	{
		// Kept so readSegmentMaxTime and readSegmentMinBlocks can consult the query's read
		// limitation.
		this.query = query;
		List<LogShredderReaderQuery> innerReaderQueries = query.getInnerReaderQueries();
		innerReaders = new LogShredderRepositoryReader[innerReaderQueries.size()];
		for(int i=0;i<innerReaderQueries.size();i++)
		{
			LogShredderReaderQuery logShredderReaderQuery = innerReaderQueries.get(i);
			if(logShredderReaderQuery != null)
			{
				innerReaders[i] = createInnerLogShredderRepositoryReader(logShredderReaderQuery);
				// The inner preRead runs before its filter is fetched below.
				innerReaders[i].preRead(logShredderReaderQuery);
				LogShredderRepoisotryDataFilter innerDataFilter = innerReaders[i].getDataFilter();
				if(innerDataFilter != null)
				{
					// The first non-null inner filter is cloned, so merging later filters into
					// dataFilter leaves that inner reader's own filter unchanged; if the clone
					// fails, dataFilter stays null and the next inner filter is cloned instead.
					if(dataFilter == null)
					{
						try
						{
							dataFilter = innerDataFilter.clone();
						}
						catch (CloneNotSupportedException e)
						{
						}
					}
					else
						dataFilter.mergeDataFilter(innerDataFilter);
				}
			}
		}
	}
	
	/**
	 * Every inner reader that accepts ref reads into the same shredderDataResults, and a null ref
	 * is accepted by all of them. Each reader is passed a null ref because acceptance is already
	 * decided here. The call comes before && so later readers still read after an earlier false:
	 * returns true, false, true give false, with all three readers run.
	 */
	public boolean readShredderDataResults(ShredderDataResults shredderDataResults, LogShredderDataConsumerRef ref) throws Exception
	{
		boolean result = true;
		for(int i=0;i<innerReaders.length;i++)
		{
			if(innerReaders[i] != null)
			{
				if((ref == null) || innerReaders[i].isAcceptMeta(ref))
				{
					if(doPrint())
						System.out.println(new Date() + " - " + this +  " ++++++ read results accept by reader for ref " + ref + " , with reader " + innerReaders[i].getSummary());
					result = innerReaders[i].readShredderDataResults(shredderDataResults, null) && result;
					// The wrapper update happens per inner reader, right after its read, which is
					// why this class's own updateLastWrapper does nothing.
					innerReaders[i].updateLastWrapper(shredderDataResults);
				}
				else
				{
					if(doPrint())
						System.out.println(new Date() + " - " + this + " ------ read results not accept by reader for ref " + ref + " , with reader " + innerReaders[i].getSummary());
				}
				
			}
		}
		return result;
	}

	protected List<LogShredderRepositoryReader.ConsumerMetaInfo> optimizeConsumerRefList(
			List<LogShredderRepositoryReader.ConsumerMetaInfo> consumerRefsInfoList)
	{
		return super.optimizeConsumerRefList(consumerRefsInfoList);
	}
	
	protected void consumersRefsChanged(DataConsumerRef dataMinRef, DataConsumerRef dataMaxRef)
	{
		for(int i=0;i<innerReaders.length;i++)
		{
			if(innerReaders[i] != null)
			{
				innerReaders[i].consumersRefsChanged(dataMinRef, dataMaxRef);
			}
		}
	}

	protected void updateLastWrapper(ShredderDataResults shredderDataResults)
	{
	}
	
	public void updateWithLastResult(LogShredderDataConsumerRef lastRef) throws Exception
	{
		for(int i=0;i<innerReaders.length;i++)
		{
			if(innerReaders[i] != null)
			{
				innerReaders[i].updateWithLastResult(lastRef);
			}
		}
	}
	
	/**
	 * Inner readers finish before the superclass postRead runs.
	 */
	protected void postRead()
	{
		for(int i=0;i<innerReaders.length;i++)
		{
			if(innerReaders[i] != null)
			{
				if(doPrint())
				{
					System.out.println(new Date() + " - " + this +  " post read with total time " + innerReaders[i].totalTime + " for " + this + " with summary " + innerReaders[i].getSummary());
					innerReaders[i].printTimes();
				}
				innerReaders[i].postRead();
			}
		}
		super.postRead();
	}
	
	/**
	 * The configured value, default -1, is the starting point. A limitation that disallows time
	 * stops returns -1 at once, skipping the extension below. A non-negative maximum stop time
	 * overrides the property.
	 */
	protected long readSegmentMaxTime()
	{
		long result = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.reader.log.multi.maxTimePerLog", -1l);
		if(query != null)
		{
			LogShredderReadLimitation readLimitation = query.getReadLimitation();
			if(readLimitation != null)
			{
				if(!readLimitation.isAllowTimeStoppedLimit())
					return -1;
				if(readLimitation.getMaxLogReadStopTime() >= 0)
					result = readLimitation.getMaxLogReadStopTime();
			}
		}
		// Only the property can yield -2, since the limitation overrides only with values of zero
		// or more.
		if(result == -2)
			result = super.readSegmentMaxTime();
		// extend the limit by a percentage for each inner reader
		if((result > 0) && (innerReaders != null))
		{
			double multiPercent = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("shredder.reader.log.multi.additionalPercentByQuery", 0.02);
			if(multiPercent > 0)
				result = (long) (result + (result * innerReaders.length * multiPercent));
		}
		return result;
	}
	
	/**
	 * A property of -2 defers to the superclass, and the query limitation is then not consulted.
	 * Otherwise a non-negative limitation value wins: property 5 with limitation 3 gives 3, and
	 * with limitation -1 gives 5.
	 */
	protected int readSegmentMinBlocks()
	{
		int result = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("shredder.reader.log.multi.minBlocks", -2);
		if(result == -2)
			result = super.readSegmentMinBlocks();
		else
		{
			if(query != null)
			{
				LogShredderReadLimitation readLimitation = query.getReadLimitation();
				if((readLimitation != null)  && (readLimitation.getMinBlocks() >= 0))
					return readLimitation.getMinBlocks(); 
			}
		}
		return result;
	}
}

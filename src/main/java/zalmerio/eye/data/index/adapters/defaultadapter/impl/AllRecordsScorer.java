/*
 * Scorer that walks a segment's stored documents by number, instead of following postings, and
 * reports how many records each live document holds. score(Collector) first narrows the document
 * range with the date search results. Each document's count then comes from its stored numRecords
 * field, or from per-record counting with an inner RecordScorer when the time range needs it.
 * Per-record counting reads record time offsets from span payloads. A DefaultHitCollector gets the
 * count or the matched record slots, and any other collector gets only the document number.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.search.spans.TermSpans;
import org.apache.lucene.util.Bits;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.MatchedRecordsScorer;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;
import zalmerio.eye.util.DateUtil;

public class AllRecordsScorer extends MatchedRecordsScorer
{
    /**
     * Never changed in this class, so docID() always reports -1; documents reach the collector
     * from score(Collector), not through nextDoc or advance.
     */
    protected int docID = -1;
    
    /**
     * Stored fields loaded per document: numRecords from the start, plus startTimeLong once
     * setInnerScorer succeeds, because per-record counting parses it.
     */
    protected HashSet<String> selectedFields;
    
    protected IndexSearcher searcher;
    
    /**
     * Together with the next field, -1 disables the marginal-document test in score(Collector);
     * values come only from the setters.
     */
    protected long maxLowerMarginalDateSearchResultDoc = -1;
    
    protected long minUpperMarginalDateSearchResultDoc = -1;
    
    protected TimeZone storedTimeZone = null;
    
    protected TimeZone runtimeTimeZone = null;
    
    
    protected final static Logger log = Logger.getLogger(AllRecordsScorer.class);
        
	public AllRecordsScorer(Weight weight, AtomicReaderContext context, DateSearchResults dateSearchResults)
	{
		super(weight);
		
		this.dateSearchResults = dateSearchResults;
		
		this.context = context;
				
		selectedFields = new HashSet<String>();
		selectedFields.add("numRecords");
		
		updateQueryTimes();
	}

	@Override
	public float score() throws IOException 
	{
		return 0;
	}

	@Override
    public void score(Collector results) throws IOException
	{
		// Attaches this scorer to the collector before any document is collected.
		results.setScorer(this);
	    
		int minDoc = 0;
		int maxDoc = context.reader().maxDoc();
        int numRecords;
		
		
		// A DefaultHitCollector's doc base and date search results replace the ones given to the
		// constructor.
		if (results instanceof DefaultSearcher.DefaultHitCollector)
		{
		    DefaultSearcher.DefaultHitCollector dhc = (DefaultSearcher.DefaultHitCollector) results;
		    int docBase = dhc.getDocBase();
		    setDocBase(docBase);
		    
		    dateSearchResults = dhc.getDateSearchResults();
		    
		}
		
	    // If building the inner scorer fails, innerScorer may stay null.
	    // getNumberOfRecordForMarginalDoc then returns 0, and documents routed to it are not
	    // collected.
	    boolean createInnerScorer = needToCreateInnerScorer();
        if (createInnerScorer) setInnerScorer();

        
        // Applied once per scorer, and only when this segment's doc base lies inside the doc base
        // range the results cover. Otherwise the method returns and nothing in this segment is
        // collected.
        if ( docBase >= 0 &&  !dateSearchResultsInitialized  &&   dateSearchResults != null && DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS)
        {
            dateSearchResultsMinDocBase = dateSearchResults.getMinDateSearchResultDocBase();
            dateSearchResultsMaxDocBase = dateSearchResults.getMaxDateSearchResultDocBase();
            
            if (dateSearchResultsMinDocBase <= docBase && docBase <= dateSearchResultsMaxDocBase)
            {
                // Global result docs become segment-local by subtracting docBase, e.g. a minimum
                // result doc of 1500 with docBase 1000 gives local doc 500.
                minDateSearchResultDoc = dateSearchResults.getMinDateSearchResultDoc() - docBase;
                maxDateSearchResultDoc = dateSearchResults.getMaxDateSearchResultDoc() - docBase;    
            }
            else
            {
                return;
            }
            
            
            
            dateSearchResultsInitialized = true;
            
            // The inner scorer gets marginal bounds from these results when they are flagged for
            // marginal use, otherwise from their separate marginal results if present.
            if (fetchRecordTimeDiff && innerScorer != null)
            {
                if (dateSearchResults.isUseForMarginal())
                {
                    innerScorer.maxLowerMarginalDateSearchResultDoc = dateSearchResults.getMaxLowerDateSearchResultDoc() - docBase;
                    innerScorer.minUpperMarginalDateSearchResultDoc = dateSearchResults.getMinUpperDateSearchResultDoc() - docBase;
                }
                else if (dateSearchResults.getMarginalDateSearchResults() != null)
                {
                    innerScorer.maxLowerMarginalDateSearchResultDoc = dateSearchResults.getMarginalDateSearchResults().getMaxLowerDateSearchResultDoc() - docBase;
                    innerScorer.minUpperMarginalDateSearchResultDoc = dateSearchResults.getMarginalDateSearchResults().getMinUpperDateSearchResultDoc() - docBase;
                }
            }
            
            // Only positive bounds narrow the range. For example, with maxDoc 1000, a local
            // maximum of 499 sets maxDoc to 500 so doc 499 is still scanned. A local maximum of
            // 999 or more leaves maxDoc at 1000.
            if (minDateSearchResultDoc > 0) minDoc = minDateSearchResultDoc; 
            
            if (maxDateSearchResultDoc > 0) 
            {
                if (maxDateSearchResultDoc < (maxDoc-1)) maxDoc = maxDateSearchResultDoc+1;
            }
            
        }
        
        

        // Per-record slots are kept only when the step is known and below MAX_BLOCK_TIMESPAN, the
        // same test used by needToCreateInnerScorer and AbstractZalmerioRecordWeight.
        querySteps = dateSearchResults != null ? dateSearchResults.getSteps() : -1L;
        updateMatchedRecordsSlots = querySteps != -1L && querySteps < ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN;
        
        
        Document doc = null;
        String numRecordsStr = null;
        numRecords = -1;
        
        final AtomicReader reader = context.reader();
        // Live docs are checked against segment-local numbers; when liveDocs is null, every
        // document in the range is read.
        Bits liveDocs = MultiFields.getLiveDocs(reader);
        
        for (int i=minDoc; i<maxDoc; i++)
        {
        	if (liveDocs != null && !liveDocs.get(i)) // deleted doc
        	{
        		continue;
        	}
        	
            numRecords = -1;
            // Cleared for each document so slots from the previous document are never collected
            // with this one.
            matchedRecordsSlots.clear();
            boolean useMatchedRecordsSlots = true;
            
            doc = reader.document(i, selectedFields );
            numRecordsStr = doc.get("numRecords");
            
            // Documents without a numRecords value are skipped and never collected.
            if (numRecordsStr == null || numRecordsStr.length() == 0) continue;
            
            try 
            {
                // docs that may hold records outside the query time range are counted record by record
                if (updateMatchedRecordsSlots || scorerTimeRangeFilter != null || 
                        (createInnerScorer && maxLowerMarginalDateSearchResultDoc != -1 && minUpperMarginalDateSearchResultDoc != -1 && (i <= maxLowerMarginalDateSearchResultDoc || i >= minUpperMarginalDateSearchResultDoc))
                        )
                {
                    numRecords = getNumberOfRecordForMarginalDoc(i, doc, updateMatchedRecordsSlots);
                    
                    // getNumberOfRecordForMarginalDoc returns -1 when the document's block lies
                    // wholly outside the query range. The stored count is then collected, and the
                    // slots are left unused.
                    if (numRecords == -1)
                    {
                        numRecords = Integer.parseInt(numRecordsStr); // fall back to the stored number of records 
                        useMatchedRecordsSlots = false;
                    }
                }
                else
                {
                    numRecords = Integer.parseInt(numRecordsStr);
                }
                
                
                if (results instanceof DefaultSearcher.DefaultHitCollector)
                {
                    if (numRecords > 0)
                    {
                        DefaultSearcher.DefaultHitCollector dhc = (DefaultSearcher.DefaultHitCollector) results;
                        
                        // A cancel stops the scan of the whole segment, not just this document.
                        if (dhc.isCanceled())
                        {
                            return;
                        }
                        // Slots are passed only when they were filled per record, the query is not
                        // negated and slot updating is on; otherwise only the count is sent.
                        if (useMatchedRecordsSlots && !isNot() && updateMatchedRecordsSlots) 
                        	dhc.collect(i, matchedRecordsSlots);
                        else 
                            dhc.collect(i, numRecords);
                    }
                }
                else
                {
                    // Other collectors get the document number whatever its count, including 0.
                    results.collect(i);
                }
            }
            catch (Throwable t)
            {
                // Any failure for one document, such as a non-numeric numRecords or a bad
                // startTimeLong, is logged and the loop moves on to the next document.
                log.error("Faild to parse numRecords " + numRecordsStr, t);
            }
            
            
        }
	}
    
    /**
     * Builds a RecordQuery on a fixed term of the contents field and a RecordScorer over that
     * query's spans in this segment. Term statistics come from the searcher's top reader, so
     * searcher must be set first. Any exception is logged and leaves the inner scorer unset.
     */
    protected void setInnerScorer()
    {
        try
        {
            RecordQuery innerQuery = new RecordQuery( new Term("contents", "xplgrecend") );
            innerQuery.setDateSearchResults(dateSearchResults);
            
            Term innerTerm = innerQuery.getTerm();
            
            Map<Term,TermContext> termContexts = new HashMap<>();
            TreeSet<Term> terms = new TreeSet<>();
            innerQuery.extractTerms(terms);
            final TermStatistics[] termStats = new TermStatistics[terms.size()];
            
            int i = 0;
            for (Term term: terms)
            {
                TermContext state = TermContext.build(searcher.getTopReaderContext(), term, true);
                termStats[i] = searcher.termStatistics(term, state);
                termContexts.put(term, state);
                i++;
            }
            
            final Similarity similarity = searcher.getSimilarity();
            Similarity.SimWeight stats = null;
            
            String field = innerQuery.getField();

            // stats stays null when the query has no field.
            if (field != null)
            {
                stats = similarity.computeWeight(innerQuery.getBoost(),
                        searcher.collectionStatistics(innerQuery.getField()), termStats);
            }

            final Bits acceptDocs = context.reader().getLiveDocs();
            
            
            // The cast expects the single-term query to give TermSpans; any other type throws and
            // is caught below.
            TermSpans innerSpans = (TermSpans) innerQuery.getSpans(context, acceptDocs, termContexts);
            
            RecordScorer innerScorer = new RecordScorer(innerSpans, innerTerm, weight,
                    similarity.sloppySimScorer(stats, context),
                    innerQuery.includeSpanScore, innerQuery.function, recordMask, null, isNot, opType, dateSearchResults );
            
            
            innerScorer.setContext(context);
            innerScorer.setRecordsFetcher(true);
            setInnerScorer(innerScorer);
            selectedFields.add("startTimeLong");
            
        }
        catch (Exception e)
        {
            log.error("Failed to create inner scorer", e);
        }
    }
    
    /**
     * Returns true if records have to be checked one by one: the time range is smaller than
     * MAX_BLOCK_TIMESPAN, the query start or end is not aligned to a block, or a time range filter is set.
     */
    protected boolean needToCreateInnerScorer()
    {
        if (dateSearchResults == null) return false;
        
        // These writes to queryStartTime and queryEndTime happen before any early return, and
        // getNumberOfRecordForMarginalDoc later reads them.
        queryStartTime = dateSearchResults.getQueryStartTime();
        queryEndTime = dateSearchResults.getQueryEndTime();
        
        if (dateSearchResults != null) 
        {
           long steps = dateSearchResults.getSteps();
           
           if (steps != -1L &&  steps < ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN) 
           {
               return true;
           }
           
           queryStartTime = dateSearchResults.getQueryStartTime();
           
           if (queryStartTime > 0)
           {
               long startTimeByStep = DateUtil.getStartTimeByStep(queryStartTime, ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN);
               
               // A block start before queryStartTime means the first block holds records that
               // precede the range.
               if (startTimeByStep  < queryStartTime) 
               {
                   return true;
               }
           }
           
           if (queryEndTime > 0) 
           {
               long endTimeByStep = DateUtil.getEndTimeByStep(queryEndTime, ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN);
               
               // The +1 lets an end one millisecond before the block end count as aligned, so only
               // a block end further past it forces per-record checks.
               if (endTimeByStep > (queryEndTime+1))
               {
                   return true;
               }
           }
           
           if (getScorerTimeRangeFilter() != null)
           {
               return true;
           }
           
        }
        
        return false;
    }
    
    
  /**
   * Counts the records of one document that pass the time range filter and fall within the query
   * range, adding each to the matched records. Returns 0 when there is no inner scorer. Returns -1
   * when the document's block lies wholly outside the range. Relies on queryStartTime and
   * queryEndTime set by needToCreateInnerScorer, and on calls in rising doc order, since the inner
   * scorer is advanced to each doc.
   */
  public int getNumberOfRecordForMarginalDoc(int doc, Document d, boolean updateMatchedRecordsSlots) throws Exception
  {
      
       int numRecords = 0;
       
       if (innerScorer == null) return numRecords;
      
       innerScorer.advance(doc);
      
       Spans spans = innerScorer.getSpans();
       byte payload[] = new byte[256]; 
       
       matchedRecords.clear();
       matchedRecordsSlots.clear();

       int recordNumber = 0;
       long recordTimeDiff;
       long recordTime;
       
       
       String startTimeStr = d.get("startTimeLong");
       
       long startTime = Long.parseLong(startTimeStr);
       
       // The stored start time is moved from the stored time zone into the runtime zone before its
       // block is worked out, so both are compared in one zone.
       startTime = DateUtil.adjustTimestampToTimezone(runtimeTimeZone, storedTimeZone, startTime);
       
       long docStartTimeByStep = DateUtil.getStartTimeByStep(startTime, ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN);
       // A block spans exactly MAX_BLOCK_TIMESPAN from its rounded start.
       long docEndTimeByStep = docStartTimeByStep +  ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN; 
       
       long queryEndTimeRounded = queryEndTime;
        // An end ending in 999 ms is moved to the next whole second, e.g. 10999 becomes 11000, so
        // a record time of exactly 11000 is still kept below.
        if (queryEndTime%1000 == 999) queryEndTimeRounded++;
       
        // && binds before ||, so this reads as: end set and block starts at or after it, or start
        // set and block ends at or before it.
        if (queryEndTime != -1  &&  docStartTimeByStep >= queryEndTime ||
                    queryStartTime != -1  &&   docEndTimeByStep <= queryStartTime)
        {
            return -1;
        }
        
        // Each span in this document is one record; recordNumber is its position among the
        // document's spans and goes to addRecord.
        while (doc == spans.doc()) 
        {
            if (spans.isPayloadAvailable()) 
             {
                Collection<byte[]> payLoads = spans.getPayload();
                
                if (payLoads != null)
                {
                    int len = payLoads.size();
                    
                    if (len >0)
                    {
                        for (byte[] thePayload:payLoads)
                        {
                            payload = thePayload;
                            
                            // first two payload bytes hold the record time offset in seconds from the block start
                            recordTimeDiff = (((payload[0] & 0xff) << 8) |
                                      (payload[1] & 0xff)) ;
                            
                            try
                            {
                                // E.g. payload bytes 0x01 and 0x2C give 300, so the record time is
                                // the block start plus 300000 ms.
                                recordTime = docStartTimeByStep + recordTimeDiff * 1000;
                                
                                if (scorerTimeRangeFilter == null || scorerTimeRangeFilter.isTimeValid(recordTime))
                                {
                                    // Records before the start or after the rounded end are
                                    // skipped without counting, and the loop goes on to the next
                                    // payload.
                                    if (queryStartTime != -1 && recordTime<queryStartTime || queryEndTime != -1 &&  recordTime>queryEndTimeRounded)
                                    {
                                        continue;
                                    }
                                    
                                    numRecords++;
                                    addRecord(recordTime, recordNumber);
                                }
                                
                            }
                            catch (Throwable t)
                            {
                                log.error("Failed to parse start time: "+ startTimeStr, t);
                            }
                            
                            
                        }
                    }
                }
             }
        
            
            // Stops when the spans are exhausted; otherwise the loop ends once the spans move to
            // another document.
            if (!spans.next()) {
              break;
            }
            
            recordNumber++;
            
          }
      
      return numRecords;
      
  }

	@Override
	public int docID() {
		return docID;
	}

	@Override
	public int nextDoc() throws IOException {
		// Neither this nor advance moves through documents; nextDoc always gives 0 and advance
		// echoes its target.
		return 0;
	}

	@Override
	public int advance(int target) throws IOException {
		return target;
	}

	@Override
	public float freq() throws IOException {
		return 0;
	}

    public IndexSearcher getSearcher()
    {
        return searcher;
    }

    public void setSearcher(IndexSearcher searcher)
    {
        this.searcher = searcher;
    }

    public long getMaxLowerMarginalDateSearchResultDoc()
    {
        return maxLowerMarginalDateSearchResultDoc;
    }

    public void setMaxLowerMarginalDateSearchResultDoc(long maxLowerMarginalDateSearchResultDoc)
    {
        this.maxLowerMarginalDateSearchResultDoc = maxLowerMarginalDateSearchResultDoc;
    }

    public long getMinUpperMarginalDateSearchResultDoc()
    {
        return minUpperMarginalDateSearchResultDoc;
    }

    public void setMinUpperMarginalDateSearchResultDoc(long minUpperMarginalDateSearchResultDoc)
    {
        this.minUpperMarginalDateSearchResultDoc = minUpperMarginalDateSearchResultDoc;
    }

	public TimeZone getStoredTimeZone() 
	{
		return storedTimeZone;
	}

	public void setStoredTimeZone(TimeZone storedTimeZone) 
	{
		this.storedTimeZone = storedTimeZone;
	}

	public TimeZone getRuntimeTimeZone() 
	{
		return runtimeTimeZone;
	}

	public void setRuntimeTimeZone(TimeZone runtimeTimeZone) 
	{
		this.runtimeTimeZone = runtimeTimeZone;
	}

}

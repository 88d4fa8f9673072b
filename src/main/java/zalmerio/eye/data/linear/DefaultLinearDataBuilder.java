/*
 * Serves pages of records from a linear data source by delegating each read to a
 * LinearRecordsBuilder, which owns the source, while keeping two pieces of navigation state: the
 * direction of the last read and the position where that read began. getLinearRecords checks and
 * marks the query, can refresh and reposition the source, and then dispatches on the query type to
 * a paging method. Each paging method reads through getNextRecords0 or getPrevRecords0, which jump
 * back to the saved start position whenever the direction flips. Anchored views read part of a
 * page backwards and the rest forwards from an anchor record, and the navigation state can be
 * saved and restored as a MultiDataReference.
 */
package zalmerio.eye.data.linear;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.MultiDataReference;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

public class DefaultLinearDataBuilder extends LinearDataBuilder
{
    /**
     * Does the actual reading and supplies the data source through getLinearDataSource; the paging
     * methods use it directly, so it must be installed by setConfiguration or
     * setLinearRecordsBuilder before any query.
     */
    protected LinearRecordsBuilder recordsBuilder;
    /**
     * Direction of the most recent read, true after reset; it is compared with the direction of
     * the next read to decide whether to jump back to lastRef.
     */
    protected boolean isForward = true;
    /**
     * Position of the source just before the last read began, captured by updateLastRef, and null
     * after reset. Example: a forward read of 20 records from position A leaves the cursor after
     * record 20 and lastRef at A, so a following backward read first returns to A and yields the
     * 20 records before that page, not the same page again.
     */
    protected DataReference lastRef;

    /**
     * Wraps the single record that the record builder makes from obj into a one-element list; with
     * no record builder, or a null record, the freshly created result is returned without records
     * set.
     */
    public RecordsResult getRecordsFromData(Object obj)
    {
        RecordsResult result = recordsBuilder.createLinearRecordsResult();
        LinearRecordBuilder builder = this.recordsBuilder.getLinearRecordBuilder();
        if (builder != null)
        {
            Record rec = builder.buildRecordFromData(obj);
            result = recordsBuilder.createLinearRecordsResult();
            if (rec != null)
            {
                List list = new ArrayList();
                list.add(rec);
                result.setRecords(list);
            }
        }
        return result;
    }

    /**
     * Same wrapping as getRecordsFromData, but the record is parsed from a string.
     */
    public RecordsResult getRecordsFromStringData(String str)
    {
        RecordsResult result = this.recordsBuilder.createLinearRecordsResult();
        LinearRecordBuilder builder = this.recordsBuilder.getLinearRecordBuilder();
        if (builder != null)
        {
            Record rec = builder.buildRecordFromStringData(str);
            result = this.recordsBuilder.createLinearRecordsResult();
            if (rec != null)
            {
                List list = new ArrayList();
                list.add(rec);
                result.setRecords(list);
            }
        }
        return result;
    }

    /**
     * Same as the one-argument form, but ref is passed along to the record builder.
     */
    public RecordsResult getRecordsFromStringData(String str, DataReference ref)
    {
        RecordsResult result = this.recordsBuilder.createLinearRecordsResult();
        LinearRecordBuilder builder = this.recordsBuilder.getLinearRecordBuilder();
        if (builder != null)
        {
            Record rec = builder.buildRecordFromStringData(str, ref);
            result = this.recordsBuilder.createLinearRecordsResult();
            if (rec != null)
            {
                List list = new ArrayList();
                list.add(rec);
                result.setRecords(list);
            }
        }
        return result;
    }

    /**
     * Synchronized on this builder, so concurrent queries are served one at a time and cannot
     * interleave moves of the shared cursor and direction state.
     */
    public synchronized RecordsResult getLinearRecords(LinearDataQuery query)
    {
        // Only a query whose isNoOperation is true is served; any other query gets a newly created
        // result at once, and the cursor is not touched.
        if (!query.isNoOperation())
        {
            return recordsBuilder.createLinearRecordsResult();
        }
        // Operation status is set to 1 before any work, and to 2 at the end only if the query
        // reports that it has started.
        query.setOperationStatus(1);
        RecordsResult result = null;
        try
        {
            // The status counters are cleared and given the page size before reading, so this
            // request is counted from zero.
            query.getQueryStatus().reset();
            query.getQueryStatus().setRecordsToRead(query.getRecordsNumber());
            // update() runs before any repositioning, so the read sees the refreshed source.
            if (query.isDoingUpdate())
            {
                getLinearDataSource().update();
            }
            DataReference ref = query.getDataReference();
            // A reference in the query overrides the saved state: reset clears the direction and
            // lastRef, so the next read starts exactly at ref and does not jump back.
            if (ref != null)
            {
                reset();
                getLinearDataSource().goToByRef(ref);
            }
            this.recordsBuilder.setMinSearchRef(query.getMinRefForSearch());
            // Type codes: 0 next page, 1 previous page, 2 re-read current, 3 last page, 4 first
            // page, 5 page around the next record with its marker set, 6 newest records, 7 go-to
            // page, 8 and 9 page around the next record after setting the direction forward or
            // backward. Any other code only logs an error.
            switch (query.getType())
            {
                case 0:
                    result = getNextRecords(query);
                    break;
                case 1:
                    result = getPrevRecords(query);
                    break;
                case 2:
                    result = getCurrentRecords(query);
                    break;
                case 3:
                    result = getLastRecords(query);
                    break;
                case 4:
                    result = getFirstRecords(query);
                    break;
                case 5:
                    result = getPrevNextRecords(query, true);
                    break;
                case 6:
                    result = getNewRecords(query);
                    break;
                case 7:
                    result = getGoToRecords(query);
                    break;
                case 8:
                    result = getMoveForwardRecords(query);
                    break;
                case 9:
                    result = getMoveBackwordsRecords(query);
                    break;
                default:
                    log.error("Gets records can't execute input ");
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged and swallowed; the caller still receives a result, which is a
            // new one when none was built.
            log.error("Failed to get records ", e);
        }
        if (result == null)
        {
            result = recordsBuilder.createLinearRecordsResult();
        }
        if (query.isStarted())
        {
            query.setOperationStatus(2);
        }
        // The source status is attached to every result, including those from failed or unknown
        // queries.
        result.setDsStatus(getLinearDataSource().getStatus());
        return result;
    }

    /**
     * Reads the RecordsBuilder child element, creates the builder named by its classKey attribute
     * through the class resource manager, configures it with the same request and installs it. If
     * no object is created, an error is logged and the previous builder stays.
     */
    public void setConfiguration(Element elem, LbmRequest lbmRequest)
    {
        super.setConfiguration(elem);
        Element recordsBuilderElem = XMLUtil.getFirstElementByTagName(elem, "RecordsBuilder");
        LinearRecordsBuilder builder = (LinearRecordsBuilder) Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_BUILDER", recordsBuilderElem.getAttribute("classKey"));
        if (builder != null)
        {
            builder.setConfiguration(recordsBuilderElem, lbmRequest);
            setLinearRecordsBuilder(builder);
        }
        else
        {
            log.error("Can't find records builder in configuration file");
        }
    }

    /**
     * The records builder's settings are nested inside this builder's element, matching the
     * RecordsBuilder child that setConfiguration reads.
     */
    public Element getConfiguration(Document doc)
    {
        Element elem = super.getConfiguration(doc);
        if (this.recordsBuilder != null)
        {
            elem.appendChild(this.recordsBuilder.getConfiguration(doc));
        }
        return elem;
    }

    public void setLinearRecordsBuilder(LinearRecordsBuilder builder)
    {
        this.recordsBuilder = builder;
    }

    public LinearRecordsBuilder getLinearRecordsBuilder()
    {
        return this.recordsBuilder;
    }

    public DataSource getDataSource()
    {
        return getLinearDataSource();
    }

    /**
     * Null when no records builder is installed, a case that getDsStatus and dispose check for.
     */
    public LinearDataSource getLinearDataSource()
    {
        return this.recordsBuilder == null ? null : this.recordsBuilder.getLinearDataSource();
    }

    /**
     * Clears the navigation state and the builder's read state but does not move the source;
     * callers that need a fixed position follow it with goStart, goEnd or goToByRef.
     */
    public void reset()
            throws Exception
    {
        this.isForward = true;
        this.lastRef = null;
        this.recordsBuilder.reset();
    }

    protected RecordsResult getNextRecords(LinearDataQuery query)
            throws Exception
    {
        logAction("getNextRecords", query);
        return getNextRecords0(query);
    }

    protected RecordsResult getPrevRecords(LinearDataQuery query)
            throws Exception
    {
        logAction("getPrevRecords", query);
        return getPrevRecords0(query);
    }

    /**
     * goLastRef returns to where the last read began, and repeating the read in the same direction
     * returns the same page again; with no lastRef the read continues from the cursor.
     */
    protected RecordsResult getCurrentRecords(LinearDataQuery query)
            throws Exception
    {
        logAction("getCurrentRecords", query);
        goLastRef();
        RecordsResult result = null;
        if (this.isForward)
        {
            result = getNextRecords0(query);
        }
        else
        {
            result = getPrevRecords0(query);
        }
        return result;
    }

    protected RecordsResult getLastRecords(LinearDataQuery query)
            throws Exception
    {
        logAction("getLastRecords", query);
        // reset comes first so that, with lastRef cleared, getPrevRecords0 cannot jump away from
        // the end.
        reset();
        getLinearDataSource().goEnd();
        return getPrevRecords0(query);
    }

    protected RecordsResult getFirstRecords(LinearDataQuery query)
            throws Exception
    {
        logAction("getFirstRecords", query);
        reset();
        getLinearDataSource().goStart();
        return getNextRecords0(query);
    }

    protected RecordsResult getNewRecords(LinearDataQuery query)
            throws Exception
    {
        logAction("getNewRecords", query);
        // startRef records where the caller stood: the cursor itself after a backward read, or the
        // start of the last page after a forward one. It is taken before reset, which clears
        // lastRef.
        DataReference startRef = null;
        boolean wasForward = this.isForward;
        if (!wasForward)
        {
            startRef = getCurrentReference();
            goLastRef();
        }
        else
        {
            startRef = getLastReference();
        }
        reset();
        // The limit reference is fetched after reset and is in force only for the backward read
        // from the end; clearLimitRef removes it so that it does not affect later reads.
        DataReference limitRef = getLimitReference();
        this.recordsBuilder.setLimitRef(limitRef);
        getLinearDataSource().goEnd();
        RecordsResult result = getPrevRecords0(query);
        this.recordsBuilder.clearLimitRef();
        // Restoring the caller's place: after a backward read the cursor is moved back to
        // startRef. After a forward read only lastRef is set to startRef, and the cursor stays
        // where the read from the end left it.
        if (startRef != null)
        {
            if (!wasForward)
            {
                this.recordsBuilder.reset();
                getLinearDataSource().goToByRef(startRef);
            }
            else
            {
                setLastReference(startRef);
            }
        }
        return result;
    }

    /**
     * Builds a page anchored on the first usable record at or after the current position, placing
     * startInRecord records before the anchor and the rest from it onwards.
     */
    protected RecordsResult getGoToRecords(LinearDataQuery query)
            throws Exception
    {
        logAction("getGoToRecords", query);

        int recordsNumber = query.getRecordsNumber();

        int num = query.getStartInRecord();
        // -1 means half the page: for 20 records num is 10, so 10 come before the anchor and 10
        // from it.
        if (num == -1)
        {
            num = recordsNumber / 2;
        }
        RecordsResult result = null;

        DataReference ref = getCurrentReference();

        LinearRecord rec = null;

        // The clone has its own copy of the query status (see LinearDataQuery.clone), so the
        // single-record probes use the clone's status object, not the caller's.
        LinearDataQuery oneQuery = (LinearDataQuery) query.clone();
        oneQuery.setRecordsNumber(1);

        boolean getEnd = false;
        // At most 1000 single-record reads move forward looking for the first record that is not
        // of special type 2. An empty read sets getEnd, and the loop keeps going until a record is
        // found or the count runs out.
        for (int i = 0; i < 1000; i++)
        {
            result = getNextRecords0(oneQuery);
            if (result != null)
            {
                List l_next = result.getRecords();
                if (l_next.size() > 0)
                {
                    if (!((Record) l_next.get(0)).isSpecialType(2))
                    {
                        rec = (LinearRecord) l_next.get(0);
                        break;
                    }
                }
                else
                {
                    getEnd = true;
                }
            }
        }
        // No usable record was found within the cap and the end was not seen: return to the
        // starting position, step one record forward and fall back to the page around the next
        // record.
        if ((rec == null) && (!getEnd))
        {
            reset();
            getLinearDataSource().goToByRef(ref);
            getNextRecords0(oneQuery);
            query.setRecordsNumber(recordsNumber);
            return getPrevNextRecords(query, true);
        }
        // When the end was hit, or the record lies beyond the limit relative to ref, step back one
        // record at a time, at most 1000 times, with ref as the limit. This continues until a
        // record within the limit appears or nothing more is returned.
        if ((getEnd) || (this.recordsBuilder.isRecordBiggerThanLimit(rec, ref)))
        {
            this.recordsBuilder.setLimitRef(ref);
            for (int i = 0; i < 1000; i++)
            {
                result = getPrevRecords0(oneQuery);
                if ((result == null) || (result.getRecords().size() == 0))
                {
                    break;
                }
                rec = (LinearRecord) result.getRecords().get(0);
                if (!this.recordsBuilder.isRecordBiggerThanLimit(rec, ref))
                {
                    break;
                }
            }
            this.recordsBuilder.clearLimitRef();
        }
        // The caller's query is reused as nextQuery, so recordsNumber is changed in place and set
        // back to its original value before returning.
        query.setRecordsNumber(num);
        RecordsResult prev_result = getPrevRecords0(query);
        // The cursor after the backward read marks the top of the whole page. The forward read
        // that follows flips direction, so getNextRecords0 jumps back to lastRef, where the
        // backward read began.
        DataReference startRef = getCurrentReference();
        LinearDataQuery nextQuery = query;
        // The forward part fills what the backward part did not: with 20 requested and only 4
        // records before the anchor, 16 are read forwards.
        nextQuery.setRecordsNumber(recordsNumber - prev_result.getRecords().size());
        RecordsResult next_result = getNextRecords0(nextQuery);
        List l_next = next_result.getRecords();
        if (l_next.size() > 0)
        {
            ((Record) l_next.get(0)).setSpecialType(1);
        }
        prev_result.append(next_result);
        // With lastRef at the top of the page and the cursor at its end, the state matches a
        // single forward read of the whole page, so getCurrentRecords re-reads it.
        setLastReference(startRef);

        query.setRecordsNumber(recordsNumber);

        return prev_result;
    }


    /**
     * The source is released before its builder; each is skipped when absent.
     */
    public void dispose()
    {
        DataSource ds = getDataSource();
        if (ds != null) ds.dispose();
        if (this.recordsBuilder != null) this.recordsBuilder.dispose();
    }

    /**
     * A one-record probe finds the record after the cursor, and the cursor is set just before it.
     * num records are then read backwards, and the rest are read forwards starting with that
     * record.
     */
    protected RecordsResult getPrevNextRecords(LinearDataQuery query, boolean setSpecial)
            throws Exception
    {
        logAction("getPrevNextRecords", query);

        int recordsNumber = query.getRecordsNumber();

        int num = query.getStartInRecord();
        if (num == -1)
        {
            num = recordsNumber / 2;
        }
        // The probe uses the caller's own query with recordsNumber set to 1; the original size is
        // restored at the end.
        query.setRecordsNumber(1);
        RecordsResult next_result = getNextRecords0(query);
        List l_next = next_result.getRecords();
        if (l_next.size() > 0)
        {
            // reset clears lastRef, so the following backward read starts at the probed record.
            // When the probe finds nothing there is no reset, and the backward read jumps back to
            // where the probe began.
            reset();
            DataReference ref = ((LinearRecord) l_next.get(0)).getDataReference();
            getLinearDataSource().goToByRef(ref);
        }
        // The probed record is not counted toward this request.
        query.getQueryStatus().setRecordsReaded(0);
        query.setRecordsNumber(num);
        RecordsResult prev_result = getPrevRecords0(query);
        DataReference startRef = getCurrentReference();
        LinearDataQuery nextQuery = query;
        nextQuery.setRecordsNumber(recordsNumber - prev_result.getRecords().size());
        // The direction flip makes getNextRecords0 return to lastRef, the probed record, so the
        // forward part begins with it and the two parts meet there.
        next_result = getNextRecords0(nextQuery);
        l_next = next_result.getRecords();
        if ((l_next.size() > 0) && (setSpecial))
        {
            ((Record) l_next.get(0)).setSpecialType(1);
        }
        prev_result.append(next_result);
        setLastReference(startRef);

        query.setRecordsNumber(recordsNumber);

        return prev_result;
    }

    protected RecordsResult getMoveForwardRecords(LinearDataQuery query)
            throws Exception
    {
        logAction("getMoveForwardRecords", query);
        // Sets the direction to forward and saves the current position, then centres a page on the
        // next record without the anchor marker.
        if (isNeedsGoingLastRef(true))
        {
            goLastRef();
        }
        updateLastRef();
        this.isForward = true;

        return getPrevNextRecords(query, false);
    }

    protected RecordsResult getMoveBackwordsRecords(LinearDataQuery query)
            throws Exception
    {
        logAction("getMoveBackwordsRecords", query);
        // With isForward set to false, the forward probe inside getPrevNextRecords sees a
        // direction flip and first returns to the position saved here.
        if (isNeedsGoingLastRef(false))
        {
            goLastRef();
        }
        updateLastRef();
        this.isForward = false;

        return getPrevNextRecords(query, false);
    }

    /**
     * Every forward read goes through here: return to lastRef if the previous read went backwards,
     * save the current position as the new lastRef, then read.
     */
    protected RecordsResult getNextRecords0(LinearDataQuery query)
            throws Exception
    {
        if (isNeedsGoingLastRef(true))
        {
            goLastRef();
        }
        updateLastRef();
        this.isForward = true;
        return this.recordsBuilder.getNextRecords(query);
    }

    /**
     * Mirror of getNextRecords0 for backward reads.
     */
    protected RecordsResult getPrevRecords0(LinearDataQuery query)
            throws Exception
    {
        if (isNeedsGoingLastRef(false))
        {
            goLastRef();
        }
        updateLastRef();
        this.isForward = false;
        return this.recordsBuilder.getPrevRecords(query);
    }

    public DataReference getCurrentReference()
            throws Exception
    {
        return this.recordsBuilder.getCurrentReference();
    }

    public DataReference getLimitReference()
            throws Exception
    {
        return this.recordsBuilder.getLimitReference();
    }

    /**
     * The first entry is where the cursor must go, and the second becomes lastRef. After a forward
     * read the pair is [cursor, lastRef]; after a backward read it is swapped to [lastRef,
     * cursor], which on restore gives the same state a forward read of that page would leave. With
     * no lastRef only the cursor is stored, and nothing is stored if the cursor reference is null.
     */
    public DataReference getDataBuilderReference()
            throws Exception
    {
        MultiDataReference dr = new MultiDataReference();
        DataReference ref1;
        DataReference ref2 = null;
        if (this.isForward)
        {
            ref1 = getCurrentReference();
            ref2 = getLastReference();
        }
        else
        {
            ref2 = getCurrentReference();
            ref1 = getLastReference();
            if (ref1 == null)
            {
                ref1 = ref2;
                ref2 = null;
            }
        }
        if (ref1 != null)
        {
            dr.addDataReference(ref1);
            if (ref2 != null)
            {
                dr.addDataReference(ref2);
            }
        }
        return dr;
    }

    /**
     * Inverse of getDataBuilderReference, and ref must be a MultiDataReference. goTo resets the
     * direction to forward, and the second entry, if present, then becomes lastRef; an empty
     * reference changes nothing.
     */
    public void goToDataBuilderReference(DataReference ref)
            throws Exception
    {
        MultiDataReference dr = (MultiDataReference) ref;
        if (dr.getDataReferenceCount() > 0)
        {
            goTo(dr.getDataReferenceAt(0));
            if (dr.getDataReferenceCount() > 1)
            {
                setLastReference(dr.getDataReferenceAt(1));
            }
        }
    }

    /**
     * True only when the read direction flips and a lastRef exists, for example a backward read
     * right after a forward one.
     */
    protected boolean isNeedsGoingLastRef(boolean isCurrForward)
    {
        return (isCurrForward != this.isForward) && (this.lastRef != null);
    }

    protected void updateLastRef()
            throws Exception
    {
        setLastReference(getCurrentReference());
    }

    public void setLastReference(DataReference ref)
    {
        this.lastRef = ref;
    }

    protected DataReference getLastReference()
    {
        return this.lastRef;
    }

    /**
     * The records builder is reset before the source is moved; without a lastRef nothing changes.
     */
    protected void goLastRef()
            throws Exception
    {
        if (this.lastRef != null)
        {
            this.recordsBuilder.reset();
            getLinearDataSource().goToByRef(this.lastRef);
        }
    }

    public void cancel()
    {
        this.recordsBuilder.cancel();
    }

    public DataStatus getDsStatus()
    {
        DataSource ds = getLinearDataSource();
        if (ds != null)
        {
            return ds.getStatus();
        }
        return null;
    }

    public void getLogInfoCache(LogManagerInfoCache logInfo, StringBuffer buffer)
    {
        if (this.recordsBuilder != null)
        {
            this.recordsBuilder.getLogInfoCache(logInfo, buffer);
        }
    }

    /**
     * Copies through the superclass, then gives the copy a records builder cloned from the cache
     * when one can be made; otherwise the copy keeps whatever builder reference the superclass
     * clone carried.
     */
    public LinearDataBuilder cloneFromInfoCache(LogManagerInfoCache infoCache)
    {
        DefaultLinearDataBuilder result = (DefaultLinearDataBuilder) super.cloneFromInfoCache(infoCache);
        if ((result != null) && (this.recordsBuilder != null))
        {
            LinearRecordsBuilder resultRecordsBuilder = this.recordsBuilder.cloneFromInfoCache(infoCache);
            if (resultRecordsBuilder != null)
            {
                result.recordsBuilder = resultRecordsBuilder;
            }
        }
        return result;
    }
}

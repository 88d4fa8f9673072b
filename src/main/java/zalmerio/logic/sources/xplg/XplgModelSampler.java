/*
 * Hands out log records from a log browsing manager one at a time as DataObj items. It fetches
 * records in chunks and loads the next chunk ahead of time on a background DataLoader thread.
 * Callers set the manager and data source and may call initSamplerWithRules to install filter
 * rules. They then call buildNextDataObj repeatedly until it returns null, and close releases the
 * manager. The reading thread and the loader share cacheModel and dataLoader under the cacheObject
 * lock, and the loader wakes a waiting reader once its chunk is ready; each record handed out
 * updates the JobStatus progress.
 */
package zalmerio.logic.sources.xplg;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusEvent;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.logic.atomic.data.DefaultMetaData;
import zalmerio.logic.atomic.model.AtomicMetaDataModel;
import zalmerio.logic.sources.DataObj;
import zalmerio.logic.sources.ModelSampler;

public class XplgModelSampler implements ModelSampler
{
    protected Logger log = Logger.getLogger(this.getClass());


    /**
     * Rows fetched per chunk; the constructor replaces this with the configured value, which
     * defaults to 100.
     */
    protected int RECORD_CHUNK_DEF = 1000;

    /**
     * Index of the next row of model to hand out; it is reset to 0 whenever a new chunk is
     * installed.
     */
    protected int positionOnModel = 0;
    protected RecordsMaskTableModel model = null;
    /**
     * Chunk stored by DataLoader, read and written only under cacheObject; it moves into model at
     * the next chunk switch and is then cleared.
     */
    protected RecordsMaskTableModel cacheModel = null;
    protected String id = null;

    protected LogBrowsingManager lbm = null;

    protected XplgDataSource xds;

    protected DataObj dobj = null;

    protected FilterCollection dataRules;
    /**
     * Set once rules are installed, so the setup below runs at most once per sampler.
     */
    protected boolean lbmRuleInit = false;

    protected JobStatus jstat = null;

    /**
     * While true, the next buildNextDataObj call first moves the linear data source to its start
     * or end.
     */
    protected boolean isFirst = true;

    /**
     * Lock and wait/notify monitor shared by the reading thread and DataLoader.
     */
    protected Object cacheObject = new Object();

    /**
     * Non-null while a background fetch is running; the loader sets it back to null itself when it
     * finishes.
     */
    protected DataLoader dataLoader = null;

    protected boolean isRunning;

    protected boolean modeMonitoringLinger = false;
    
    /**
     * True only when the latest buildNextDataObj call installed a new non-empty chunk.
     */
    protected boolean isNewData = false;

    public XplgModelSampler()
    {
        dobj = new DataObj();
        jstat = new JobStatus();

        jstat.setKeepStatusChanged(false);

        // number of records fetched per chunk from the log browsing manager
        RECORD_CHUNK_DEF = Integer.parseInt(
                Configuration.getInstance().getPropertiesManager().getProperty(
                "logic.sampler.recordChunk", "100"
        ));
        isRunning = true;
    }

    @Override
    public void setDataRules( FilterCollection flc )
    {
        dataRules = flc;
    }

    @Override
    public FilterCollection getDataRules()
    {
        return dataRules;
    }

    @Override
    public void initSamplerWithRules()
    {
        // Returns early if rules are already installed or there is no manager. It also returns
        // early when there are no rules, and then lbmRuleInit stays false, so a later call can
        // still install them.
        if ((lbmRuleInit) || (lbm == null) )
        {
               return;
        }else if ((dataRules == null) || (dataRules.getFilters().size() == 0) )
        {
              return;
        }

        lbmRuleInit = true;
        // Drops any loaded chunk so that reading starts again under the new filters.
        model = null;
        positionOnModel = 0;

        FilterManager flm = lbm.getFilterManager();
        String activeFilter = flm.getActiveFilterId();
        FilterCollection flc = null;

        int dateIndex = lbm.getRecordMask().getDateColumnIndex();

        // Each date filter in the rules gets the manager's date column index and record mask, so
        // it compares against the record's date field.
        List dfilters = dataRules.getByName("DateFilter");
        if (dfilters != null)
        {
            for (int i = 0; i < dfilters.size(); i++)
            {
                DateFilter df = (DateFilter) dfilters.get(i);
                df.setColIndex(dateIndex);
                df.setIndexing( lbm.getRecordMask() );
            }
        }

        flc = flm.getFilterCollectionById( activeFilter );

        // If an active filter exists, it is combined with the rules. Otherwise the rules become
        // the active filter on their own.
        if ( (activeFilter != null) && (flc != null))
        {
            flm.addFilterCollection(dataRules);

            FilterCollection fc = null;

            // combine the active filter with the data rules
            if (flc != null)
            {
                fc = new FilterCollection();
                fc.setName("DataRuleActive");

                // The MultiFilter refers to both collections by id through the filter manager, and
                // the rules were added to that manager just before. With AND, a record must pass
                // both the active filter and the rules.
                MultiFilter multi = new MultiFilter(flm);
                multi.addFilteCollection( flc.getId() );
                multi.addFilteCollection( dataRules.getId() );

                multi.setBooleanOpAsAND();
                fc.addFilter(multi);
            }

            if (fc != null)
            {
                flm.addFilterCollection(fc);
                flm.setActiveFilterId(fc.getId());

            }

            // Makes the next read reposition the data source under the combined filter.
            isFirst = true;
        }
        else
        {
            flm.addFilterCollection(dataRules);
            flm.setActiveFilterId(dataRules.getId());

        }
    }

    @Override
    public synchronized DataObj buildNextDataObj()
    {

        if (lbm == null)
        {
            return null;
        }

        // On the first read, monitoring mode jumps to the end so that only new records follow;
        // otherwise it starts from the beginning. A failure here is logged and reading continues
        // from the current position.
        if (isFirst)
        {
            try
            {
               if ( modeMonitoringLinger)
               {
                   lbm.getDefaultLinearDataBuilder().getLinearDataSource().goEnd();
               }else
               {
                    lbm.getDefaultLinearDataBuilder().getLinearDataSource().goStart();
               }
            }catch(Exception e)
            {
                log.error("Failed to go to start "+lbm.getId(), e);
            }

            lbm.setUseIndexing(false);
            isFirst = false;
        }

        isNewData = false;
        
        // No chunk is loaded or every row of the current one has been handed out.
        if ( (model == null) || (positionOnModel >= model.getRowCount() ))
        {
            // A chunk shorter than the chunk size is taken as the last one. For example, with a
            // size of 100, a 37-row chunk ends the run once its 37 rows are used: model becomes
            // null and the finish branch below runs.
            if ((model != null) && (model.getRowCount() < RECORD_CHUNK_DEF))
            {
                model = null;

            }else
            {

                synchronized(cacheObject)
                {
                    // A background fetch is still running, so this waits for its notifyAll and
                    // takes whatever it stored, which may be null.
                    if (dataLoader != null)
                    {
                        try
                        {
                          cacheObject.wait();
                        }catch(Exception e)
                        {

                        }
                        model = cacheModel;
                        cacheModel = null;

                    } else if (cacheModel != null)
                    {
                        model = cacheModel;
                        cacheModel = null;

                    }else
                    {
                        // No prefetched chunk is available, so one is fetched synchronously on
                        // this thread.
                        model = lbm.getNextEntries(RECORD_CHUNK_DEF);
                    }

                    // After a non-empty chunk, the next one is fetched in the background while
                    // this one is consumed. A null or empty chunk starts no loader.
                    if ((dataLoader == null) && (model != null) && (model.getRowCount() > 0))
                    {
                        dataLoader = new DataLoader(lbm);
                        dataLoader.start();
                    }

                    if ( (model != null) && (model.getRowCount() > 0) )
                    {
                        isNewData = true;
                    }

                }//sync

                 positionOnModel = 0;

                 Runtime.getRuntime().gc();

            }

        }

        // Emits the current row as a one-row submodel, with a timestamp, metadata and a progress
        // update.
        if ((model != null) && (model.getRowCount()!= 0))
        {

            dobj = new DataObj();
            dobj.setModel();

            if (lbm == null)
            {
                return null;
            }

            if ( model != null )
            {
                dobj.setModel( model.subModel(positionOnModel, positionOnModel+1));
            }

            LogRecord r = (LogRecord)model.getRecordAt(positionOnModel);

            // If the record has no date column, the current time is used. If the column exists but
            // holds no Date, no timestamp is set.
            int i = lbm.getRecordMask().getDateColumnIndex(r);

            if (i > -1)
            {
                Object o = r.getFieldAt(i);

                if ((o != null) && (o instanceof Date) ){
                    dobj.setDataTimestamp( (Date)o );
                }

            } else
            {
                dobj.setDataTimestamp(new Date());
            }

            addMetaData(dobj, r);

            positionOnModel++;

            jstat.setPosition(r.getTotalPosition());
            jstat.setTotalSize(r.getTotalLength());
            jstat.statusChanged(new JobStatusEvent(this, String.valueOf( r.getTotalPercent() )));

            return dobj;

        }
        else
        {
            // Nothing left to read: the job is marked finished, listeners are told "Finish", and
            // null is returned.
            jstat.setFinish(true);
            jstat.statusChanged(new JobStatusEvent(this, "Finish"));
        }

        positionOnModel = 0;

        return null;

    }

    protected void addMetaData( DataObj obj, LogRecord rec )
    {
        // createMetaData returns null when no data source is set, and that null is then stored as
        // the metadata.
        AtomicMetaDataModel dmeta = this.createMetaData(obj, rec);

        dobj.setMetaData(dmeta);
    }

    protected AtomicMetaDataModel createMetaData( DataObj obj, LogRecord rec )
    {
        if ( xds == null )
        {
            return null;
        }

        // The metadata carries only the data source id, under the key DS_ID.
        DefaultMetaData dmeta = new DefaultMetaData();
        dmeta.setProperty("DS_ID", xds.getId());

        return dmeta;
    }


    @Override
    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    @Override
    public void setModeMonitoringLinger(boolean modeMonitoring)
    {
        modeMonitoringLinger = modeMonitoring;
    }

    @Override
    public boolean isModeMonitor()
    {
        return modeMonitoringLinger;
    }

    public LogBrowsingManager getLogBrowsingManager()
    {
        return lbm;
    }

    public void setLogBrowsingManager(LogBrowsingManager lbm)
    {
        this.lbm = lbm;
    }

    public XplgDataSource getXplgDataSource()
    {
        return xds;
    }

    public void setXplgDataSource(XplgDataSource xds)
    {
        this.xds = xds;
    }

    @Override
    public JobStatus getJobStatus()
    {
        return jstat;
    }

    @Override
    public synchronized void close()
    {
        // After this, lbm is null, so buildNextDataObj returns null at once. The manager's
        // operation is cancelled before it is disposed.
        isRunning = false;
        
        if (lbm != null )
        {
            lbm.cancelOperation();
            lbm.dispose();
        }

        lbm = null;
        model = null;
        xds = null;

        cacheModel = null;

        dataLoader = null;
    }

    // loads the next chunk of records in the background into cacheModel
    class DataLoader extends Thread
    {
        protected LogBrowsingManager lbm;

        public DataLoader( LogBrowsingManager lbm)
        {
            this.lbm = lbm;
        }

        @Override
        public void run()
        {
            RecordsMaskTableModel tmpModel = null;

            if (lbm != null)
            {
                tmpModel = lbm.getNextEntries(RECORD_CHUNK_DEF);
            }

            synchronized(cacheObject)
            {
                cacheModel = tmpModel;
                dataLoader = null;

                cacheObject.notifyAll();

            }
        }
    }

    @Override
    public boolean isRunning()
    {
        return isRunning;
    }

    public boolean isNewData()
    {
        return isNewData;
    }
}

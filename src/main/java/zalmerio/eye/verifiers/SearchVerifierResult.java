/*
 * Result of a search run. It carries the record count, the result model with its repository path
 * and key, the search time window, the data model event and event counts, an entities map and a
 * result id. Only the repository path and the start and end times go through the XML round trip in
 * getConfiguration and setConfiguration; every other field stays in memory only.
 */
package zalmerio.eye.verifiers;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.util.XMLUtil;

public class SearchVerifierResult extends VerifierResult {

    public static final String RESULT_MODEL_REPOSITORY_PATH_ATT = "resultModelRepositoryPath";
    public static final String START_TIME_ATT = "startTime";
    public static final String END_TIME_ATT = "endTime";

    /**
     * Starts at -1, the value kept while no count has been set; startTime, endTime and eventsCount
     * use the same -1 start.
     */
    protected int numberOfRecords = -1;

    protected SearchResultDataModel resultModel = null;

    protected String resultModelRepositoryPath;

    protected String resultModelDataRepositoryKey;

    protected long startTime = -1;
    protected long endTime = -1;
    
    protected SearchDataModelEvent event;
    
    protected long eventsCount = -1;
    /**
     * eventsCount, this overflow flag, the entities map and the events data reference are plain
     * holders here, set and read only by callers.
     */
    protected boolean eventsCountOverflow = false;
    
    protected Map<String, Object> entetiesMap = null;
    protected String eventsDataReference;
    
    /**
     * Not written by getConfiguration, so it is not kept across the XML round trip.
     */
    protected String resultId;

    public int getNumberOfRecords() {
        return numberOfRecords;
    }

    public void setNumberOfRecords(int numberOfRecords) {
        this.numberOfRecords = numberOfRecords;
    }

    public SearchResultDataModel getResultModel() {
        return resultModel;
    }

    public void setResultModel(SearchResultDataModel resultModel) {
        this.resultModel = resultModel;
    }

    public String getResultModelRepositoryPath() {
        return (resultModelRepositoryPath);
    }

    public void setResultModelRepositoryPath(String resultModelRepositoryPath) {
        this.resultModelRepositoryPath = resultModelRepositoryPath;
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        // Missing attributes restore the defaults, null for the path and -1 for both times; this
        // method fills only these three fields.
        setResultModelRepositoryPath(XMLUtil.getAttribute(elem, RESULT_MODEL_REPOSITORY_PATH_ATT, null));
        setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, -1L));
        setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, -1L));
    }
    
    @Override
    public Element getConfiguration(Document doc){
        Element elem = super.getConfiguration(doc);
        // classKey records the concrete runtime class name, so the stored element names the
        // subclass that wrote it.
        elem.setAttribute("classKey", this.getClass().getName());
        // The path attribute is left out when null, while both times are always written, as -1
        // when unset.
        if(getResultModelRepositoryPath()!=null)
            elem.setAttribute(RESULT_MODEL_REPOSITORY_PATH_ATT, getResultModelRepositoryPath());
        elem.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
        elem.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
        return elem;    
    }
    
    public  SearchDataModelEvent getEvent() {
		return event;
	}

	public  void setEvent( SearchDataModelEvent event) {
		this.event = event;
	}

	public long  getEventsCount() {
		return eventsCount;
	}

	public void setEventsCount(long eventsCount) {
		this.eventsCount = eventsCount;
	}

	public  boolean isEventsCountOverflow() {
		return eventsCountOverflow;
	}

	public  void setEventsCountOverflow(boolean eventsCountOverflow) {
		this.eventsCountOverflow = eventsCountOverflow;
	}

    public Map<String, Object> getEntetiesMap() {
        return entetiesMap;
    }

    public void setEntetiesMap(Map<String, Object> entetiesMap) {
        this.entetiesMap = entetiesMap;
    }

    public String getEventsDataReference() {
        return eventsDataReference;
    }

    public void setEventsDataReference(String eventsDataReference) {
        this.eventsDataReference = eventsDataReference;
    }

    public String getResultModelDataRepositoryKey() {
        return resultModelDataRepositoryKey;
    }

    public void setResultModelDataRepositoryKey(String resultModelDataRepositoryKey) {
        this.resultModelDataRepositoryKey = resultModelDataRepositoryKey;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getResultId() {
        return resultId;
    }

    public void setResultId(String resultId) {
        this.resultId = resultId;
    }
}

/*
 * Base for adapters that connect to a log source and collect from it; subclasses supply connect,
 * init, collect, commit, close and stop. setConfiguration builds the adapter from an XML element,
 * and getConfiguration writes it back, with location info, policies and tasks as children. A run
 * starts with init(request), which links the request and the adapter both ways. It then copies the
 * request's log collection policy onto the adapter and its location info before the subclass init
 * runs.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;
import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilder;
import com.zalmerio.logcollection.collection.meta.AdapterMetaData;
import com.zalmerio.logcollection.common.StatusInfo;
import com.zalmerio.logcollection.data.CollectionInfo;
import com.zalmerio.logcollection.data.writers.WriterInfo;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class CollectionAdapter {
	public static final String COLLECTION_ADAPTER_TAG = "CollectionAdapter";
	public static final String TYPE_ATT ="type";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";

	/**
	 * Status codes 0 to 4. CollectionAdapterStatus treats LOADING_STATUS as its ok value and
	 * INIT_STATUS as its error value.
	 */
	public static final int NA = 0;
	public static final int LOADING_STATUS = 1;
	public static final int INIT_STATUS = 2;
	public static final int RUNNING_STATUS = 3;
	public static final int IDLE_STATUS = 4;
	
	
	protected static final Logger log = Logger.getLogger(CollectionAdapter.class);
	protected String id;
	protected String name;
	protected CollectionPolicy policy;
	protected StatusInfo statusInfo;
	protected CollectionQuery query;
	protected CollectionInfo collectionInfo;
	protected LogCollectionPolicy logCollectionPolicy;
	protected LocationInfo locationInfo;
	protected CollectionAdapterResult result;
	/**
	 * Raw list. addListener appends without a duplicate check, so a listener added twice is held
	 * twice.
	 */
	protected List listeners = new LinkedList();
	protected boolean cancel = false;
	protected AdapterCollectionRequest request;
	protected CollectionAdapterStatus status;
	protected List tasks = new ArrayList();
	/**
	 * Holds the source policy read from configuration, returned by getPrevSourcePolicy.
	 * getSourcePolicy asks the current log collection policy instead.
	 */
	protected SourcePolicy sourcePolicy;
	
	
	public abstract void connect() throws Exception;
	public abstract CollectionAdapterStatus init();
	public abstract void collect();
	public abstract void close();
	public abstract void stop();
	public abstract AdapterCollectionInfo getAdapterCollectionInfo();
	public abstract String getType();
	public abstract AdapterMetaData createMetaData();
	public abstract CollectionAdapterBuilder getBuilder();
	public abstract boolean commit(WriterInfo wi);
	
	/**
	 * Reads the id and name attributes, which become null when absent. It then reads the optional
	 * LocationInfo, CollectionPolicy and SourcePolicy children, and a missing child leaves its
	 * field as it was.
	 */
	public void setConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		Element locationInfoElem = XMLUtil.getFirstElementByTagName(elem, "LocationInfo");
		if (locationInfoElem != null) {
			// The element names the class to create through Configurator. The current log
			// collection policy is handed over before the element's own settings are read, and
			// that policy may be null if this runs before init(request).
			locationInfo = (LocationInfo) Configurator.createInstance(locationInfoElem);
			if (locationInfo != null) {
				locationInfo.setLogCollectionPolicy(logCollectionPolicy);
				locationInfo.setConfiguration(locationInfoElem);
			}
		}
		Element policyElem = XMLUtil.getFirstElementByTagName(elem, "CollectionPolicy");
		if (policyElem != null) {
			policy = new CollectionPolicy();
			policy.setConfiguration(policyElem);
		}
		
		Element sourcePolicyElem = XMLUtil.getFirstElementByTagName(elem, "SourcePolicy");
		if (sourcePolicyElem != null) {
			Object o = null;
			o = Configurator.createInstance(sourcePolicyElem);
			// An object of any other type, or null, is ignored, and the previous source policy is
			// kept.
			if (o instanceof SourcePolicy) {
				SourcePolicy sp = (SourcePolicy) o;
				sp.setConfiguration(sourcePolicyElem);
				setPrevSourcePolicy(sp);
			}
			
		}
		setTasksConfiguration(elem);
	}

	protected void setTasksConfiguration(Element elem) {
		// Always starts from a fresh list, so tasks from an earlier configuration are dropped even
		// when the element has no xpoTask children.
		tasks = new ArrayList();
		List list = XMLUtil.getChildsElementsByTagName(elem, "xpoTask");
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element)list.get(i);
				try {
					String id = XMLUtil.getAttribute(e, "id", null);
					XpoTask task = null;
					// A non-empty id first looks up a shared task in XpoTaskManager. A task found
					// this way is used as it is, without reading this element's settings.
					if (id != null && id.length() > 0)
						task = XpoTaskManager.getInstance().getXpoTaskById(id);
					if (task == null) {
						// Without an id, or when the lookup finds nothing, the element itself
						// names the class to create and supplies its settings.
						task = (XpoTask) Configurator.createInstance(e);
						if (task != null)
							task.setConfiguration(e);
					}
					if (task != null)
						tasks.add(task);
					
				} catch (Exception ex) {
					// Failures are logged per task and the loop goes on, so one bad task element
					// does not stop the others from loading.
					log.error("Failed to load task in collection adapter " + getName() + " ,id = " + getId(), ex);
				}
			}
		}
		
	}

	/**
	 * Writes type, id and name only when they are non-null, plus classKey set to the runtime class
	 * name. Location info, policy and tasks follow as children.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(COLLECTION_ADAPTER_TAG);
		if (getType() != null) {
			elem.setAttribute(TYPE_ATT, getType());
		}
		if (id != null)
			elem.setAttribute(ID_ATT, id);
		if (name != null)
			elem.setAttribute(NAME_ATT, name);
		elem.setAttribute("classKey", this.getClass().getName());
		if (locationInfo != null) {
			Element e = locationInfo.getConfiguration(doc);
			if (e != null)
				elem.appendChild(e);
		}
		
		if (policy != null) {
			Element e = policy.getConfiguration(doc);
			if (e != null)
				elem.appendChild(e);
		}
		updateTasksConfiguration(doc, elem);
		return elem;
	}
	
	
	public void updateTasksConfiguration(Document doc, Element elem) {
		// tasks 
		if (tasks != null) {
			for (int i = 0; i < tasks.size(); i++) {
				XpoTask task = (XpoTask) tasks.get(i);
				Element e = task.getConfiguration(doc);
				elem.appendChild(e);
			}
		}
	}
	/**
	 * A missing name property keeps the current name.
	 */
	public void updateFromProperties(Properties prop) {
		setName(prop.getProperty("name", getName()));
		updateTasks(prop);
	}
	
	protected void updateTasks(Properties prop) {
		String mailTo = prop.getProperty("mailTo");
		String mailSubject = prop.getProperty("mailSubject");
		// Only a non-empty mailTo changes anything. In that case every existing task is dropped
		// and replaced with one MailTask, whose subject defaults to [COLLECTION_NAME].
		if (mailTo != null && mailTo.length() > 0) {
			MailTask task = new MailTask();
			task.setToId(mailTo);
			task.setFromId("systemAddress");
			if (mailSubject == null || mailSubject.length() == 0)
				mailSubject = "[COLLECTION_NAME]";
			task.setSubject(mailSubject);
			tasks.clear();
			tasks.add(task);
		}
	}
	
	public void addListener(CollectionAdapterListener listener) {
		listeners.add(listener);
	}
	
	public LocationInfo getAdapterInformation() {
		return locationInfo;
	}

	/**
	 * The request must be linked and given this adapter before its log collection policy is
	 * copied, and the subclass init() runs last so it sees both. A null request is replaced by a
	 * new one whose policy is null, which clears this adapter's policy.
	 */
	public CollectionAdapterStatus init(AdapterCollectionRequest request) {
		setRequest(request);
		updateRequest();
		setLogCollectionPolicy(getRequest().getLogCollectionPolicy());
		return init();
		
	}
	public void updateRequest() {
		if (request == null) 
			request = new AdapterCollectionRequest();
		request.setCollectionAdapter(this);
	}
	
	/**
	 * Empty hook that subclasses may override.
	 */
	public void update(CollectionUnit cu, CollectionUnitAdminRequest request) {
	}
	
	/**
	 * Builds task data whose properties map the placeholders [CU_NAME], [MESSAGE] and
	 * [GENERATED_TIME] to values. cuName and msg must be non-null, because Properties rejects null
	 * values.
	 */
	public static TaskData createTaskData(String cuName, String msg) {
		TaskData taskData = new TaskData();
		Properties prop = new Properties();
		prop.setProperty("[CU_NAME]", cuName);
		prop.setProperty("[MESSAGE]", msg);
		
		String dateFormatStr = Configuration.getInstance().getPropertiesManager()
				.getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		// The pattern comes from the htmlInputDateFormat property and defaults to MM/dd/yyyy
		// HH:mm:ss. A new formatter is made on each call, so no SimpleDateFormat is shared, since
		// that class isn't thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
		long genTime = System.currentTimeMillis();
		prop.setProperty("[GENERATED_TIME]", genTime <= 0 ? "N/A" : dateFormat.format(new Date(genTime)));
		taskData.setTaskDataProperties(prop);
		return taskData;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public StatusInfo getStatusInfo() {
		return statusInfo;
	}
	public void setStatusInfo(StatusInfo statusInfo) {
		this.statusInfo = statusInfo;
	}
	public CollectionInfo getCollectionInfo() {
		return collectionInfo;
	}
	public void setCollectionInfo(CollectionInfo collectionInfo) {
		this.collectionInfo = collectionInfo;
	}
	public CollectionQuery getQuery() {
		return query;
	}
	public void setQuery(CollectionQuery query) {
		this.query = query;
	}
	public CollectionPolicy getPolicy() {
		return policy;
	}
	public void setPolicy(CollectionPolicy policy) {
		this.policy = policy;
	}
	public LogCollectionPolicy getLogCollectionPolicy() {
		return logCollectionPolicy;
	}
	public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {
		this.logCollectionPolicy = logCollectionPolicy;
		// Keeps the location info in step with the adapter's policy. setLocationInfo does not do
		// this, so set a new location info before setting the policy.
		if (locationInfo != null)
			locationInfo.setLogCollectionPolicy(logCollectionPolicy);
	}
	public LocationInfo getLocationInfo() {
		return locationInfo;
	}
	public void setLocationInfo(LocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}
	public CollectionAdapterResult getResult() {
		return result;
	}
	public void setResult(CollectionAdapterResult result) {
		this.result = result;
	}
	
	public boolean isCancel() {
		return cancel;
	}
	/**
	 * One-way flag; nothing in this class sets it back to false.
	 */
	public void cancel() {
		this.cancel = true;
	}
	public AdapterCollectionRequest getRequest() {
		return request;
	}
	public void setRequest(AdapterCollectionRequest request) {
		this.request = request;
	}
	public CollectionAdapterStatus getStatus() {
		return status;
	}
	public void setStatus(CollectionAdapterStatus status) {
		this.status = status;
	}
	public List getTasks() {
		return tasks;
	}
	public void setTasks(List tasks) {
		this.tasks = tasks;
	}
	public SourcePolicy getSourcePolicy() {
		return logCollectionPolicy == null ? null : logCollectionPolicy.getSourcePolicy();
	}
	
	public SourcePolicy getPrevSourcePolicy() {
		return sourcePolicy;
	}
	public void setPrevSourcePolicy(SourcePolicy sourcePolicy) {
		this.sourcePolicy = sourcePolicy;
	}
}

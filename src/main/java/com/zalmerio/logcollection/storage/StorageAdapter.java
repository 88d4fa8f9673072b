/*
 * Base for adapters that store results delivered by collection adapters. It is configured from an
 * XML element and can write part of that configuration back, while subclasses supply connect, run,
 * close, stop and getType. StorageAdapterTask calls init, connect, run and close in that order.
 * Archive, delete and location lookups go through the policy, so an adapter without one answers
 * false or null.
 */
package com.zalmerio.logcollection.storage;

import com.zalmerio.logcollection.collection.CollectionAdapterEvent;
import com.zalmerio.logcollection.collection.CollectionAdapterListener;
import com.zalmerio.logcollection.collection.CollectionAdapterResult;
import com.zalmerio.logcollection.common.StatusInfo;
import com.zalmerio.logcollection.locations.LocationInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class StorageAdapter implements CollectionAdapterListener,
		Cloneable {

	public static final String STORAGE_ADAPTER_TAG = "StorageAdapter";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	
	public static final String SOURCE_TAG = "Source";
	public static final String TARGET_TAG = "Target";

	protected static final Logger log = Logger
			.getLogger(StorageAdapter.class);
	protected String id;
	protected String name;
	protected StoragePolicy policy;

	/**
	 * Maps an action string to a LinkedList of LocationInfo, filled through addLocationInfo.
	 */
	protected HashMap locationInfos = new HashMap();
	protected StatusInfo statusInfo;
	protected boolean isSystemAdapter = false;
	public abstract void connect() throws Exception;

	public abstract void run(StorageRequest storageRequest);

	public abstract void close();

	public abstract void stop();

	/**
	 * Returns true when no policy is set; otherwise returns the policy's own init result.
	 */
	public boolean init() {
		boolean result = true;
		if (policy != null){
			result = policy.init();
		}
		return result;
	}

	public abstract String getType();

	/**
	 * id and name are overwritten on each call, with null as the default passed to XMLUtil. The
	 * policy is replaced only when a StoragePolicy child exists. Each LocationInfo child that
	 * Configurator instantiates is configured from its own element and added; null results are
	 * skipped.
	 */
	public void setConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));

		Element policyElem = XMLUtil.getFirstElementByTagName(elem,
				"StoragePolicy");
		if (policyElem != null) {
			policy = new StoragePolicy();
			policy.setConfiguration(policyElem);
		}
		
		List locationInfoElements = XMLUtil.getChildsElementsByTagName(elem, "LocationInfo");
		
		if ( locationInfoElements != null){
			for (int i = 0; i < locationInfoElements.size(); ++i){
				Element e = (Element)locationInfoElements.get(i);
				LocationInfo info = (LocationInfo)Configurator.createInstance(e);
				if ( info != null){
					info.setConfiguration(e);
					addLocationInfo(info);					
				}
				
			}
		}
	}

	/**
	 * A null or empty action is filed under read, so the actions "" and read share one list.
	 * Duplicates are kept, and a null info is ignored.
	 */
	public void addLocationInfo(LocationInfo info) {
		if (info != null) {
			String action = info.getAction();
			if (action == null || action.length() == 0){
				action = "read";
			}
			List infos = (LinkedList) locationInfos
					.get(action);
			if (infos == null) {
				infos = new LinkedList();
				locationInfos.put(action, infos);
			}
			infos.add(info);
		}
	}

	public HashMap getLocationInfos() {
		return locationInfos;
	}

	public void setLocationInfos(HashMap locationInfos) {
		this.locationInfos = locationInfos;
	}

	/**
	 * classKey records the concrete runtime class, such as the subclass in use.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(STORAGE_ADAPTER_TAG);
		if (id != null) {
			elem.setAttribute(ID_ATT, id);
		}
		if (name != null) {
			elem.setAttribute(NAME_ATT, name);
		}
		elem.setAttribute("classKey", getClass().getName());

		if (policy != null) {
			Element policyElem = policy.getConfiguration(doc);
			if (policyElem != null) {
				elem.appendChild(policyElem);
			}
		}
		return elem;
	}

	public boolean needToArchive(long time) {
		return policy != null && policy.needToArchive(time);
	}

	public boolean needToDelete(long time) {
		return policy != null && policy.needToDelete(time);
	}

	
	/**
	 * Object.clone makes a shallow copy, so the clone shares the policy, the status and the
	 * locationInfos map with the original. If cloning is refused, the error is logged and null is
	 * returned.
	 */
	public Object clone() {
		StorageAdapter storageAdapter = null;
		try {
			storageAdapter = (StorageAdapter) super.clone();
		}
		catch (CloneNotSupportedException e) {
			log.error("Failed to clone storage adapter", e);			
		}
		return storageAdapter;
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

	public StoragePolicy getPolicy() {
		return policy;
	}

	public void setPolicy(StoragePolicy policy) {
		this.policy = policy;
	}

	public StatusInfo getStatusInfo() {
		return statusInfo;
	}

	public void setStatusInfo(StatusInfo statusInfo) {
		this.statusInfo = statusInfo;
	}

	

	public LocationInfo[] getAllReadSources() {
		return getInfosByType("read");
	}

	public LocationInfo[] getAllDeleteSources() {
		return getInfosByType("delete");
	}
	
	public LocationInfo[] getAllWriteSources() {
		return getInfosByType("write");
	}
	
	/**
	 * Reads from the policy, not from the locationInfos map, and returns null when no policy is
	 * set.
	 */
	public LocationInfo[] getInfosByType(String action) {
		LocationInfo[] infos = null;
		if (policy != null){
			infos = policy.getInfosByType(action);
		}
		return infos;
	}

	
	/**
	 * Only the first write location from the policy counts as the target. The result is null when
	 * the policy is missing or has none.
	 */
	public LocationInfo getTarget() {
		LocationInfo[] infos = getInfosByType("write");
		if (infos != null && infos.length >= 1){
			return infos[0]; //only 1 target
		}
		return null;
	}
	
	/**
	 * Runs on the caller's thread. The result's wrappers go into a new StorageRequest stamped with
	 * the current time, and run is then called without init, connect or close. Null events and
	 * null results are ignored.
	 */
	public void handleCollectionAdapterEvent(CollectionAdapterEvent event){
		if ( event != null){			
			CollectionAdapterResult result = event.getResult();
			if ( result != null){
				HashMap wrappers = result.getWrappers();
				StorageRequest request = new StorageRequest();
				request.setWrappers(wrappers);
				request.setTime(System.currentTimeMillis());				
				run(request);
			}
		}
	}
	
	public void clearLocationInfos(){
		if ( policy != null){
			policy.clearLocationInfos();
		}
	}

	public boolean isSystemAdapter() {
		return isSystemAdapter;
	}

	public void setSystemAdapter(boolean isSystemAdapter) {
		this.isSystemAdapter = isSystemAdapter;
	}

	
}

/*
 * Controls a service through commands taken from an optional ServiceConfiguration child element.
 * collect runs the configured run command at the configured execution location and records a
 * ServiceInfo built from its result; stop runs the stop command the same way. Without a
 * configuration, or with an empty command, either call does nothing. getBuilder returns a
 * ServiceCollectionAdapterBuilder bound to this adapter, while the other lifecycle and metadata
 * methods are empty or return null or false.
 */
package com.zalmerio.logcollection.collection.adapters;

import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilder;
import com.zalmerio.logcollection.admin.builders.ServiceCollectionAdapterBuilder;
import com.zalmerio.logcollection.collection.AdapterCollectionInfo;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.collection.adapters.services.ServiceConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.ServiceInfo;
import com.zalmerio.logcollection.collection.meta.AdapterMetaData;
import com.zalmerio.logcollection.data.writers.WriterInfo;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.util.Executable;
import com.zalmerio.logcollection.util.ExecutionResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ServiceAdapter extends CollectionAdapter {

	public static final String 	SERVICE_TYPE = "service";
	protected ServiceConfiguration serviceConfiguration;
	/**
	 * Replaced on each collect that yields a result; left unchanged otherwise.
	 */
	protected ServiceInfo serviceInfo;
 
	public CollectionAdapterStatus init() {
		return new CollectionAdapterStatus();
	}

	public void connect() throws Exception {		
	}

//---------------------------------------------------------- 
//	collect task from source  
//---------------------------------------------------------- 
	public void collect() {
		if (serviceConfiguration != null) {
			LocationInfo execLocation = serviceConfiguration.getExecLocation();
			String command = serviceConfiguration.getRunCommand();
			if (command != null && command.length() > 0) {	
				Executable exec = new Executable();
				exec.setLocation(execLocation);
				exec.setExePath(command);
				// A null result keeps the previous serviceInfo.
				ExecutionResult result = exec.run();
				if (result != null) {
					serviceInfo = ServiceInfo.createFromResult(result);
				}
			}
		}		
	}
/**
 * stop processing of task  
 */
	public void stop() {
		if (serviceConfiguration != null) {
			LocationInfo execLocation = serviceConfiguration.getExecLocation();
			String command = serviceConfiguration.getStopCommand();
			if (command != null && command.length() > 0) {	
				Executable exec = new Executable();
				exec.setLocation(execLocation);
				exec.setExePath(command);
				// The stop command's result is discarded.
				exec.run();
			}
		}		
	}
	
	public void close() {}
	
	/**
	 * serviceConfiguration is replaced only when a ServiceConfiguration child exists, so otherwise
	 * an earlier one is kept.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		Element e = XMLUtil.getFirstElementByTagName(elem, "ServiceConfiguration");
		if (e != null) {
			serviceConfiguration = new ServiceConfiguration();
			if (serviceConfiguration != null) 
				serviceConfiguration.setConfiguration(e);
		}
	}
	/**
	 * The service configuration's element, when it produces one, is nested under the base element.
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if (serviceConfiguration != null) {
			Element e = serviceConfiguration.getConfiguration(doc);
			if (e != null)
				elem.appendChild(e);
		}

		return elem;
	}	
	
	public String getType() {
		return SERVICE_TYPE;
	}
	public AdapterMetaData createMetaData() {
		return null;
	}
	public AdapterCollectionInfo getAdapterCollectionInfo() {
		return null;
	}
	public  CollectionAdapterBuilder getBuilder() {
		CollectionAdapterBuilder builder = new ServiceCollectionAdapterBuilder();
		// The adapter must be set before updateFromCollectionAdapter, which fills the builder from
		// it.
		builder.setCollectionAdapter(this);
		builder.updateFromCollectionAdapter();
		return builder;
	}
	
	public ServiceConfiguration getServiceConfiguration() {
		return serviceConfiguration;
	}
	public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
		this.serviceConfiguration = serviceConfiguration;
	}
		public boolean commit(WriterInfo info) {
			return false;
		}	
}

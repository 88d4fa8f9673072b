/*
 * Describes one adapter event: a type string, optional properties, and an optional result that is
 * set only through setResult.
 */
package com.zalmerio.logcollection.collection;

import java.util.Properties;

public class CollectionAdapterEvent  {
	/**
	 * Values for the type field. The no-argument constructor leaves type null.
	 */
	public static final String INIT_TYPE = "INIT";
	public static final String START_TYPE = "START";
	public static final String FINISH_TYPE = "FINISH";

	protected String type;
	protected Properties eventProperties;
	protected CollectionAdapterResult result;
	

	public CollectionAdapterEvent() {
		
	}
	/**
	 * Chains to the two-argument constructor with null properties, and that constructor in turn
	 * calls the empty one.
	 */
	public CollectionAdapterEvent(String type) {
		this(type, null);
		
		
	}
	
	public CollectionAdapterEvent(String type, Properties eventProperties) {
		this();
		this.type = type;
		this.eventProperties = eventProperties;
		
	}
	public Properties getEventProperties() {
		return eventProperties;
	}
	public void setEventProperties(Properties eventProperties) {
		this.eventProperties = eventProperties;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public CollectionAdapterResult getResult() {
		return result;
	}
	public void setResult(CollectionAdapterResult result) {
		this.result = result;
	}

}

/*
 * Abstract base for a configured location with an id, name, action, account and optional size
 * constraints. setConfiguration reads these from an XML element, and getConfiguration writes them
 * back with the concrete class name in "classKey". Status and policy are runtime-only values.
 * Subclasses supply the type, key, description, accept test and lifecycle.
 */
package com.zalmerio.logcollection.locations;

import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class LocationInfo implements Cloneable, Serializable
{	
	private static final long serialVersionUID = -2076695263692248725L;

	public static final String LOCATION_INFO_TAG = "LocationInfo";
	
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String ACTION_ATT = "action";
	
	public static final String READ_ACTION = "read";
	public static final String WRITE_ACTION = "write";
	public static final String DELETE_ACTION = "delete";
	public static final String EXEC_ACTION = "execute";
	
	protected static final Logger log = Logger.getLogger(LocationInfo.class);
	
	protected String id;
	protected String name;
	protected String action;
	protected Account account;

	protected LocationInfoConstraints constraints;
	
	protected long size;
	
	/**
	 * The transient fields are not serialized. After deserialization status is 0, not 1, so
	 * isStatusOk returns false until setStatusOk is called.
	 */
	protected transient LogCollectionPolicy logCollectionPolicy;

	// 1 - ok, 2 - error
	protected transient int status = 1;
	protected transient String statusMessage;

	// define location type
    public abstract String getType();
    
	public abstract void close();
	
	public abstract boolean accept(Object obj);
	
	public abstract void init();
	
	public abstract String getLocationDescription();
	
	// return location descriptor
	public abstract String getKey();
	
	public void setConfiguration(Element elem){
		// Missing attributes become null.
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setAction(XMLUtil.getAttribute(elem, ACTION_ATT, null)); // read, write, delete
		
		// account 
		Element accElem = XMLUtil.getFirstElementByTagName(elem, "Account");
		// Without an Account element, the current account is left as it was.
		if (accElem != null){
			loadAccount(accElem);
		}
		
		// constraints
		Element constraintsElem = XMLUtil.getFirstElementByTagName(elem, LocationInfoConstraints.LOCATION_INFO_CONSTRAINTS_TAG);
		// A new constraints object is built only when the element is present; otherwise the
		// current one stays.
		if (constraintsElem != null){
			constraints = new LocationInfoConstraints();
			constraints.setConfiguration(constraintsElem);
		}
	}	
	
	protected void loadAccount(Element accountElem){
		Account acc = null;
		
		if (accountElem != null){
			// The address book is tried first by id. If there is no id or no match, an account is
			// built from the element and configured. setAccount always runs, so a failed build
			// leaves null.
			if (accountElem.hasAttribute("id")){
	    		acc = AddressBook.getInstance().getAccountById(accountElem.getAttribute("id"));					
			}
			if (acc == null){
				acc = (Account)Configurator.createInstance(accountElem);
				if (acc != null){
					acc.setConfiguration(accountElem);
				}
			}
		}
		setAccount(acc);
	}
	
	// serialize to conf file	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(LOCATION_INFO_TAG);
		
		// Records the concrete class of this instance.
		elem.setAttribute("classKey", getClass().getName());
		
		// Null fields are left out, so they read back as null.
		if (id != null) elem.setAttribute(ID_ATT, id);
		if (name != null) elem.setAttribute(NAME_ATT, name);
		if (action != null) elem.setAttribute(ACTION_ATT, action);
		
		// account
		if (account != null){
			Element e = account.getConfiguration(doc);
			if (e != null){
				elem.appendChild(e);
			}
		}
		
		// constraints
		if (constraints != null){
			Element e = constraints.getConfiguration(doc);
			if (e != null){
				elem.appendChild(e);
			}
		}
		
		return (elem);
	}
	
    public boolean isRead(){
    	// Exact, case-sensitive match: "Read" does not count as read.
    	return (action != null && action.equals(READ_ACTION));
    }
    
    public boolean isWrite(){
    	return (action != null && action.equals(WRITE_ACTION));
    }
    
    public boolean isDelete(){
    	return (action != null && action.equals(DELETE_ACTION));
    }

	public boolean isStatusOk(){
		// Only 1 counts as ok; 2 and the post-deserialization 0 do not.
		return status == 1;
	}
	
	public void setStatusOk(){
		setStatus(1);
	}
	
	public void setStatusError(){
		setStatus(2);
	}
	
	/**
	 * Sets the error status and its message together.
	 */
	public void setError(String errorMessage){
		setStatus(2);
		setStatusMessage(errorMessage);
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
	
	public String getAction() {
		return action;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}
	
	public LocationInfoConstraints getConstraints() {
		return constraints;
	}
	
	public void setConstraints(LocationInfoConstraints constraints) {
		this.constraints = constraints;
	}
	
	@Override
	public Object clone(){
		LocationInfo info = null;
	   	   
	    try {
	    	// Shallow copy, so the clone shares account and constraints with the original.
	    	info = (LocationInfo)super.clone();
	    } catch (CloneNotSupportedException e) {
	    	log.error("Failed to clone location info " + (id != null ? id : ""), e);
	    }
	   
	    return info;
	}
	
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	/**
	 * Does nothing here; size changes only through setSize.
	 */
	public void updateSize() {
		
	}
	
	public LogCollectionPolicy getLogCollectionPolicy() {
		return logCollectionPolicy;
	}

	public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {
		this.logCollectionPolicy = logCollectionPolicy;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}

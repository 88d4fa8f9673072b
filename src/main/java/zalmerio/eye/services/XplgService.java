/*
 * Base for configurable services. Each one carries an id, name, description, group and a numeric
 * state, which are read from and written back to an XplgService element through the Configurator
 * hooks. Subclasses supply the lifecycle actions init, start, stop and suspend. The state setters
 * here only record a state and never call those actions.
 */
package zalmerio.eye.services;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class XplgService extends Configurator{
	
	/**
	 * The logger is per instance and named after the runtime subclass, so log lines show the
	 * concrete service.
	 */
	protected  Logger log = Logger.getLogger(getClass());	
    
    public static final String XPLG_SERVICE_TAG = "XplgService";
    public static final String ATT_ID           = "id";
    public static final String ATT_NAME         = "name";
    public static final String ATT_DESC         = "description";
    public static final String GROUP_DESC       = "group";
    public static final String ATT_STATE        = "state";
    /**
     * STATE_UNKNOWN is the default passed when reading the state attribute, and isActive,
     * isSuspended and isStopped are all false for it.
     */
    public static final int    STATE_UNKNOWN  = -1;
    public static final int    STATE_ACTIVE  = 1;
    public static final int    STATE_SUSPENDED = 2;
    public static final int    STATE_STOPPED = 3;

	 protected String      id;
	 protected String	  name;
	 protected String	  description;
	 protected String	  group;
	 /**
	  * Starts as STATE_ACTIVE, but setConfiguration always overwrites it, so a loaded service
	  * takes whatever state XMLUtil reads for it.
	  */
	 protected int        state = STATE_ACTIVE;


	 @Override
	 public void setConfiguration(Element elem) {
		 // A null element leaves every field and the superclass configuration untouched.
		 if(elem == null){
			 return;
		 }
		 super.setConfiguration(elem);
		 // DOM getAttribute returns an empty string for a missing attribute, so after loading, id,
		 // name, description and group are never null.
		 setId(elem.getAttribute(ATT_ID));
		 setName(elem.getAttribute(ATT_NAME));
		 setDescription(elem.getAttribute(ATT_DESC));
		 setGroup(elem.getAttribute(GROUP_DESC));
		 setState(XMLUtil.getAttribute(elem,ATT_STATE,STATE_UNKNOWN));
	 }

	 @Override
	 public Element getConfiguration(Document doc) {
		 Element elem = super.getConfiguration(doc);
		 elem.setAttribute(ATT_ID,getId());
		 elem.setAttribute(ATT_NAME,getName());
		 elem.setAttribute(ATT_DESC,getDescription());
		 // Group is skipped only when null. A group loaded from XML is at least an empty string,
		 // so it is always written back.
		 if(getGroup() != null){
			 elem.setAttribute(GROUP_DESC,getGroup());
		 }
		 // State is written as its decimal code, so STATE_SUSPENDED becomes "2", which
		 // setConfiguration reads back.
		 elem.setAttribute(ATT_STATE,String.valueOf(getState()));
		 return elem;
	 }

	 @Override
	 public String getTagName() {
	 	return XPLG_SERVICE_TAG;
	 }

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}
	

	public abstract void init();

	public abstract void start();

	public abstract void stop();
	
	public abstract void suspend();

	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public boolean isActive(){
		return getState() == STATE_ACTIVE;
	}
	
	public boolean isSuspended(){
		return getState() == STATE_SUSPENDED;
	}

	public boolean isStopped(){
		return getState() == STATE_STOPPED;
	}
	
	public void setActive(){
		setState(STATE_ACTIVE);
	}
	
	public void setSuspend(){
		setState(STATE_SUSPENDED);
	}
	
	public void setStopped(){
		setState(STATE_STOPPED);
	}


}

/*
 * Ties a Quartz job detail to an XML element so it can be stored and rebuilt. setConfiguration
 * reads the name, group, description, job class, id and type attributes and the nested JobTag
 * element, then creates the XpoJob from the job class and configures it from JobTag.
 * getConfiguration reverses this, writing a JobDetails element that wraps the job's own XML. The
 * data map keeps the job's XML under the key "JobTag", and the updateJobDataMap methods decide
 * when that entry is replaced.
 */
package zalmerio.eye.scheduler;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class XpoJobDetails extends JobDetail implements
		XmlCofingFile {
	
	private static final long serialVersionUID = -4434973790295781067L;
	Logger log = Logger.getLogger(XpoJobDetails.class);
	public static final String JOB_DETAILS_TAG = "JobDetails";
	public final static String 	NAME_ATT = "name";
	public final static String 	DESC_ATT = "description";
	public final static String 	ID_ATT = "id";
	public final static String 	TYPE_ATT = "type";
	
	public final static String JOB_CLASS_ATT = "jobClass";
	public static final String DEF_GROUP = "DEFAULT";
	 
//	 id = objectid of class, to override what object id it is for the persistent storage id of the job
	// type is the original type of the job used to differentiate to the scheduler whether it's preconfiguted or in a repository
	XpoJob 		job = null;
	XpoJobDataMap		map = null;
	protected String id = null;
	protected String type = null;
	protected String name = null;//pres name
	/**
	 * Set by the first overwriting update; after that, overwriting updates only replace JobTag
	 * when the map lacks it.
	 */
	protected boolean wasOverwritten = false; //prevents multiple overwrites.

	public XpoJobDetails() {
		super();
		setGroup(DEF_GROUP);
		
	}

	public void setConfiguration(Element elem) {
		// the general configuration and a placeholder for the data map
		map = new XpoJobDataMap();
		// JobTag may be absent, in which case the map stays empty and the job is configured with
		// null.
		Element jmt = XMLUtil.getFirstElementByTagName(elem, "JobTag" );
		if( jmt != null )
			map.put("JobTag", jmt);
			
		
		String name = elem.getAttribute(NAME_ATT);
		setPresName(name);
		
		
		if( !elem.hasAttribute("group"))
			setGroup(DEF_GROUP);
		else
			setGroup(elem.getAttribute("group"));
		
		
		String desc = elem.getAttribute(DESC_ATT);
		setDescription(desc);
		
		
		String jobCls = elem.getAttribute(JOB_CLASS_ATT);
		try {
			// A class that cannot be loaded is only logged, so the job class keeps its previous
			// value.
			setJobClass(Class.forName(jobCls));
		} catch (Exception e) {
			log.error(e);
		}
		
		id = elem.getAttribute(ID_ATT);
		// setId also sets the Quartz job name, so the id is the scheduler key; a missing attribute
		// yields an empty string.
		setId(id);
		
		
		String stype = elem.getAttribute(TYPE_ATT);
		setType(stype);
		// A job already supplied through setXpoJob is kept and is not reconfigured from JobTag.
		if( job == null) {
			job = getXpoJob();
			job.setConfiguration(jmt);
		}
	
	}

	public Element getConfiguration(Document doc) {
		// get the top JobDetails tag
		Element elem = doc.createElement(JOB_DETAILS_TAG);

		if( job == null) {
			job = getXpoJob();
			Element jmt = (Element) map.get("JobTag");
			job.setConfiguration(jmt);
			
			
		}
			
		// fill up XpoJob parts
		Element jobe=job.getConfiguration(doc);
		
		// Overwrite is true, so the first call replaces the stored JobTag with this freshly
		// written element.
		updateJobDataMap(jobe, true);
		
		elem.appendChild(jobe);
		
		elem.setAttribute(NAME_ATT, (getPresName()==null ? "" : getPresName()));
		elem.setAttribute(DESC_ATT, (getDescription()==null ? "" : getDescription()));
		elem.setAttribute(JOB_CLASS_ATT, getJobClass().getName());
		
		elem.setAttribute(ID_ATT,(id==null) ? "" : id);
		
		elem.setAttribute(TYPE_ATT,(getType()==null) ? "" : getType());
		
		
		return elem;
	}

	public String getType() {
		return type;
	}

	public void setType(String _type) {
		type = _type;
	}

	public XpoJobDataMap getXpoJobDataMap() {
		return map;
	}
	
	public String getId() {

		return id;
	}

	public void setPresName(String name) {
		this.name = name;
	}
	public String getPresName() {
		return this.name;
	}
	public void setId(String _id) {
		id = _id;
		super.setName(_id);
	}

	public void setXpoJob(XpoJob job) {
		
		this.job = job;
		
		setJobClass(job.getClass());
		
	
		// Without overwrite, the job's XML is stored only if the map has no JobTag yet.
		updateJobDataMap(job, false);
	}

	
	public XpoJob getXpoJob() {
		if( job == null) {
			job = createXpoJob();
		}
		
		return job;
	}
	
	public XpoJob createXpoJob() {
		
		try {
			return (XpoJob)ClassResourceManager.createObject( 
					getJobClass().getName());
		} catch( Exception e) {
			log.error("Failed to create job", e);
		}
		return null;
	}
	
	/**
	 * Writes the job into a new document; any exception is swallowed and leaves the map unchanged.
	 */
	protected void updateJobDataMap( XpoJob job, boolean overwrite ) {

		try {
			Element jobElement =job.getConfiguration(XMLUtil
					.buildXml());
			if (jobElement != null) {
				updateJobDataMap(jobElement, overwrite);

			}
		} catch (Exception e) {
			
		}

	}
	/**
	 * Example: the map holds JobTag, wasOverwritten is false and overwrite is true, so JobTag is
	 * replaced and the flag is set; a second overwrite call fails the test and keeps the map.
	 */
	protected void updateJobDataMap( Element jobElement, boolean overwrite ) {
		if( jobElement != null &&  (map == null || ! map.containsKey("JobTag") 
				|| ( overwrite && ! wasOverwritten ) ) ) {
			if( overwrite) {
				wasOverwritten = true;
			}
			// A fresh map replaces the old one, so any other entries are dropped.
			map = new XpoJobDataMap();
			map.put("JobTag", jobElement);
		}
	}
	/**
	 * Copies the job and the map so the clone shares neither; returns null if the superclass clone
	 * throws.
	 */
	public Object clone() {
		XpoJobDetails details = null;
		try {
			details = (XpoJobDetails)super.clone();
			if( job != null) {
				details.job = (XpoJob)job.clone();
			}
			if( map != null ) {
				details.map = (XpoJobDataMap)map.clone();
			}
		} catch (CloneNotSupportedException e) {
			log.error( "Failed to clone XpoJobDetails", e);
			
		}
		
		return details;
	}
	
	
}

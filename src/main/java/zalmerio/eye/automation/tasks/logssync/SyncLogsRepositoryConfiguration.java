/*
 * Holds a repository's directory and time-to-keep values as strings and copies them to and from a
 * SyncLogsRepository XML element. Both become empty when their attribute is missing.
 * getConfiguration writes each value unless it is null, so an empty value is written as an empty
 * attribute.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class SyncLogsRepositoryConfiguration implements Serializable {
	
	private static final long serialVersionUID = 6067651123819544565L;
	
	public static final String SYNC_LOGS_REPOSITORY_TAG = "SyncLogsRepository";
	public static final String REPOSITORY_DIRETORY_ATT   = "repositoryDirectory";
	public static final String TIME_TO_KEEP_ATT          = "timeToKeep";
	

	protected String repositoryDiretory = "";
	protected String timeToKeep = "";
	
	public SyncLogsRepositoryConfiguration() {
		super();
	}
	
	/**
	 * A missing attribute resets the value to an empty string. timeToKeep is stored as raw text
	 * and is not parsed here.
	 */
	public void setConfiguration(Element elem) {
		setRepositoryDiretory(XMLUtil.getAttribute(elem,REPOSITORY_DIRETORY_ATT, ""));
		setTimeToKeep(XMLUtil.getAttribute(elem,TIME_TO_KEEP_ATT, ""));
	}
	
	public Element getConfiguration(Document doc) {
		 Element elem = doc.createElement(SYNC_LOGS_REPOSITORY_TAG);	
		 if(getRepositoryDiretory() != null)
		 {
			 elem.setAttribute(REPOSITORY_DIRETORY_ATT, getRepositoryDiretory());
		 }
		 if(getTimeToKeep() != null)
		 {
			 elem.setAttribute(TIME_TO_KEEP_ATT, getTimeToKeep());
		 }
		 return elem;
	}

	public String getRepositoryDiretory() {
		return repositoryDiretory;
	}

	public void setRepositoryDiretory(String repositoryDiretory) {
		this.repositoryDiretory = repositoryDiretory;
	}

	public String getTimeToKeep() {
		return timeToKeep;
	}

	public void setTimeToKeep(String timeToKeep) {
		this.timeToKeep = timeToKeep;
	}

	

}

/*
 * Holds a sync repository's directory and retention value and converts them to and from a
 * SyncLogsRepository element. Its two string fields go through default Java serialization.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class SyncLogsRepositoryConfiguration implements Serializable {
    private static final long serialVersionUID = 6067651123819544565L;
    public static final String SYNC_LOGS_REPOSITORY_TAG = "SyncLogsRepository";

    public static final String REPOSITORY_DIRECTORY_ATT = "repositoryDirectory";
    public static final String TIME_TO_KEEP_ATT = "timeToKeep";

    protected String repositoryDirectory = "";
    /**
     * Kept as the raw attribute text; nothing here parses it.
     */
    protected String timeToKeep = "";

    /**
     * Missing attributes become empty strings, so after reading both values are non-null and
     * getConfiguration writes both attributes.
     */
    public void setConfiguration(Element elem) {
        setRepositoryDirectory(XMLUtil.getAttribute(elem, REPOSITORY_DIRECTORY_ATT, ""));
        setTimeToKeep(XMLUtil.getAttribute(elem, TIME_TO_KEEP_ATT, ""));
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(SYNC_LOGS_REPOSITORY_TAG);
        if (getRepositoryDirectory() != null) {
            elem.setAttribute(REPOSITORY_DIRECTORY_ATT, getRepositoryDirectory());
        }
        if (getTimeToKeep() != null) {
            elem.setAttribute(TIME_TO_KEEP_ATT, getTimeToKeep());
        }
        return elem;
    }

    public String getRepositoryDirectory() {
        return repositoryDirectory;
    }

    public String getTimeToKeep() {
        return timeToKeep;
    }

    public void setRepositoryDirectory(String repositoryDirectory) {
        this.repositoryDirectory = repositoryDirectory;
    }

    public void setTimeToKeep(String timeToKeep) {
        this.timeToKeep = timeToKeep;
    }
}

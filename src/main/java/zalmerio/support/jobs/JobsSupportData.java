/*
 * Collects SupportJobInfo objects and renders them as a JobsData XML element with one child per
 * job, or as an HTML fragment built from their text forms.
 */
package zalmerio.support.jobs;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class JobsSupportData implements SupportResultData {

	private static final long serialVersionUID = 4349530016646901658L;
	public static final String JOBS_DATA_TAG = "JobsData";

	/**
	 * Starts empty and becomes null only through setJobs, which makes both renderers return null;
	 * each element is cast to SupportJobInfo when rendered.
	 */
	protected List jobs = new ArrayList();
	
	public JobsSupportData() {
	}
	
	@Override
	public Element getAsXml(Document doc) {
		if (jobs == null) {
			return null;
		}
		
		Element elem = doc.createElement(JOBS_DATA_TAG);
		for (int i = 0; i < jobs.size(); i++) {
			SupportJobInfo info = (SupportJobInfo)jobs.get(i);
			Element e = info.getAsXml(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		return elem;
	}

    /**
     * Returns HTML formatted jobs information
     */
	@Override
	public String toHtml() {
		if (jobs == null) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("Jobs Information:");
		
		for (int i = 0; i < jobs.size(); i++) {
			SupportJobInfo info = (SupportJobInfo)jobs.get(i);
			
			// Always true because the header is appended first, so every job is preceded by <br>;
			// two jobs give "Jobs Information:<br>A<br>B".
			if (sb.length() > 0) {
				sb.append("<br>");
			}
			
			sb.append(info.toString());
		}
		
		return sb.toString();
	}

	/**
	 * @return the jobs
	 */
    public List getJobs() {
        return jobs;
    }

    /**
     * @param jobs the jobs to set
     */
    public void setJobs(List jobs) {
        this.jobs = jobs;
    }

	
}

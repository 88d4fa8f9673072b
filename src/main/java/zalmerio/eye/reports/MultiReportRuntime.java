package zalmerio.eye.reports;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Holds one child ReportRuntime per "ReportRuntime" child element, each written back under this
 * runtime's own element on save.
 */
public class MultiReportRuntime extends ReportRuntime{
	protected List reportRuntimes = new ArrayList();

	public void addReportRuntime(ReportRuntime reportRuntime){
		reportRuntimes.add(reportRuntime);
	}
	/**
	 * @return Returns the reportRuntimes.
	 */
	public List getReportRuntimes() {
		return reportRuntimes;
	}
	/**
	 * @param reportRuntimes The reportRuntimes to set.
	 */
	public void setReportRuntimes(List reportRuntimes) {
		this.reportRuntimes = reportRuntimes;
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.ReportRuntime#setConfiguration(org.w3c.dom.Element)
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		updateReportsRuntimesConfiguration(elem);		
	}
	
	/**
	 * Each child gets its own subdirectory named by its "id" attribute under this runtime's base
	 * file; a child with no id shares the parent's base file.
	 */
	protected void updateReportsRuntimesConfiguration(Element elem){
		List list = XMLUtil.getChildsElementsByTagName(elem,"ReportRuntime");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			ReportRuntime reportRuntime = new ReportRuntime();
			// The child is configured from its own element only, so it inherits nothing of the
			// parent's runtime; it is configured again below once its base file is set.
			reportRuntime.setConfiguration(e);
			// This check can never fail, because the object was just constructed.
			if(reportRuntime != null){
				String id = e.getAttribute("id");
				if(id != null && id.length() > 0) reportRuntime.setBaseFile(new File(getBaseFile(), id));
				else reportRuntime.setBaseFile(getBaseFile());
				reportRuntime.setConfiguration(e);
				addReportRuntime(reportRuntime);
			}
		}		
	}
		
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.reports.ReportRuntime#getConfiguration(org.w3c.dom.Document)
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		updateReportsConfiguration(doc, elem);
		return elem;
	}
		
	public void updateReportsConfiguration(Document doc, Element elem) {		
		// Each child's configuration is appended as a child element, so a later setConfiguration
		// call rebuilds the same children from it.
		if(reportRuntimes != null){
			for(int i = 0 ; i < reportRuntimes.size() ; i++)
				elem.appendChild(((ReportRuntime)reportRuntimes.get(i)).getConfiguration(doc));			
		}
	}
}

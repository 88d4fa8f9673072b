/*
 * A Report made of child reports. Reading XML builds a child from each nested "Report" element,
 * writing appends each child's element under this one, and setting the base file passes it on to
 * the children. Children are held in an untyped list that callers can replace with setReports.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class MultiReport extends Report {
	protected List reports = new ArrayList();

	public MultiReport() {
	}

	public void addReport(Report report) {
		reports.add(report);
	}

	public void setReports(List reports) {
		this.reports = reports;
	}

	public List getReports() {
		return reports;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setReportsConfiguration(elem);
	}

	/**
	 * Each child gets whatever baseFile this report holds at that moment, before its own
	 * setConfiguration runs. Elements for which createReportInstanceFromElement returns null are
	 * skipped.
	 */
	protected void setReportsConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, "Report");

		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);

			Report report = createReportInstanceFromElement(e);

			if (report != null) {
				report.setBaseFile(baseFile);
				report.setConfiguration(e);
				addReport(report);
			}
		}
	}
	
	/**
	 * A child without a base file takes this one. Otherwise the child's path is resolved under
	 * this report's base file; for example, parent /a and child b give /a/b. Nothing happens if
	 * this report has no base file.
	 */
	protected void updateReportBaseFile(Report report) {
		if(getBaseFile() == null)
			return;
		
		if(report.getBaseFile() == null)
			report.setBaseFile(getBaseFile());
		else
			report.setBaseFile(new File(getBaseFile(), report.getBaseFile().getPath()));
	}


	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		updateReportsConfiguration(doc, elem);

		return elem;
	}

	/**
	 * A null reports list writes no child elements.
	 */
	public void updateReportsConfiguration(Document doc, Element elem) {
		if (reports != null) {
			for (int i = 0; i < reports.size(); i++) {
				elem.appendChild(((Report) reports.get(i)).getConfiguration(doc));
			}
		}
	}
	
	/**
	 * Children are updated only when the new base file is not null.
	 */
	public void setBaseFile(File baseFile) {
		super.setBaseFile(baseFile);
		
		if(baseFile != null) {
			for(int i = 0; i < reports.size(); i++) {
				Report report = (Report)reports.get(i);

				updateReportBaseFile(report);
			}
		}
	}
	
	public ReportRuntime createReportRuntime() {
		return new MultiReportRuntime();
	}
}

/*
 * Configuration of one part of a report, read from and written to a SubReport XML element. Reading
 * builds the generator by reflection from its classKey, and one DataReport per DataReport child,
 * giving each a back-reference to this object before it configures itself. Writing emits the same
 * attributes plus the generator and data-report elements as children. The status rule held here is
 * what SubReportGenerator.updateStatus applies when combining data-report statuses.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * 
 * A part of a report, holding its generator and data reports.
 *
 */
public class SubReport implements XmlCofingFile {
	public static final String ATT_ID = "id";

	public static final String ATT_NAME = "name";
	public static final String ATT_DESC = "description";
	public static final String ATT_SELECTED = "selected";
	public static final String STATUS_RULE_TYPE = "statusRuleType";

	public static final String SUB_REPORT_TAG = "SubReport";

	public static final String ATT_CLASS_KEY = "classKey";

	protected String subReportName = "";

	protected String id = "";

	protected String description = "";
	
	protected boolean selected=true;
	
	protected SubReportGenerator generator = null;

	protected Report report = null;
	
	protected File baseFile;
	
	protected DataReport dataReport[] = null;

	/**
	 * One of ReportsConstants.AT_LEAST_ONE_RULE or ALL_RULE.
	 */
	protected int statusRuleType = ReportsConstants.AT_LEAST_ONE_RULE;

	public SubReport() {
	}

	public SubReport(Report report) {
		this.report = report;
	}

	public String getSubReportName() {
		return subReportName;
	}

	public String getId() {
		return id;
	}

	public void setSubReportName(String _name) {
		subReportName = _name;
	}

	public void setId(String _id) {
		this.id = _id;
	}

	public void setDescription(String _desc) {
		this.description = _desc;
	}

	public String getDescription() {
		return description;
	}

	public void setConfiguration(Element elem) {
		if (elem == null)
			return;
		this.setId(elem.getAttribute(ATT_ID));
		this.setSubReportName(elem.getAttribute(ATT_NAME));
		this.setDescription(elem.getAttribute(ATT_DESC));
		String selectedStr = elem.getAttribute(ATT_SELECTED);
		// Selected only when the attribute is exactly "true"; an absent or other value gives
		// false, overriding the field's default of true.
		this.setSelected(selectedStr!=null && selectedStr.equals("true"));

		Element genElem = XMLUtil.getElementByTagName(elem, SubReportGenerator.SUB_REPORT_GENERATOR_TAG);
		if (genElem != null) {
			String genratorClass = genElem.getAttribute(ATT_CLASS_KEY);
			if (genratorClass != null && genratorClass.length() > 0) {
				// If the call yields null, the generator stays null and is not configured.
				this.generator = (SubReportGenerator) ClassResourceManager.createObject(genratorClass);
				if (this.generator != null) {
					// The back-reference is set first so the generator is already linked to this
					// sub-report while it reads its own configuration.
					this.generator.setSubReport(this);
					this.generator.setConfiguration(genElem);
				}
			}
		}
		
		List list = XMLUtil.getChildsElementsByTagName(elem, "DataReport");
		// Sized from the child count, so an element with no DataReport children gives an empty
		// array rather than null.
		dataReport = new DataReport[list.size()];
		for (int i=0; i<dataReport.length; i++) {
			Element e = (Element) list.get(i);
			dataReport[i] = new DataReport();
			dataReport[i].setSubReport(this);
			dataReport[i].setConfiguration(e);			
		}

		// Falls back to AT_LEAST_ONE_RULE when the attribute is absent.
		statusRuleType = XMLUtil.getAttribute(elem, STATUS_RULE_TYPE, ReportsConstants.AT_LEAST_ONE_RULE);

	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SubReport.SUB_REPORT_TAG);

		// Records the runtime class, so a subclass is written under its own name; setConfiguration
		// here does not read this attribute.
		elem.setAttribute(ATT_CLASS_KEY, this.getClass().getName());

		elem.setAttribute(ATT_ID, this.getId());
		elem.setAttribute(ATT_NAME, this.getSubReportName());
		elem.setAttribute(ATT_DESC, this.getDescription());
		elem.setAttribute(ATT_SELECTED,String.valueOf(isSelected()));
		elem.setAttribute(STATUS_RULE_TYPE, String.valueOf(getStatusRuleType()));
		
		if (generator != null) {
			elem.appendChild(generator.getConfiguration(doc));
		}
		// Null when setConfiguration has not run and setDataReport was not called.
		if(dataReport!=null){
			for(int i=0;i<dataReport.length;i++){
				elem.appendChild(dataReport[i].getConfiguration(doc));
			}	
		}
		return elem;
	}

	public SubReportGenerator getGenerator() {
		return generator;
	}

	public void setGenerator(SubReportGenerator generator) {
		this.generator = generator;
	}

	public Report getReport() {
		return report;
	}

	public void setReport(Report report) {
		this.report = report;
	}

	public File getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(File baseFile) {
		this.baseFile = baseFile;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public DataReport[] getDataReport() {
		return dataReport;
	}

	public void setDataReport(DataReport[] dataReport) {
		this.dataReport = dataReport;
	}

	public int getStatusRuleType() {
		return statusRuleType;
	}

	public void setStatusRuleType(int statusRuleType) {
		this.statusRuleType = statusRuleType;
	}

}

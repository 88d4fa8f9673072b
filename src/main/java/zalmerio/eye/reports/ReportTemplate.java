/*
 * Abstract base for report definitions that holds an id, name, description and filter collection,
 * and maps the first three to attributes of a "Report" element. Subclasses supply getType. The
 * filter collection and the runtimes array are not written by getConfiguration.
 */
package zalmerio.eye.reports;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.filters.FilterCollection;

public abstract class ReportTemplate implements XmlCofingFile {
    public static final String ATT_ID    =  "id";
	public static final String ATT_NAME	=	"name";
	public static final String ATT_DESC	=	"description";
	public static final String REPORT_TAG	=	"Report";
	protected String reportName	=	"";
	protected String id = null;
	protected String description = "";
    protected FilterCollection fc = null;
    
	protected ReportRuntime[] runtimes		=	null;

	public String getReportName(){
		return reportName;
	}
	public String getId(){
		return id;
	}

	public void setReportName(String _name){
		reportName=_name;
	}

	public void setId(String _id){
		id = _id;
	}

	public void setDescription(String _desc){
		description = _desc;
	}

	public String getDescription(){
		return description;
	}

	/**
	 * An absent attribute comes back from DOM getAttribute as an empty string, so after loading
	 * the id is "" rather than null.
	 */
	public void setConfiguration(Element elem){
		if (elem == null)
			return;
        setId(elem.getAttribute(ATT_ID));
		setReportName(elem.getAttribute(ATT_NAME));
		setDescription(elem.getAttribute(ATT_DESC));
	}

	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(REPORT_TAG);
        elem.setAttribute(ATT_ID, this.getId());
		elem.setAttribute(ATT_NAME, this.getReportName());
		elem.setAttribute(ATT_DESC, this.getDescription());
		return elem;
	}
    
    public abstract String getType();

    public FilterCollection getFc() {
        return fc;
    }

    public void setFc(FilterCollection fc) {
        this.fc = fc;
    }
}

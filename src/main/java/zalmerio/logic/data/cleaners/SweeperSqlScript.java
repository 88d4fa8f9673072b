/*
 * Extends SqlScript with an hoursToKeep value kept as an attribute of the same XML element.
 * Sweeper.execute reads it when this object sits in the job data under "JobInfo".
 */
package zalmerio.logic.data.cleaners;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.logic.data.SqlScript;

public class SweeperSqlScript extends SqlScript {

	private static final long serialVersionUID = 2334441147284440131L;
	
	int hoursToKeep;
	
	public SweeperSqlScript(){
		super();
		className = "zalmerio.logic.data.cleaners.SweeperSqlScript";
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// A missing or non-numeric attribute makes parseInt throw NumberFormatException after the
		// base configuration has already been applied.
		this.hoursToKeep = Integer.parseInt(elem.getAttribute("hoursToKeep"));
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Written back as decimal text so that setConfiguration can parse it again.
		elem.setAttribute("hoursToKeep", String.valueOf(this.hoursToKeep));
		
		return elem;
		
	}

	public int getHoursToKeep() {
		return hoursToKeep;
	}

	public void setHoursToKeep(int hoursToKeep) {
		this.hoursToKeep = hoursToKeep;
	}
	
		

}

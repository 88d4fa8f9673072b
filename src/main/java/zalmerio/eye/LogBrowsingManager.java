/*
 * Specialises LinearBrowsingManager for logs. It installs a LogViewLegend, builds log-specific
 * record table models, and creates computation units bound to this manager. Static configuration
 * loads only the basic attributes plus the record mask, customization manager and filter manager.
 */
package zalmerio.eye;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import omega.ui.html.table.OHtmlTable;
import omega.ui.models.OTableModel;

import org.w3c.dom.Element;

import zalmerio.eye.computation.impl.LogComputationUnit;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.log.LogRecordsMaskTableModel;
import zalmerio.eye.logview.LogViewLegend;

public class LogBrowsingManager extends LinearBrowsingManager {
	public LogBrowsingManager() {
		super();
		// Replaces the legend field after the superclass constructor has run.
		legend = new LogViewLegend();
	}

	protected RecordsMaskTableModel createTableModel(RecordsResult records,
			RecordMask masker, CustomizationManager cusmang,
			FilterManager fManager) {
		LogRecordsMaskTableModel model = new LogRecordsMaskTableModel(records, masker, cusmang,
				fManager);
		return model;
	}

	protected void setInformationConfiguration(Element elem) {
		// Calls the superclass method explicitly, so only id, name, description, type and
		// repository info are read here.
		super.setBasicConfiguration(elem);
	}

	protected void setStaticConfiguration(Element elem) {
		// Order: basic information, record mask, customization manager, filter manager.
		setInformationConfiguration(elem);
		initRecordMask(elem);
		initCustomizationManager(elem);
		initFilterManager(elem);
	}
	
	public LogComputationUnit createComputationUnit(String [] filters)
	{
		LogComputationUnit unit = new LogComputationUnit();
		unit.setLbm(this);
		unit.setFilterIds(filters);
		// The unit points back to this manager, takes the given filter IDs and is set to calculate
		// those filters.
		unit.setCalculateFilters(true);
		
		return unit;
	}

	public static void main(String[] args) throws IOException {
		LogBrowsingManager manager = new LogBrowsingManager();
		// Takes the first 100 entries of a new manager and writes them to a file as an HTML table
		// inside a minimal page.
		OTableModel model = manager.getNextEntries(100);
		OHtmlTable tren = new OHtmlTable(model);
		PrintWriter out = new PrintWriter(new FileOutputStream(
				"C:\\workspace\\LogServer\\tomcatLight\\logstable.html"));
		out.println("<html><body>");
		tren.render();
		out.println(tren.getHtml());
		out.println("</body></html>");
		out.flush();
		out.close();

	}

}

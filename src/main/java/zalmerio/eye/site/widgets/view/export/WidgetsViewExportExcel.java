package zalmerio.eye.site.widgets.view.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.simple.JSONObject;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;

/**
 * The dashboard export to Excel
 */
public class WidgetsViewExportExcel {
	
	/** The logger */
	private Logger log = Logger.getLogger(this.getClass());
	
	/** The dashboard */
	protected WidgetsView dashboard = null;
	
	/** The gadget export models */
	protected List<WidgetsViewGadgetExportExcel> gadgetExportExcels = null;
	
	/** Already written Excel files file names (in this dashboard) */
	protected HashSet<String> excelFileNames = null;
	
	/**
	 * Export all gadgets to single Excel
	 * @return Returns the exported file. Returns null on error.
	 */
	public List<File> export(){
		
		
		ArrayList<File> paths = new ArrayList<File>();
		
		// No gadget helpers were added, so there is nothing to export and null is returned rather
		// than an empty list.
		if (gadgetExportExcels == null){
			return null;
		}
		
		// The file name is checked against excelFileNames, so this set should be shared with other
		// exports of the same dashboard.
		File targetFile = WidgetsDataHelper.getExcelOutputFile(dashboard.getName(), -1, null, false, System.currentTimeMillis(), false, excelFileNames); 
		
		if (targetFile == null){
			log.error("Failed to get Excel file for dashboard " + dashboard.getName());
			return null;
		}
		
		XSSFWorkbook workbook = new XSSFWorkbook();
		// All gadgets write into one shared workbook, in list order, so sheet order follows the
		// order helpers were added.
		for (int i = 0; i < gadgetExportExcels.size(); i++){
			WidgetsViewGadgetExportExcel gadgetExportExcel = gadgetExportExcels.get(i);
			gadgetExportExcel.export(workbook);
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(targetFile);
			// On a write failure the error is logged and the returned list stays empty, so callers
			// see an empty list, not null.
			workbook.write(fos);
			paths.add(targetFile);
		} catch(Exception e){
			log.error("An error occured while exporting dashboard " + (dashboard == null ? "NA" : dashboard.getName()) + " to Excel file " + targetFile, e);
		} finally{
			if (fos != null){
				try {
					// A close failure is ignored because the file path is already recorded or the
					// error already logged.
					fos.close();
				} catch(IOException e){					
				}
			}
		}

		return paths;
	}
	
	/**
	 * Excel export helper
	 */
	public static class ExportExcelGadgetWrapper {
		
		/** The portal gadget to export */
		public PortalGadget gadget = null;
		
		/** The gadget widget data request if any */
		public WidgetDataRequest widgetDataRequest = null;
		
		/** The already created gadget json model */
		public JSONObject externalParamsObj = null;
		
	}
	
	/**
	 * Excel export model
	 */
	public static class ExportExcelModel {
		
		/** The model */
		public GridTableModel gridTableModel = null;
		
		/** The excel file name */
		public String fileName = null;
		
		/** The title */
		public String title = null;
		
	}


	/**
	 * Getter for property 'dashboard'.
	 *
	 * @return Value for property 'dashboard'.
	 */
	public WidgetsView getDashboard() {
		return dashboard;
	}

	/**
	 * Setter for property 'dashboard'.
	 *
	 * @param dashboard Value to set for property 'dashboard'.
	 */
	public void setDashboard(WidgetsView dashboard) {
		this.dashboard = dashboard;
	}

	/**
	 * Getter for property 'gadgetExportExcels'.
	 *
	 * @return Value for property 'gadgetExportExcels'.
	 */
	public List<WidgetsViewGadgetExportExcel> getGadgetExportExcels() {
		return gadgetExportExcels;
	}

	/**
	 * Setter for property 'gadgetExportExcels'.
	 *
	 * @param gadgetExportExcels Value to set for property 'gadgetExportExcels'.
	 */
	public void setGadgetExportExcels(List<WidgetsViewGadgetExportExcel> gadgetExportExcels) {
		this.gadgetExportExcels = gadgetExportExcels;
	}
	
	/**
	 * Add gadget export excel helper
	 * @param gadgetExportExcel The gadget export excel helper to add
	 */
	public void addGadgetExportExcel(WidgetsViewGadgetExportExcel gadgetExportExcel){
		// The list is created lazily, so export returns null until at least one helper is added.
		if (gadgetExportExcels == null){
			gadgetExportExcels = new ArrayList<WidgetsViewGadgetExportExcel>();
		}
		gadgetExportExcels.add(gadgetExportExcel);
	}

	/**
	 * Getter for property 'excelFileNames'.
	 *
	 * @return Value for property 'excelFileNames'.
	 */
	public HashSet<String> getExcelFileNames() {
		return excelFileNames;
	}

	/**
	 * Setter for property 'excelFileNames'.
	 *
	 * @param excelFileNames Value to set for property 'excelFileNames'.
	 */
	public void setExcelFileNames(HashSet<String> excelFileNames) {
		this.excelFileNames = excelFileNames;
	}
}

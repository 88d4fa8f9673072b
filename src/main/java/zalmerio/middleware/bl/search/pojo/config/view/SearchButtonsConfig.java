/*
 * Carries six independent boolean flags, one for each search-screen action from saving to
 * exporting and sharing. Each flag is read and written through its own getter and setter pair.
 */
package zalmerio.middleware.bl.search.pojo.config.view;

public class SearchButtonsConfig {
	/**
	 * All six flags start false, so a new instance enables none of them until each setter is
	 * called with true.
	 */
	protected boolean saveSearch;
	protected boolean saveMonitor;
	protected boolean saveGadget;
	protected boolean exportCsv;
	protected boolean exportPdf;
	protected boolean shareSearch;
	
	/**
	 * Getter and setter pairs only copy the value. No flag constrains another, so any combination
	 * is allowed.
	 */
	public boolean isSaveSearch() {
		return saveSearch;
	}
	public void setSaveSearch(boolean saveSearch) {
		this.saveSearch = saveSearch;
	}
	public boolean isSaveMonitor() {
		return saveMonitor;
	}
	public void setSaveMonitor(boolean saveMonitor) {
		this.saveMonitor = saveMonitor;
	}
	public boolean isSaveGadget() {
		return saveGadget;
	}
	public void setSaveGadget(boolean saveGadget) {
		this.saveGadget = saveGadget;
	}
	public boolean isExportCsv() {
		return exportCsv;
	}
	public void setExportCsv(boolean exportCsv) {
		this.exportCsv = exportCsv;
	}
	public boolean isExportPdf() {
		return exportPdf;
	}
	public void setExportPdf(boolean exportPdf) {
		this.exportPdf = exportPdf;
	}
	public boolean isShareSearch() {
		return shareSearch;
	}
	public void setShareSearch(boolean shareSearch) {
		this.shareSearch = shareSearch;
	}	
}

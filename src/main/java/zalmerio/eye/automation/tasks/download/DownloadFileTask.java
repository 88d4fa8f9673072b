/*
 * A scheduled task of type downloadFile that keeps a set of log ids. It reads the ids from, and
 * writes them to, Log elements under a FileToDownload element. On execute, each id is resolved to
 * a log browsing manager. If that manager's default linear data source is interval-based,
 * background use is turned off and data pumping is started. Progress lines are added to the task
 * status, and each manager is disposed afterward.
 */
package zalmerio.eye.automation.tasks.download;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.XMLUtil;

public class DownloadFileTask  extends XpoTask{
	public static final String TYPE_DOWNLOAD_FILE = "downloadFile";
	public static final String FILE_TO_DOWNLOAD_ELE = "FileToDownload";
	public static final String LOG_ELE = "Log";
	public static final String ID_ATT = "id";

	
	/**
	 * Used as a set: the key and the value are the same id, so duplicate ids collapse to one
	 * entry.
	 */
	protected HashMap logsToDownload = new HashMap();
	
	public DownloadFileTask(){
		setType(TYPE_DOWNLOAD_FILE);
	}
	public void setConfiguration(Element elem ){
		super.setConfiguration(elem);
		// Replaced on each configuration, so ids from an earlier configuration do not carry over.
		logsToDownload = new HashMap();
		Element logsElem = XMLUtil.getFirstElementByTagName(elem, FILE_TO_DOWNLOAD_ELE);
		if(logsElem != null){
			List list = XMLUtil.getChildsElementsByTagName(logsElem, LOG_ELE);
			for(int i=0; i<list.size(); i++){
				Element e = (Element)list.get(i);
				String id = e.getAttribute(ID_ATT);
				if(id != null){
					logsToDownload.put(id, id);
				}
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", this.getClass().getName());
		Element filesElem =  doc.createElement(FILE_TO_DOWNLOAD_ELE);
		Element logElem = null;
		// HashMap iteration order is not defined, so the written Log elements may not follow the
		// order they were read in.
		Iterator it = logsToDownload.keySet().iterator();
		String id = null;
		while(it.hasNext()){
			id = (String)it.next();
			logElem = doc.createElement(LOG_ELE);
			logElem.setAttribute(ID_ATT, id);
			filesElem.appendChild(logElem);
		}
		elem.appendChild(filesElem);


		return elem;
	}
	
	public void execute() {
		// A disabled task, or one the license check rejects, does nothing and adds no status
		// lines.
		if(this.isDisabled() || !shouldBeExecutedByLicense()){
			return;
		}
		if(logsToDownload == null || logsToDownload.isEmpty()){
			return;
		}
		Iterator it = logsToDownload.keySet().iterator();
		String id= null;
		LogBrowsingManager lbm = null;
		status.addStatus("Start Downloading files...");
		while(it.hasNext()){
			id = (String)it.next();
			if(id != null){
				try{
					lbm = SiteManagment.getInstance().getLogBrowserManager(id);
					if(lbm != null){
						status.addStatus("Downloading "+lbm.getName());
						LinearDataSource linearDataS = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
						
						// Only interval data sources are pumped. Other sources get just the
						// Downloading status line.
						if(linearDataS instanceof IntervalDataSource){
							IntervalDataSource intervalDataSource = (IntervalDataSource)linearDataS;
							intervalDataSource.setAllowUseInBackground(false);
							// The pumper is initialised before pumping starts, and background use
							// is turned off before both.
							intervalDataSource.initPumper();
							intervalDataSource.startPumpingData();
							
						}
					}
				}catch(Throwable t){
					log.error("Failed to execute download file ", t);
					status.addStatus("Downloading Failure.");
				}finally{
					if(lbm != null){
						lbm.dispose();
					}
				}
			}
		}
		status.addStatus("Finished Downloading.");
	}

	public HashMap getLogsToDownload() {
		return logsToDownload;
	}
	public void setLogsToDownload(HashMap logsToDownload) {
		this.logsToDownload = logsToDownload;
	}
	
}

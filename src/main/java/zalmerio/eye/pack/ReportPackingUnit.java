package zalmerio.eye.pack;

import java.io.File;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

/**
 * This class is aimed to handle export and import execution of Report Packing unit
 */
public class ReportPackingUnit extends PackingUnit {
	
	public static final String REPORT_TAG = "Report";
	
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	
	public static final String REPORT_DIR = "reports/";
	public static final String REPORT_NAME = "report.xml";
	public static final String VERIFIER_NAME = "verifier.xml";
	
	protected  Report report = null;
	protected Element elemDescriptor = null;
	protected Document docDescriptor = null;
	
	protected String reportId = null;
	

	
	/**
	 * 
	 * determine the set of files required for entity packing 
	 * and fill the PackingUnit data structure having all packing information for the entity 
	 * 
	 */
	public void scanEntityForPackInfo(){
		
		// Without both a report and a descriptor document, nothing is added to packsList and
		// elemDescriptor is left as it was.
		if(report != null && docDescriptor != null){
			
			String repFile = "";
			String verFile = "";
			File conf = null;
			
			try {

				// For example, with reportsPath "R" and id "42" this gives
				// "R/saved/42/conf/report.xml".
				String dir = ReportsManager.reportsPath + "/saved/" + report.getId() + "/conf/";
				repFile = dir + REPORT_NAME;
				verFile = dir + VERIFIER_NAME;
				
				if(repFile == null) return;
				
				conf = new File(repFile);
			
				
			} catch (Exception e) {
			}
			
			//create pkging descriptor
			elemDescriptor = docDescriptor.createElement(REPORT_TAG);
			elemDescriptor.setAttribute(ID_ATT, report.getId());
			elemDescriptor.setAttribute(NAME_ATT, report.getReportName());

			elemDescriptor.setAttribute(DESC_ATT, report.getDescription());
			
			
			
			//prepare pack info structure
			confEntry = new PackInfo();
			confEntry.file = conf;
			// Entry name in the package, for example "reports/42/conf/report.xml". unpackFromData
			// reads the same relative path under its directory.
			confEntry.name = REPORT_DIR + report.getId() + "/conf/" +  conf.getName();
			confEntry.path = REPORT_DIR + report.getId();
		
			
			
			metaInfo =  new MetaInfo();
			metaInfo.name = REPORT_DIR + report.getId() + "/conf/metaInfo" ;
			metaInfo.header = "Meta for " + report.getId();
			metaInfo.prop = new Properties();
			metaInfo.prop.setProperty("type", getType());
			metaInfo.prop.setProperty("conf", conf.getName());
			
			// report.xml is packed whether or not it exists on disk; only the verifier file is
			// checked below.
			packsList.add(confEntry);
			packsList.add(metaInfo);
			
			if( verFile != null){
				File ver = new File(verFile);
				if(ver.exists()){
					
					confEntry = new PackInfo();
				
					confEntry.file = ver;
					confEntry.name = REPORT_DIR + report.getId() + "/conf/" +  ver.getName();
					confEntry.path = REPORT_DIR + report.getId();
					
					packsList.add(confEntry);
				}
			}
		}
		
	}
	
	
	
	
	
	public void unpackFromData(String directory) throws Exception {
	
	}
	

	/**
	 * Use already unziped files accessible from directory parameter
	 *  
	 * implement unpacking/import of the Entity contained in a specific  PackingUnit
	 * 
	 * The method is called on a level of each PackagingUnit instance 
	 * 
	 */	
	public void unpackFromData(String directory , PackingUnitIdsMaps idsMapping) throws Exception {
		
		
		if(idsMapping == null)  idsMapping =  new PackingUnitIdsMaps();
		
		
		
		
		
		// reportId must be set before this call; it selects the report folder inside the unpacked
		// directory.
		File repConf = new File(directory+ "/reports/" + reportId + "/conf/report.xml");
		
		if(!repConf.exists()) throw new Exception("Invalid file. ZalmeRio did not find configuration entries in the file.");
		
		
		File reportDir = new File(directory + "/reports/"+reportId);
		
		ReportsManager reportMng = ReportsManager.getInstance();
		
		report =reportMng.getReportByDirectory(reportDir, false);
		
		String oldId = report.getId();
		
		// The base file points at the saved folder under the packaged id. This happens before
		// updateReport or addNewReport can give the report another id.
		reportDir = new File(ReportsManager.reportsPath + "/saved/" + oldId);
		
		report.setBaseFile(reportDir);
	
		Report oldReport = reportMng.getReportById(report.getId());
		
		// With overrideConfImage set, the report is saved as packaged, with no id remapping and no
		// mapping entry.
		if(!overrideConfImage) {
			
			
			//update report with new logs modules tasks ids 
			report = Report.updateReport(report , idsMapping);
			
			
			//if such a report already exists add it as a new report under its template, otherwise save it
			if(oldReport != null){
				reportMng.addNewReport(report.getTemplateId(), report, null);
				
				// Read after addNewReport so the mapping holds the id the report was stored under.
				idsMapping.getReportsIdsMapping().put(oldId, report.getId());
			}else{
				reportMng.saveReport(report);
			}
		}else{
			reportMng.saveReport(report);
		}
		
		
		File verConf = new File(directory+ "/reports/" + reportId + "/conf/verifier.xml");
		
		if(verConf.exists()){

			VerifierManager verMng = SiteManagment.getInstance().getVerifierManager();
			
			//prepare the verifier object retreived from conf file
			Verifier verifier = verMng.getVerifierFromFile(verConf);
			
			// Ids in the verifier are remapped before it is saved.
			verifier.updateVerifiers(idsMapping);
			
			
			// Uses the report's final id, so the verifier is stored next to the report it belongs
			// to.
			String saveTo = ReportsManager.reportsPath + "/saved/" + report.getId() + "/conf/verifier.xml";
				
		
			verMng.addVerifier(verifier, saveTo);
			
			
		}
		
		
	}






	public Document getDocDescriptor() {
		return docDescriptor;
	}






	public void setDocDescriptor(Document docDescriptor) {
		this.docDescriptor = docDescriptor;
	}






	public Element getElemDescriptor() {
		return elemDescriptor;
	}






	public void setElemDescriptor(Element elemDescriptor) {
		this.elemDescriptor = elemDescriptor;
	}




	public Report getReport() {
		return report;
	}




	public void setReport(Report report) {
		this.report = report;
	}




	public String getReportId() {
		return reportId;
	}




	public void setReportId(String reportId) {
		this.reportId = reportId;
	}


	
}

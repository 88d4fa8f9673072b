/*
 * Holds the parsed merge settings: an output section, an input section and an optional schedule.
 * setConfiguration can be called once per XML file. Existing output and input objects are reused,
 * so a later file overlays values from an earlier one. A ScheduleOp element replaces the schedule
 * each time it is accepted. getConfiguration returns null, so nothing is written back.
 */
package zalmerio.eye.automation.tasks.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.XMLUtil;

public class ConfigurationMergeInfo implements XmlCofingFile {
	
	public static final String CONFIG_MERGE_INFO_ELE = "ConfigMerge";
	
	protected ConfigurationMergeOutputInfo outputInfo = null;
	
	protected ConfigurationMergeInputInfo inputInfo = null;
	
	protected XpoScheduledOperation schedOp = null;

	public ConfigurationMergeInfo() {
	}
	
	@Override
	public void setConfiguration(Element elem) {
		Element e = XMLUtil.getFirstElementByTagName(elem, ConfigurationMergeOutputInfo.OUTPUT_INFO_ELE);
		if( e != null){
			// Reusing the existing object keeps values from a previous file that this element does
			// not set.
			if( outputInfo == null)
				outputInfo = new ConfigurationMergeOutputInfo();
			outputInfo.setConfiguration(e);
		}
		
		e = XMLUtil.getFirstElementByTagName(elem, ConfigurationMergeInputInfo.INPUT_INFO_ELE);
		if( e != null){
			if( inputInfo == null)
				inputInfo = new ConfigurationMergeInputInfo();
			inputInfo.setConfiguration(e);
		}
		
		Element jobElem = XMLUtil.getFirstElementByTagName(elem, "ScheduleOp");
		// A schedule is built only outside agent mode and while the data volume is enabled;
		// otherwise any earlier schedule is kept.
		if( jobElem != null && 
				!Configuration.getInstance().isAgentMode() && 
					!SiteManagment.getInstance().getZalmerioManagment().isDataVolumeDisabled()){
			schedOp = new XpoScheduledOperation();
			schedOp.setConfiguration(jobElem);
			// The operation is flagged as external before the manager hands it to the scheduler.
			schedOp.setExternal(true);

}
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		
		
		return null;
	}

	/**
	 * @return the outputInfo
	 */
	public ConfigurationMergeOutputInfo getOutputInfo() {
		return outputInfo;
	}

	/**
	 * @param outputInfo the outputInfo to set
	 */
	public void setOutputInfo(ConfigurationMergeOutputInfo outputInfo) {
		this.outputInfo = outputInfo;
	}

	/**
	 * @return the inputInfo
	 */
	public ConfigurationMergeInputInfo getInputInfo() {
		return inputInfo;
	}

	/**
	 * @param inputInfo the inputInfo to set
	 */
	public void setInputInfo(ConfigurationMergeInputInfo inputInfo) {
		this.inputInfo = inputInfo;
	}

	/**
	 * @return the schedOp
	 */
	public XpoScheduledOperation getSchedOp() {
		return schedOp;
	}

	/**
	 * @param schedOp the schedOp to set
	 */
	public void setSchedOp(XpoScheduledOperation schedOp) {
		this.schedOp = schedOp;
	}

	
}

/*
 * Holds editable report settings and moves them to and from a Report. The Report-taking
 * constructor copies the report's values into the builder fields, callers change them through the
 * setters, and buildReport writes them back. When the builder began without a report, buildReport
 * first creates one through the subclass's createDefaultReport. The same Report instance is then
 * kept in the report field and returned by every later buildReport call, so repeated builds update
 * one object.
 */
package zalmerio.eye.reports;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.scheduler.XpoScheduledOperation;

public abstract class  AbstractReportBuilder {
	protected String name="";
    protected String description ="";
    
    protected FilterCollection timeRule;
    protected int dataDis = 1;
    protected String resultsDeletionInterval="";
    protected int resultsDeletionIntervalUnit = -1;
    
	protected boolean isNew = true;
    
    protected int statusRuleType = 0;
    protected String op=""; //operator of default filter
    protected XpoScheduledOperation schedOp = null;
    
    
    protected List tasks = new ArrayList();
    
    protected String[] applicationsIds=null;
    
    protected ModuleMemberPermissions permissions = null;
    
    protected Report report = null;
    
    protected boolean needsUserInput = true;
    protected boolean exportToPDF=false;
    
    
	public AbstractReportBuilder(){};
	
	/**
	 * report is assigned first because setSchedOp reads it; with it set, the scheduled operation's
	 * id is updated to this report's id. The deletion interval, its unit, statusRuleType, op and
	 * applicationsIds are not read from the report, so they keep their field defaults.
	 */
	public AbstractReportBuilder(Report report){
		this.report=report;
		setName(report.getReportName());
		setDescription(report.getDescription());
		setDataDis(report.getDataDis());
		setTimeRule(report.getTimeRule());
		setSchedOp(report.getSchedOp());
		setTasks(report.getTasks());
		setPermissions(report.getPermissions());	
		setNeedsUserInput(report.isNeedsUserInput());
		setExportToPDF(report.isExportToPDF());
		
	}
	
	/**
	 * Called only from buildReport, and only while no report is attached.
	 */
	protected abstract Report createDefaultReport();	
	/**
	 * Returns the fixed type "logGroup" unless a subclass overrides it.
	 */
	public String getReportType(){
		return "logGroup";
	}
		
	/**
	 * Only the fields set below reach the report; statusRuleType, op, applicationsIds and isNew
	 * stay in the builder. If the deletion interval and unit were never set, their defaults, an
	 * empty string and -1, are written to the report.
	 */
	public Report buildReport(){
		if(this.report==null){
			this.report =createDefaultReport();
		}		
		report.setReportName(getName());
		report.setDescription(getDescription());
		report.setTimeRule(getTimeRule());
    	report.setDataDis(getDataDis());
    	report.setResultsDeletionInterval(getResultsDeletionInterval());
   		report.setResultsDeletionIntervalUnit(getResultsDeletionIntervalUnit());
   		report.setSchedOp(getSchedOp());
   		report.setTasks(getTasks());
   		report.setPermissions(getPermissions());
   		
   		report.setNeedsUserInput(isNeedsUserInput());
   		
   		report.setExportToPDF(isExportToPDF());
   		
		return report;
	}
	
	public String getDescription() {
		return description;
	}

	/**
	 * A null description is stored as an empty string, so values passed through this setter never
	 * leave the field null.
	 */
	public void setDescription(String description) {
		if(description==null) description="";
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FilterCollection getTimeRule() {
		return timeRule;
	}

	public void setTimeRule(FilterCollection timeRule) {
		this.timeRule = timeRule;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public int getDataDis() {
		return dataDis;
	}

	public void setDataDis(int dataDis) {
		this.dataDis = dataDis;
	}

	public String getResultsDeletionInterval() {
		return resultsDeletionInterval;
	}

	public void setResultsDeletionInterval(String resultsDelete) {
		this.resultsDeletionInterval = resultsDelete;
	}

	public int getResultsDeletionIntervalUnit() {
		return resultsDeletionIntervalUnit;
	}

	public void setResultsDeletionIntervalUnit(int resultsDeleteUnit) {
		this.resultsDeletionIntervalUnit = resultsDeleteUnit;
	}

	public int getStatusRuleType() {
		return statusRuleType;
	}

	public void setStatusRuleType(int statusRuleType) {
		this.statusRuleType = statusRuleType;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public XpoScheduledOperation getSchedOp() {
		return schedOp;
	}

	/**
	 * When the builder was made without a report, report is still null here and the id update is
	 * skipped; buildReport later hands the operation to the report without calling updateId
	 * itself.
	 */
	public void setSchedOp(XpoScheduledOperation schedOp) {
		this.schedOp = schedOp;
		if(schedOp!=null && report!=null){
			schedOp.updateId(report.getId());
		}
	}

	public List getTasks() {
		return tasks;
	}

	/**
	 * The list is stored by reference, not copied.
	 */
	public void setTasks(List tasks) {
		this.tasks = tasks;
	}

	
	
	public String[] getApplicationsIds() {
		return applicationsIds;
	}

	public void setApplicationsIds(String[] applicationsIds) {
		this.applicationsIds = applicationsIds;
	}

	public ModuleMemberPermissions getPermissions() {
		return permissions;
	}

	public void setPermissions(ModuleMemberPermissions permissions) {
		this.permissions = permissions;
	}

	public Report getReport() {
		return report;
	}
	
	/**
	 * Empty hook that subclasses may override.
	 */
	public void updateInfo(){}

	public boolean isNeedsUserInput() {
		return needsUserInput;
	}

	public void setNeedsUserInput(boolean needsUserInput) {		
		this.needsUserInput = needsUserInput;
	}

	public boolean isExportToPDF() {
		return exportToPDF;
	}

	public void setExportToPDF(boolean exportToPDF) {
		this.exportToPDF = exportToPDF;
	}	
}

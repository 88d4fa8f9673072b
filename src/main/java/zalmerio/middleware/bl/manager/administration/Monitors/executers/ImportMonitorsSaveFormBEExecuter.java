/*
 * Saves the monitor-import form. It takes the filled MonitorImportInfo, checks that the uploaded
 * archive lies inside the configured root, maps the form values into a VerifierImportInfo, and has
 * VerifiersImportHandler import the archive for the current user. It points at the same form
 * definition as ImportMonitorsFormBEExecuter.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;

import zalmerio.config.Configuration;
import zalmerio.eye.util.datasources.ZalmerioDataSources;
import zalmerio.eye.verifiers.ImportMonitorAdditionalParams;
import zalmerio.eye.verifiers.VerifiersImportHandler;
import zalmerio.eye.verifiers.admin.VerifierImportInfo;
import zalmerio.middleware.bl.applications.datasources.DataSourceHandler;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorImportInfo;
import zalmerio.middleware.bl.manager.administration.alerts.AlertsHandler;

public class ImportMonitorsSaveFormBEExecuter extends SaveFormBEExecuter{

	public static final String RELATIVE_FORM_PATH = "administration/monitors/forms/"; 
	public static final String IMPORT_FORM_NAME = "importMonitors.json";
	private HttpServletRequest request;
	private String parentId;
	
	public ImportMonitorsSaveFormBEExecuter() 
	{
		this.path = RELATIVE_FORM_PATH + IMPORT_FORM_NAME;
	}
	
	
	@Override
	protected Object saveResult(Object obj) throws Exception 
	{
		// Any other result type falls through and returns null without importing.
		if (obj instanceof MonitorImportInfo) 
		{
			MonitorImportInfo monitorImportInfo = (MonitorImportInfo)obj;
			if (monitorImportInfo.getFilePath() != null) 
			{
				// The form's file path is treated as relative to the root path by plain string
				// joining.
				File archive = new File(Configuration.ZALMERIO_ROOT_PATH + monitorImportInfo.getFilePath());
				// Both paths are made canonical so that ".." segments and links are resolved
				// before the prefix test. Path.startsWith compares whole name elements, so a
				// folder such as root2 does not pass as being inside root. Example: a file path of
				// "../x.zip" resolves outside the root and is rejected.
				File rootDir = new File(Configuration.ZALMERIO_ROOT_PATH).getCanonicalFile();
				if (!archive.getCanonicalFile().toPath().startsWith(rootDir.toPath())) 
				{
					throw new MiddlewareException("invalid file path");
				}
				VerifiersImportHandler importHandler = new VerifiersImportHandler(getVerifierImportInfo(monitorImportInfo), this.getUserContext());
				
				ImportMonitorAdditionalParams imap = new ImportMonitorAdditionalParams(true, true);
				
				// Runs only after the path check passes. Any exception from the import propagates
				// to the caller.
				importHandler.importVerifiers(archive, imap);
				
				return true;
				
	
			} else 
			{
				throw new MiddlewareException("file path has to be given");
			}
		}
		return null;
	}

	/**
	 * Supplies the empty MonitorImportInfo that saveResult later expects to receive.
	 */
	@Override
	protected Object getResultObject() {
		return new MonitorImportInfo();
	}
	
	/**
	 * Copies the form fields into the core import model. The recipient goes through
	 * AlertsHandler.buildToAddress, the data source is converted by DataSourceHandler, and the
	 * parent id comes from this executer's own field rather than from the form.
	 */
	private VerifierImportInfo getVerifierImportInfo(MonitorImportInfo monitorImportInfo) 
	{
		VerifierImportInfo result = new VerifierImportInfo();
		result.setAppName(monitorImportInfo.getAppName());
		AlertsHandler alertsHandler = new AlertsHandler();
		String coreTo = alertsHandler.buildToAddress(monitorImportInfo.getToEmail());
		result.setToEmail(coreTo);
		result.setParentId(getParentId());
		result.setVerifiersAttachedToApp(monitorImportInfo.getMonitorsAttachedToApp());
		ZalmerioDataSources zalmerioDataSources = DataSourceHandler.convertToCoreModel(monitorImportInfo.getDataSource());
		result.setZalmerioDataSources(zalmerioDataSources);
		return result;
	}

	



	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}


	public String getParentId() {
		return parentId;
	}


	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}

/*
 * Builds the license details, plus a data-slot summary from site management, into a LicenseInfo
 * object and sets it as the query result data.
 */
package zalmerio.eye.support.handlers;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.basic.LicenseInfo;

public class LicenseInfoHandler extends SupportQueryHandler{
	
	
	
	
	public LicenseInfoHandler() {
		
	}
	
	protected void processSupportQuery(SupportQuery query){
	
		ZalmerioLicenseManager licenseManager  = ZalmerioLicenseManager.getInstance();
		String licensee =  licenseManager.getLicensee();
		String components = licenseManager.getComponentsString();
		String version = licenseManager.getVersion();	
		boolean permanent = licenseManager.isPermanentLicense();	
		String expires = licenseManager.getLicenseExpiration();
		int maxLogs = licenseManager.getMaxLogs();
		int maxDataSources = licenseManager.getMaxDataSources();
		String dataVolume = licenseManager.getDataVolume();
		String dataTimeFrame = licenseManager.getDataTimeFrame();
		int dataIgnoreTimes = licenseManager.getDataIgnoreTimes();
		
		// The data-processing text comes from site management rather than from the license
		// manager, and it is passed in as the last constructor argument.
		String dataProcessing = SiteManagment.getInstance().getZalmerioManagment().getDataSlotInfoAsString();
		
		LicenseInfo licenseInfo = new LicenseInfo(licensee,components,version,permanent,expires,maxLogs,maxDataSources,dataVolume,dataTimeFrame,dataIgnoreTimes,dataProcessing);
		// Data retention is set after construction because the constructor takes no argument for
		// it.
		licenseInfo.setDataRetention(licenseManager.getDataRetention());
		
		queryResult.setData(licenseInfo);
		
		
		
	}

	@Override
	protected void updateSupportData() {
		

		
	}
	

	

	
	

}

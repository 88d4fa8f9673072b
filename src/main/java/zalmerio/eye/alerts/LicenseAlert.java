/*
 * Raises license system alerts. checkLicense reads the license state and log counts, then picks at
 * most one message by priority: an invalid license first, then an upcoming expiry, then log
 * capacity. It fills the message's placeholders and hands it to SystemAlertsManager. A single
 * lazily created instance remembers which alerts were already raised, so repeated calls on that
 * instance do not resend them.
 */
package zalmerio.eye.alerts;

import java.util.Calendar;
import java.util.HashMap;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.ZalmerioUtil;

//======================================================================================================================================
public class LicenseAlert {
	/**
	 * Days-left values that trigger an expiry alert, parsed on every check; with 7 days left an
	 * alert can fire, with 8 it cannot.
	 */
	protected static final String ALERT_DAYS_INTERVALS = "0,1,2,3,4,5,6,7,10,20";
	
	protected static final String LICENSE_VALIDATION_ALERT_HEADER = "ZalmeRio license not valid";
	protected static final String LICENSE_VALIDATION_ALERT_MSG = "Your ZalmeRio license has expired.\nPlease contact ZalmeRio support in order to update it.";
	
	protected static final String LICENSE_ALERT_HEADER = "ZalmeRio license alert";
	protected static final String LICENSE_EXPIRATION_ALERT_MSG = "Your ZalmeRio license will expire in [DAYS] days.\nPlease contact ZalmeRio support in order to update it.";
	
	protected static final String LICENSE_LOGS_CAPACIY_ALERT_MSG = "There are currently [CURRENT_LOGS] logs defined in your system.\nThe maximum number of logs allowed by your license is [MAX_LOGS].\nPlease contact ZalmeRio support in order to update it.";
	/**
	 * The capacity alert fires once the used share of allowed logs reaches this ratio; for
	 * example, 80 of 100 gives 0.8 and fires.
	 */
	protected static final double LOGS_CAPACITY_ALERT_THRESHOLD = 0.8;
	
	protected boolean capacityAlertSent = false;
	/**
	 * Keys are day-of-month numbers from 1 to 31 and are never removed, so once a day number has
	 * produced an expiry alert, that number blocks further expiry alerts for the life of the
	 * instance.
	 */
	protected HashMap expirationAlersSent = new HashMap();
	
	private static LicenseAlert current;

	//----------------------------------------------------------------------------------------------------------------------------------
	public static synchronized LicenseAlert getInstance()
	{
		if(current == null)
		{
			current = new LicenseAlert();
		}
		return current;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	private LicenseAlert(){
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------
	public void checkLicense(){
		String subject = null;
		String body = null;
		
		ZalmerioManagment xman = SiteManagment.getInstance().getZalmerioManagment();
	  	double allowedNumberOfLogs = xman.getAllowedNumberOfLogs();
	  	double currentNumberOfLogs = SiteManagment.getAdminInstance().getNumberOfLogs();
	  	int daysLeft = ZalmerioLicenseManager.getInstance().getDaysLeft();
	  	boolean licenseValid = xman.isLicenseValid();
	  	boolean isPermanent = ZalmerioLicenseManager.getInstance().isPermanentLicense();
	  	
	  	String alertKey = null;
	  	
		if( ! licenseValid ){
			subject = LICENSE_VALIDATION_ALERT_HEADER;
			body = LICENSE_VALIDATION_ALERT_MSG;
			alertKey = "invalid";
		}
		else if( ! isPermanent && sendExpirationAlert(daysLeft) ){
			subject = LICENSE_ALERT_HEADER;
			body = LICENSE_EXPIRATION_ALERT_MSG;
			body = ZalmerioUtil.replaceAll(body, "[DAYS]", String.valueOf(daysLeft));
			alertKey = "expiration";
		}
		else if( currentNumberOfLogs/allowedNumberOfLogs >= LOGS_CAPACITY_ALERT_THRESHOLD && ! capacityAlertSent){
			subject = LICENSE_ALERT_HEADER;
			body = LICENSE_LOGS_CAPACIY_ALERT_MSG;
			// Counts are cast to int, so any fractional part is truncated before insertion.
			body = ZalmerioUtil.replaceAll(body, "[CURRENT_LOGS]", String.valueOf((int)currentNumberOfLogs));
			body = ZalmerioUtil.replaceAll(body, "[MAX_LOGS]", String.valueOf((int)allowedNumberOfLogs));
			capacityAlertSent = true;
			alertKey = "capacity";
		}
		
		if(subject != null && body != null){
			SystemAlert alert = new SystemAlert(3,
				alertKey,
				"defaultSystemAlertsPolicy",
				"DefaultSystemAlertsTemplate",
				2,
				"CONFIGURATION",
				body);
		
			HashMap<String, Object> extraData = new HashMap<String, Object>();
			extraData.put("ALERT_SUBJECT", subject);
			extraData.put("ALERT_CONTENT", body);
			alert.setExtraData(extraData);
		
			SystemAlertsManager.getInstance().addAlert(alert);
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	protected boolean sendExpirationAlert(int daysLeft){
		// Returns true only for a listed days-left value on a day of month not yet recorded, and
		// records that day as it does so.
		String[] daysIntervalArr = ALERT_DAYS_INTERVALS.split(",");
		if(daysIntervalArr != null){
			for(int i=0; i<daysIntervalArr.length; i++){
				int dayInterval = Integer.parseInt(daysIntervalArr[i]);
				if( dayInterval == daysLeft ){
					Calendar cal = Calendar.getInstance();
					int dom = cal.get(Calendar.DAY_OF_MONTH);
					Integer domObj = new Integer(dom);
					if( expirationAlersSent.containsKey(domObj) ){
						return false;
					}
					else{
						expirationAlersSent.put(domObj, domObj);
						return true;
					}
				}
			}
		}
		return false;
	}
}
//======================================================================================================================================

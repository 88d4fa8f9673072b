/*
 * Answers a support query with a snapshot of the runtime environment: the absolute root path,
 * whether it runs as a war, license validity, the default time zone, the current local time and
 * the default locale. Nothing is kept between queries, and updateSupportData has no query data to
 * publish.
 */
package zalmerio.eye.support.handlers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.basic.BasicInformation;

public class BasicInformationHandler extends SupportQueryHandler {
	
	/**
	 * Pattern "hh" is a 12-hour clock and there is no AM/PM field, so 13:05 and 01:05 print alike.
	 */
	protected static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
	
	@Override
	protected void processSupportQuery(SupportQuery query) {
		File confFile = new File(new File(Configuration.ZALMERIO_ROOT_PATH).getAbsolutePath());
		boolean isWar = Configuration.isWar();
		boolean isLicenseValide = SiteManagment.getInstance().getZalmerioManagment().isLicenseValid();
		TimeZone timeZone = TimeZone.getDefault();
		// Display name followed by the id in parentheses with no space, e.g. "Coordinated
		// Universal Time(UTC)".
		String defaultTimeZone = timeZone.getDisplayName() + "(" + timeZone.getID() + ")";
		Locale locale = Locale.getDefault();
		
		BasicInformation basicInformation = new BasicInformation(isLicenseValide, isWar, confFile.getAbsolutePath(), defaultTimeZone, timeFormat.format(new Date(System.currentTimeMillis())), locale.getDisplayName());
		
		queryResult.setData(basicInformation);
	}

	@Override
	protected void updateSupportData() {
	}
	
}

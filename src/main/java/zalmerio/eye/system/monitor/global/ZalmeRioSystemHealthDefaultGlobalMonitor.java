/*
 * Turns configured health-report entries into display values for the running installation and
 * appends them to a system-info unit. addZalmeRioEnv treats a property's value as either a keyword
 * (locale, timezone, charset, build, machine, memory or version details) or a lookup name,
 * resolves it, and passes it on. addPropertyWithConfig then applies per-key and per-value
 * overrides from the inherited config and drops entries that are empty or fail their conditions.
 * The seven-argument addProperty builds the property and adds it to the unit.
 */
package zalmerio.eye.system.monitor.global;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import zalmerio.config.Configuration;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthPropertyConfiguration;
import zalmerio.eye.system.health.repository.info.SystemHealthRepositorySystemInfoProperties;
import zalmerio.eye.system.health.repository.info.SystemHealthRepositorySystemProperty;
import zalmerio.eye.system.monitor.ZalmeRioSystemHealthMonitor;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class ZalmeRioSystemHealthDefaultGlobalMonitor extends
		ZalmeRioSystemHealthMonitor {

	/**
	 * The property's value picks what is reported, so a null value throws on the first equals
	 * call.
	 */
	public void addZalmeRioEnv(SystemHealthRepositorySystemInfoProperties unit,
			SystemHealthPropertyConfiguration property)
	{
		String key = property.getKey();
		String value = property.getValue();
		String name = property.getDisplayName();

		if(value.equals("locale")) 
		{
			value = Locale.getDefault().getDisplayName() + " (" + Locale.getDefault() + ")";
		}
		else if(value.equals("timezone")) 
		{
			value = TimeZone.getDefault().getDisplayName() + " ("+ TimeZone.getDefault().getID()+")"; 
		}
		else if(value.equals("charset")) 
		{
			value = Charset.defaultCharset().displayName() + " ("+ Charset.defaultCharset().toString()+")"; 
		}
		else if(value.equals("version")) 
		{
			value = Configuration.getVersion();
		}
		else if(value.equals("instalationType")) 
		{
			value = Configuration.isWar() ? "war" : "standalone"; 
		}
		else if(value.equals("buildNumber"))
		{
			value = Configuration.getInstance().getBuildNumber();
		}
		else if(value.equals("installBuildNumber")) 
		{
			// Standalone installs read the build number from a path relative to the working
			// directory, falling back to an empty string, which addPropertyWithConfig then drops;
			// WAR installs report nothing.
			if(!Configuration.isWar()) 
			{
				File buildNumberFilePathFile = new File("conf/ui/strings/info.properties");
				Properties prop = ZalmerioUtil.getPropertiesFromFile(buildNumberFilePathFile);
				value = prop.getProperty("build","");
			}else 
			{
				value = null;
			}
		}
		else if(value.equals("zalmerioRootPath")) 
		{
			value = Configuration.ZALMERIO_ROOT_PATH;
		}
		else if(value.equals("machineName")) 
		{
			value = Configuration.getMachineName();
		}
		else if(value.equals("machineNameUid")) 
		{
			value = Configuration.getMachineNameUid();
		}
		else if(value.equals("master")) 
		{
			value = Configuration.getInstance().isMaster() ? "Master" : "Not Master";
		}
		else if(value.equals("processors")) 
		{
			value = String.valueOf(Configuration.getInstance().getAvailableProcessors());
		}
		else if(value.equals("maxMemory")) 
		{
			value = ZalmerioUtil.formatSize(Runtime.getRuntime().maxMemory());
			
		}
		else if(value.equals("machineMaxMemory"))
		{
			//FIXME can't get real system memory, for now returns null
			value = null;
		}
		else if(value.equals("avilableVersion")) {
			// The check defaults to true when the setting is absent; a null version shows as N/A,
			// and the marker "ignore" becomes null so the row is skipped.
			boolean checkAvilableVersion =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("system.health.checkAvilableVersion", true);
			if(checkAvilableVersion)
			{
				 value = Configuration.getInstance().getAvailableVersion();
				 if(value == null) {
					 value =  "N/A";
				 }else if(value.equals("ignore"))
				 {
					 value = null;
				 }
			}else
			{
				value = null;//ignored
			}
		}else 
		{
			// Any other value is a name looked up in this order: JVM system properties, the
			// configuration's system properties, its properties manager, then environment
			// variables; the first non-null result wins.
			String str = System.getProperty(value);
			if(str==null) {
				str = Configuration.getInstance().getSystemProperties().getProperty(value);
			}
			if(str==null) {
				str = Configuration.getInstance().getPropertiesManager().getProperty(value);
			}
			if(str==null) {
				str = System.getenv(value);
			}
			value = str;
		}
		
		addProperty(unit, key, value, name);
		
		
	}

	public void addProperty(SystemHealthRepositorySystemInfoProperties unit, String key, String value, String name)
	{
		// Starts with an empty remark and severity -1, which per-value config entries can replace.
		addPropertyWithConfig(unit, key, value, name, "", -1);
	}
	public void addPropertyWithConfig(SystemHealthRepositorySystemInfoProperties unit, String key, String value, String name, String remark, int severity)
	{
		
		// Null or empty values add no entry, so keywords resolved to null hide their row.
		if(value==null || value.length()==0) {
			return;
		}
		// The name comes from a non-empty key.displayName in config, else the passed name, else
		// the key itself.
		String displayName = config.getProperty(key+".displayName", null);
		if(displayName!=null && displayName.length()>0) {
			name = displayName;
		}
		if(name==null || name.length()==0) {
			name = key;
		}
		
		// Per-value overrides use key.value as prefix; e.g. key mode with value war reads
		// mode.war.displayName, mode.war.remark, mode.war.conditions and mode.war.severity.
		String keyVal = key+"."+value;
		String displayValueName = config.getProperty(keyVal+".displayName");
		remark = config.getProperty(keyVal+".remark",remark);
		String conditions = config.getProperty(keyVal+".conditions","");
		severity = config.getPropertyAsInt(keyVal+".severity", severity);
		
		if(displayValueName!=null && displayValueName.length()>0) {
			value = displayValueName;
		}
		
		if(conditions!=null && conditions.length()>0) {
			boolean resoult = SystemHealthHelper.checkCondition(conditions); 
			if(!resoult)
			{
				return ; //condition not met, property is not shown
			}
		}
		
		// Summary visibility is set per key, not per value, and defaults to hidden.
		boolean showInSummary = config.getPropertyAsBoolean(key+".summary", false);
		
		addProperty(unit, key, name, value, remark, severity, showInSummary);
	}



	/**
	 * Adds without filtering; here name precedes value, the reverse of the four-argument overload.
	 */
	public void addProperty(
			SystemHealthRepositorySystemInfoProperties unit,
			String key, String name, String value, String remark, int severity,
			boolean summaryVisible) {
		SystemHealthRepositorySystemProperty prop = new SystemHealthRepositorySystemProperty(key, name, value);
		prop.setRemark(remark);
		prop.setSeverity(severity);
		prop.setShowInSummary(summaryVisible);
		unit.addProperty(prop );
	}

}

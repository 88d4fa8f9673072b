package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.builders.ListenerLogBuilder;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.syslog.SyslogServerAccount;

public class PatternWizardHelper {
	/**
	 * Gives the executer an empty wrap pattern unless the wrapper is enabled (default true) and
	 * the log's builder is a listener whose account is a syslog server account; in that case it
	 * uses the configured syslog wrapper.
	 */
	public static void setPatternWrapper(PatternWizardBEExeceuter executer, AddLogModel logModel) {
		String wrapperPattern = "";
		boolean isUsePatternWrapper = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.wizard.addWrapperPattern", true);
		//if the wrapper pattern is enabled, check if the log comes from a syslog listener
		if (isUsePatternWrapper && logModel.getBuilder() instanceof ListenerLogBuilder) {
			ListenerLogBuilder listenerBuilder = (ListenerLogBuilder) logModel.getBuilder();
			ListenerAccountInfo accInfo = (listenerBuilder.getListenerAccountInfoId() == null) ? null : ListenersManager.getInstance().getListenerAccountInfo(listenerBuilder.getListenerAccountInfoId());
			if (accInfo != null) {
				ListenerAccount acc = accInfo.getListenerAccount();
				if (acc != null && acc instanceof SyslogServerAccount) {
					wrapperPattern = Configuration.getInstance().getPropertiesManager().getProperty("pattern.wizard.wrapper.syslog", "");
					boolean setDuplicatePatternNoDate = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.wizard.addDuplicateNoDate", true);
					// The duplicate-no-date flag is set only on this syslog path, where it is true
					// only if its property (default true) holds and the wrapper is non-empty; on
					// other paths the executer's flag is left unchanged.
					executer.setDuplicatePatternNoDate(setDuplicatePatternNoDate && wrapperPattern!=null && wrapperPattern.length() >0);
				}
			}
		}	
		executer.setWrapPattern(wrapperPattern);
	}
	
	
}

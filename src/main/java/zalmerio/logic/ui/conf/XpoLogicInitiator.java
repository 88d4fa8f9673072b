/*
 * Runs a one-time setup of the inherited logic manager state from the logic configuration element,
 * then obtains the UI preferences instance. The init flag is set only at the end, so a missing
 * configuration leaves it false and a later call tries again.
 */
package zalmerio.logic.ui.conf;

import org.w3c.dom.Element;

import zalmerio.logic.ConfigMgr;
import zalmerio.logic.LogicManager;

public class XpoLogicInitiator extends LogicManager {
	private static final XpoLogicInitiator current = new XpoLogicInitiator();
	/**
	 * Set once the setup has run, so later calls to init return at once.
	 */
	private boolean init;
	
	private XpoLogicInitiator() {
		init = false;
	}

	public static synchronized XpoLogicInitiator getInstance() {
		return current;
	}
	
	public void init() {
		if (init)
			return;
		confMgr = ConfigMgr.getInstance();
		Element elem = confMgr.getLogicConfiguration();
		if (elem == null)
			return;
		String name = elem.getAttribute("name");
		// The logic name is replaced only by a non-blank name attribute; otherwise the inherited
		// value stays.
		if (name!=null && name.trim().length()>0)
			logicName = name;
		commManager = createCommunactionManager();
		initAtomicBuildingManager(elem);												
		// Called only to obtain the preferences instance; the result is discarded.
		UIPreferences.getInstance();
		init = true;
	}

}

package zalmerio.wizardsExt.weblogicconf;

/**
 * Reads the config.xml of a WebLogic 10.0 domain. Its domain, server and log elements are those of
 * the 9.2 format, so the 9.2 parsing applies as is.
 */
public class WebLogic100Configurator extends WebLogic92Configurator {

	public WebLogic100Configurator() {
		super();
	}
}

package zalmerio.eye.automation.tasks.logssync;

/**
 * The logs repository scan settings under the name the flux migration uses; all behaviour is
 * LogsRespositoryScanConfiguration's.
 */
public class LogsRepositoryScanConfiguration extends LogsRespositoryScanConfiguration
{
	private static final long serialVersionUID = 1L;

}

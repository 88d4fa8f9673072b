/*
 * Base for alert actions that deliver through a Media object, which subclasses expose and accept
 * through getMedia and setMedia.
 */
package zalmerio.logic.alert.engine.actions;

import org.apache.log4j.Logger;

import zalmerio.eye.media.Media;
import zalmerio.logic.alert.engine.AlertAction;

public abstract class MediaAlertAction extends AlertAction {

	static Logger log = Logger.getLogger(MailAlertAction.class);

	public abstract Media getMedia();

	public abstract void setMedia(Media med);
}

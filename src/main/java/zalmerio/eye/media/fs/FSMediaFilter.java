/*
 * Accepts only media whose type string equals "FSMedia", the type that FSManager reports.
 */
package zalmerio.eye.media.fs;

import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaFilter;

public class FSMediaFilter implements MediaFilter {

	public boolean isAccepted(Media med) {
		return med.getType().equals(FSManager.FS_MEDIA_TYPE);
	}

}

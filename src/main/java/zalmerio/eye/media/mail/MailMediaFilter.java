/*
 * Accepts only media whose getType() is exactly "MailMedia", compared case-sensitively.
 */
package zalmerio.eye.media.mail;

import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaFilter;

public class MailMediaFilter implements MediaFilter
{
	@Override
	public boolean isAccepted(Media med)
	{
		return med.getType().equals("MailMedia");
	}
}

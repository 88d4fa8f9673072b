/*
 * Holds a line number and an optional event ID for a Windows event, restored from key tokens after
 * the superclass reads its own.
 */
package zalmerio.eye.data.log.winevent;

import java.util.StringTokenizer;

public class WinEventDataReference extends AbstractWinEventDataReference {

	private static final long serialVersionUID = 3415624495070265290L;

	protected int lineNumber;

	protected int eventID = -1;

	@Override
	public long getEventID() {
		return eventID;
	}

	@Override
	protected int getLineNumber() {
		return lineNumber;
	}

	@Override
	protected void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	@Override
	public void setEventID(long eventID) {
		// The long ID is narrowed to int, so values beyond int range wrap.
		this.eventID = (int)eventID;
	}

	@Override
	public void initFromKey(StringTokenizer tokens) {
		super.initFromKey(tokens);

		// The line number token is required; the event ID stays -1 when no token follows.
		setLineNumber(Integer.parseInt(tokens.nextToken()));
		if(tokens.hasMoreTokens())
		{
			setEventID(Integer.parseInt(tokens.nextToken()));
		}
	}

}

/*
 * Holds a reference to one Windows event, storing its line number and an optional event id parsed
 * from a key string. The key holds the parent's own tokens, followed by the line and then, if
 * present, the event id.
 */
package zalmerio.eye.data.log.winevent;

import java.util.StringTokenizer;

public class WinEventLongDataReference extends AbstractWinEventDataReference {

	private static final long serialVersionUID = 4458168256569246247L;

	/**
	 * -1 remains when the key carries no event id token.
	 */
	protected long eventID = -1;
	protected int lineNumber;

	public WinEventLongDataReference(){
	}
	
	public void setLineNumber(int num) {
		this.lineNumber = num;
	}

	public void setEventID(long eventID) {
		this.eventID = eventID;
	}

	public long getEventID() {
		return eventID;
	}

	public int getLineNumber() {
		return this.lineNumber;
	}

	public void initFromKey(StringTokenizer tokens) {
		// The parent consumes its tokens first, so the next token must be the line number; a
		// missing or non-numeric token throws.
		super.initFromKey(tokens);
		setLineNumber(Integer.parseInt(tokens.nextToken()));
		if (tokens.hasMoreTokens()) {
			setEventID(Long.parseLong(tokens.nextToken()));
		}
	}

}

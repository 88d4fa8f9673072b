/*
 * Carries the bytes of one read together with their positions (start, middle, end, original start
 * and end), a line number, a prompt and flags. The default constructor uses -1 for unset positions
 * and an empty array. The byte-array constructor leaves other fields at Java defaults (0, false,
 * null). The copy constructor shares the byte array and does not copy the line number.
 */
package zalmerio.eye.media.telsh;

/**
 * Container returned by read operations. Holds the bytes read together
 * with their position information.
 */
public class SshFileHandlerResult {
    private byte[] bytes;
    private String prompt;
	private long startPosition;
	private long middlePosition;
	private long endPosition;
	private long originalStartPosition;
	private long originalEndPosition;
    private int lineNumber;
    private boolean reverseLineOrder;
    private boolean notConsistent;
    private int numOfRemovedEndsOfLine;

    /**
     * Default constructor of this class
     */
    public SshFileHandlerResult() {
        // Empty rather than null, so getLength is 0.
        this.bytes = new byte[0];
        this.prompt = null;
        this.startPosition = -1;
        this.middlePosition = -1;
        this.endPosition = -1;
        this.originalStartPosition = -1;
        this.originalEndPosition = -1;
        this.reverseLineOrder = false;
        this.notConsistent = false;
        this.numOfRemovedEndsOfLine = 0;
    }

    public SshFileHandlerResult(byte[] bytes) {
    	// Positions stay 0 here, not -1 as in the default constructor.
    	this.bytes = bytes;
    }

	public SshFileHandlerResult(SshFileHandlerResult result) {
		// The same array object is shared, so a change to its contents shows in both results.
		this.bytes = result.getBytes();
		this.prompt = result.getPrompt();
		this.startPosition = result.getStartPosition();
		this.middlePosition = result.getMiddlePosition();
		this.endPosition = result.getEndPosition();
		this.originalStartPosition = result.getOriginalStartPosition();
		this.originalEndPosition = result.getOriginalEndPosition();
        this.reverseLineOrder = result.isReverseLineOrder();
        this.notConsistent = result.isNotConsistent();
        // lineNumber is not copied and stays 0.
        this.numOfRemovedEndsOfLine = result.getNumOfRemovedEndsOfLine();
	}

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

	public int getLength() {
		// A null array, possible through setBytes, gives length 0.
		return bytes == null ? 0 : bytes.length;
	}

    public void setPrompt (String prompt) {
        this.prompt = prompt;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setStartPosition (long startPosition) {
        this.startPosition = startPosition;
    }

    public long getStartPosition() {
		return startPosition;
	}

    public void setMiddlePosition (long middlePosition) {
        this.middlePosition = middlePosition;
    }

    public long getMiddlePosition() {
		return middlePosition;
	}

    public void setEndPosition (long endPosition) {
        this.endPosition = endPosition;
    }

    public long getEndPosition() {
		return endPosition;
	}

	public void setOriginalStartPosition(long originalStartPosition) {
		this.originalStartPosition = originalStartPosition;
	}

	public long getOriginalStartPosition() {
		return originalStartPosition;
	}

	public void setOriginalEndPosition(long originalEndPosition) {
		this.originalEndPosition = originalEndPosition;
	}

	public long getOriginalEndPosition() {
		return originalEndPosition;
	}

    public void setLineNumber (int lineNo) {
        this.lineNumber = lineNo;
    }

    public int getLineNumber() {
		return lineNumber;
	}

    /**
     * sets whether bytes contains reverse line order
     */
    public void setReverseLineOrder (boolean reverseLineOrder) {
        this.reverseLineOrder = reverseLineOrder;
    }

    /**
     * returns true if bytes contains reverse line order
     */
    public boolean isReverseLineOrder() {
        return reverseLineOrder;
    }

    public void setNotConsistent (boolean notConsistent) {
        this.notConsistent = notConsistent;
    }

    public boolean isNotConsistent() {
        return notConsistent;
    }

    public void setNumOfRemovedEndsOfLine (int numOfRemovedEndsOfLine) {
        this.numOfRemovedEndsOfLine = numOfRemovedEndsOfLine;
    }

    public int getNumOfRemovedEndsOfLine() {
        return numOfRemovedEndsOfLine;
    }
}

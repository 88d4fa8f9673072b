/*
 * Holds the settings one detection run passes between its passes: the lines, the simple-detection
 * and date-detection flags, candidate delimiters and a reference time. Defaults are date detection
 * on, no delimiters and a reference time of -1. Callers change the flags between passes on the
 * same instance. clone makes a shallow copy, so the lines array and delimiter set stay shared.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.util.HashSet;

import org.apache.log4j.Logger;

public class PatternDetectionQuery implements Cloneable {

	protected String[] lines;
	protected boolean simpleDetect = false;
	protected boolean detectDate = true;
	protected HashSet<String> delimiters = null;
	/**
	 * -1 means no reference time was supplied; processSyntax sets it from the log file's
	 * modification time.
	 */
	protected long referenceTime = -1;

    protected static final Logger log = Logger.getLogger(PatternDetectionQuery.class);

    /**
     * Because the class implements Cloneable, super.clone succeeds here; the null return after a
     * logged error is reached only if that call throws.
     */
    public Object clone() {
        PatternDetectionQuery query = null;
        try {
            query = (PatternDetectionQuery)super.clone();
        }
        catch (CloneNotSupportedException e) {
            log.error("Failed to clone PatternDetectionQuery", e);
        }
        return query;
    }

	public String[] getLines() {
		return lines;
	}

	public void setLines(String[] lines) {
		this.lines = lines;
	}

	public boolean isSimpleDetect() {
		return simpleDetect;
	}

	public void setSimpleDetect(boolean simpleDetect) {
		this.simpleDetect = simpleDetect;
	}
	
	public boolean isDetectDate() {
		return detectDate;
	}
	
	public void setDetectDate(boolean detectDate) {
		this.detectDate = detectDate;
	}

	public HashSet<String> getDelimiters() {
		return delimiters;
	}

	public void setDelimiters(HashSet<String> delimiters) {
		this.delimiters = delimiters;
	}
	
	public long getReferenceTime() {
		return referenceTime;
	}
	
	public void setReferenceTime(long referenceTime) {
		this.referenceTime = referenceTime;
	}
	
}

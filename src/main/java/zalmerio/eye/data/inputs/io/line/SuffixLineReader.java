/*
 * Makes the stop-text reader treat the stop text as the end of each record.
 */
package zalmerio.eye.data.inputs.io.line;

public class SuffixLineReader extends StopTextLineReader {
	public SuffixLineReader() {
		type = SUFFIX_TYPE;
	}

}

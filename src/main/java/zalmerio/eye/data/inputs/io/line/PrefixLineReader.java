package zalmerio.eye.data.inputs.io.line;

/**
 * A stop text line reader that works in prefix mode.
 * 
 * 
 */
public class PrefixLineReader extends StopTextLineReader {

	public PrefixLineReader() {
		super();
		// Type 1 selects prefix mode in StopTextLineReader.
		type = 1;
	}
}

/*
 * Collects PathSequence objects and remembers the text and node count of the longest one added.
 */
package zalmerio.eye.analytics.analyzer.impl.path.sequence;

import java.util.ArrayList;
import java.util.List;

public class PathSequences {

	private String pathSequenceString;
	private int pathSequenceLength;

	private List pathSequences = new ArrayList();

	public String getPathSequenceString() {
		return pathSequenceString;
	}

	public void setPathSequenceString(String pathSequenceString) {
		this.pathSequenceString = pathSequenceString;
	}

	public int getPathSequenceLength() {
		return pathSequenceLength;
	}

	public void setPathSequenceLength(int pathSequenceLength) {
		this.pathSequenceLength = pathSequenceLength;
	}

	public List getPathSequences() {
		return pathSequences;
	}

	public void addPathSequence(PathSequence sequence) {
		pathSequences.add(sequence);

		// The first sequence always sets the pair; later ones replace it only when strictly
		// longer, so among equal lengths the earliest added is kept.
		if (pathSequenceString == null || sequence.getSequenceLength() > pathSequenceLength) {
			pathSequenceString = sequence.getPathSequenceString();

			pathSequenceLength = sequence.getSequenceLength();
		}
	}

}

/*
 * Pairs a PathSequence with a list of Integer start positions at which that sequence occurs;
 * getOverlappingIndexes treats each index as the first of sequenceLength consecutive positions.
 * Units can be copied, have positions removed, be tested for overlap with another unit, and are
 * ordered by their first position.
 */
package zalmerio.eye.analytics.analyzer.impl.path.sequence;

import java.util.ArrayList;
import java.util.List;

public class PathSequenceAnalysisUnit implements Comparable {

	private PathSequence sequence;
	private List indexes = new ArrayList();

	public PathSequenceAnalysisUnit(String id) {
		sequence = new PathSequence(id);
	}

	/**
	 * The copy gets a new PathSequence with the same id and the same node objects, plus its own
	 * index list holding the same Integer values.
	 */
	public PathSequenceAnalysisUnit(PathSequenceAnalysisUnit unit) {
		sequence = new PathSequence(unit.getId());
		addAllSequenceNodes(unit.getSequence());
		addAllIndexes(unit.getIndexes());
	}

	public String getId() {
		return sequence.getId();
	}

	public PathSequence getSequence() {
		return sequence;
	}

	public void addSequenceNode(PathSequenceNode sequenceNode) {
		sequence.addSequenceNode(sequenceNode);
	}

	public void addAllSequenceNodes(PathSequence sequence) {
		this.sequence.addAllSequenceNodes(sequence);
	}

	public int getSequenceLength() {
		return sequence.getSequenceNodes().size();
	}

	public void addIndex(int index) {
		indexes.add(new Integer(index));
	}

	public void addAllIndexes(List indexes) {
		this.indexes.addAll(indexes);
	}

	/**
	 * Removes only the first entry equal to index; any repeats stay.
	 */
	public void removeIndex(int index) {
		Integer indexInteger = null;
		for (int i = 0; i < indexes.size(); i ++) {
			indexInteger = (Integer) indexes.get(i);

			if (indexInteger.intValue() == index) {
				indexes.remove(i);

				break;
			}
		}
	}

	public void removeAllIndexes(List indexes) {
		Integer indexInteger = null;
		for (int i = 0; i < indexes.size(); i ++) {
			indexInteger = (Integer) indexes.get(i);
			
			removeIndex(indexInteger);
		}
	}

	public List getIndexes() {
		return indexes;
	}

	public int getNumberOfIndexes() {
		return indexes.size();
	}

	/**
	 * Returns the other unit's indexes that fall inside any window [index, index + length) of this
	 * unit. Example: with length 3 and index 10, other indexes 10 to 12 are taken but not 13. An
	 * other index that lies inside two windows is added twice.
	 */
	public List getOverlappingIndexes(PathSequenceAnalysisUnit other) {
		List overlappingIndexes = new ArrayList();

		List otherUnitIndexes = other.getIndexes();

		Integer otherUnitIndexInteger = null;
		Integer indexInteger = null;
		int sequenceLength = sequence.getSequenceLength();
		for (int i = 0; i < otherUnitIndexes.size(); i ++) {
			otherUnitIndexInteger = (Integer) otherUnitIndexes.get(i);

			int otherUnitIndex = otherUnitIndexInteger.intValue();
			for (int j = 0; j < indexes.size(); j ++) {
				indexInteger = (Integer) indexes.get(j);

				int index = indexInteger.intValue();
				if (otherUnitIndex >= index && otherUnitIndex < (index + sequenceLength)) {
					overlappingIndexes.add(otherUnitIndexInteger);
				}
			}
		}

		return overlappingIndexes;
	}

	public String toShortString() {
		return sequence.toShortString();
	}

	public String toString() {
		return sequence.toShortString();
	}

	/**
	 * Orders by the first index of each unit, so both index lists must be non-empty.
	 */
	public int compareTo(Object arg0) {
		PathSequenceAnalysisUnit other = (PathSequenceAnalysisUnit) arg0;
		
		Integer index = (Integer) getIndexes().get(0);
		Integer otherIndex = (Integer) other.getIndexes().get(0);

		return index.compareTo(otherIndex);
	}

}

/*
 * Builds a multi-file reference for the selected child builder only: the child's reference is
 * wrapped together with the key at the selected index, and null is returned when nothing is
 * selected or the child yields no reference.
 */
package zalmerio.eye.data.log.files;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;

public class MultiFileDataReferenceBuilder extends DataReferenceBuilder {
	private static final long serialVersionUID = 21896459918839801L;

	public DataReference getDataReference() {
		MultiFilesDataReference ref = null;
		if (selectedIndex >= 0) {
			DataReferenceBuilder b = getDataReferenceBuilderAt(selectedIndex);
			if (b != null) {
				DataReference sourceRef = b.getDataReference();
				if (sourceRef != null) {
					ref = new MultiFilesDataReference(
							getReferenceKeyAt(selectedIndex));
					ref.addDataReference(sourceRef);
				}
			}
		}
		return ref;
	}

	public String getTitle() {
		return "File";
	}
}

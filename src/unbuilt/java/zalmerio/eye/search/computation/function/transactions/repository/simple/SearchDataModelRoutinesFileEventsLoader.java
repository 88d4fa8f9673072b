/*
 * Reads and writes an event's routine node list as a serialized file at filePath. When the stored
 * path no longer exists, getRoutines looks for the file under the segment's directory instead.
 * That directory comes from the transient segmentPath, so updateWithTransactionWrapper must be
 * called first for the relocation to happen.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.persistancy.XPLGLargeScaleCollectionsFactory;
import zalmerio.eye.persistancy.list.CustomSortableList;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutinesEventsLoader;
import zalmerio.eye.util.FileUtil;

public class SearchDataModelRoutinesFileEventsLoader implements SearchDataModelRoutinesEventsLoader{

	private static final long serialVersionUID = -2297064872189193698L;
	protected String filePath = null;
	protected transient String segmentPath = null;
	

	public SearchDataModelRoutinesFileEventsLoader() {
	}

	public SearchDataModelRoutinesFileEventsLoader(String filePath) {
		this.filePath = filePath;
	}
	
	@Override
	public void updateWithTransactionWrapper(SimpleTransactionWrapper transactionWrapper) {
		if (transactionWrapper != null && transactionWrapper.getSegment() != null) {
			segmentPath = transactionWrapper.getSegment().getFilePath();
		}
	}

	
	@SuppressWarnings("unchecked")
	@JsonIgnore
	@Override
	public List<SearchDataModelNodeEvent> getRoutines() throws Exception {
		if (filePath != null) {
			File f = new File(filePath);
			// Example: if /old/root/run7/routines.ser is missing and the segment file is
			// /new/seg/segment.dat, the file is looked for at /new/seg/run7/routines.ser. The new
			// path is stored in filePath, so later calls use it directly.
			if (segmentPath != null && ! f.exists()) {
				// The stored path does not exist; resolve the file relative to the segment's directory
				File segmentDir = new File(segmentPath).getParentFile();
				f = new File(segmentDir + "/" + f.getParentFile().getName() + "/" + f.getName());
				filePath = f.getAbsolutePath();
			}
			List<SearchDataModelNodeEvent> searchDataModelNodeEvents = (List<SearchDataModelNodeEvent>)FileUtil.readFromSerializedFile(filePath , true , true);
			
			// Only when this property is true (default false) are the nodes copied into a
			// large-scale list before being returned.
			if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.events.repository.reader.largeScaleCollections.enabled" , false)) {
				ArrayList<SearchDataModelNodeEvent> largeScaleList = XPLGLargeScaleCollectionsFactory.createLargeScaleList();
				largeScaleList.addAll(searchDataModelNodeEvents);
				searchDataModelNodeEvents = largeScaleList;
			}
			return searchDataModelNodeEvents;
		}
		// Returns null when no file path is set.
		return null;
	}

	@Override
	public void writeRoutines(List<SearchDataModelNodeEvent> routines) throws Exception {
		// A null list writes nothing, so any existing file is left as it is.
		if (routines != null) {
			// The contents of a CustomSortableList are copied into a plain ArrayList, so the file
			// holds an ArrayList and not that list type.
			if (routines instanceof CustomSortableList) {
				List<SearchDataModelNodeEvent> newList = new ArrayList<SearchDataModelNodeEvent>();
				newList.addAll(routines);
				routines = newList;
			}
			FileUtil.writeToSerializedFile(filePath, routines , true, true, true);
		}		
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

}

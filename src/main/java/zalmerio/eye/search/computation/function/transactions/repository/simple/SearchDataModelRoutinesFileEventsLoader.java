/*
 * Reads and writes one serialized list of routine node events at a stored file path. Calling
 * updateWithTransactionWrapper first records the segment's file path, which getRoutines uses to
 * find the file again when it is no longer at its stored location. The segment path is transient,
 * so after deserialization relocation stays off until updateWithTransactionWrapper is called
 * again. A configuration property can have the loaded list copied into a large-scale list.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.persistancy.XPLGLargeScaleCollectionsFactory;
import zalmerio.eye.persistancy.list.CustomSortableList;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutinesEventsLoader;
import zalmerio.eye.util.FileUtil;

public class SearchDataModelRoutinesFileEventsLoader implements SearchDataModelRoutinesEventsLoader {
    private static final long serialVersionUID = -2297064872189193698L;

    protected String filePath = null;
    /**
     * Only set from a wrapper whose segment is non-null; it is the directory anchor for relocating
     * the file.
     */
    protected transient String segmentPath = null;

    public SearchDataModelRoutinesFileEventsLoader() {
        super();
    }

    public SearchDataModelRoutinesFileEventsLoader(String filePath) {
        super();
        this.filePath = filePath;
    }

    public void updateWithTransactionWrapper(SimpleTransactionWrapper transactionWrapper) {
        if(transactionWrapper != null && transactionWrapper.getSegment() != null) {
            segmentPath = transactionWrapper.getSegment().getFilePath();
        }
    }

    public List<SearchDataModelNodeEvent> getRoutines() throws Exception {
        if(filePath != null) {
            File f = new File(filePath);
            // Relocation is tried only when a segment path is known and the stored file is
            // missing; otherwise the stored path is read as is.
            if(segmentPath != null && !f.exists()) {
                // the file was moved together with its segment, look for it next to the segment
                File segmentDir = new File(segmentPath).getParentFile();
                // Keeps the file's own parent folder name and file name, for example
                // /old/seg/routines/r.ser with segment /new/seg/s.dat becomes
                // /new/seg/routines/r.ser.
                f = new File(segmentDir+"/"+f.getParentFile().getName()+"/"+f.getName());
                // Overwriting the stored path makes later reads and writeRoutines use the
                // relocated file.
                filePath = f.getAbsolutePath();
            }
            List<SearchDataModelNodeEvent> searchDataModelNodeEvents = (List<SearchDataModelNodeEvent>) FileUtil.readFromSerializedFile(filePath, true, true);
            // Off by default, in which case the deserialized list is returned directly.
            if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.events.repository.reader.largeScaleCollections.enabled",false)) {
                ArrayList<SearchDataModelNodeEvent> largeScaleList = XPLGLargeScaleCollectionsFactory.createLargeScaleList();
                largeScaleList.addAll(searchDataModelNodeEvents);
                searchDataModelNodeEvents = largeScaleList;
            }
            return searchDataModelNodeEvents;
        }
        // Null, not an empty list, when no file path is set; callers check for it.
        return null;
    }

    public void writeRoutines(List<SearchDataModelNodeEvent> routines) throws Exception {
        if(routines != null) {
            // A CustomSortableList is copied into a plain ArrayList, so the serialized object is
            // an ArrayList.
            if(routines instanceof CustomSortableList) {
                List<SearchDataModelNodeEvent> newList = new ArrayList();
                newList.addAll(routines);
                routines = newList;
            }
            FileUtil.writeToSerializedFile(filePath, routines, true, true, true);
        }
    }
}

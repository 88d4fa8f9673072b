/*
 * Tracks the data segments of one index directory in a map keyed by segment id string, together
 * with the highest numeric segment id seen. Only the counter is serialized: the map is transient
 * and starts empty after loading from segmentsInfo.ser. getDataSegmentsInfo loads that file, or
 * rebuilds from segment directories when the file is absent or unreadable. nextSegmentInfo hands
 * out the last segment while it is open, and otherwise creates one with the next id. The new
 * segment continues the previous segment's block id.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.util.FileUtil;

public class DataSegmentsInfo implements Serializable {
    
    /**
     * Changing this value makes segmentsInfo.ser files written earlier fail to deserialize; a load
     * failure returns null, which sends getDataSegmentsInfo to a rebuild.
     */
    private static final long serialVersionUID = -7091762588406639684L;
    
    public static final String DATA_SEGMENTS_INFO_FILE_NAME = "segmentsInfo.ser";
    
    /**
     * {@link DataSegmentInfo} map. Key is the segment id. Transient member.
     */
    protected transient HashMap segmentInfos = new HashMap();
    
    /**
     * Starts at 0, so the first segment created by nextSegmentInfo gets id "1".
     */
    protected int lastSegmentId = 0;
    
    protected static final Logger log = Logger.getLogger(DataSegmentsInfo.class);

    /**
     * defaultReadObject restores only lastSegmentId. The transient map would be null afterwards,
     * so it is recreated empty; without this step, addSegmentInfo and the lookups would throw.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        segmentInfos = new HashMap();
    }

    public void addSegmentInfo(DataSegmentInfo dataSegmentInfo){
        if(dataSegmentInfo != null){
            
            // The id must parse as an int: a non-numeric id throws NumberFormatException before
            // the map is touched. A duplicate id replaces the earlier entry.
            int segmentId = Integer.parseInt(dataSegmentInfo.getSegmentId());
            
            segmentInfos.put(dataSegmentInfo.getSegmentId(), dataSegmentInfo);
            // The counter only grows: adding ids 3 then 2 leaves it at 3.
            if(segmentId > lastSegmentId){
                lastSegmentId = segmentId;
            }
        }
    }
    
    public DataSegmentInfo getSegmentInfo(String segmentInfoId){
        return (DataSegmentInfo)segmentInfos.get(segmentInfoId);
    }
    
    /**
     * Looks up the info of the last segment id directly in the map.
     * @return the last segment info, or null
     */
    public DataSegmentInfo getLastSegmentInfo0(){
        // This looks up the counter's value and may return null when that id is not in the map,
        // for example right after deserialization. getLastSegmentInfo instead sorts the entries
        // that are present.
        return (DataSegmentInfo)segmentInfos.get(String.valueOf(getLastSegmentId()));
    }
    
    public DataSegmentInfo getFirstSegmentInfo() {
        // This sorts every entry on each call, so its cost grows with the number of segments.
        List<DataSegmentInfo> segInfos = getAllSegmentInfosList();
        if(segInfos != null && segInfos.size() > 0) {
            return segInfos.get(0);
        }
        return null;
    }
    
    public DataSegmentInfo getLastSegmentInfo() {
        List<DataSegmentInfo> segInfos = getAllSegmentInfosList();
        if(segInfos != null && segInfos.size() > 0) {
            return segInfos.get(segInfos.size() - 1);
        }
        return null;
    }
    
    public int getNumberOfSegments(){
        return segmentInfos.size();
    }
    
    /**
     * Returns the last segment info, or creates and adds a new one if there is none or it is closed.
     * 
     * @return the current segment info
     */
    public synchronized DataSegmentInfo nextSegmentInfo(){
        // Trace: with the counter at 0 and an empty map, "0" is not found, so segment "1" is
        // created with block id 0. If segment "3" exists and is closed, segment "4" is created and
        // starts at segment 3's current block id. If segment "3" is open, it is returned
        // unchanged. The method is synchronized, so two callers cannot both increment the counter.
        DataSegmentInfo segmentInfo = null;
        
        int segmentId = getLastSegmentId();
        if(segmentId != -1){
            segmentInfo = getSegmentInfo(String.valueOf(segmentId));
        }
        boolean createNewSegmentInfo = segmentInfo == null;
        ZalmerioDataSegmentFilesInfo fileWriterInfo = null;
        if(segmentInfo != null){
            if(segmentInfo.isClosed()){
                createNewSegmentInfo = true;
            }
            fileWriterInfo = segmentInfo.getFilesInfo();
        }
        if(createNewSegmentInfo){
            // The counter is incremented here, before addSegmentInfo, which then sees an equal id
            // and leaves it unchanged.
            segmentInfo = new DataSegmentInfo(String.valueOf(++lastSegmentId));
            long lastBlockId = 0;
            if(fileWriterInfo != null){
                lastBlockId = fileWriterInfo.getCurrentBlockId();
            }
            fileWriterInfo = new ZalmerioDataSegmentFilesInfo(segmentInfo.getSegmentId());
            fileWriterInfo.setCurrentBlockId(lastBlockId);
            segmentInfo.setFilesInfo(fileWriterInfo);
            addSegmentInfo(segmentInfo);
        }
        return segmentInfo;
    }
    
    public boolean hasSegments(){
        return segmentInfos != null && !segmentInfos.isEmpty();
    }
    
    /**
     * @return all {@link DataSegmentInfo} sorted, or null if there are none.
     */
    public List<DataSegmentInfo> getAllSegmentInfosList(){
        if(hasSegments()){
            // Returns a new list on each call, so callers may reorder it without touching the map;
            // with no segments the result is null rather than an empty list.
            List infosList = new LinkedList(segmentInfos.values());
            Collections.sort(infosList, DataSegmentInfo.DATA_SEGMENT_INFOS_COMPARATOR);
            return infosList;
        }
        return null;
    }
    
    /**
     * The result can still be null when the index directory does not exist or holds no loadable
     * segments.
     */
    public static DataSegmentsInfo getDataSegmentsInfo(String topologyId){
        DataSegmentsInfo dataSegmentsInfo = loadDataSegmentsInfo(topologyId);
        if(dataSegmentsInfo == null){
            dataSegmentsInfo = createDataSegmentsInfo(topologyId);
        }
        return dataSegmentsInfo;
    }
    
    public static DataSegmentsInfo loadDataSegmentsInfo(String lbmId){
        String dataDirectory = DefaultIndexingHelper.getIndexDirectory(lbmId);
        File dir = new File(dataDirectory);
        return loadDataSegmentsInfo(dir);
        
    }
    
    public static DataSegmentsInfo loadDataSegmentsInfo(File indexDataDirOfLbmId){
        // A missing directory or file yields null, which makes getDataSegmentsInfo rebuild from
        // the segment directories.
        if(!indexDataDirOfLbmId.exists()){
            return null;
        }
        File segmentsInfoFile = new File(indexDataDirOfLbmId,DATA_SEGMENTS_INFO_FILE_NAME);
        if(!segmentsInfoFile.exists()){
            return null;
        }
        DataSegmentsInfo dataSegmentsInfo = null;
       
        InputStream fis = null;;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(segmentsInfoFile);
			fis = FileUtil.createFileInputStream(fis);
            ois = new ObjectInputStream(fis);
            
            dataSegmentsInfo = (DataSegmentsInfo) ois.readObject();
            
           

        }
        catch (Exception e) {
            // Any read or cast failure is only logged, and null is returned, so a corrupt file
            // leads to a rebuild.
            log.error("Failed to load segments infos from file " + segmentsInfoFile, e);
        }
       finally{
            // Closing the ObjectInputStream also closes the stream beneath it, so the file stream
            // is closed directly only when the object stream was never created.
            if (ois != null) {
                try {
                     ois.close();
                }
                catch (IOException e) {
                     // Ignore
                }
           
            }else if (fis != null) {
                try {
                     fis.close();
                }
                catch (IOException e) {
                     // Ignore
                }
           
            }
        }
        return dataSegmentsInfo;
    }
    
    protected static DataSegmentsInfo createDataSegmentsInfo(String lbmId){
        String dataDirectory = DefaultIndexingHelper.getIndexDirectory(lbmId);
        File dir = new File(dataDirectory);
        // A missing directory yields null; so does a directory with no segment subdirectories.
        if(!dir.exists()){
            return null;
        }
        DataSegmentsInfo dataSegmentsInfo = null;
        DataSegmentInfo dataSegmentInfo = null;
        File[] segmentDirs = DefaultIndexingHelper.getIndexSegmentDirectories(dir);
        if(segmentDirs != null && segmentDirs.length > 0){
            if(dataSegmentsInfo == null){
                dataSegmentsInfo = new DataSegmentsInfo();
            }
            for(int i = 0 ; i < segmentDirs.length ; i++){
                // Each subdirectory name is used as the segment id and must be numeric for
                // addSegmentInfo. Directories whose info fails to load are skipped.
                String segmentId = segmentDirs[i].getName();
                dataSegmentInfo = DataSegmentInfo.loadDataSegmentInfo(lbmId, segmentId);
                if(dataSegmentInfo != null){
                    dataSegmentsInfo.addSegmentInfo(dataSegmentInfo);
                }
            }
        }
        return dataSegmentsInfo;
    }
    
    /**
     * Nothing is written when the index directory is missing. Because the map is transient, the
     * file holds lastSegmentId and none of the segment entries.
     */
    public static void saveDataSegmentsInfo(String lbmId,DataSegmentsInfo dataSegmentsInfo){
        String dataDirectory = DefaultIndexingHelper.getIndexDirectory(lbmId);
        File dir = new File(dataDirectory);
        if(!dir.exists()){
            return ;
        }
        File segmentsInfoFile = new File(dir,DATA_SEGMENTS_INFO_FILE_NAME);
        FileOutputStream fos = null;;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(segmentsInfoFile);
            oos = new ObjectOutputStream(fos);
            
            oos.writeObject(dataSegmentsInfo);
            
        }
        catch (Exception e) {
            log.error("Failed to save data segments info in file " + segmentsInfoFile, e);
        }
        finally{
            // Closing the object stream also closes the file stream; the file stream is closed
            // directly only when the object stream could not be created.
            if (oos != null) {
                try {
                    oos.close();
                }
                catch (IOException e) {
                     // Ignore
                }
           
            }else if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                     // Ignore
                }
           
            }
        }
    }

    public String getLastSegmentIdAsString() {
        return String.valueOf(lastSegmentId);
    }
    
    public int getLastSegmentId() {
        return lastSegmentId;
    }

    /**
     * Setting the counter below an existing id makes nextSegmentInfo hand out ids already in the
     * map, and the new entries replace the old ones.
     */
    public void setLastSegmentId(int lastSegmentId) {
        this.lastSegmentId = lastSegmentId;
    }
    
    

}

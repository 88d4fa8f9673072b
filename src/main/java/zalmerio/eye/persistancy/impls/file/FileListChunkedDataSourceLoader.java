package zalmerio.eye.persistancy.impls.file;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/**
 * Reads one chunk back using the start and length recorded when it was written.
 */
public class FileListChunkedDataSourceLoader<E>
{
  protected Logger log = Logger.getLogger(getClass());
  /**
   * target file
   */
  protected String filePath = null;
  protected RandomAccessFile rac = null;
  protected boolean stayOpen = false;
  protected long start = 0;


  /**
   * set the target file name
   * @param pFilePath
   * @return
   */
  public FileListChunkedDataSourceLoader withFileName(String pFilePath)
  {
    filePath = pFilePath;
    return this;
  }

  /**
   * flag that indicates whether the opened file will remain open after the load method completes its operation
   * @param pStayOpen
   * @return
   */
  public FileListChunkedDataSourceLoader stayOpen(boolean pStayOpen)
  {
    stayOpen = pStayOpen;
    return this;
  }

   /**
    * Returns the file path
    * @return
    */
   public String getFilePath()
   {
      return filePath;
   }

   /**
    * Sets the file path, this is the path from where the list will be reloaded
    * @param pFilePath
    */
   public void setFilePath(String pFilePath)
   {
      filePath = pFilePath;
   }

   /**
    * flag indicating that after calling the load method the opened file used for reading the partition will
    remain opened
    * @return
    */
   public boolean isStayOpen()
   {
      return stayOpen;
   }

   /**
    * flag indicating that after calling the load method the opened file used for reading the partition will
    remain opened
    * @param pStayOpen
    */
   public void setStayOpen(boolean pStayOpen)
   {
      stayOpen = pStayOpen;
   }

  /**
   * load the list using the persistencyInfo
   *  which points to the list location in the persisted list file
   *  persisted as a chunk
   * @return
   */
  public List<E> load(FilePersistencyInfo persistencyInfo)
  {
    List<E> list = null;
    RandomAccessFile rac = this.rac;
    try {
      if (rac == null) {
        // The handle is local; even with stayOpen true it is never stored in the field, so each
        // load opens the file.
        rac = new RandomAccessFile(new File(persistencyInfo.getFilePath()),"rw");
      }

      start = persistencyInfo.getStartPos();
      rac.seek(start);

      // The buffer size must equal the stored length, since gzip needs the whole compressed block
      // to decode.
      byte[] bytes = new byte[persistencyInfo.length];
      // A single read may return fewer bytes than asked; the count is not checked.
      rac.read(bytes);
      //now read the bytes into a list
      if (bytes != null) {
        ByteArrayInputStream inBytes = new ByteArrayInputStream(bytes);
        ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(inBytes));
        list = (List<E>) in.readObject();
        in.close();
      }
      start += bytes.length;

    }
    catch (Exception e) {
      log.error("Failed to build list file persistency in file " + persistencyInfo + " starting on " + start,e);
    }
    finally {
        if (!stayOpen && rac != null) {
          try {
            rac.close();
          }
          catch (IOException ioe) {  }
          rac = null;
        }
    }
    // Null when reading or decoding failed; the failure is only logged.
    return list;
  }


  public void close()
  {
    if (rac != null) {
      try {
        rac.close();
      }
      catch (IOException ioe) {  }
      rac = null;
    }
  }


}

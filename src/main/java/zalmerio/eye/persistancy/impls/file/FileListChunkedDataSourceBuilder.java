package zalmerio.eye.persistancy.impls.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * Appends one gzip-compressed serialized list per build call to the end of the target file and
 * records where it landed.
 */
public class FileListChunkedDataSourceBuilder<E>
{
  protected Logger log = Logger.getLogger(getClass());
  /**
   * target file
   */
  protected String filePath = null;
  protected List<E> list = null;
  /**
   * With stayOpen set, the file handle and start are kept between builds, so consecutive chunks
   * are packed back to back.
   */
  protected RandomAccessFile rac = null;
  protected boolean stayOpen = false;
  protected long start = 0;


  /**
   * set the target file
   * @param pFilePath
   * @return
   */
  public FileListChunkedDataSourceBuilder withFilePath(String pFilePath)
  {
    filePath = pFilePath;
    return this;
  }

  /**
   * set the list to persist in the file
   * @param pList
   * @return
   */
  public FileListChunkedDataSourceBuilder withList(List<E> pList)
  {
    list = pList;
    return this;
  }

  /**
   * flag indicating whether after the build method is complete the builder keeps the opened file
   * @param pStayOpen
   * @return
   */
  public FileListChunkedDataSourceBuilder stayOpen(boolean pStayOpen)
  {
    stayOpen = pStayOpen;
    return this;
  }

  /**
   * appends the list to the target file and returns a FileListChunkedDataSource object which
   * contains the location of the persisted list
   * @return the FileListChunkedDataSource object which can be used to reload the list
   */
  public FileListChunkedDataSource<E> build()
  {
    FileListChunkedDataSource<E> dSrc = null;
    try {
      if (rac == null) {
        rac = new RandomAccessFile(new File(filePath),"rw");
        // A new handle always appends after the existing content; each chunk's start is the file
        // length at that moment.
        start = rac.length();
        if (start < 0) {
          start = 0;
        }
        else if (start > 0) {
          rac.seek(start);
        }
      }

      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
      out.writeObject(list);
      // Closing flushes the gzip trailer; the bytes are taken only after it, or the chunk could
      // not be decompressed.
      out.close();

      byte[] bytes = bytesOut.toByteArray();
      rac.write(bytes);

      FilePersistencyInfo pf = new FilePersistencyInfo();
      pf.setFilePath(filePath);
      pf.setStartPos(start);
      pf.setLength(bytes.length);
      dSrc = new FileListChunkedDataSource<E>();
      dSrc.setPersistencyInfo(pf);
      dSrc.setSize(list.size());

      // Next chunk begins right after this one, e.g. start 0 and 1200 bytes gives the next start
      // 1200.
      start += bytes.length;
    }
    catch (Exception e) {
      log.error("Failed to build list file persistency in file " + filePath + " starting on " + start + " with list size " + list.size(),e);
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
    // Null when writing failed; the failure is only logged.
    return dSrc;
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

/*
 * Splits an in-memory list into consecutive chunks of at most partitionsSize elements and appends
 * each one to a single file as a gzipped serialized chunk. One FileListChunkedDataSourceBuilder
 * stays open for all the chunks. The result is a FilePeristencyList made from the chunk
 * descriptors. The file is deleted first, so the first chunk starts at offset zero; if no list is
 * set, an empty list with no file path is returned.
 */
package zalmerio.eye.persistancy.impls.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;

public class FilePersistencyListBuilder<E>
{
  /**
   * target file
   */
  protected String filePath = null;
  protected List<E> list = null;
  /**
   * the chunk size of the persisted list
   */
  protected int partitionsSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("list.persistency.file.partitionsSize",10000);

  /**
   * set the target file
   * @param pFilePath
   * @return
   */
  public FilePersistencyListBuilder withFileName(String pFilePath)
  {
    filePath = pFilePath;
    return this;
  }

  /**
   * set the list to persist in the file
   * @param pList
   * @return
   */
  public FilePersistencyListBuilder withList(List<E> pList)
  {
    list = pList;
    return this;
  }

  /**
   * sets the partitionsSize
   * @param pPartitionsSize
   * @return
   */
  public FilePersistencyListBuilder withPartitionsSize(int pPartitionsSize)
  {
    partitionsSize = pPartitionsSize;
    return this;
  }


  public FilePeristencyList<E> build()
  {
    FilePeristencyList<E> result = new FilePeristencyList<E>();
    List<AbstractListChunkedDataSource<E>> chunks = new ArrayList<AbstractListChunkedDataSource<E>>();
    List<E> es = null;
    FileListChunkedDataSource<E> ds = null;

    if (list != null) {
      //delete the file first
      File f = new File(filePath);
      if (f.exists()) {
        f.delete();
      }
      FileListChunkedDataSourceBuilder<E> builder = new FileListChunkedDataSourceBuilder<E>().withFilePath(filePath).stayOpen(true);

      int startIndex = 0;
      // For 25,000 elements and a size of 10,000 the chunks are 0-10,000, 10,000-20,000 and
      // 20,000-25,000; after that endIndex equals startIndex and the loop stops. A size of zero or
      // less yields no chunks.
      int endIndex = startIndex + Math.min(list.size() - startIndex, partitionsSize);

      while (endIndex > startIndex) {
        es = new ArrayList<E>(list.subList(startIndex,endIndex));
        if (es == null || es.isEmpty()) {
          break;
        }
        builder.withList(es);
        // A failed write returns null and is skipped, so that chunk's elements are missing from
        // the list's size.
        ds = builder.build();
        if (ds != null) {
          chunks.add(ds);
        }
        startIndex = endIndex;

        endIndex = startIndex + Math.min(list.size() - startIndex, partitionsSize);
      }
      // Needed because stayOpen(true) keeps the file open after each chunk.
      builder.close();

      result.setFilePath(filePath);
      // setChunks also sums the chunk sizes into the list's size.
      result.setChunks(chunks);
    }
    return result;
  }
}

package zalmerio.eye.persistancy.impls.file;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import zalmerio.eye.persistancy.Disposable;
import zalmerio.eye.persistancy.list.CustomSortableList;
import zalmerio.eye.persistancy.list.PersistedListSortRequest;

/**
 * represents a list whose elements are located in an associated disk file
 *
 * The list itself is splitted in smaller data chunks stored as objects in the file
 * the chunks are stored in a list which is a member of the list.
 *
 * Only the chunk containing the requested element is kept loaded in memory
 */
public class FilePeristencyList<E> extends ArrayList<E> implements CustomSortableList<E>, Serializable, Disposable, RandomAccess
{
  /**
   * Extends ArrayList but keeps none of its storage; size and get are served from the chunks, and
   * other inherited methods see an empty list.
   */
  private static final long serialVersionUID = 2725067811779456626L;
  /**
   * total number of elements over all chunks
   */
  protected int size = 0;
  protected String filePath = null;
  /**
   * the chunks objects in the list
   */
  protected List<AbstractListChunkedDataSource<E>> chunks = new ArrayList<AbstractListChunkedDataSource<E>>();
  protected transient AbstractListChunkedDataSource<E> currentChunk = null;
  protected transient int currentChunkIndex = 0;
  /**
   * Global index of the first element of the current chunk, used to map an index to a position
   * inside it.
   */
  protected transient int currentChunkStart = 0;


  public FilePeristencyList()
  {
    super();
  }

  /**
   * 
   * @return
   */
  public int size()
  {
    return size;
  } 

  /**
   * returns the elements from the chunks list build around the target file
   * @param index of the lement in the list
   * @return
   */
  public E get(int index)
  {
    List<E> list = null;
    // Out of range yields null instead of an exception.
    if (index < 0 || index >= size) {
      return null;
    }

    if (currentChunk == null) {
      updateCurrentChunk(index);
    }
    //if index is not in the current chunk
    else if (index < currentChunkStart || index >= currentChunkStart + currentChunk.getSize()) {
      updateCurrentChunk(index);
    }
    if (currentChunk == null) {
      return null;
    }
    list = currentChunk.getList();
    if (list == null) {
      return null;
    }

    int currentIndex = index - currentChunkStart;
    return list.get(currentIndex);
  }

  protected void updateCurrentChunk(int index)
  {
    AbstractListChunkedDataSource<E> currentChunk = null;
    // Indexes at or beyond size leave the local chunk null, which releases the current one below.
    if (index < size()) {
      int start = 0;
      int startIndex = 0;
      //can start to iterate from where we currently are otherwise iterate from zero
      if (index >= currentChunkStart) {
        start = currentChunkStart;
        startIndex = currentChunkIndex;
      }
      for (; startIndex<chunks.size(); startIndex++) {
        currentChunk = chunks.get(startIndex);
        if (index < start + currentChunk.getSize()) {
          break;
        }
        start += currentChunk.getSize();
      }
      if (currentChunk != null && currentChunk.getList() == null) {
        // The chunk is read from disk only when it becomes current and has no list in memory.
        currentChunk.load();
      }
      currentChunkStart = start;
      currentChunkIndex = startIndex;
      //if we exceeded the list, then set the current chunk to null
      if (currentChunkIndex >= chunks.size()) {
        currentChunk = null;
      }
      
    }
    //free resources
    if (this.currentChunk != null && this.currentChunk != currentChunk) {
      // Only one chunk stays in memory; the previous one is cleared when another takes its place.
      this.currentChunk.clear();
    }
    this.currentChunk = currentChunk;
  }

  public void dispose()
  {
  }

  @Override
  public void sort(PersistedListSortRequest<E> pRequest)
  {
  }

  public String getFilePath()
  {
    return filePath;
  }

  public void setFilePath(String pFilePath)
  {
    filePath = pFilePath;
  }

  public List<AbstractListChunkedDataSource<E>> getChunks()
  {
    return chunks;
  }

  public void setChunks(List<AbstractListChunkedDataSource<E>> pChunks)
  {
    chunks = pChunks;
    // Recomputes the total size from the new chunks; null leaves size zero.
    size = 0;
    if (chunks != null) {
      for (AbstractListChunkedDataSource<E> chunk : chunks) {
        size += chunk.getSize();
      }
    }
  }

  public FileListChunkedDataSourceBuilder newBuilder()
  {
    return new FileListChunkedDataSourceBuilder();
  }

  public String toString()
  {
    Iterator<AbstractListChunkedDataSource<E>> it = chunks.iterator();
    if (!it.hasNext())
      return "[]";

    StringBuilder sb = new StringBuilder();
    sb.append('[');
    for (;;) {
      AbstractListChunkedDataSource<E> e = it.next();
      // Element contents are not printed, so toString never loads chunks from disk.
      sb.append("(this Collection)");
      if (!it.hasNext())
        return sb.append(']').toString();
      sb.append(',').append(' ');
    }
  }
}

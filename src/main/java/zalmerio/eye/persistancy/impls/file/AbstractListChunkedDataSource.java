package zalmerio.eye.persistancy.impls.file;

import java.io.Serializable;
import java.util.List;

/**
 * One chunk of a persisted list: the number of elements it holds and, while it is
 * loaded, the elements themselves. A chunk that is not loaded reloads its elements
 * from where they were persisted (see loadList).
 */
public abstract class AbstractListChunkedDataSource<T> implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * number of elements in the chunk
   */
  protected int size = 0;

  /**
   * the elements, while the chunk is loaded; never serialized
   */
  protected transient List<T> list = null;

  /**
   * reads the elements of the chunk from where they were persisted
   */
  protected abstract List<T> loadList();

  /**
   * loads the elements of the chunk into memory
   */
  public void load()
  {
    list = loadList();
  }

  /**
   * releases the elements from memory; they are reloaded by load
   */
  public void clear()
  {
    list = null;
  }

  public List<T> getList()
  {
    return list;
  }

  public int getSize()
  {
    return size;
  }

  public void setSize(int pSize)
  {
    size = pSize;
  }
}

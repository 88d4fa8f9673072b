package zalmerio.eye.persistancy.impls.file;

import java.util.List;

/**
 * Chunk whose elements live in a shared file; only the file location is kept, and the list is
 * reread from it when loadList is called.
 */
public class FileListChunkedDataSource<T> extends AbstractListChunkedDataSource<T>
{
  private static final long serialVersionUID = -5715376432955208579L;
  /**
   * persistency information which also includes the location of the chunk in the
   persisted list, used to reload the associated chunck from the persisted list file
   */
  protected FilePersistencyInfo persistencyInfo = null;

  /**
   * loads the list from the persisted chunk location
   */
  @Override
  protected List<T> loadList()
  {
    FileListChunkedDataSourceLoader lLoader = new FileListChunkedDataSourceLoader();
    // A fresh loader with stayOpen false opens and closes the file on every load.
    return (List<T>) lLoader.load(getPersistencyInfo());
  }

  /**
   * returns the persisted information of the chunk the locaton in the persisted list file
   * @return
   */
  public FilePersistencyInfo getPersistencyInfo()
  {
    return persistencyInfo;
  }

  public void setPersistencyInfo(FilePersistencyInfo pPersistencyInfo)
  {
    persistencyInfo = pPersistencyInfo;
  }

}

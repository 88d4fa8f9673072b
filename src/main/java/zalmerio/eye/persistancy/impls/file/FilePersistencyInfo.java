package zalmerio.eye.persistancy.impls.file;

import java.io.Serializable;

/**
 * Location of one persisted chunk: the file, the position the chunk starts at and
 * the length of its (compressed) bytes.
 */
public class FilePersistencyInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  protected String filePath = null;

  protected long startPos = 0;

  protected int length = 0;

  public String getFilePath()
  {
    return filePath;
  }

  public void setFilePath(String pFilePath)
  {
    filePath = pFilePath;
  }

  public long getStartPos()
  {
    return startPos;
  }

  public void setStartPos(long pStartPos)
  {
    startPos = pStartPos;
  }

  public int getLength()
  {
    return length;
  }

  public void setLength(int pLength)
  {
    length = pLength;
  }

  public String toString()
  {
    return filePath + " [" + startPos + ", " + length + "]";
  }
}

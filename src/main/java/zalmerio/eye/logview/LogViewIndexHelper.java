/*
 * Runs a prefix search for tokens on a background thread, appending matches both to a current
 * result list, which callers drain with getNextToken, and to a cached list kept for the next
 * search. readPrefixTokens interrupts any live SearchingThread and starts a new one. The thread
 * filters the cache when the new prefix extends the previous one, and otherwise calls readIndex.
 * Status moves from IDLE through RUNNING to FINISHED. Both lists are shared between the caller and
 * the thread and are touched only while holding lock.
 */
package zalmerio.eye.logview;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;

public class LogViewIndexHelper {

  protected String prefixText;

  protected String prevPrefixText;//the prev search (to decide if caching can be used)

  protected String path;

  protected LinkedList currentResult = new LinkedList();

  protected LinkedList cachedResult = new LinkedList();

  protected SearchingThread thread;

  protected int maxResults = 100;

  /**
   * Number of tokens added by the current search; reset to zero by clear().
   */
  int resultsFound = 0;

  long maxSearchTime = 5000;

  protected boolean cancel;

  protected boolean readInterrupted;

  protected int status;

  protected static int IDLE = 0;

  protected static int RUNNING = 1;

  protected static int FINISHED = 2;

  public static final String STARTED_STR = "[STARTED]";

  public static final String FINISHED_STR = "[FINISHED]";

  public static final String FETCHING_STR = "fetching...";

  Object lock = new Object();//guards the result lists

  protected static Logger log = Logger.getLogger(LogViewIndexHelper.class);

  /**
   * Interrupting the old thread sets readInterrupted, and that flag stays set until clear() runs.
   * So the next search skips the cache and calls readIndex.
   */
  public void readPrefixTokens() {
    if (thread != null && thread.isAlive())
      thread.interrupt();
    thread = new SearchingThread();
    thread.start();

  }

  public String[] getPrefixTokens() {
    return null;
  }

  public void dispose() {
    if (thread != null && thread.isAlive())
      thread.interrupt();
    // After dispose the lists are null, so a later addToken, getNextToken or clear would throw.
    // clearCache checks for null first.
    currentResult = null;
    cachedResult = null;

  }

  public void cancel() {
    setCancel(true);

  }

  public void clearCache() {
    if (cachedResult != null) {
      synchronized (lock) {
        cachedResult.clear();
      }
    }
  }

  protected void finish() {
    setStatus(FINISHED);
  }

  public boolean isFinished() {
    return getStatus() == FINISHED;
  }

  public boolean isRunning() {
    return getStatus() == RUNNING;
  }

  public boolean isIdle() {
    return getStatus() == IDLE;
  }

  public void setRunning() {
    setStatus(RUNNING);
  }

  public void setIdle() {
    setStatus(IDLE);
  }

  /**
   * Both lists are updated under one lock, so a reader never sees a token in one list and not the
   * other.
   */
  protected void addToken(String token) {
    synchronized (lock) {
      currentResult.add(token);
      cachedResult.add(token);
    }
  }

  /**
   * LinkedList.removeFirst throws NoSuchElementException when the list is empty, so callers must
   * know a token is available.
   */
  protected String getNextToken() {
    synchronized (lock) {
      return (String) currentResult.removeFirst();
    }
  }

  /**
   * Resets the count, empties both lists and clears the interrupted flag, which lets the next
   * search use the cache again.
   */
  protected void clear() {
    synchronized (lock) {
      resultsFound = 0;
      currentResult.clear();
      cachedResult.clear();
      setReadInterrupted(false);
    }
  }

  class SearchingThread extends Thread {

    IndexReader reader = null;

    public void run() {
      if (canUseCache())
        readFromCache();
      else
        readIndex();

    }

    protected void readFromCache() {
      // The cache is copied first because clear() below empties cachedResult. The matches are then
      // re-added, so the cache narrows to the new prefix. Example: the cache holds "error" and
      // "errno", and the prefix changes from "err" to "erro"; both lists end up holding only
      // "error" and resultsFound is 1.
      LinkedList tmp = new LinkedList(cachedResult);
      clear();
      setRunning();
      for (int i = 0; i < tmp.size(); i++) {
        String token = (String) tmp.get(i);
        if (token.startsWith(prefixText)) {
          addToken(token);
          resultsFound++;
        } else
          continue;
      }
      finish();
    }

    protected void readIndex() {

    }

    /**
     * The flag is set before the thread is interrupted, so canUseCache already sees it when the
     * next thread starts.
     */
    public void interrupt() {
      setReadInterrupted(true);
      super.interrupt();
    }
  }

  /**
   * Matches for a longer prefix are a subset of matches for the shorter one, so the cache can
   * serve the new search only when the new prefix starts with the previous one. Example: "ab"
   * after "a" uses the cache, but "b" after "a" reads the index.
   */
  protected boolean canUseCache() {
    return !isReadInterrupted() && cachedResult != null && !cachedResult.isEmpty()
        && getPrefixText() != null && getPrevPrefixText() != null
        && getPrefixText().startsWith(getPrevPrefixText());
  }

  public boolean isCancel() {
    return cancel;
  }

  public void setCancel(boolean cancel) {
    this.cancel = cancel;
  }

  public List getCurrentResult() {
    return currentResult;
  }

  public int getMaxResults() {
    return maxResults;
  }

  public void setMaxResults(int maxResults) {
    this.maxResults = maxResults;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getPrefixText() {
    return prefixText;
  }

  /**
   * Each call shifts the old prefix into prevPrefixText, which canUseCache compares against.
   */
  public void setPrefixText(String prefixText) {
    setPrevPrefixText(getPrefixText());
    this.prefixText = prefixText;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;

  }

  public String getPrevPrefixText() {
    return prevPrefixText;
  }

  public void setPrevPrefixText(String prevPrefixText) {
    this.prevPrefixText = prevPrefixText;
  }

  public boolean isReadInterrupted() {
    return readInterrupted;
  }

  public void setReadInterrupted(boolean readInterrupted) {
    this.readInterrupted = readInterrupted;
  }

  public long getMaxSearchTime() {
    return maxSearchTime;
  }

  public void setMaxSearchTime(long maxSearchTime) {
    this.maxSearchTime = maxSearchTime;
  }
}

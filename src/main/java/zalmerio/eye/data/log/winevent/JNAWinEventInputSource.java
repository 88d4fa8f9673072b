/*
 * Reads Windows event log records through an EventLogReader and hands them out one at a time,
 * forward or backward, as eight-slot arrays. The reader, the connected flag and the cursor are
 * shared state; nextEvent, prevEvent, goToEnd, getEventsCount, connect and dispose take the lock
 * around them. Most entry points reconnect lazily through connect0 when not connected. The cursor
 * is held as counter, a position relative to oldestRecord (the number of the first record seen at
 * connect time), so getEventNumber reports oldestRecord + counter. close0 resets all of this
 * state, and the seek methods rely on connect0 having set oldestRecord first.
 */
package zalmerio.eye.data.log.winevent;

import java.util.Date;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.DataStatus;

public class JNAWinEventInputSource extends AbstractWinEventInputSource {
  static Logger log = Logger.getLogger(JNAWinEventInputSource.class);
  
  /**
   * Monitor that guards event_log, connected, counter and lastRec against concurrent readers.
   */
  protected Object lock = new Object();
  
  protected EventLogReader event_log;
  
  protected EventLogHelper eventLogHelper;
  
  protected boolean isMessageErrorWrote = false;
  protected boolean isMessageErrorWrote0 = false;
  
  public static boolean canBeUsed() {
    return true;
  }
  
  /**
   * Record last produced by next, prev or goTo; it is set to null on failure and by goToEnd and
   * close0.
   */
  protected EventLogRecord lastRec;
  
   
  public void connect() {
    if (!canBeUsed()) { return; }

    // An open reader is closed before reconnecting, so the old reader and the helper's resources
    // are released rather than replaced while still open.
    synchronized (lock) {
      if (isConnected()) {
        close0();
      }
      connect0();
    }
  }
  
  protected void initEventLogHelper(String machine) {
    eventLogHelper = new EventLogHelper();
    // A null or empty log type falls back to the log name.
    eventLogHelper.setLogType(getLogType() != null && getLogType().length() != 0 ? getLogType() : getLogName());
    eventLogHelper.setServer(machine);
  }
  public void connect0() {
    String machine = getUsedMachineName();

    initEventLogHelper(machine);
    
    try {
      // An empty machine name (localhost is mapped to "" by getUsedMachineName) selects the
      // local-machine constructor.
      event_log = (machine != null && machine.length() > 0) ? new EventLogReader(machine, logName) : new EventLogReader(logName);
      event_log.connect();
      eventLogHelper.updateExternalDirs();
      
      connected = true;
      oldestRecord = 0;

      // The first record is read only to learn its number; stepping back afterwards leaves the
      // cursor before it, so the next nextEvent still returns it.
      if (connected && event_log.size() > 0) {
        EventLogRecord rec = event_log.next();
        oldestRecord = rec.getRecordNumber();
        event_log.previous();
      }

      // Restores a non-zero position. counter is zeroed first because seekToLine sets counter
      // itself; for example, counter 5 becomes seekToLine(5), which is goTo(oldestRecord + 5) with
      // counter 5.
      if (connected && counter > 0) {
        int tmp = counter;
        counter = 0;
        seekToLine(tmp);
      }
    } catch (Exception  e) { 
      String errorMsg = "Failed to connect to machine " + machine + " with log name " + logName;
      String message = e.getMessage();
      int subStatus = 0;
      // A reader message that starts with "Failed to connect" is reported as-is with sub-status 2.
      // Any other failure gets the generic text and sub-status 0.
      if (message != null && message.startsWith("Failed to connect")) {
        errorMsg = message;
        subStatus = 2;
      }
      if (writeToLog) { log.error(errorMsg, e); }
      setStatus(new DataStatus(2, errorMsg, subStatus));
      writeToLog = false; // ne plus afficher l'erreur tant que la connexion n'est pas remis en place (reinit)
      connected = false;
      
      close0();
    }
    
  }

  protected String getUsedMachineName() {
    String machine = machineName;
    if (machine != null && machine.equals("localhost")) { machine = ""; }
    return machine;
  }

  
  public Object[] nextEvent() {
    if (!canBeUsed()) { return null; }
    
    // Throttling runs before the lock is taken; an interrupt is swallowed and the read goes ahead.
    if (cpuLimit != null) {
      try {
        cpuLimit.processCPU();
      } catch (InterruptedException e) {
      }
    }

    synchronized (lock) {
    Object[] d = null;
    if (!isConnected()) {
      connect0();
    }
    
		if (connected) {
      EventLogRecord rec = next();
      if (rec != null) {
        d = getEventAsData(rec, true);
      }
		}
		// counter moves only when a record was produced, so reading past the end leaves the
		// position unchanged.
		if (d != null) { counter++; }

    return d;
    }
  }

  public Object[] prevEvent() {
    if (!canBeUsed()) { return null; }
    
    if (cpuLimit != null) {
      try {
        cpuLimit.processCPU();
      } catch (InterruptedException e) {
      }
    }
    
    synchronized (lock) {
      if (!isConnected()) {
        connect0();
      }
  	  Object[] d = null;
  	  if (connected) {
        EventLogRecord rec = prev();
        if (rec != null) {
          d = getEventAsData(rec, false);
        }
  	  }
  		if (d != null) { counter--; }
  
  		return d;
    }
  }
    
  protected EventLogRecord next() {
    if (event_log != null)
      try {
        lastRec = event_log.next();
      } catch (Exception e) {
        if (writeToLog) { log.error("Failed to get next window event", e); }
        lastRec = null;
      } 
    else { lastRec = null; }

    return lastRec;
  }
  
  
  protected EventLogRecord prev() {
    if (event_log != null)
      try {
        // A counter of 0 means the cursor is already at the oldest record, so no step back is
        // attempted and null is returned.
        lastRec = counter == 0 ? null : event_log.previous();
      } catch (Exception e) {
        if (writeToLog) { log.error("Failed to get previous window event", e); }
        lastRec = null;
      } 
    else { lastRec = null; }

    return lastRec;
  }

  
  // event type (error, warning, information, audit success, audit failure),
  // event time, event source, event category, event id, user name, 
  //computer name, lignes event message
  protected Object[] getEventAsData(EventLogRecord rec, boolean forward) {
    // Slots: 0 type, 1 generation time (in seconds, as main multiplies it by 1000 for a Date), 2
    // source, 3 category, 4 event id, 5 user, 6 computer, 7 message. A null source, computer or
    // message becomes "".
    if (rec == null) { return null; }

    Object[] result = new Object[8];

    result[0] = new Integer(rec.getEventType());
    
    result[1] = new Long(rec.getTimeGenerated());
    result[2] = (rec.getSourceName() == null) ? "" : rec.getSourceName();
    result[4] = new Integer(rec.getEventId());
    
    result[6] = (rec.getComputerName() == null) ? "" : rec.getComputerName();
    
    eventLogHelper.updateExtraInfo(rec);
    
    String event = rec.getMessage();
    result[7] = (event == null) ? "" : event;
    
    try {
      String cat = rec.getCategoryName();
      result[3] = cat;
   } catch (Exception e) {
  	 if (log.isDebugEnabled()) { log.debug("Failed to get category for machine " + getMachineName() + " with log name " + logName , e); }
  }
    
    // A category that is missing, failed to load or equals "0" is shown as "None".
    if (result[3] == null || result[3].equals("0")) { result[3] = "None"; }
    
    
    result[5] = rec.getUserName();

    
    return result;
  }

  //TODO : reecrire
  public void seekToLine(int line) {
    if (!canBeUsed()) { return; }
    
    if (!isConnected()) { connect0(); }
    if (!isConnected()) { 
      return; 
    }

    
    if (line >= getEventsCount()) {
      goToEnd();
    } else {
      goTo(oldestRecord + line);
      counter = line;
    }
  }

  public void seekEventNum(long eventNum) {
    if (!canBeUsed()) { return; }
    
    if (!isConnected()) { connect0(); }
    
    if (!isConnected()) { 
      return; 
    }
    
    // -1 asks for the start of the log.
    if (eventNum == -1) {    
      if (oldestRecord >= 0) { 
        goTo(oldestRecord);
        counter = 0;
      }
    } else if (eventNum >= oldestRecord + getEventsCount()) {
      int outOfRange = outOfRangeGoToStart();
      if (outOfRange > 0 && eventNum >= oldestRecord + getEventsCount() + outOfRange) {
          
          long timeLimit = outOfRangeGoToStartTimeLimit();
          
          // Walks back from the end until a record is older than now minus timeLimit. Times are
          // compared in seconds, matching slot 1.
          if (timeLimit > 0) { // read the last timeLimit Milliseconds
              goToEnd();
              Object[] prev = prevEvent();
              long time = (System.currentTimeMillis() - timeLimit) / 1000;
              while (prev != null) {
                  if (prev[1] instanceof Long && (Long) prev[1] < time) {
                      break;
                  }
                  prev = prevEvent();
              }

              // One step forward leaves the cursor just before the oldest record still inside the
              // window. If the walk ran out at the start, the cursor stays there.
              if (prev != null) { nextEvent(); } // put the cursor in the last line inside the time limit
          } else {
              goTo(oldestRecord);
              counter = 0;
          }
      } else {
          goToEnd();
      }
    } else {
      goTo(eventNum);
      // An eventNum below oldestRecord is clamped to position 0.
      counter = (int) (eventNum - oldestRecord);
      if (counter < 0) { counter = 0; }
    }
  }
  
  protected long outOfRangeGoToStartTimeLimit() {
      // The default of -1 disables the time window, so out-of-range requests restart at
      // oldestRecord.
      return Configuration.getInstance().getPropertiesManager().getPropertyAsLong("winevent.outOfRangeGoToStart.timeLimit", -1);
  }
  
  protected int outOfRangeGoToStart() { return 0; }

  public long getEventNumber() {
    if (!canBeUsed()) { return - 1; }

    if (!isConnected()) { return -1; }
    
    // A negative counter reports -1 instead of a record number.
    return counter < 0 ? -1 : oldestRecord + counter;
  }
 
  protected void goTo(long line) {
    if (event_log == null) { 
      lastRec = null;
    } else {
      // correction : les numeros des logs semblent superieur d'une ligne par rapport au fichier
      try {
        // lastRec takes what previous() returns after the reader is positioned at line - 1.
        event_log.get((int) line -1);
        lastRec = event_log.previous();
      } catch (Exception e) {
        // On failure the reader is rebuilt from the beginning, with counter 0 and oldestRecord
        // read again. The error is logged only when the target lay beyond oldestRecord.
        try {
          // reconnect and start again from the beginning
          counter = 0;
          close0();
          connect0();

          if (oldestRecord < ((line - 1)) && writeToLog) {
            log.error("Failed to go to line " + (line - 1) + " in window event for host " + machineName
                + " from type logName , oldestRecord = " + oldestRecord, e);
          }
        } catch (Exception e1) { 
          if (writeToLog) {
            log.error("Failed to go to line " + (line - 1)+ " in window event for host " + machineName
                + " from type logName , oldestRecord = " + oldestRecord, e);
          }

          lastRec = null;       
        }
      }
    }
  }


  public void goToEnd() {
    synchronized (lock) {
      if (!isConnected()) { connect0(); }
      
      if (!isConnected()) { return; }
      
      // With 50 events this is seekToLine(49) followed by one read, which leaves counter at 50, so
      // the next nextEvent returns only records added later.
      seekToLine(getEventsCount() -1);
      nextEvent();
      // cela ne sert a rien d'attraper la derniere ligne
      lastRec = null;
    }
  }

  public int getLineNumber() {
    if (!canBeUsed()) { return 0; }
    return counter; 
  }
  
  public int getEventsCount() {
    if (!canBeUsed()) { return 0; }

    synchronized (lock) {
      if (!isConnected()) { connect0(); }
      if (!isConnected()) { return 0; }

      try {
        return event_log.size();  
      } catch (Exception e) {
        // A size failure is reported as an empty log.
        return 0;
      }
    }
  }

  
  
  public void dispose() {
    synchronized (lock) {
      if (isConnected()) {
        close0();
      }
      
      // The flag is cleared even when no connection was open.
      connected = false;
    }
  }
  
  protected void close0() {
    try {
      if (event_log != null) {
        event_log.dispose();
      }
    } catch (Exception e) {
    } finally {
      // In finally, the helper's resources are closed even when disposing the reader throws.
      this.eventLogHelper.closeAll();
    }
    
    event_log = null;
    connected = false;
    lastRec = null;
    oldestRecord = 0;
    counter = 0;
  }

  public void setColIndexesInUse(int[] colIndexesInUse) { 
    super.setColIndexesInUse(colIndexesInUse);
  }
  
  
  
  protected String getEventLogType() {
    // Same fallback as initEventLogHelper: the log name is used when the type is empty.
    return logType == null || logType.length() == 0 ? getLogName() : getLogType();
  }
  
  public static void main(String[] args) throws Exception {
    // Configuration is initialised before the source is built. The demo connects to the local
    // System log, prints the count and the position around seekToLine(0), then prints the slots of
    // the first record.
    Configuration.getInstance();
    JNAWinEventInputSource input = new JNAWinEventInputSource();

String machine = "";
String logName = "System";
input.setInputSource(machine, logName, "");
input.connect();
System.out.println("num = " + input.getEventsCount());
long start = System.currentTimeMillis();
int count = 0;

System.out.println("end in " + (System.currentTimeMillis() - start));

for (int i = 0 ; i < 0; i++) {
  if (input.nextEvent() == null) {
    break;
  }
}
System.out.println("ref = " + input.getEventNumber());
input.seekToLine(0);
System.out.println("ref = " + input.getEventNumber());
Object[] data = input.nextEvent();
System.out.println("ref = " + input.getEventNumber());
int c = 0;
while (data != null && c < 1)  {
  c++;
  System.out.println("line number = " + input.getEventNumber());
  for (int i = 0 ; data != null && i < 8; i++) {
  
    if (i == 1) {
      // Slot 1 holds seconds, so it is scaled to milliseconds for Date.
      System.out.println("date = " + new Date(Long.parseLong(data[1].toString()) * 1000));
    }
    System.out.println(i + " = " + data[i]);
  }
  
  if (data[7].toString().startsWith("Message was not")) {
    break;
  }
  data = input.nextEvent();
}
input.dispose();
System.exit(0);
  }
}

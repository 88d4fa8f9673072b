/*
 * Reads byte windows of a remote file by driving the less pager in an SSH pseudo-terminal shell
 * and parsing its screen output. A reader thread or channel callback puts raw session bytes in
 * listenerQueue. readInput drains that queue until less shows its colored start-end prompt, a stop
 * sign appears, or readTimeout ms pass with no data. Callers run initSession, then open, before
 * sending the navigation keys; close sends q and dispose exits the shell. filterBytes strips
 * control sequences and extracts the prompt, handleBytesRange sets windowStart and windowEnd from
 * it, and read uses those to step to any position.
 */
package zalmerio.eye.media.telsh;

import com.sshtools.ssh.ChannelAdapter;
import com.sshtools.ssh.SshChannel;
import com.sshtools.ssh.SshIOException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.media.telsh.config.SshUtil;
import zalmerio.eye.util.BlockingQueue;

public class LessFileHandler extends SshFileHandler{

	/**
	 * The tunables below are filled by updateFromSshUtil from SshUtil properties. If media or its
	 * SshUtil is null at construction, they keep Java defaults (0, false, null).
	 */
	protected int inputQueueSize;
	protected long timeoutWithoutBlock;
	/**
	 * defaultReadTimeout comes from the readTimeout property (default 500 ms), and readTimeout
	 * returns to it after close. lessReadTimeout (default 3000 ms) is used while less runs on a
	 * plain file.
	 */
	protected int defaultReadTimeout;
	protected int lessReadTimeout;
	/**
	 * For gzip files, gzipReadTimeout is multiplied by round(length / gzipReadTimeoutFactor), with
	 * a minimum of 1; see open and calculateReadTimeout.
	 */
	protected int gzipReadTimeout;
	protected int gzipReadTimeoutFactor;
	protected int writeTimeout;
	/**
	 * executeInitCommands splits initCommands on any character of initCommandsDelimiter and sends
	 * each part as its own line. dispose sends exitInitCommand to leave that shell.
	 */
	protected String initCommands;
	protected String initCommandsDelimiter;
	protected String exitInitCommand;
	/**
	 * Milliseconds initSession sleeps after the init commands; zero or negative means no sleep.
	 */
	protected long postInitCommandsDelay;
	protected String terminalType;
	/**
	 * Must match the PS1 set by the init commands, because removeZalmerioPrompt cuts the output at
	 * its last occurrence.
	 */
	protected String zalmerioPrompt;
	/**
	 * These two fields add a second rule to filterBytes for line feeds caused by terminal
	 * wrapping: a line feed is also dropped when charactersInLine plus newLineSuffix is a multiple
	 * of terminalCols.
	 */
	protected boolean wrapAfter1023;
	protected int newLineSuffix;
	/**
	 * headerListStr and helpPromptStr are delimiter-separated lists of pager messages. The
	 * constructor parses them once into headerList and helpPromptList.
	 */
	protected String headerListStr;
	protected String headerListStrDelimiter;
	protected String helpPromptStr;
	protected String helpPromptStrDelimiter;
	/**
	 * Charset used whenever received bytes are turned into text for searching or logging.
	 */
	protected String stringEncoding;
	/**
	 * An SGR parameter that, when found in the sequence ending the buffer, tells
	 * isEndOfWindowPrompt that the sequence opens the prompt rather than closes it.
	 */
	protected String promptStartColorSymbol;
	/**
	 * If open runs within this many ms of the last close, it first waits for an echoed marker,
	 * which consumes any output that arrives before it.
	 */
	protected long lastCloseLessInterval;
	/**
	 * Extra milliseconds close sleeps after sending q; zero or negative skips the sleep.
	 */
	protected long lessCloseSleepInterval;
	/**
	 * Largest shortfall, in bytes, between window size and received bytes that
	 * validateResultLength still pads with spaces instead of failing.
	 */
	protected long lessValidateLengthBuffer;
	/**
	 * Both flags feed doEchoEndLessCommand(), which decides whether the less command echoes an end
	 * marker that close then waits for.
	 */
	protected boolean doEchoEndLessCommand;
	protected boolean doEchoEndLessCommandInOffline;
	/**
	 * When true, raw bytes are kept in lastUnfilteredBytes and both raw and filtered bytes are
	 * appended to error and debug messages.
	 */
	protected boolean doPrintBytesToLog = false;
	
	/**
	 * Ends every line executeCommand writes, so the shell runs it; sendCommand writes pager keys
	 * without it.
	 */
	private final String LINE_SEPERATOR = "\n";
	/**
	 * Number of bytes before a trailing escape sequence that isEndOfWindowPrompt inspects.
	 */
	private final int BYTES_SHORT_TAIL = 3;
	
	private TelShSession session;
	private OutputStream output;
	/**
	 * Shared between the producer (listener thread or channel callback) and readInput/clearInput.
	 * dispose disposes it and sets it to null; after that, producers log an error instead of
	 * pushing.
	 */
	private BlockingQueue listenerQueue;
	/**
	 * readInput's limit on silence in ms, not on total time. open raises it for less, and close
	 * restores defaultReadTimeout.
	 */
	private int readTimeout;
	/**
	 * Milliseconds readInput sleeps when the queue is empty before it checks again.
	 */
	private int readSleepInterval;
	private Thread listenerThread;
	private SshFileHandlerListener listener;
	private SSHFileChannelEventListener channelListener;
	/**
	 * Decides in the constructor between a channel event callback and a reader thread on the
	 * session input stream.
	 */
	private boolean useChannelListener = false;
	
	/**
	 * Terminal size requested for the pseudo terminal. filterBytes uses terminalCols to tell wrap
	 * line feeds from real ones.
	 */
	private int terminalCols;
	private int terminalRows;
	
	private ArrayList headerList = null;
	private ArrayList helpPromptList = null;
	private TelShManager media;
	
	/**
	 * Raw bytes of the last readInput, kept only when doPrintBytesToLog is set, so they can be
	 * appended to error messages.
	 */
	private byte[] lastUnfilteredBytes;
	/**
	 * Time of the last close that sent q; -1 until then.
	 */
	private long lastCloseLessTimestamp = -1;
	
	/**
	 * Limits the unknown-pattern error in filterBytes to one log entry per handler.
	 */
	protected boolean foundUnknownPattern = false;
	/**
	 * Read from the global configuration at construction, default true. It lets readInput strip
	 * zero bytes from accumulated input.
	 */
	protected boolean removeNullsInBytesArr = Configuration.getInstance().getPropertiesManager().
												getPropertyAsBoolean("media.ssh.removeNullsInBytesArr", true);

	/**
	 * Order matters. updateFromSshUtil must run before the queue is sized from inputQueueSize, and
	 * the queue must exist before the reader thread starts pushing into it. A failure to get
	 * either session stream is rethrown as a RuntimeException, so no handler is built without
	 * them.
	 */
	public LessFileHandler(TelShSession session, 
							int terminalCols, 
							int terminalRows,
							TelShManager media,
							boolean isOnline){
		super();
		this.session = session;
		this.media = media;
		updateFromSshUtil();
		
		try {
			this.output = session.getOutputStream();
		} catch (IOException e) {
			throw new RuntimeException("failed to get output stream from session ", e);
		}
		
		this.listenerQueue = new BlockingQueue(inputQueueSize);
		// With blockOnMax off, BlockingQueue decides through timeoutWithoutBlock how a push
		// behaves once inputQueueSize messages are waiting.
		this.listenerQueue.setBlockOnMax(false);
		this.listenerQueue.setTimeoutWithoutBlock(timeoutWithoutBlock);
		
		// Starts at the short default; open switches to the less or gzip timeout.
		this.readTimeout = defaultReadTimeout;
		
		this.terminalCols = terminalCols;
		this.terminalRows = terminalRows;
		
		this.isOnline = isOnline;
		
		// Parsed once here; the header and help prompt checks and header removal all read these
		// lists.
		headerList = createHeaderList();
		helpPromptList = createHelpPromptList();
		
		// The callback path needs a DefaultTelShSession, whose channel accepts event listeners;
		// every other case reads the session input stream on a thread.
		if(useChannelListener && session instanceof DefaultTelShSession)
		{
			this.channelListener = new SSHFileChannelEventListener();
			((DefaultTelShSession)session).getSessionChannelClient().addChannelEventListener( channelListener );
		}
		else
		{
			try {
				this.listener = new SshFileHandlerListener(session.getInputStream());
			} catch (IOException e) {
				throw new RuntimeException("failed to get input stream from session ", e);
			}
			// The thread runs until its listener is disposed or the stream ends; dispose
			// interrupts it and waits for it.
			this.listenerThread = new Thread(listener);
			this.listenerThread.start();
		}
	}
	
	/**
	 * A missing media or SshUtil leaves every field unchanged. The defaults shown apply when a
	 * property is absent. Note that the readTimeout key fills defaultReadTimeout, and the
	 * constructor copies that value into readTimeout afterwards.
	 */
	protected void updateFromSshUtil(){
		if(media != null){
			SshUtil sshUtil = media.getSshUtil();
			
			if(sshUtil != null){
				inputQueueSize = sshUtil.getPropertyAsInt("inputQueueSize", 50000);
				timeoutWithoutBlock = sshUtil.getPropertyAsLong("timeoutWithoutBlock", 3000);
				defaultReadTimeout = sshUtil.getPropertyAsInt("readTimeout", 500);
				lessReadTimeout = sshUtil.getPropertyAsInt("lessReadTimeout", 3000);
				gzipReadTimeout = sshUtil.getPropertyAsInt("gzipReadTimeout", 60000);
				gzipReadTimeoutFactor = sshUtil.getPropertyAsInt("gzipReadTimeoutFactor", 536870912);//512MB
				readSleepInterval = sshUtil.getPropertyAsInt("readSleepInterval", 10);
				writeTimeout = sshUtil.getPropertyAsInt("writeTimeout", 200);
				initCommands = sshUtil.getProperty("initCommands", "bash;PS1=\"[zalmerioPropt]$\";stty -echo;");
				initCommandsDelimiter = sshUtil.getProperty("initCommandsDelimiter", ";");
				exitInitCommand = sshUtil.getProperty("exitInitCommand", "exit");
				postInitCommandsDelay = sshUtil.getPropertyAsLong("postInitCommandsDelay", -1L);
				terminalType = sshUtil.getProperty("terminalType", "vt100");
				zalmerioPrompt = sshUtil.getProperty("zalmerioPrompt", "[zalmerioPropt]$");
				wrapAfter1023 = sshUtil.getPropertyAsBoolean("wrapAfter1023", false);
				newLineSuffix = sshUtil.getPropertyAsInt("newLineSuffix", 2);
				headerListStr = sshUtil.getProperty("headerList", "...skipping...;Calculating line numbers... (interrupt to abort);Determining length of file... (interrupt to abort)");
				headerListStrDelimiter = sshUtil.getProperty("headerListDelimiter", ";");
				helpPromptStr = sshUtil.getProperty("helpPromptStr", "HELP -- Press RETURN for more, or q when done");
				helpPromptStrDelimiter = sshUtil.getProperty("helpPromptDelimiter", ";");
				stringEncoding = sshUtil.getProperty("stringEncoding", "ASCII");
				promptStartColorSymbol = sshUtil.getProperty("promptStartColorSymbol", "7");
				lastCloseLessInterval = sshUtil.getPropertyAsLong("lastCloseLessInterval", 1000L);
				lessCloseSleepInterval = sshUtil.getPropertyAsLong("lessCloseSleepInterval", -1L);
				lessValidateLengthBuffer = sshUtil.getPropertyAsLong("lessValidateLengthBuffer", 1000L);
				doEchoEndLessCommand = sshUtil.getPropertyAsBoolean("doEchoEndLessCommand", false);
				doEchoEndLessCommandInOffline = sshUtil.getPropertyAsBoolean("doEchoEndLessCommandInOffline", false);
				doPrintBytesToLog = sshUtil.getPropertyAsBoolean("doPrintBytesToLog", false);
			}
		}
	}
	
	/**
	 * Echo is used only when doEchoEndLessCommand is set and the handler is online, or offline
	 * echo is allowed. Offline with doEchoEndLessCommand true and doEchoEndLessCommandInOffline
	 * false gives false; offline with both true gives true. The result goes to
	 * constructLessCommand and makes close wait for endLessCommand.
	 */
	private boolean doEchoEndLessCommand(){
		return  (this.isOnline || this.doEchoEndLessCommandInOffline) && this.doEchoEndLessCommand;
	}
	
	/**
	 * The handler is usable only when media is set, the session is open and the manager still
	 * accepts the session. The checks run in that order, so a null media short-circuits the rest.
	 */
	@Override
	public boolean canBeUsed(){
		return media != null &&
				getSession() != null && 
				getSession().isOpen() &&
				media.isSessionCanBeUsed(getSession());
	}
	
	/**
	 * No proxy handler is provided; callers receive null.
	 */
	@Override
	public SshFileHandler createProxyHandler() {
		return null;
	}
	
	/**
	 * StringTokenizer treats each delimiter character as a separator and skips empty tokens. The
	 * default string therefore yields three headers, and a;;b yields two.
	 */
	private ArrayList createHeaderList(){
		ArrayList headerList = null;
		StringTokenizer tokenizer = null;
		String currentToken = null;
		
		headerList = new ArrayList();
		tokenizer = new StringTokenizer(headerListStr, headerListStrDelimiter);
		while(tokenizer.hasMoreTokens()){
			currentToken = tokenizer.nextToken();
			headerList.add(currentToken);
		}
		return headerList;
	}
	
	/**
	 * Built the same way as the header list; isHelpPromptPattern searches these entries.
	 */
	private ArrayList createHelpPromptList(){
		ArrayList helpPromptList = null;
		StringTokenizer tokenizer = null;
		String currentToken = null;
		
		helpPromptList = new ArrayList();
		tokenizer = new StringTokenizer(helpPromptStr, helpPromptStrDelimiter);
		while(tokenizer.hasMoreTokens()){
			currentToken = tokenizer.nextToken();
			helpPromptList.add(currentToken);
		}
		return helpPromptList;
	}
	
	/**
	 * Every debug line is prefixed with the remote less version from media.
	 */
	protected void writeDebugMessage(String message){
		if(log.isDebugEnabled()){
			log.debug("(less version is " + media.getLessVersion() + ") " + message);
		}
	}
	
	/**
	 * Logged at warn level whatever the debug setting. open, reOpen, close and dispose use it to
	 * trace each call together with its session.
	 */
	protected void writeErrorMessage(String message){
		log.warn("(less version is " + media.getLessVersion() + ") " + message);
	}
	
	/**
	 * Steps run in a fixed order: request a pseudo terminal of terminalType and size, start a
	 * shell, run the manager's post-login commands, run initCommands, drop queued input, then
	 * optionally sleep. Either failure sets a failed status with sub status 4 and forbids reuse of
	 * the session. The method returns true only when the shell started.
	 */
	@Override
	public boolean initSession(TelShManager media) throws IOException{
		boolean result = false;
		
		writeDebugMessage("Started initSession for account " + 
						  media.getAccount().getAccountName() + 
						  " in " + (isOnline?"online":"offline") + 
						  " handler of file " + 
						  filePath);
		
		if(media.requestPseudoTerminal(
				getSession(),
				getTerminalType(), 
				terminalCols,
				terminalRows)){
			
			if(media.startShell(getSession())){
				media.executePostLoginCommands(getSession());
				executeInitCommands();
				// Discards the echoes and prompts produced so far, so the first less read sees
				// only its own output.
				clearInput(true);
				if(postInitCommandsDelay > 0L){
					writeDebugMessage("start postInitCommandsDelay of " + postInitCommandsDelay + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
					try{
					      Thread.sleep(postInitCommandsDelay);
					}catch(InterruptedException ie){
					}
					writeDebugMessage("finish postInitCommandsDelay of " + postInitCommandsDelay + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
				}
				result = true;
			}else{
				log.error("Failed to start shell for account " + media.getAccount().getAccountName() +  " in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), new Throwable());
				setFailedStatus("Failed to start session to account " + media.getAccount().getAccountName(), 4);
				session.setCanBeReused(false);
			}
		}else{
			log.error("Failed to get pseudo terminal for account " + media.getAccount().getAccountName() +  " in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), new Throwable());
			setFailedStatus("Failed to start session to account " + media.getAccount().getAccountName(), 4);
			session.setCanBeReused(false);
		}
		
		writeDebugMessage("Finished initSession for account " + 
				  media.getAccount().getAccountName() + 
				  " in " + (isOnline?"online":"offline") + 
				  " handler of file " + 
				  filePath);
		return result;
	}
	
	/**
	 * Empties the input queue, or reads and discards the pending input
	 */
	@Override
	public void clearInput(boolean emptyQueue){
		// With emptyQueue, messages are popped until the queue is empty, without waiting for more.
		// Otherwise readInput runs unfiltered with timeouts allowed, so it consumes data until
		// readTimeout ms of silence; an IOException is only logged.
		writeDebugMessage("start clearInput ("  + emptyQueue + ") in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		if(emptyQueue){
			if(listenerQueue != null){
				while (listenerQueue.size() != 0){
					listenerQueue.pop();
				}
			}
		}else{
			try {
				readInput(false, true, null);
			} catch (IOException e) {
				log.error("Failed to clear input in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), e);
			}
		}
		writeDebugMessage("finish clearInput (" +  emptyQueue + ") in " + (isOnline?"online":"offline") + " handler of file " + filePath);
	}
	
	/**
	 * Closes a running less first, because open refuses to start while isOpened is true. The
	 * result is whatever open returns.
	 */
	@Override
	public SshFileHandlerResult reOpen(String path, boolean calculateLineNumbers) throws IOException{
		writeErrorMessage("reopen path " + path + " in " + (isOnline?"online":"offline") + " handler of file " + filePath + " , " + session);
		writeDebugMessage("start reopen path " + path + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		
		SshFileHandlerResult result = null;
		
		if(isOpened){
			close();
		}
			
		if(!isOpened){
			result = open(path, calculateLineNumbers);
		}
		
		writeDebugMessage("finish reopen path " + path + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		return result;
	}
	
	/**
	 * Sets filePath, empties the queue, starts less with a read timeout sized to the file, strips
	 * the echoed command from the start of the reply and marks the handler opened. The first
	 * window's positions come from the prompt parsed in readInput. A call while already opened
	 * sets a failed status and returns null.
	 */
	@Override
	public SshFileHandlerResult open(String path, boolean calculateLineNumbers) throws IOException{
		writeErrorMessage("open path " + path + " in " + (isOnline?"online":"offline") + " handler of file " + filePath + " , " + session);
		writeDebugMessage("start open path " + path + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		
		SshFileHandlerResult result = null;
		String command = "";
		
		this.filePath = path;
		
		if(!isOpened){
			clearInput(true);
			
			//less was closed recently - echo a marker and wait for it before starting less again
			if(lastCloseLessTimestamp != -1L && 
			   (System.currentTimeMillis()-lastCloseLessTimestamp) < this.lastCloseLessInterval){
				// The marker is read with timeouts allowed and stop sign startLessCommand. The
				// read ends as soon as the echo appears, and output arriving before it is
				// consumed.
				executeCommand("echo startLessCommand", true, false, true, "startLessCommand");
			}
			
			command = media.getSshUtil().constructLessCommand(path, media.getLessVersion(), calculateLineNumbers, doEchoEndLessCommand());
			
			// Gzip files get more time as they grow: factor = round(length /
			// gzipReadTimeoutFactor), at least 1. With the defaults, length 1,610,612,736 gives
			// factor 3 and 180,000 ms; length 100,000,000 gives 0.19, raised to 1, so 60,000 ms.
			if(media.getSshUtil().isGzip(path) || media.getSshUtil().isInnerGzip(path)){
				int factor = Math.round((float)this.length / (float)gzipReadTimeoutFactor);
				if(factor == 0){
					factor = 1;
				}
				readTimeout = factor*gzipReadTimeout;
			}else{
				readTimeout = lessReadTimeout;
			}
			
			try{
				// Filtered read with no timeout allowed: a silent pager raises IOException, and
				// mismatched window stats raise SSHLessException.
				result = executeCommand(command, true, true, false, null);
			}catch(SSHLessException e){
				// isOpened is forced true so close really sends q and records the close time. The
				// session is barred from reuse and the error is rethrown.
				session.setCanBeReused(false);
				isOpened = true;
				close();
				
				writeErrorMessage("open error in session " + path + " in " + (isOnline?"online":"offline") + " for session " + session);
				throw e;
			}catch(IOException e){
				session.setCanBeReused(false);
				isOpened = true;
				close();
				
				writeErrorMessage("io open error in session " + path + " in " + (isOnline?"online":"offline") + " for session " + session);
				throw e;
			}
			
			// If the reply starts with the exact command text, those bytes are removed. Example: a
			// 20-character command and a 520-byte reply beginning with it leave 500 bytes.
			if(result != null){
				if(result.getLength() >= command.length()){
					byte[] tmp = new byte[command.length()];
					System.arraycopy(result.getBytes(), 0, tmp, 0, tmp.length);
					String tmpStr = new String(tmp);
					
					if(tmpStr.equals(command)){
						
						tmp = new byte[result.getLength() - tmp.length];
						System.arraycopy(result.getBytes(), command.length(), tmp, 0, tmp.length);
						result.setBytes(tmp);
						
					}
				}
				
				// Equal start and end positions mean less reported an empty window. The handler is
				// still marked opened, but null is returned and the finish debug line is skipped.
				if(result.getStartPosition() == result.getEndPosition()){
					if(log.isDebugEnabled()){
						log.debug("Result start position is equal to the end position (" + result.getStartPosition() + ") when opening file " + path);
					}
					isOpened = true;
					return null;
				}else{
					isOpened = true;
				}
			}
		}else{
			// Opening twice is refused with a failed status that has no sub status; result stays
			// null.
			log.error("Cannot execute the less command in " + (isOnline?"online":"offline") + " handler of file " + path + " when less is already running, remote environment is: " + getRemoteEnvToString(), new Throwable());
			setFailedStatus("An error occurred, please try again", -1);
		}
		
		writeDebugMessage("finish open path " + path + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		return result;
	}
	
	/**
	 * super.close runs first. Only an opened handler sends q, and any error in the optional
	 * end-marker wait is swallowed. The close timestamp feeds open's marker logic. readTimeout and
	 * filePath are reset whether or not less was running.
	 */
	@Override
	public void close() throws IOException{
		writeErrorMessage("close Less in " + (isOnline?"online":"offline") + " handler of file " + filePath + " , " + session + " , " + isOpened);
		writeDebugMessage("start closeLess in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		super.close();
		
		if(isOpened){
			// Sent with ignoreCancel, so a cancelled handler still leaves the pager; no reply is
			// read here.
			logCommand("sendCommand", "q");
			sendCommand("q", false, true);
			
			if(doEchoEndLessCommand()){
				try{
					readInput(false, false, "endLessCommand");
				}catch(Exception e){
				}
			}
			isOpened = false;
			
			lastCloseLessTimestamp = System.currentTimeMillis();
			
			try{
				if(lessCloseSleepInterval > 0L){
					Thread.sleep(lessCloseSleepInterval);
				}
			}catch(Exception e){
				
			}
		}
		// Reset even when less was not running, so the next command uses the short timeout.
		readTimeout = defaultReadTimeout;
		filePath = null;
		
		
		writeDebugMessage("finish closeLess in " + (isOnline?"online":"offline") + " handler of file " + filePath);
	}
	
	/**
	 * Sends f. At or past the known end, the end position is trusted: if end minus start differs
	 * from the byte count, start becomes end minus count (end 5000 with 800 bytes gives 4200) and
	 * the result is flagged not consistent. A window ending past length raises length, so later
	 * percentages use the larger size. validateResultLength then reconciles the rest or throws.
	 */
	@Override
	public SshFileHandlerResult forwardOneWindow() throws IOException{
		SshFileHandlerResult result = null;
	
		logCommand("sendCommand", "f");
		result = sendCommand("f", true);
		if(result != null){
			if(result.getEndPosition() >= length){
				if(result.getEndPosition()-result.getStartPosition() != result.getLength()){
					result.setStartPosition(result.getEndPosition() - result.getLength());
					result.setNotConsistent(true);
				}
				if(result.getEndPosition() > length){
					length = result.getEndPosition();
				}
			}
			validateResultLength(result, "sendCommand", "f", true);
			logCommandResult(result, "sendCommand", "f");
		}
		
		return result;
	}
	
	
	/**
	 * Mirror of forwardOneWindow at the file start. When start is 0 and the counts disagree, end
	 * is recomputed as start plus byte count (300 bytes gives end 300) and the result is flagged
	 * not consistent.
	 */
	@Override
	public SshFileHandlerResult backwardOneWindow() throws IOException{
		SshFileHandlerResult result = null;
		
		logCommand("sendCommand", "b");
		result = sendCommand("b", true);
		if(result != null){
			if(result.getStartPosition() == 0L && result.getEndPosition()-result.getStartPosition() != result.getLength()){
				result.setEndPosition(result.getStartPosition() + result.getLength());
				result.setNotConsistent(true);
			}
			validateResultLength(result, "sendCommand", "b", true);
			logCommandResult(result, "sendCommand", "b");
		}
		
		return result;
	}
	
	/**
	 * Sends r to redraw the current window. Configured header lines are stripped from the start
	 * before the length check.
	 */
	@Override
	public SshFileHandlerResult getCurrentWindow() throws IOException{
		SshFileHandlerResult result = null;
		byte[] bytes = null;
		
		logCommand("sendCommand", "r");
		result = sendCommand("r", true);
		if(result != null){
			bytes = removeFirstLineHeaders(result.getBytes());
			result.setBytes(bytes);
			validateResultLength(result, "sendCommand", "r", true);
			logCommandResult(result, "sendCommand", "r");
		}
		
		return result;
	}
	
	/**
	 * Sends g. After header removal the start position is trusted, so a mismatch moves end to
	 * start plus byte count.
	 */
	@Override
	public SshFileHandlerResult goToBeginning() throws IOException{
		SshFileHandlerResult result = null;
		byte[] bytes = null;
		
		logCommand("sendCommand", "g");
		result = sendCommand("g", true);
		if(result != null){
			bytes = removeFirstLineHeaders(result.getBytes());
			result.setBytes(bytes);
			
			if(result.getEndPosition()-result.getStartPosition() != result.getLength()){
				result.setEndPosition(result.getStartPosition() + result.getLength());
				result.setNotConsistent(true);
			}
			validateResultLength(result, "sendCommand", "g", true);
			logCommandResult(result, "sendCommand", "g");
		}
		
		return result;
	}
	
	/**
	 * Sends the percent followed by p. A leading ':' plus the percent (:42 for 42) and the
	 * configured headers are removed from the first line. When the lines were reversed they are
	 * removed from the last line instead, since reversal moved them there. A mismatch then moves
	 * end to start plus byte count.
	 */
	public SshFileHandlerResult goToPercentage(int percent) throws IOException{
		SshFileHandlerResult result = null;
		byte[] bytes = null;
		
		logCommand("sendCommand", percent + "p");
		result = sendCommand(percent + "p", true);
		if(result != null){
			bytes = result.getBytes();
			if(result.isReverseLineOrder()){
				bytes = removeLastLineHeader(":" + Integer.toString(percent) , bytes);
				bytes = removeLastLineHeaders(bytes);
			}else{
				bytes = removeFirstLineHeader(":" + Integer.toString(percent) , bytes);
				bytes = removeFirstLineHeaders(bytes);
			}
			result.setBytes(bytes);
			
			if(result.getEndPosition()-result.getStartPosition() != result.getLength()){
				result.setEndPosition(result.getStartPosition() + result.getLength());
				result.setNotConsistent(true);
			}
			validateResultLength(result, "sendCommand", percent + "p", true);
			logCommandResult(result, "sendCommand", percent + "p");
		}
		
		return result;
	}
	
	/**
	 * Sends G. The end position is trusted, so a mismatch moves start to end minus byte count (end
	 * 9000 with 1200 bytes gives 7800).
	 */
	@Override
	public SshFileHandlerResult goToEnd() throws IOException{
		SshFileHandlerResult result = null;
		byte[] bytes = null;
		
		logCommand("sendCommand", "G");
		result = sendCommand("G", true);
		if(result != null){
			bytes = removeFirstLineHeaders(result.getBytes());
			result.setBytes(bytes);
			
			if(result.getEndPosition()-result.getStartPosition() != result.getLength()){
				result.setStartPosition(result.getEndPosition() - result.getLength());
				result.setNotConsistent(true);
			}
			validateResultLength(result, "sendCommand", "G", true);
			logCommandResult(result, "sendCommand", "G");
		}
		
		return result;
	}
	
	/**
	 * Sends a pager key that is skipped once the handler is cancelled.
	 */
	private SshFileHandlerResult sendCommand(String command, boolean readInput) throws IOException{
		return sendCommand(command, readInput, false);
	}
	
	/**
	 * Writes the key bytes with no line terminator, since less acts on single keys. It runs only
	 * while opened and, unless ignoreCancel is set, not cancelled; on an unusable session it logs
	 * and returns null without throwing. A read whose end is 0 with bytes, or nonzero with no
	 * bytes, raises SSHLessException. A null read raises IOException unless the handler is
	 * cancelled or a failed status was set.
	 */
	private SshFileHandlerResult sendCommand(String command, boolean readInput, boolean ignoreCancel) throws IOException{
		writeDebugMessage("start sendCommand " + command + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		
		SshFileHandlerResult result = null;
		
		if(isOpened && (ignoreCancel || !isCancel)){
			if(media.isSessionCanBeUsed(session) && session.isOpen() && session.hasPseudoTerminal()){
				try{
					writeDebugMessage("start output.write in " + (isOnline?"online":"offline") + " handler of file " + filePath);
					
					output.write(command.getBytes());
					output.flush();
					
					writeDebugMessage("finish output.write in " + (isOnline?"online":"offline") + " handler of file " + filePath);
					
					if(readInput){
						result = readInput(true, false, null);
						
						if(result != null){
							if(!isCancel && ((result.getEndPosition() == 0 && result.getLength() != 0) || 
									(result.getEndPosition() != 0 && result.getLength() == 0))){
								StringBuffer exceptionMessage = new StringBuffer();
								exceptionMessage.append("Window stats don't make sense: " + filePath + " sendCommand " + command +  
														", windowStart = " + result.getStartPosition() + ", windowEnd = " + result.getEndPosition() + 
														", windowLength = " + result.getLength() + ", fileLength = " + getLength() +
														" in " + (isOnline?"online":"offline") + " handler, remote environment is: " + getRemoteEnvToString());
								if(doPrintBytesToLog){
									if(lastUnfilteredBytes != null){
										exceptionMessage.append(LINE_SEPERATOR);
										exceptionMessage.append("unfiltered bytes are:");
										exceptionMessage.append(LINE_SEPERATOR);
										exceptionMessage.append(new String(lastUnfilteredBytes, stringEncoding));
										exceptionMessage.append(LINE_SEPERATOR);
										exceptionMessage.append("******************************************************");
									}
									exceptionMessage.append(LINE_SEPERATOR);
									exceptionMessage.append("result is:");
									exceptionMessage.append(LINE_SEPERATOR);
									exceptionMessage.append(new String(result.getBytes(), stringEncoding));
								}
								
								throw new SSHLessException(exceptionMessage.toString());
							}
						}else{
							if(!isCancel && (getStatus() == null || !getStatus().isFailed())){
								throw new IOException("Result of readInput is null after sending command " + command + " in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString());
							}
						}
					}
					
				}catch (IOException e) {
					
					// Logged here, then rethrown so callers still see the failure.
					log.error("Failed to send command " + command + " to the output stream in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), e);
					throw e;
				}
			}else {
				log.error("Cannot send command " + command + " in " + (isOnline?"online":"offline") + " handler of file " + filePath + " when session is not usable, media.isSessionCanBeUsed(session)=" + media.isSessionCanBeUsed(session) + ", session.isOpen()=" + session.isOpen() + ", session.hasPseudoTerminal()=" + session.hasPseudoTerminal() + ", remote environment is: " + getRemoteEnvToString(), new Throwable());
			}
		}else{
			if(!isCancel){
				throw new IOException("Cannot send command " + command + "  in " + (isOnline?"online":"offline") + " handler of file " + filePath + " when less is not opened, remote environment is: " + getRemoteEnvToString());
			}
		}
		
		writeDebugMessage("finish sendCommand " + command + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		return result;
	}
	
	/**
	 * Reconciles the byte count with the window size (end minus start), checking cases in this
	 * order. One extra byte is dropped (window 1000, 1001 bytes). Exactly the wrap line feeds
	 * removed by filterBytes are restored as LF bytes at the end (window 1003, 1000 bytes, 3
	 * removed). Surplus bytes are cut to the window (window 900, 1000 bytes). A shortfall under
	 * lessValidateLengthBuffer is padded with spaces (window 1500, 1000 bytes, buffer 1000 gives
	 * 500 spaces). Anything else throws, or returns false when throwException is false.
	 */
	private boolean validateResultLength(SshFileHandlerResult result, String caller, String command, boolean throwException) throws IOException{
		boolean validated = false;
		
		long originalWindowSize = result.getEndPosition() - result.getStartPosition();
		if(originalWindowSize != result.getLength()){
			if(originalWindowSize == result.getLength()-1){
				byte[] tmp = new byte[result.getLength()-1];
				System.arraycopy(result.getBytes(), 0, tmp, 0, tmp.length);
				result.setBytes(tmp);
				validated = true;
			}else if(originalWindowSize == result.getLength()+result.getNumOfRemovedEndsOfLine()){ 
				byte[] tmp = new byte[result.getLength()+result.getNumOfRemovedEndsOfLine()];
				System.arraycopy(result.getBytes(), 0, tmp, 0, result.getLength());
				for(int i=0; i<result.getNumOfRemovedEndsOfLine(); i++){
					tmp[result.getLength()+i] = (byte)10;
				}
				result.setBytes(tmp);
				validated = true;
			}else if(originalWindowSize < result.getLength()){
				if(log.isDebugEnabled()){
					StringBuffer exceptionMessage = new StringBuffer();
					exceptionMessage.append("Window stats don't make sense: " + filePath + " sendCommand " + command +  
											", windowStart = " + result.getStartPosition() + ", windowEnd = " + result.getEndPosition() + 
											", windowLength = " + result.getLength() + ", fileLength = " + getLength() +
											" in " + (isOnline?"online":"offline") + " handler, adjusting result, remote environment is: " + getRemoteEnvToString());
					if(doPrintBytesToLog){
						if(lastUnfilteredBytes != null){
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append("unfiltered bytes are:");
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append(new String(lastUnfilteredBytes, stringEncoding));
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append("******************************************************");
						}
						exceptionMessage.append(LINE_SEPERATOR);
						exceptionMessage.append("result is:");
						exceptionMessage.append(LINE_SEPERATOR);
						exceptionMessage.append(new String(result.getBytes(), stringEncoding));
					}
					log.debug(exceptionMessage.toString(), new Throwable());
				}
				
				byte[] tmp = new byte[(int)originalWindowSize];
				System.arraycopy(result.getBytes(), 0, tmp, 0, tmp.length);
				result.setBytes(tmp);
				validated = true;
			}
			//result is shorter than the window by less than the buffer - pad the tail with spaces 
			else if((originalWindowSize-result.getLength()) < this.lessValidateLengthBuffer){
				if(log.isDebugEnabled()){
					StringBuffer exceptionMessage = new StringBuffer();
					exceptionMessage.append("Window stats don't make sense: " + filePath + " sendCommand " + command +  
											", windowStart = " + result.getStartPosition() + ", windowEnd = " + result.getEndPosition() + 
											", windowLength = " + result.getLength() + ", fileLength = " + getLength() +
											" in " + (isOnline?"online":"offline") + " handler, padding end of result, remote environment is: " + getRemoteEnvToString());
					if(doPrintBytesToLog){
						if(lastUnfilteredBytes != null){
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append("unfiltered bytes are:");
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append(new String(lastUnfilteredBytes, stringEncoding));
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append("******************************************************");
						}
						exceptionMessage.append(LINE_SEPERATOR);
						exceptionMessage.append("result is:");
						exceptionMessage.append(LINE_SEPERATOR);
						exceptionMessage.append(new String(result.getBytes(), stringEncoding));
					}
					log.debug(exceptionMessage.toString(), new Throwable());
				}
				
				byte[] tmp = new byte[(int)originalWindowSize];
				System.arraycopy(result.getBytes(), 0, tmp, 0, result.getLength());
				long paddingCount = originalWindowSize-result.getLength();
				for(int i=0; i<paddingCount; i++){
					tmp[result.getLength()+i] = 32;
				}
				result.setBytes(tmp);
				validated = true;
			}else{
				if(throwException){
					StringBuffer exceptionMessage = new StringBuffer();
					exceptionMessage.append("Window stats don't make sense: " + filePath + " sendCommand " + command +  
											", windowStart = " + result.getStartPosition() + ", windowEnd = " + result.getEndPosition() + 
											", windowLength = " + result.getLength() + ", fileLength = " + getLength() +
											" in " + (isOnline?"online":"offline") + " handler, remote environment is: " + getRemoteEnvToString());
					if(doPrintBytesToLog){
						if(lastUnfilteredBytes != null){
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append("unfiltered bytes are:");
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append(new String(lastUnfilteredBytes, stringEncoding));
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append("******************************************************");
						}
						exceptionMessage.append(LINE_SEPERATOR);
						exceptionMessage.append("result is:");
						exceptionMessage.append(LINE_SEPERATOR);
						exceptionMessage.append(new String(result.getBytes(), stringEncoding));
					}
					
					throw new SSHLessException(exceptionMessage.toString());
				}
			}
		}else{
			// Matching sizes need no change.
			validated = true;
		}
		
		return validated;
	}
	
	/**
	 * Each part of initCommands is written as a shell line without waiting for output. With the
	 * default list, this starts bash, sets PS1 to the zalmerioPrompt text and turns off terminal
	 * echo. Failures are logged and rethrown to initSession.
	 */
	public void executeInitCommands() throws IOException{
		writeDebugMessage("start executeInitCommands in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		
		StringTokenizer tokenizer = new StringTokenizer(initCommands, initCommandsDelimiter);
		String currentCommand = null;
		try{
			while(tokenizer.hasMoreTokens()){
				currentCommand = tokenizer.nextToken();
				executeCommand(currentCommand, false, false, true, null);
			}
		}catch (IOException e) {
			log.error("Failed to execute initialization commands in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), e);
			throw e;
		}
		writeDebugMessage("finish executeInitCommands in " + (isOnline?"online":"offline") + " handler of file " + filePath);
	}
	
	/**
	 * Writes a shell line (command plus line feed) after media.prepareCommand and optionally reads
	 * the reply. For filtered reads whose window stats disagree, it first removes everything up to
	 * the last occurrence of the echoed command, plus a following CR and LF. If the command is not
	 * found, validateResultLength is tried without throwing. If neither fixes it and the handler
	 * is not cancelled, SSHLessException is thrown.
	 */
	public SshFileHandlerResult executeCommand(String command, boolean readInput, boolean filterInput, boolean allowTimeout, String stopSign) throws IOException{
		writeDebugMessage("start executeCommand " + command + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		
		SshFileHandlerResult result = null;
		
		String commandToLog = command;
		// Inserts an underscore after the first character (exit becomes e_xit). It appears only in
		// error and finish log lines.
		if(commandToLog != null && commandToLog.length() >= 2){
			commandToLog = command.substring(0, 1)+"_"+command.substring(1);
		}
		
		try{
			if(media.isSessionCanBeUsed(session) && session.isOpen() && session.hasPseudoTerminal()){
				command = media.prepareCommand(command);
				
				logCommand("executeCommand", command);
				
				writeDebugMessage("start output.write in " + (isOnline?"online":"offline") + " handler of file " + filePath);
				
				output.write((command + LINE_SEPERATOR).getBytes());
				output.flush();
				
				writeDebugMessage("finish output.write in " + (isOnline?"online":"offline") + " handler of file " + filePath);
				
				if(readInput){
					result = readInput(filterInput, allowTimeout, stopSign);
					
					if(result != null){
						if(filterInput && ((result.getEndPosition() == 0 && result.getLength() != 0) || 
												(result.getEndPosition() != 0 && result.getLength() == 0) || 
												(result.getEndPosition()-result.getStartPosition() != result.getLength()))){
							
							boolean fixed = false;
							byte[] tmp = null;
							
							int index = new String(result.getBytes(), stringEncoding).lastIndexOf(command);
							
							if(index > -1){
								//remove the echoed command if it was in the text
								if(log.isDebugEnabled()){
									log.debug("Found the command " + command + " in the result, trying to remove");
								}
								
								int startIndex =  index+command.length();
								if(startIndex < result.getLength() && result.getBytes()[startIndex] == 13){
									startIndex++;									
								}
								if(startIndex < result.getLength() && result.getBytes()[startIndex] == 10){
									startIndex++;
								}
								
								//result can be shorter than the command, so check before copying
								if(result.getLength()>=startIndex){
									tmp = new byte[result.getLength() - startIndex];
									System.arraycopy(result.getBytes(), startIndex, tmp, 0, tmp.length);
									
									result.setBytes(tmp);
									fixed = true;
									if(log.isDebugEnabled()){
										log.debug("Removed the command " + command + " from the result");
									}
								}
							}else{
								if(validateResultLength(result, "executeCommand", command, false)){
									fixed = true;
								}
							}
							
							if(!isCancel && !fixed){
								StringBuffer exceptionMessage = new StringBuffer();
								exceptionMessage.append("Window stats don't make sense: " + filePath + " executeCommand " + command +  
														", windowStart = " + result.getStartPosition() + ", windowEnd = " + result.getEndPosition() + 
														", windowLength = " + result.getLength() + ", fileLength = " + getLength() +
														" in " + (isOnline?"online":"offline") + " handler, remote environment is: " + getRemoteEnvToString());
								if(doPrintBytesToLog){
									if(lastUnfilteredBytes != null){
										exceptionMessage.append(LINE_SEPERATOR);
										exceptionMessage.append("unfiltered bytes are:");
										exceptionMessage.append(LINE_SEPERATOR);
										exceptionMessage.append(new String(lastUnfilteredBytes, stringEncoding));
										exceptionMessage.append(LINE_SEPERATOR);
										exceptionMessage.append("******************************************************");
									}
									exceptionMessage.append(LINE_SEPERATOR);
									exceptionMessage.append("result is:");
									exceptionMessage.append(LINE_SEPERATOR);
									exceptionMessage.append(new String(result.getBytes(), stringEncoding));
								}
								
								throw new SSHLessException(exceptionMessage.toString());
							}
						}
						
						logCommandResult(result, "executeCommand", command);
					}else{
						// A null result is an error only if no failed status was set, since
						// readInput returns null after a permission-denied timeout.
						if(!isCancel && (getStatus() == null || !getStatus().isFailed())){
							throw new IOException("Result of readInput is null after executing command " + command + " in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString());
						}
					}
				}
	
			}else {
				log.error("Cannot execute command " + commandToLog + " in " + (isOnline?"online":"offline") + " handler of file " + filePath + " when session is not usable, media.isSessionCanBeUsed(session)=" + media.isSessionCanBeUsed(session) + ", session.isOpen()=" + session.isOpen() + ", session.hasPseudoTerminal()=" + session.hasPseudoTerminal() + ", remote environment is: " + getRemoteEnvToString(), new Throwable());
			}
		}catch (IOException e) {
			log.error("Failed to execute command " + commandToLog + " in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), e);
			throw e;
		}
		
		writeDebugMessage("finish executeCommand " + commandToLog + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		return result;
	}

	/**
	 * Accumulates queued messages into one buffer. The loop continues while data is queued or the
	 * time since the last message is under readTimeout, so the limit is silence, not total time.
	 * With 3000 ms, a reply arriving every second for ten seconds is read whole. It stops early on
	 * the end-of-window prompt or on stopSign. Afterwards it handles a timeout, then optionally
	 * filters, reverses lines, strips the shell prompt and parses positions.
	 */
	private SshFileHandlerResult readInput(boolean filterInput, boolean allowTimeout, String stopSign) throws IOException{
		writeDebugMessage("start readInput in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		
		IncomingMessage message;
		
		SshFileHandlerResult result = null;
		byte[] bytes = new byte[0];
		byte[] tmp = null;
		long previousTimestamp = 0;
		long elapsedTime = 0;
		
		// Reset so error messages never show bytes from an earlier read; clearStatus drops a
		// failed status left by the previous call.
		lastUnfilteredBytes = null;
		
		clearStatus();
		
		previousTimestamp = System.currentTimeMillis();
		
		while(!isCancel && ( ((listenerQueue != null) && (listenerQueue.size() != 0)) || elapsedTime < readTimeout)){
			if(listenerQueue.size() != 0){
				
				message = (IncomingMessage)listenerQueue.pop();
				
				tmp = new byte[bytes.length + message.getLength()];
				System.arraycopy(bytes, 0, tmp, 0, bytes.length);
				System.arraycopy(message.bytes, 0, tmp, bytes.length, message.getLength());
				bytes = tmp;
				message.bytes = null;
				
				//drop null bytes
				if(bytes[bytes.length-1] == 0 && removeNullsInBytesArr){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					for(int i=0; i<bytes.length; i++){
						if(bytes[i] != 0){
							out.write(bytes[i]);
						}
					}
					bytes = out.toByteArray();
				}
				
				if(isEndOfWindowPrompt(bytes)){
					writeDebugMessage("Found the end-of-prompt pattern - quiting read from queue in "+ (isOnline?"online":"offline") + " handler of file " + filePath);
					break;
				}else if(stopSign != null && new String(bytes, stringEncoding).indexOf(stopSign) > -1){
					writeDebugMessage("Found the " + stopSign + " stop sign");
					break;
				}
				// Resetting the timestamp only when data arrives is what makes readTimeout measure
				// silence.
				previousTimestamp = System.currentTimeMillis();
			}else{
				try {
					Thread.sleep(readSleepInterval);
				} catch (InterruptedException e) {
				}
			}
			
			elapsedTime = System.currentTimeMillis()-previousTimestamp;
		}
		
		// A timeout counts only when allowTimeout is false. Output containing permission denied,
		// in any case, becomes a failed status and the method continues. Otherwise the session is
		// barred from reuse and IOException is thrown.
		if(!isCancel && !allowTimeout && elapsedTime >= readTimeout){
			if(new String(bytes).toLowerCase().indexOf("permission denied") <= -1){
				if(doPrintBytesToLog){
					if(log.isDebugEnabled()){
						log.debug("Read timed out, bytes are:" + LINE_SEPERATOR + new String(bytes,stringEncoding));
					}else{
						log.error("Read timed out, bytes are:" + LINE_SEPERATOR + new String(bytes,stringEncoding));
					}
				}
				session.setCanBeReused(false);
				throw new IOException("Read operation timed out in " + (isOnline?"online":"offline") + " handler of file " + filePath +", readTimeOut is " + readTimeout + ", remote environment is: " + getRemoteEnvToString());
			}else{
				setFailedStatus("No read permissions for file " + filePath, -1);
			}
		}
		
		// With a failed status or cancellation, result stays null.
		if(!isCancel && (getStatus() == null || !getStatus().isFailed())){
			if(doPrintBytesToLog){
				lastUnfilteredBytes = new byte[bytes.length];
				System.arraycopy(bytes, 0, lastUnfilteredBytes, 0, bytes.length);
			}

			if(filterInput){
				result = filterBytes(bytes);
				if(result != null){
					// Lines that filterBytes detected as arriving in reverse order are flipped
					// back before positions are applied.
					if(result.isReverseLineOrder()){
						writeDebugMessage("Reversing lines order in " + (isOnline?"online":"offline") + " handler of file " + filePath);
						result.setBytes(reverseLinesOrder(result.getBytes()));
					}
				}else{
					if(!isCancel){
						log.error("Result of filterBytes is null in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), new Throwable());
					}
				}
			}else{
				result = new SshFileHandlerResult(bytes);
			}
			
			// Prompt stripping and range parsing apply only to filtered reads.
			if(!isCancel && result != null && filterInput){
				removeZalmerioPrompt(result);
				handleBytesRange(result);
				
				// A non-empty prompt other than 0-0 that left the end position at 0 means the
				// colored text was not a position range. If it matches a configured help prompt, q
				// is sent to leave the help screen and null is returned.
				if(!allowTimeout && result.getPrompt() != null && !result.getPrompt().equals("") && !result.getPrompt().equals("0-0") && result.getEndPosition() == 0){
					if(!isCancel){
						log.error("result prompt is: " + result.getPrompt() + " in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), new Throwable());
					}
					if(isHelpPromptPattern(result.getPrompt())){
						log.error("quiting less help in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), new Throwable());
						sendCommand("q", false);
						result = null;
					}
				}
			}
		}
		
		writeDebugMessage("finish readInput in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		return result;
	}
	
	/**
	 * Decides whether the buffer ends with the pager's position prompt. The last bytes must be an
	 * escape sequence ESC [ parameters m, optionally followed by two bytes and a K. The colored
	 * text just before that sequence must also contain a dash after its first character. Example:
	 * a buffer ending in ESC[7m1024-2048ESC[0m ends a window, because 1024-2048 lies between the
	 * two sequences.
	 */
	private boolean isEndOfWindowPrompt(byte[] bytes){
		boolean result = false;
		byte[] tail = null;
		int index = 0;
		int tailBackOffset = 0;
		int tailLength = 0;
		StringBuffer colorControl = new StringBuffer();
		StringTokenizer tokenizer = null;
		String currentColorCommand = null;
		
		// A final m ends an SGR sequence. A final K is accepted when an m sits three bytes
		// earlier, and the scan then starts before that m.
		if(bytes.length > 0 && (bytes[bytes.length-1] == 109 || bytes[bytes.length-1] == 75)){
			if(bytes.length-4 >= 0 && bytes[bytes.length-1] == 75 && 
									  bytes[bytes.length-4] == 109){
				index = bytes.length-5;	
			}else{
				index = bytes.length-2;
			}
			
			// Walks back over parameter bytes (digits, space, ';'), collecting them as it moves
			// backwards.
			while(index >= 0 && ((bytes[index] >= 48 && bytes[index] <= 57) || bytes[index] == 32 || bytes[index] == 59)){
				colorControl.append((char)bytes[index]);
				index--;
			}
			
			// Requires '[' preceded by ESC, so a plain m at the end of ordinary text does not
			// count.
			if(bytes[index] == 91){
				if(index-1 >= 0 && bytes[index-1] == 27){
					//a color command equal to the prompt start symbol does not end a window
					tokenizer = new StringTokenizer(colorControl.toString(), ";");
					while(tokenizer.hasMoreTokens()){
						currentColorCommand = tokenizer.nextToken();
						if(currentColorCommand.compareTo(promptStartColorSymbol) == 0){
							return false;
						}
					}
					
					// tail is the three bytes just before this ESC. With 20 bytes and ESC at index
					// 15, tailBackOffset is 20 - 15 + 3 = 8, so bytes 12 to 14 are copied. When
					// ESC sits at index 3 or lower, the copy starts at the beginning of the
					// buffer.
					tailBackOffset = (--index > 3)?bytes.length - index + 3:bytes.length;
					tailLength = (bytes.length > 3)?BYTES_SHORT_TAIL:bytes.length;
					tail = getBytesTail(bytes, tailBackOffset, tailLength);
					
					//caret notation
					if(tail.length >= 2 && tail[1] == 94){
						result = false;
					//ESC marker
					}else if(tail.length >= 3 && tail[0] == 69 && tail[1] == 83 && tail[2] == 67){
						result = false;
					//tail ending with '>'
					}else if(tail.length >= 3 && tail[2] == 62){
						result = false;
					}else if(isHeaderPattern(tail)){
						result = false;
					//check that the colored value before this sequence is a range (start-end)
					}else{
						// Searches back from the ESC to the previous ESC or line feed on the same
						// line, then expects '[' parameters 'm' there. The bytes between that m
						// and the closing ESC are the colored value.
						String coloredValue = null;
						byte[] coloredValueArr = null;
						int coloredValueStart = 0;
						int coloredValueEnd = index;
						
						index--;
						while(index >= 0 && bytes[index] != 10 && bytes[index] != 27){
							index--;
						}
						index++;
						
						if(bytes[index] == 91){
							index++;
							while(index < coloredValueEnd && (((bytes[index] >= 48 && bytes[index] <= 57) || bytes[index] == 32 || bytes[index] == 59))){
								index++;
							}
							if(bytes[index] == 109){
								
								coloredValueStart = index +1;
								coloredValueArr = new byte[coloredValueEnd-coloredValueStart];
								System.arraycopy(bytes, coloredValueStart, coloredValueArr, 0, coloredValueArr.length);
								coloredValue = new String(coloredValueArr);
								// indexOf > 0 requires the dash to follow at least one character,
								// so -5 does not count.
								if(coloredValue.indexOf("-") > 0){
									if(log.isDebugEnabled()){
										log.debug("end-of-window value is " + coloredValue);
									}
									result = true;
								}else{
									result = false;
								}
							}else{
								result = false;
							}
						}else{
							result = false;
						}
					}
				}else{
					result = false;
				}
			}else{
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * A single pass splits raw terminal output into text (tmp, which becomes the result) and
	 * control bytes (filteredBytes, used only for the debug log). Colored text after ESC[...m is
	 * interpreted: caret pairs become control bytes, an esc prefix becomes byte 27, each <name>
	 * becomes a zero byte, and text with a dash becomes the prompt. Header text is dropped, and
	 * any other colored text becomes one space. Any exception is logged and null is returned.
	 */
	private SshFileHandlerResult filterBytes(byte[] buffer){
		writeDebugMessage("start filterBytes in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		
		SshFileHandlerResult result = null;
		int bufferLength = buffer.length;
		byte[] tmp = new byte[bufferLength];
		byte[] filteredBytes = new byte[buffer.length];
		// count indexes tmp. charactersInLine counts text columns since the last kept line feed,
		// which wrap detection needs.
		int count = 0;
		int filteredBytesCount = 0;
		int charactersInLine = 0;
		int tmpIndex = 0;
		byte b = 0;
		byte nextByte = 0;
		String promptValue = null;
		String coloredValue = null;
		int coloredValueStart = 0;
		int coloredValueCount = 0;
		byte[] coloredValueArr = null;
		byte[] asciiBytes = null;
		int numOfRemovedEndsOfLine = 0;
		boolean reverseLineOrder = false;
		
		try{
			for(int i=0; i<bufferLength; i++){
				
				if(buffer[i] == 27){ //escape sequence
					tmpIndex = i;
					
					filteredBytes[filteredBytesCount] = buffer[tmpIndex];
					filteredBytesCount++;
					tmpIndex++;
					nextByte = buffer[tmpIndex];
	
					// Parameter bytes are copied to filteredBytes until isEndOfCsi sees the final
					// byte.
					if(nextByte == 91){ //control sequence introducer
						filteredBytes[filteredBytesCount] = buffer[tmpIndex];
						filteredBytesCount++;
						tmpIndex++;
						nextByte = buffer[tmpIndex];
						
						while(!isEndOfCsi(nextByte)){
							filteredBytes[filteredBytesCount] = buffer[tmpIndex];
							filteredBytesCount++;
							tmpIndex++;
							nextByte = buffer[tmpIndex];
						}
						
						switch(nextByte){
						
							case 0x6D: //start of color command
								coloredValueCount = 0;
								// i moves past the sequence, so the colored text is consumed here
								// rather than by the main loop.
								coloredValueStart = tmpIndex + 1;
								i = coloredValueStart;
								
								//collect the colored value up to the next escape sequence
								while(i+1 < bufferLength && !(buffer[i] == 27 && buffer[i+1] == 91)){
									filteredBytes[filteredBytesCount] = buffer[i];
									filteredBytesCount++;
									i++;
									coloredValueCount++;
								}
								
								//skip to the closing 'm' of the next sequence
								while(i < bufferLength && buffer[i] != 109){ 
									filteredBytes[filteredBytesCount] = buffer[i];
									filteredBytesCount++;
									i++;
								}
								
								coloredValueArr = new byte[coloredValueCount];
								System.arraycopy(buffer, coloredValueStart, coloredValueArr, 0, coloredValueCount);
								// Trimmed before matching, so padding spaces around a value such
								// as 1024-2048 do not matter.
								coloredValue = new String(coloredValueArr).trim();
								
								
								// Example: colored ^M writes byte 13 to the text and counts as one
								// column.
								if(coloredValue.startsWith("^")){
									asciiBytes = getAsciiCharsAsBytes(coloredValue);
									for(int j=0; j<asciiBytes.length; j++){
										tmp[count++] = asciiBytes[j];
										charactersInLine++;
									}
								}else if(coloredValue.toLowerCase().startsWith("esc")){
									tmp[count++] = 27;
									charactersInLine++;
									
									String tmpColoredValue = coloredValue.substring("esc".length());
									if(tmpColoredValue.startsWith("^")){
										asciiBytes = getAsciiCharsAsBytes(tmpColoredValue);
										for(int j=0; j<asciiBytes.length; j++){
											tmp[count++] = asciiBytes[j];
											charactersInLine++;
										}
									}
								}else if(coloredValue.toLowerCase().startsWith("<") && coloredValue.toLowerCase().endsWith(">")){
									//each named character like <bs> is written as null
									Pattern pattern = Pattern.compile("<[^>]+>");
									Matcher matcher = pattern.matcher(coloredValue);
									while (matcher.find()){
										tmp[count++] = 0;
										charactersInLine++;
										if(log.isDebugEnabled()){
											log.debug("wrote null (0) instead of " + matcher.group() + " in byte " + (windowEnd + count) + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
										}
									}
								}else if(coloredValue.indexOf("-") == -1 && !isHeaderPattern(coloredValue)){
									tmp[count++] = 32; //final fallback - write space instead of unknown pattern
									charactersInLine++;
									if(!foundUnknownPattern){
										log.error("Found an unknown pattern " + coloredValue + " in byte " + (windowEnd + count) + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
										foundUnknownPattern = true;
									}
								}
								
								// The last value containing a dash in the buffer becomes the
								// prompt.
								if(coloredValue != null && coloredValue.indexOf("-") != -1){
									promptValue = coloredValue;
								}
								
								break;
							
							// Any other final byte ends a sequence that is dropped from the text;
							// i is set to it so the loop resumes after it.
							default: //other control sequences are skipped
								i = tmpIndex;
								filteredBytes[filteredBytesCount] = buffer[i];
								filteredBytesCount++;
								break;
						}
					}
					else{
						switch(nextByte){
							// ESC # is dropped together with one following digit, and ESC ( or ESC
							// ) with one following B or 0. Without that byte, only the first one
							// is consumed.
							case 35: //line size sequence followed by a digit
								filteredBytes[filteredBytesCount] = buffer[tmpIndex];
								filteredBytesCount++;
								if(tmpIndex+1 < bufferLength && buffer[tmpIndex+1] >= 48 && buffer[tmpIndex+1] <= 57) {
									filteredBytes[filteredBytesCount] = buffer[tmpIndex+1];
									filteredBytesCount++;						
									i = tmpIndex+1;
								}else{
									i = tmpIndex;
								}
								break;
							case 40: //character set selection
							case 41:
								filteredBytes[filteredBytesCount] = buffer[tmpIndex];
								filteredBytesCount++;
								if(tmpIndex+1 < bufferLength && (buffer[tmpIndex+1] == 66 || buffer[tmpIndex+1] == 48)) {
									filteredBytes[filteredBytesCount] = buffer[tmpIndex+1];
									filteredBytesCount++;						
									i = tmpIndex+1;
								}else{
									i = tmpIndex;
								}
								break;
							// These two-byte escapes are dropped whole.
							case 55: //single-character escape sequences
							case 56:
							case 61:
							case 62:
							case 68:
							case 69:
							case 72:
							case 90:
							case 99:
								i = tmpIndex;
								filteredBytes[filteredBytesCount] = buffer[tmpIndex];
								filteredBytesCount++;
								break;
							
							case 77: //reverse index
								filteredBytes[filteredBytesCount] = buffer[tmpIndex];
								filteredBytesCount++;
								i = tmpIndex;
								
								if(buffer[tmpIndex-2] == 72 && 
									buffer[tmpIndex-5] != 15){ 
									//right after a cursor home (and no SI before it) the lines arrive in reverse order
									reverseLineOrder = true; 
								}
								break;	
							
							// Any other byte after ESC is left for the main loop, so only the ESC
							// itself is dropped.
							default:
								break;
						}
					}
				}else if(buffer[i] == 7){ //ASCII BEL (bell) control character
					filteredBytes[filteredBytesCount] = buffer[i];
					filteredBytesCount++;
				}else if((i+1 < bufferLength) && (buffer[i+1] == 8)){ //character followed by a backspace
					b = buffer[i];
					
					filteredBytes[filteredBytesCount] = b;
					filteredBytesCount++;
					
					i++;
					
					filteredBytes[filteredBytesCount] = buffer[i];
					filteredBytesCount++;
				}else if(buffer[i] == 8){ //ASCII BS (backspace) control character
					filteredBytes[filteredBytesCount] = buffer[i];
					filteredBytesCount++;
				}else if(buffer[i] == 13){ //ASCII CR (carriage return) control character
					filteredBytes[filteredBytesCount] = buffer[i];
					filteredBytesCount++;
				}else if(buffer[i] == 10){ //ASCII LF (line feed) control character
					// A line feed after an exact multiple of terminalCols characters is treated as
					// a terminal wrap. It is dropped and counted in numOfRemovedEndsOfLine, and
					// charactersInLine is not reset. With 80 columns, a 160-character line loses
					// the line feed that follows it.
					if(charactersInLine != 0 && charactersInLine % terminalCols == 0){
						filteredBytes[filteredBytesCount] = buffer[i];
						filteredBytesCount++;
						numOfRemovedEndsOfLine++;
					}else if(wrapAfter1023 && charactersInLine != 0 && (charactersInLine+newLineSuffix) % terminalCols == 0){
						filteredBytes[filteredBytesCount] = buffer[i];
						filteredBytesCount++;
						charactersInLine += newLineSuffix;
						numOfRemovedEndsOfLine++;
					}else{
						// A real line feed is kept and starts a new line count.
						tmp[count++] = buffer[i];
						charactersInLine = 0;
					}
				}else if(buffer[i] == 15){ //ASCII SI (shift in) control character
					filteredBytes[filteredBytesCount] = buffer[i];
					filteredBytesCount++;
				}else{ //regular character is copied
					tmp[count++] = buffer[i];
					charactersInLine++;
				}
			}
			
			// Only the used part of tmp becomes the result bytes; the prompt, reverse flag and
			// removed line-feed count travel with it.
			byte[] newBuffer = new byte[count];
			System.arraycopy(tmp, 0, newBuffer, 0, count);
			result = new SshFileHandlerResult(newBuffer);
			result.setPrompt(promptValue);
			result.setReverseLineOrder(reverseLineOrder);
			result.setNumOfRemovedEndsOfLine(numOfRemovedEndsOfLine);
			
			if(this.doPrintBytesToLog && filteredBytesCount > 0){
				byte[] shortFilteredBytes = new byte[filteredBytesCount];
				System.arraycopy(filteredBytes, 0, shortFilteredBytes, 0, filteredBytesCount);
				String filtered = new String(shortFilteredBytes, stringEncoding);
				log.debug("filterBytes in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", original buffer size = " + buffer.length + ", filtered result size = " + count + ", number of filtered bytes = " + filteredBytesCount + ", filtered bytes are:" + filtered);
			}
		}catch(Exception e){
			log.error("Failed while filtering bytes in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), e);
		}
	
		writeDebugMessage("finish filterBytes in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		return result;
	}
	
	/**
	 * Accepts '>' or any ASCII letter as the final byte of a control sequence; digits, ';' and '?'
	 * keep the scan going.
	 */
	private boolean isEndOfCsi(byte value){
		return (
				value == 0x3E ||
				
				(value >= 0x41 && value <= 0x5A) ||
									  
				value >= 0x61 && value <= 0x7A);
						  
	}
	
	private byte[] getAsciiCharsAsBytes(String value){
		//decodes caret notation pairs (^X) into control bytes
		byte[] bytes = new byte[value.length()/2];
		// Reads two characters at a time and ignores the first of each pair. So ^M^J gives 13 and
		// 10, and an odd trailing character is skipped.
		int patternLength = 2;
		int patternEnd = 0;
		String tmpPrompt = value;
		String tmpPattern = null;
		char asciiChar;
		byte aciiByte;
		int index = 0;
		
		while(tmpPrompt.length() >= patternLength){
			patternEnd = patternLength;
			tmpPattern = tmpPrompt.substring(0,patternEnd);
			
			asciiChar = tmpPattern.charAt(1);
			aciiByte = (byte) asciiChar;
			bytes[index++] = (byte)(aciiByte-64); //caret notation: control byte is the character value minus 64
			
			tmpPrompt = tmpPrompt.substring(patternLength);
		}
		return bytes;
	}
	
	/**
	 * Copies tailLength bytes starting tailBackOffset bytes before the end; callers must keep both
	 * within the buffer.
	 */
	private byte[] getBytesTail(byte[] bytes, int tailBackOffset, int tailLength){
		byte[] tail = null;
		int copyLength = 0;
		int bytesLength = bytes.length;
		
		copyLength = tailLength;
		
		tail = new byte[copyLength];
		System.arraycopy(bytes, bytesLength - tailBackOffset, tail, 0, copyLength);
		
		return tail;	
	}
	
	/**
	 * If stringEncoding is unsupported, every byte tail counts as no header.
	 */
	private boolean isHeaderPattern(byte[] bytes){
		String text = null;
		
		try {
			text = new String(bytes, stringEncoding);
		} catch (UnsupportedEncodingException e) {
		}
		
		if(text != null){
			return isHeaderPattern(text);
		}else{
			return false;
		}
	}
	
	/**
	 * Matches when the text occurs anywhere inside a configured header. A three-byte tail such as
	 * ski therefore matches ...skipping..., and an empty text matches any header.
	 */
	private boolean isHeaderPattern(String text){
		boolean result = false;
		String currentHeader = null;
		
		for (int i = 0; i < headerList.size(); i++) {
			currentHeader = (String)headerList.get(i);
			if(currentHeader.indexOf(text) > -1){
				result = true;
				if(log.isDebugEnabled()){
					log.debug("Identified header " + text + " of pattern " + currentHeader + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
				}
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Same containment test against the help prompt list; readInput uses it to leave the help
	 * screen.
	 */
	private boolean isHelpPromptPattern(String text){
		boolean result = false;
		String currentHelpPrompt = null;
		
		for (int i = 0; i < helpPromptList.size(); i++) {
			currentHelpPrompt = (String)helpPromptList.get(i);
			if(currentHelpPrompt.indexOf(text) > -1){
				result = true;
				if(log.isDebugEnabled()){
					log.debug("Identified help prompt " + text + " of pattern " + currentHelpPrompt + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
				}
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Splits after each line feed, keeping it with its line, and prepends each line to the result.
	 * So a LF b LF c becomes cb LF a LF, with a last line that has no line feed joined to the
	 * front of the line before it. If stringEncoding is unsupported, the platform default charset
	 * is used in both directions.
	 */
	private byte[] reverseLinesOrder(byte[] bytes){
		StringBuffer result = new StringBuffer();
		StringBuffer tmp = null;
		
		InputStreamReader reader = null;
		boolean useStringEncoding = false;
		
		try {
			reader = new InputStreamReader(new ByteArrayInputStream(bytes), stringEncoding);
			useStringEncoding = true;
		} catch (UnsupportedEncodingException e) { 
			reader = new InputStreamReader(new ByteArrayInputStream(bytes));
		}
		
		int read = -1;
		
		//read line by line, prepending each line to the result
		try{
			while((read = reader.read()) != -1){
				tmp = new StringBuffer();
				
				tmp.append((char)read);
				read = reader.read();
				while(read != -1 && read != 10){
					tmp.append((char)read);
					read = reader.read();
				}
				if(read == 10){
					tmp.append((char)read);
				}
				
				result.insert(0, tmp.toString());
			} 
		}catch(Exception e){
			log.error("Failed to reverse lines order in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), e);
		}
		
		if(useStringEncoding){
			try {
				return result.toString().getBytes(stringEncoding);
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		return result.toString().getBytes();
	}
	
	/**
	 * Tries each header in list order against the current start, so consecutive headers can be
	 * removed one after another, but only in list order.
	 */
	private byte[] removeFirstLineHeaders(byte[] bytes){
		byte[] result = null;
		
		result = bytes;
		for(int i=0; i < headerList.size(); i++){
			result = removeFirstLineHeader((String)headerList.get(i), result);
		}
		
		return result;
	}
	
	/**
	 * Compares the first header-length bytes, decoded with the platform charset, to the header. On
	 * a match it removes the header plus a following CR LF, CR or LF. Example: ...skipping... CR
	 * LF abc becomes abc.
	 */
	private byte[] removeFirstLineHeader(String header, byte[] bytes){
		byte[] tmp = null;
		
		int headerLength = header.length();
		int newLineCount = 0;
		
		if(bytes != null && headerLength <= bytes.length){
			tmp = new byte[headerLength];
			System.arraycopy(bytes, 0, tmp, 0, headerLength);
			String text = new String (tmp);
			
			if(text.compareTo(header) == 0){
				
				writeDebugMessage("Found the header " + header + " in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", will remove it");
				
				if(headerLength < bytes.length){
					if(bytes[headerLength] == 13){
						newLineCount++;
						if((headerLength+1) < bytes.length && 
								bytes[headerLength+1] == 10){
								newLineCount++;
						}
					}else if(bytes[headerLength] == 10){
							newLineCount++;
					}
				}
				
				headerLength += newLineCount;
				tmp = new byte[bytes.length-headerLength];
				System.arraycopy(bytes, headerLength, tmp, 0, tmp.length);
			}else{
				tmp = bytes;
			}
		}else{
			tmp = bytes;
		}
		
		return tmp;
	}
	
	private byte[] removeLastLineHeaders(byte[] bytes){
		byte[] result = null;
		
		result = bytes;
		for(int i=0; i < headerList.size(); i++){
			result = removeLastLineHeader((String)headerList.get(i), result);
		}
		
		return result;
	}
	
	/**
	 * Finds the start of the last line, ignoring the final character so a trailing line feed is
	 * not taken as the break. It deletes the header text there and leaves the line break. The text
	 * is re-encoded with the platform charset; on any error the exception is logged and null is
	 * returned.
	 */
	private byte[] removeLastLineHeader(String header, byte[] bytes){
		byte[] tmp = null;
		
		int headerLength = header.length();
		StringBuffer buffer = null;
		String possibleHeader = null;
		int index = 0;
		int possibleHeaderStartIndex = 0;
		
		try{
			if(bytes != null && headerLength <= bytes.length){
				buffer = new StringBuffer(new String(bytes, stringEncoding));
		
				index = buffer.length() - 2;
				
				while(index >= 0 && buffer.charAt(index) != '\n'){
					index--;
				}
				
				if(index < 0){
					possibleHeaderStartIndex = 0;
				}else{
					possibleHeaderStartIndex = index + 1;
				}
				
				if((possibleHeaderStartIndex+headerLength) <= buffer.length()){
		
					possibleHeader = buffer.substring(possibleHeaderStartIndex, possibleHeaderStartIndex + headerLength);
			
					if(possibleHeader.compareTo(header) == 0){
						buffer.delete(possibleHeaderStartIndex, possibleHeaderStartIndex + headerLength);
					}
			
					tmp = buffer.toString().getBytes();
				}else{
					tmp = bytes;
				}
			}else{
				tmp = bytes;
			}
		}catch(Exception e){
			String message = "Failed to remove header in " + (isOnline?"online":"offline") + " handler of file " + filePath; 
			if(doPrintBytesToLog){
				message = "Failed to remove header from string " + (buffer != null?buffer.toString():"") + " in " + (isOnline?"online":"offline") + " handler of file " + filePath;
			}
			log.error(message, e);
		}
		return tmp;
	}
	
	/**
	 * Keeps only the text after the last shell prompt. If the prompt ends the text, the earlier
	 * prompt is used instead, so P data P gives data. With no earlier prompt, only the trailing
	 * prompt is cut. Character indexes are used as byte indexes, which holds for single-byte
	 * encodings such as the default ASCII.
	 */
	private void removeZalmerioPrompt(SshFileHandlerResult result){
		byte[] tmp = null;
		String text = null;
		int promptIndex = 0;
		int dataStartIndex = 0;
		
		try {
			text = new String(result.getBytes(), stringEncoding);
		} catch (UnsupportedEncodingException e) {
			text = new String(result.getBytes());
		}
		
		promptIndex = text.lastIndexOf(zalmerioPrompt);
		
		dataStartIndex = promptIndex + zalmerioPrompt.length();
		
		if(promptIndex > -1){
			if(dataStartIndex == text.length()){
				text = text.substring(0, promptIndex);
				promptIndex = text.lastIndexOf(zalmerioPrompt);
				dataStartIndex = promptIndex + zalmerioPrompt.length();
			}
			if(promptIndex == -1){
				dataStartIndex = 0;
			}
			
			tmp = new byte[text.length() - dataStartIndex];
			System.arraycopy(result.getBytes(), dataStartIndex, tmp, 0, tmp.length);
			result.setBytes(tmp);
		}
	}
	
	private void handleBytesRange(SshFileHandlerResult result){
		writeDebugMessage("start handleBytesRange in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		
		StringTokenizer tokenizer = null;
		String firstPart = null;
		String secondPart = null;
		String thirdPart = null;
		long promptResult = -1L;
		String promptResultStr = result.getPrompt();
		
		if(promptResultStr != null){
			try{
				tokenizer = new StringTokenizer(promptResultStr, "-");
				if(tokenizer.hasMoreTokens()){
					firstPart = tokenizer.nextToken();
					// compareTo("") > 0 only tests for a non-empty token.
					if(firstPart != null && firstPart.compareTo("") > 0){
						promptResult = Long.parseLong(firstPart);
						
						windowStart = promptResult;
						writeDebugMessage("windowStart is " + windowStart + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
					}else{
						promptResult = -1L;
					}
					
					result.setStartPosition(promptResult);
					result.setOriginalStartPosition(promptResult);
				}
				
				if(tokenizer.hasMoreTokens()){
					secondPart = tokenizer.nextToken();		
					if(secondPart != null && secondPart.compareTo("") > 0){
						promptResult = Long.parseLong(secondPart);
						
						windowEnd = promptResult;
						writeDebugMessage("windowEnd is " + windowEnd + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
					}else{
						promptResult = -1L;
					}
					result.setEndPosition(promptResult);
					result.setOriginalEndPosition(promptResult);
				}
				
				if(tokenizer.hasMoreTokens()){
					thirdPart = tokenizer.nextToken();
					if(thirdPart != null && thirdPart.compareTo("?") != 0){
						promptResult = Long.parseLong(thirdPart);
					}else{
						promptResult = -1L;
					}
					
					writeDebugMessage("lineNumber is " + promptResult + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
					result.setLineNumber((int)promptResult);
				}
			}catch(Exception e){
				log.warn("Cannot parse prompt " + promptResultStr + " in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), e);
			}
		}else{
			log.info("Cannot handle prompt when it is null in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString());
		}
		
		writeDebugMessage("finish handleBytesRange in " + (isOnline?"online":"offline") + " handler of file " + filePath);
	}
	
	/**
	 * Returns count bytes from startPos, or the window holding startPos when count is -1. A range
	 * inside the current window is served by redrawing it. Otherwise startPos becomes a file
	 * percentage: 100 jumps to the end and steps back, and any other value is compared with the
	 * window's percentages to choose whether to jump with Np and which way to step. IO and index
	 * errors are logged, and the result so far (or null) is returned.
	 */
	@Override
	public SshFileHandlerResult read(long startPos, int count){
		float percentage = 0;
		float roundedPercentage = 0;
		float windowStartPercentage = 0;
		float windowEndPercentage = 0;
		SshFileHandlerResult result = null;
		SshFileHandlerResult bufferResult = null;
		
		boolean goForward = true;
		boolean doGoTo = false;
		
		writeDebugMessage("Started reading " + count + " bytes from position " + startPos + ", windowStart is " + windowStart + ", windowEnd is " + windowEnd + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		
		try {
			if(startPos >= windowStart && startPos+count <= windowEnd){
				result = getCurrentWindow();
				if(result != null){
					result.setMiddlePosition(result.getEndPosition());
				}
			}
			else{
				percentage = getPercentage(startPos);
				
				if(percentage > -1 && percentage <= (float)100){
					if(percentage == 100){
						result = goToEnd();
						goForward = false;
					}else{
						windowStartPercentage = getPercentage(windowStart);
						windowEndPercentage = getPercentage(windowEnd);
						
						// Example: length 10000, window 1000-2000 (10% to 20%), startPos 4260
						// gives 42.6%, rounded to 43. The window ends below 42.6, so the 0.4
						// distance to 43 is compared with the 22.6 distance from the window end.
						// Jumping wins, so read goes to 43% and steps backward.
						roundedPercentage = Math.round(percentage);
						
						// When rounding went up, the jump target lies at or past startPos, so the
						// default after jumping is to step backward.
						if(roundedPercentage >= percentage){
							if(windowStartPercentage < roundedPercentage && windowEndPercentage >= roundedPercentage){
								goForward = false;
								doGoTo = false;
							}else if(windowStartPercentage > roundedPercentage){
								goForward = false;
								doGoTo = true;
							}else if(windowStartPercentage == roundedPercentage){
								doGoTo = false;
							}else if(windowEndPercentage <= roundedPercentage && windowStartPercentage > percentage){
								goForward = false;
								doGoTo = false;
							}else if(windowEndPercentage <= percentage){
								if((roundedPercentage-percentage) >= (percentage-windowEndPercentage)){
									goForward = true;
									doGoTo = false;
								}else{
									goForward = false;
									doGoTo = true;
								}
							}else{
								goForward = false;
								doGoTo = true;
								log.error("Read algorithm has failed to detect the following situation: startPos is " + startPos + ", percentage is " + percentage + 
										", roundedPercentage is " + roundedPercentage + ", windowStartPercentage is " + windowStartPercentage + ", windowEndPercentage is " + windowEndPercentage + 
										" in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), new Throwable());
							}
						}else{
							// When rounding went down, the jump target lies before startPos, so
							// steps go forward.
							if(windowStartPercentage <= roundedPercentage && windowEndPercentage > roundedPercentage){
								goForward = true;
								doGoTo = false;
							}else if(windowEndPercentage < roundedPercentage){
								goForward = true;
								doGoTo = true;
							}else if(windowEndPercentage == roundedPercentage){
								goForward = true;
								doGoTo = false;
							}else if(windowStartPercentage >= roundedPercentage && windowEndPercentage < percentage){
								goForward = true;
								doGoTo = false;
							}else if(windowStartPercentage >= percentage){
								if((percentage-roundedPercentage) >= (windowStartPercentage-percentage)){
									goForward = false;
									doGoTo = false;
								}else{
									goForward = true;
									doGoTo = true;
								}
							}else{
								goForward = true;
								doGoTo = true;
								log.error("Read algorithm has failed to detect the following situation: startPos is " + startPos + ", percentage is " + percentage + 
										", roundedPercentage is " + roundedPercentage + ", windowStartPercentage is " + windowStartPercentage + ", windowEndPercentage is " + windowEndPercentage + 
										" in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), new Throwable());
							}
						}
						
						if(doGoTo){
							result = goToPercentage((int)roundedPercentage);
							// A jump result flagged not consistent is redrawn with r, so
							// windowStart and windowEnd come from a clean prompt.
							if(result != null && result.isNotConsistent()){
								adjustNonConsistentResult(result);
							}
						}
						// windowStart and windowEnd now reflect the last command, so a hit here
						// redraws the window instead of stepping.
						if(startPos >= windowStart && startPos < windowEnd){
							result = getCurrentWindow();
							if(result != null){
								result.setMiddlePosition(result.getEndPosition());
							}
						}else{
							// If the jump overshot, the step direction is flipped: forward past
							// startPos turns back, and backward short of it turns forward.
							if(result != null && doGoTo){
								//set direction according to result start
								if(goForward && result.getStartPosition() > startPos){
									goForward = false;
								}else if(!goForward && result.getEndPosition() < startPos){
									goForward = true;
								}
							}
							
							// Steps one window at a time until the window contains startPos, an
							// empty window appears, the handler is cancelled or a step returns
							// null.
							do{
								if(isCancel || (result != null && ((startPos >= result.getStartPosition() && startPos < result.getEndPosition()) ||
										(result.getStartPosition() == result.getEndPosition())))){
									break;
								}
								if(!doGoTo){
									doGoTo = true;
								}
								
								if(goForward){
									result = forwardOneWindow();
								}else{
									result = backwardOneWindow();
								}
							}while(result != null);
						}
					}
					
					//extend the result window by window until it holds count bytes
					while(!isCancel && count != -1 && result != null && count > result.getLength()){
						// Forward steps append the new window after the buffered bytes, and
						// backward steps prepend it; the middle position records the boundary.
						// Example: count 5000 with windows of about 1900 bytes needs two extra
						// windows.
						bufferResult = new SshFileHandlerResult();
						bufferResult.setBytes(result.getBytes());
						bufferResult.setStartPosition(result.getStartPosition());
						bufferResult.setMiddlePosition(result.getEndPosition());
						bufferResult.setEndPosition(result.getEndPosition());
						
						if(goForward){
							result = forwardOneWindow();
							if(result != null){
								byte[] bytes = new byte[bufferResult.getLength() + result.getLength()];
								
								System.arraycopy(bufferResult.getBytes(), 0, bytes, 0, bufferResult.getLength());
								System.arraycopy(result.getBytes(), 0, bytes, bufferResult.getLength(), result.getLength());
								
								result.setBytes(bytes);
								result.setStartPosition(bufferResult.getStartPosition());
								result.setMiddlePosition(bufferResult.getMiddlePosition());
								result.setEndPosition(result.getEndPosition());
							}else{
								break;
							}
						}else{
							result = backwardOneWindow();
							if(result != null){
								byte[] bytes = new byte[bufferResult.getLength() + result.getLength()];
								
								System.arraycopy(result.getBytes(), 0, bytes, 0, result.getLength());
								System.arraycopy(bufferResult.getBytes(), 0, bytes, result.getLength(), bufferResult.getLength());
								
								result.setBytes(bytes);
								result.setStartPosition(result.getStartPosition());
								result.setMiddlePosition(result.getMiddlePosition());
								result.setEndPosition(bufferResult.getEndPosition());
							}else{
								break;
							}
						}
					}
					
				}else if(percentage < -1 || percentage > (float)100){
					log.error("Cannot go to a percentage, percentage is " + percentage + ", length is " + length +
								", startPos is " + startPos + ", count is " + count 
								+ " in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), new Throwable());
				}
			}
			
			// Handed to adjustResult when the result starts before startPos or holds more than
			// count bytes; a count of -1 skips it.
			if(count != -1 && result != null && (startPos > result.getStartPosition() || result.getLength() > count) ){
				adjustResult(result, startPos, count);
			}
			
			if(result != null){
				writeDebugMessage("Reading result is: startPosition = " + result.getStartPosition() + ", endPosition = " + result.getEndPosition() + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
			}
			
		} catch (IOException e) {
			log.error("Failed to read " + count + " bytes from position " + startPos + " in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), e);
		}catch (ArrayIndexOutOfBoundsException ae){
			log.error("Failed to read " + count + " bytes from position " + startPos + " in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), ae);
		}
		
		writeDebugMessage("Finished reading " + count + " bytes from position " + startPos + ", windowStart is " + windowStart + ", windowEnd is " + windowEnd + ", length = " + (result==null?"N/A":("" + result.getLength())) + " in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		
		return result;
	}
	
	/**
	 * Redraws the current window with r, which refreshes the handler's window positions; errors
	 * are logged, not thrown.
	 */
	private void adjustNonConsistentResult(SshFileHandlerResult result){
		try{
			result = getCurrentWindow();
			if(result != null){
				result.setMiddlePosition(result.getEndPosition());
				result.setNotConsistent(false);
			}
		}catch(IOException e){
			log.error("Failed to adjust non consistent result in " + (isOnline?"online":"offline") + " handler of file " + filePath, e);
		}
	}
	
	/**
	 * percentage types are 0 - 100. not 0 - 1
	 * 
	 * @param pos
	 * @return
	 */
	private float getPercentage(long pos){
		// Example: pos 2500 of length 10000 gives 25.0. Length 0 gives -1, and read then returns
		// null without navigating unless startPos lies in the current window.
		float percentage;
		
		if(length == 0){
			writeDebugMessage("Cannot calculate percentage when file length is 0 in " + (isOnline?"online":"offline") + " handler of file " + filePath);
			return -1;
		}else{
			percentage = (float)pos / (float)length;
		}
		
		return percentage * (float)100;
	}

	public TelShSession getSession(){
		return session;
	}
	
	/**
	 * Order: leave less and empty the queue, send exitInitCommand to leave the init shell, set
	 * isCancel so any running readInput loop stops, stop the producer and drop the queue. The
	 * reader thread is interrupted and polled up to 200 times at 5 ms (about one second); if it is
	 * still alive, the session is barred from reuse. Errors are logged, and isOpened and filePath
	 * are reset in every case.
	 */
	@Override
	public void dispose(){
		writeErrorMessage("dispose path " + filePath + " in " + (isOnline?"online":"offline") + " handler of file " + filePath + " , " + session);
		writeDebugMessage("Started dispose in " + (isOnline?"online":"offline") + " handler of file " + filePath);
		
		super.dispose();
		
		try {
			if (media.isSessionCanBeUsed(session) && session.isOpen() && session.hasPseudoTerminal()){
				try {
					if(isOpened){
						close();
						clearInput(true);
					}
					if(exitInitCommand != null && exitInitCommand.length() > 0){
						executeCommand(exitInitCommand, false, false, true, null);
					}
				}catch (IOException e) {
					log.error("Failed to dispose in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), e);
					session.setCanBeReused(false);
				}
			}
			isCancel = true;
			
			if(channelListener != null){
				channelListener.dispose();
			}else{
				listener.dispose();
				listenerThread.interrupt();
				int count = 0;
				while(listenerThread != null && listenerThread.isAlive() && count < 200){
					Thread.sleep(5L);
					count++;
				}
				if(count >= 200){
					session.setCanBeReused(false);
				}
				listenerThread = null;
			}
			
			if(listenerQueue != null){
				listenerQueue.dispose();
				listenerQueue = null;
			}
			clearStatus();
		}catch (Exception e) {
			log.error("Failed to dispose in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), e);
		}
		isOpened = false;
		filePath = null;
		
		writeDebugMessage("Finished dispose in " + (isOnline?"online":"offline") + " handler of file " + filePath);
	}
	
	/**
	 * @return the terminal type
	 */
	public String getTerminalType() {
		return terminalType;
	}
	
	/**
	 * @param message
	 */
	protected void setFailedStatus(String message, int subStatus){
		// Status code 2 carries the message. A subStatus of -1 or lower is left out; initSession
		// passes 4.
		if(subStatus > -1){
			setStatus(new DataStatus(2, message, subStatus));
		}else{
			setStatus(new DataStatus(2, message));
		}
	}
	
	/**
	 * @param media the media to set
	 */
	public void setMedia(TelShManager media) {
		// Replaces the manager used for all later session checks and commands.
		this.media = media;
	}
	
	/**
	 * Builds the context appended to error logs: the less version, then each remote environment
	 * property that has a non-null value.
	 */
	private String getRemoteEnvToString(){
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("less version = ");
		buffer.append(media.getLessVersion());
		buffer.append(", ");
		
		Properties prop = media.getRemoteEnv();
		
		if(prop != null){
			Enumeration e = prop.propertyNames();
			String key = null;
			String value = null;
			
			while (e.hasMoreElements()) {
				key = (String)e.nextElement();
				value = prop.getProperty(key);
				if(value != null){
					buffer.append(key);
					buffer.append(" = ");
					buffer.append(value);
					buffer.append(", ");
				}
			}
		}
		
		return buffer.toString();
	}

	/**
	 * @return the readTimeout
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * @param readTimeout the readTimeout to set
	 */
	public void setReadTimeout(int readTimeout) {
		// Overrides the silence limit for later reads until close resets it.
		this.readTimeout = readTimeout;
	}
	
	public int calculateReadTimeout(String path){
		// Same gzip formula as open, based on the current length; other files keep the current
		// readTimeout.
		int readTimeout = this.readTimeout;
		if(media.getSshUtil().isGzip(path) || media.getSshUtil().isInnerGzip(path)){
			int factor = Math.round((float)this.length / (float)gzipReadTimeoutFactor);
			if(factor == 0){
				factor = 1;
			}
			readTimeout = factor*gzipReadTimeout;
		}else{
			readTimeout = this.readTimeout;
		}
		return readTimeout;
	}
	
	private void logCommand(String caller, String command){
		writeDebugMessage(filePath + " " + caller + " " + command + " in " + (isOnline?"online":"offline") + " handler");
	}
	
	private void logCommandResult(SshFileHandlerResult result, String caller, String command){
		writeDebugMessage(filePath + " " + caller + " " + command + " result, windowStart = " + result.getStartPosition() + ", windowEnd = " + result.getEndPosition() + ", windowLength = " + result.getLength() + ", fileLength = " + getLength() + " in " + (isOnline?"online":"offline") + " handler");
	}
	  
	/**
	 * Runs the SshUtil length command between two echoed markers and returns the last line between
	 * them, parsed as a number. A non-numeric last line gives -1, and no reply gives 0. The read
	 * timeout is raised for gzip files while the command runs and restored afterwards.
	 */
	@Override
	public long getInnerGzipLength(File file){
		if(log.isDebugEnabled()){
			log.debug("start getInnerGzipLength of file " + file.getPath());
		}
		
		long uncompressedLength = 0L;
		SshFileHandlerResult result = null;
		BufferedReader reader = null; 
		String line = null;
		String command = null;
		
		try {
			// Each marker is written as two adjacent quoted words. The shell joins them in the
			// output, but they never appear joined in the echoed command line, so the searches
			// below only match real output.
			command = "echo 'start''GunzipCommand' ; " + media.getSshUtil().constructInnerGzipLengthCommand(file.getPath()) + " ; echo 'end''GunzipCommand'";
			int readTimeout = getReadTimeout();
			setReadTimeout(calculateReadTimeout(file.getPath()));
			result = executeCommand(command, true, false, true, "endGunzipCommand");
			setReadTimeout(readTimeout);

			if(result != null){
				line = new String(result.getBytes());
				reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(result.getBytes())));
				line = reader.readLine();
				if(log.isDebugEnabled()){
					log.debug(line);
				}
				
				//we put start and end of the output to get rid of the command that is printed back 
				while(line != null && line.indexOf("startGunzipCommand") == -1){
					line = reader.readLine();
					if(log.isDebugEnabled()){
						log.debug(line);
					}
				}
				if(line != null){
					line = reader.readLine();
					
					if(log.isDebugEnabled()){
						log.debug(line);
					}
				}
				
				// Each line up to the end marker overwrites uncompressedLength, so the last one
				// counts.
				while(line != null && line.indexOf("endGunzipCommand") == -1){
					try {
						uncompressedLength = Long.parseLong(line);
					} catch (NumberFormatException e) {
						uncompressedLength = -1L;
					}
					line = reader.readLine();
					if(log.isDebugEnabled()){
						log.debug(line);
					}
				}
			}
		} catch (IOException e) {
			log.error("Unable to update GZip lengths", e);
		}
		
		if(log.isDebugEnabled()){
			log.debug("start getInnerGzipLength of file " + file.getPath() + ", uncompressedLength=" + uncompressedLength);
		}
		return uncompressedLength;
	} 
	
	/**
	 * Producer side: a thread blocks on the session input stream and queues each chunk as an
	 * IncomingMessage. A fresh array is allocated after every read, because the queued message
	 * keeps a reference to the array rather than a copy.
	 */
	class SshFileHandlerListener implements Runnable{
		
		protected int inputReadSize;
		InputStream input;
		
		byte[] bytes;
		IncomingMessage message;
		
		boolean isStopped = false;
		
		public SshFileHandlerListener(InputStream input){
			this.input = input;
			updateFromSshUtil();
			resetBytes();
		}
		
		/**
		 * inputReadSize (default 4096) sets the chunk size; without media it stays 0.
		 */
		protected void updateFromSshUtil(){
			if(media != null){
				inputReadSize = media.getSshUtil().getPropertyAsInt("inputReadSize", 4096);
			}
		}
		
		@Override
		public void run() {
			int read = 0;
			
			writeDebugMessage("Starting to listen on input stream in " + (isOnline?"online":"offline") + " handler of file " + filePath);
			
			// The loop ends when read returns -1 or dispose sets isStopped. read is reset to -1
			// before each attempt, so any IOException also ends the loop.
			while(read > -1 && !isStopped){
				read = -1;
				try {
					read = input.read(bytes, 0, bytes.length);
					
					// Data read after dispose is dropped.
					if(!isStopped){
						if(read > 0){
							message = new IncomingMessage(bytes, read);
							
							if(listenerQueue != null){
								listenerQueue.push(message);
							}else{
								log.error("Cannot push message to queue when it is null in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), new Throwable());
							}
						}
						
						resetBytes();
					}
				} catch (IOException e) {
					
					// This message appears when dispose interrupts the thread, so it is not
					// logged.
					if(e instanceof SshIOException && e.getMessage() != null && e.getMessage().contains("The thread was interrupted")){
						//interrupted while disposing, ignore it
					}else{
						log.error("Failed to read from input stream in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), e);
					}
				}
			}
			
			writeDebugMessage("Stopping to listen on input stream in " + (isOnline?"online":"offline") + " handler of file " + filePath + ", read = " + read + ", isStopped = " + isStopped);
		}
		
		public void resetBytes(){
			bytes = new byte[inputReadSize];
		}
		
		/**
		 * Takes effect only after the current blocking read returns, which is why dispose also
		 * interrupts the thread.
		 */
		public void dispose(){
			isStopped = true;
		}
		
	}
	
	/**
	 * Pairs a received array with the number of valid bytes in it; only the first length bytes are
	 * meaningful.
	 */
	class IncomingMessage{
		private byte[] bytes;
		private int length;

		public IncomingMessage(byte[] bytes){
			this(bytes, bytes.length);
		}
		
		public IncomingMessage(byte[] bytes, int length){
			this.bytes = bytes;
			this.length = length;
		}
		
		public byte[] getBytes(){
			return bytes;
		}
		
		public int getLength(){
			return length;
		}
		
		/**
		 * Returns the last length valid bytes, clamped to the message length: asking for 10 bytes
		 * of a 4-byte message returns 4.
		 */
		public byte[] getTail(int length){
			if(length > this.length){
				length = this.length;
			}
			byte[] bytes = new byte[length];
			System.arraycopy(this.bytes, this.length - length , bytes, 0, length);
			return bytes;
		}
		
		@Override
		public String toString(){
			// Decodes the whole array with the platform charset, then keeps the first length
			// characters.
			String s = new String(bytes);
			return s.substring(0, length);
		}
	}
	
	/**
	 * Channel callback producer: each dataReceived call queues the data array, at its full length,
	 * as one message. dispose stops further queuing.
	 */
	class SSHFileChannelEventListener extends ChannelAdapter 
	{
		boolean isStopped = false;
		
		public void dataReceived(SshChannel channel, byte[] data, int off, int len )
		{
			if(!isStopped){
				IncomingMessage message = new IncomingMessage(data);
				if(listenerQueue != null){
					listenerQueue.push(message);
				}else{
					log.error("Cannot push message to queue when it is null in " + (isOnline?"online":"offline") + " handler of file " + filePath, new Throwable());
				}
			}
		}
		
		public void dispose(){
			isStopped = true;
		}
		
	} 
}

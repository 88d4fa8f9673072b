package zalmerio.eye.media.telsh;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.telsh.config.SshUtil;

public class TelShManager extends AbstractMedia implements Media, Status {
    static Logger log = Logger.getLogger(TelShManager.class);
    protected SshUtil sshUtil;
    protected SimpleDateFormat[] simpleDateFormats;
    protected String globalTerminalType;
    protected int globalTerminalCols;
    protected int globalTerminalRowsBig;
    protected Pattern tarLsPattern; 
    protected long maxUncompressedSize; 
    protected String gzipLengthStopSign; 
    protected String gzipLengthRegexp;
    protected TelnetAccount account;
    protected boolean useProxy;
    protected TelShSession globalSession;
    protected long globalSessionLastActivity; 
    protected Thread globalSessionThread; 

    // mode: 0 = files and directories, 1 = directories only, 2 = files only
    protected synchronized List getZipFileListByTar(String source, int mode) {
        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getZipFileListByTar of source " + source + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
        List files = null;
        InnerZipFile innerZip = null;
        ZipEntry entry = null;
        TelShSession session = null;
        OutputStream output = null;
        
        if (globalSession == null) {
            if (log.isDebugEnabled()) log.debug("globalSession is null, Cannot get tar file entries from file " + source + " of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
            return null;
        }
        
        try {
            globalSessionLastActivity = System.currentTimeMillis();
            globalSessionThread = Thread.currentThread();
            session = globalSession;
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
            output = session.getOutputStream(); 
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
            BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
            
            String currentLine = ""; 
            Matcher matcher = null;
            String permissions = null; 
            String lengthStr = null;
    	    String dateStr = null; 
    	    String name = null; 
            long length;
            long lastModified; 
            boolean isDirectory = false;
    	    boolean addFile = false;

            if (this.isUsePseudoTerminal()) {
            	if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRowsBig)) {
	            	// The markers are split into two quoted halves so the echoed command line
	            	// never contains startTarFileList or endTarFileList as one word; only the
	            	// shell's output of echo joins them. This is what lets the reader skip the
	            	// terminal's echo of the command and find the real markers.
	            	String command = "echo 'start''TarFileList' ; " + sshUtil.constructTarLsCommand(source) + " ; echo 'end''TarFileList'\n";
	            	command = this.prepareCommand(command);
	        		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
	            	output.write(command.getBytes());
	            	output.flush();
	        		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
	            	//read the line
	            	currentLine = reader.readLine();
	            	if (log.isDebugEnabled()) log.debug(currentLine);
	            	// Everything before the start marker, such as the prompt and the echoed
	            	// command, is discarded. If the stream ends first, currentLine is null and no
	            	// entries are read.
	            	while (currentLine != null && !this.isEndOfPattern(currentLine, "startTarFileList")) {
	            		currentLine = reader.readLine();
	                	if (log.isDebugEnabled()) log.debug(currentLine);
	            	}
	            	if (currentLine != null) {
		            	currentLine = reader.readLine();
	                	if (log.isDebugEnabled()) log.debug(currentLine);
	            	}
	            	// Only lines that fully match tarLsPattern become entries; other output
	            	// between the markers is ignored.
	            	while (currentLine != null && !this.isEndOfPattern(currentLine, "endTarFileList")) {
	                    matcher = tarLsPattern.matcher(currentLine);
	                    if (matcher.matches()) {
	                        permissions = matcher.group(1);
	                        lengthStr = matcher.group(2);
	                        dateStr = matcher.group(3);
	                        name = matcher.group(4);
	                        isDirectory = false;
	                        if (permissions.startsWith("d")) {
	                            isDirectory = true;
	                        }
	                        addFile = false;
	                        if (isDirectory) {
	                            if (mode == 0 || mode == 1) { 
	                                addFile = true;
	                            }
	                        } else {
	                            if (mode == 0 || mode == 2) { 
	                                addFile = true;
	                            } 
	                        }
	                        if (addFile) { 
	                            entry = new ZipEntry(name);
	                            // A matched length that is not a valid long throws
	                            // NumberFormatException, which the outer catch logs; entries
	                            // already collected are kept and returned.
	                            length = Long.parseLong(lengthStr.trim());
	                            entry.setSize(length);
	                            lastModified = getLastModified(dateStr);
	                            // Entries whose date cannot be parsed are dropped, so the result
	                            // can be shorter than the listing.
	                            if (lastModified != -1) {
		                            entry.setTime(lastModified);
		                            // The list is created lazily, so the method returns null
		                            // rather than an empty list when nothing matches or on any
		                            // early failure.
		                            if (files == null) {
		                                files = new ArrayList(); 
		                            }
		                            innerZip = new InnerZipFile(source, entry);
		                            files.add(innerZip);
	                            }
	                        } 
	                    }
	            		currentLine = reader.readLine();
	                	if (log.isDebugEnabled()) log.debug(currentLine);
	            	}
            	} else {
            		log.error("Failed to get pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()), new Throwable());
            	}
        	} else {
        		log.error("Try to use a pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
            }
        } catch (Exception e) {
            log.error("Cannot get tar file entries from file " + source + " of account " + (account == null ? "N/A" : account.getAccountName()), e);
        } finally {
        	// Cleared on every exit, including exceptions, so the global session no longer looks
        	// busy or owned by this thread.
        	globalSessionLastActivity = -1;
        	globalSessionThread = null;
        }


        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getZipFileListByTar of source " + source + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", size=" + (files == null ? "N/A" : "" + files.size()));
        return files; 
    }

    protected long getLastModified(String dateStr) {
        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getLastModified of date " + dateStr + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
        Calendar calendar = null;
        long lastModified = -1; 
        int newYear = 0;
        
        // Formats are tried in order and the first that parses wins, so more specific formats must
        // come before looser ones.
        if (simpleDateFormats != null && dateStr != null) {
            for (int i = 0; i < simpleDateFormats.length; i++) {
                try {
                    calendar = Calendar.getInstance();
                    calendar.setTime(simpleDateFormats[i].parse(dateStr));
                } catch (ParseException e) {
                    calendar = null;
                } catch (NullPointerException e) {
                    calendar = null;
                }
                if (calendar != null) {
                    // dates without a year: take the current year, or the previous one for a later month
                    if (calendar.get(Calendar.YEAR) == 1970) {
                        if (calendar.get(Calendar.MONTH) > Calendar.getInstance().get(Calendar.MONTH)) {
                            newYear = Calendar.getInstance().get(Calendar.YEAR) - 1; 
                        } else {
                            newYear = Calendar.getInstance().get(Calendar.YEAR); 
                        }
                        calendar.set(Calendar.YEAR, newYear);
                    }
                    lastModified = calendar.getTimeInMillis();
                    if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getLastModified of date " + dateStr + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
                    return lastModified;
                }
            }//end of for
            // Reached only when no format parsed, since a successful parse returns at once;
            // lastModified is always -1 here.
            if (lastModified == -1) {
                log.error("Cannot parse date string: " + dateStr + " of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
            } 
        } else {
            return -1;
        }
        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getLastModified of date " + dateStr + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
        return lastModified;
    }
    
    public class GZipData {
        private String uncompressedPath; 
        private long uncompressedLength; 
        public GZipData(String uncompressedPath, long uncompressedLength) {
            this.uncompressedPath = uncompressedPath; 
            this.uncompressedLength = uncompressedLength; 
        }
        public String getUncompressedPath() {
            return uncompressedPath;
        }
        public long getUncompressedLength() {
            return uncompressedLength;
        }
        public String toString() {
            StringBuffer buffer = new StringBuffer(); 
            buffer.append("uncompressedPath = "); 
            buffer.append(uncompressedPath); 
            buffer.append(", uncompressedLength="); 
            buffer.append(uncompressedLength);
            return buffer.toString(); 
        }
    }
    
    /**
     * With useProxy the whole call goes to a pooled media object and returns its result; null
     * means no pooled media was available.
     */
    public synchronized ArrayList getGzipDatas(String gzipFileNames, int numOfGzips) {
        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getGzipDatas of files " + gzipFileNames + " (" + numOfGzips + ") on media of account " + (account == null ? "N/A" : account.getAccountName()));
        if (useProxy) {
            TelShManager proxyMedia = getPool().getMedia();
            if (proxyMedia == null) { 
                return null;
            }
            ArrayList gzipDatas = proxyMedia.getGzipDatas(gzipFileNames, numOfGzips);
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getGzipDatas of files " + gzipFileNames + " (" + numOfGzips + ") on media of account " + (account == null ? "N/A" : account.getAccountName()));
            return gzipDatas;
        } else {
            ArrayList gzipDatas = null;
            GZipData data = null; 
            int index = 0;
            TelShSession session = null;
            OutputStream output = null;
            String currentLine = ""; 
            boolean foundEndIndicator = false; 
            
            if (globalSession == null) {
                if (log.isDebugEnabled()) log.debug("globalSession is null, Cannot get gzip lengths from files " + gzipFileNames + " of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
                return null;
            }
            
            try {
                globalSessionLastActivity = System.currentTimeMillis();
                globalSessionThread = Thread.currentThread();
                session = globalSession;
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
                output = session.getOutputStream();
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
                BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
                
                if (this.isUsePseudoTerminal()) {
                	if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRowsBig)) {
	                	String command = "echo 'start''GzipLength' ; " + sshUtil.constructGzipLengthCommand(gzipFileNames) + " ; echo 'end''GzipLength'\n";
	                	command = this.prepareCommand(command);
	            		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
	                	output.write(command.getBytes());
	                	output.flush();
	            		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
	                	//read the line
	                	while (currentLine != null && !this.isEndOfPattern(currentLine, "startGzipLength")) {
	                		currentLine = reader.readLine();
	                    	if (log.isDebugEnabled()) log.debug(currentLine);
	                	}
	                	if (currentLine != null) {
	                    	currentLine = reader.readLine();
	                    	if (log.isDebugEnabled()) log.debug(currentLine);
	                	}
	                	// The gzip length listing is skipped until its stop sign line, which is
	                	// assumed to come just before the per-file data lines.
	                	while (currentLine != null 
	                			&& currentLine.indexOf(gzipLengthStopSign) == -1
	                			&& !this.isEndOfPattern(currentLine, "endGzipLength")) {
	                		currentLine = reader.readLine();
	                    	if (log.isDebugEnabled()) log.debug(currentLine);
	                	}
	                	if (currentLine != null) {
	                		// Reaching the end marker before the stop sign means no data lines
	                		// follow, so the read loop below is turned off.
	                		if (this.isEndOfPattern(currentLine, "endGzipLength")) {
	                			foundEndIndicator = true;
	                			log.error("gzip length stop sign (" + gzipLengthStopSign + ") not found, command is " + command + " of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
	                		}
	                	}
	                	// At most numOfGzips lines are read after the stop sign; index is
	                	// post-incremented, so exactly numOfGzips checks pass. Lines that do not
	                	// match gzipLengthRegexp take up a slot but add nothing.
	                	while (index++ < numOfGzips 
	                			&& !foundEndIndicator 
	                			&& (currentLine = reader.readLine()) != null 
	                			&& !this.isEndOfPattern(currentLine, "endGzipLength")) {
	                		if (log.isDebugEnabled()) log.debug(currentLine);
	                        data = getGzipData(currentLine);
	                        if (data != null) {
	                        	if (gzipDatas == null) {
	                                gzipDatas = new ArrayList(); 
	                            }
	                        	gzipDatas.add(data);
	                        }//end of if
	                	}//end of while
                	} else {
                		log.error("Failed to get pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()), new Throwable());
                	}
            	} else {
            		log.error("Try to use a pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
            	}
            } catch (Exception e) {
                log.error("Cannot get gzip lengths from files " + gzipFileNames + " of account " + (account == null ? "N/A" : account.getAccountName()), e);
            } finally {
                globalSessionLastActivity = -1;
                globalSessionThread = null;
            }
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getGzipDatas of files " + gzipFileNames + " (" + numOfGzips + ") on media of account " + (account == null ? "N/A" : account.getAccountName()));
            return gzipDatas;
        }
    }
    
    /**
     * Parses one gzip length line into a name and uncompressed length; returns null when the line
     * does not fully match gzipLengthRegexp. Group 1 is the compressed length, 2 the reported
     * uncompressed length, 3 the ratio in percent and 4 the name.
     */
    protected GZipData getGzipData(String line) {
        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getGzipData of line " + line + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
        String compressedLengthStr = null;
        String uncompressedLengthStr = null;
        String ratioStr = null;
        String name = null; 
        long compressedLength = -1;
        long expectedUncompressedLength = -1;
        long uncompressedLength = -1;
        float ratio = 0;
        GZipData data = null; 
        
        // The pattern is compiled on every call, once per gzip line.
        Pattern pattern = Pattern.compile(gzipLengthRegexp);
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            compressedLengthStr = matcher.group(1);
            compressedLength = Long.parseLong(compressedLengthStr.trim());
            uncompressedLengthStr = matcher.group(2);
            uncompressedLength = Long.parseLong(uncompressedLengthStr.trim());
            ratioStr = matcher.group(3);
            ratio = Float.parseFloat(ratioStr.trim());
            name = matcher.group(4);
            // the reported uncompressed length wraps at maxUncompressedSize; estimate the wraps from the ratio
            expectedUncompressedLength = (long) (compressedLength / (100 - ratio) * 100); 
            // Each step adds one wrap to the reported length until the estimate falls within
            // maxUncompressedSize. The estimate is approximate, so a size near a multiple of
            // maxUncompressedSize can gain one wrap too many or too few. The loop never ends if
            // maxUncompressedSize is zero or negative.
            while (expectedUncompressedLength > maxUncompressedSize) {
                uncompressedLength += maxUncompressedSize;
                expectedUncompressedLength -= maxUncompressedSize;
            }
            data = new GZipData(name, uncompressedLength);
        }
        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getGzipData of line " + line + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", data=" + (data == null ? "N/A" : data.toString()));
        return data;
    }

    /**
     * Returns the uncompressed tar length, -1 when no session or proxy media exists, -1 for a line
     * that is not a number, and 0 when no lines appear between the markers.
     */
    public synchronized long getTarLength(MediaFile file) {
        if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start getTarLength of file " + file.getPath() + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
        if (useProxy) {
            TelShManager proxyMedia = getPool().getMedia();
            if (proxyMedia == null) { 
                return -1;
            }
            long uncompressedLength = proxyMedia.getTarLength(file);
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getTarLength of file " + file.getPath() + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", uncompressedLength=" + uncompressedLength);
            return uncompressedLength;
        } else {
            long uncompressedLength = 0;
            TelShSession session = null;
            OutputStream output = null;
            String currentLine = ""; 
            
            if (globalSession == null) {
                if (log.isDebugEnabled()) log.debug("globalSession is null, Cannot get tar length from file " + file.getPath() + " of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
                return -1;
            }
            
            try {
                globalSessionLastActivity = System.currentTimeMillis();
                globalSessionThread = Thread.currentThread();
                session = globalSession;
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
                output = session.getOutputStream();
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
                BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
                if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
                
                if (this.isUsePseudoTerminal()) {
                	if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRowsBig)) {
	                	String command = "echo 'start''TarCommand' ; " + sshUtil.constructTarLengthCommand(file.getPath()) + " ; echo 'end''TarCommand'\n";
	                	command = this.prepareCommand(command);
	            		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") start output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
	                	output.write(command.getBytes());
	                	output.flush();
	            		if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
	                	//read the line
	                	currentLine = reader.readLine();
	                	if (log.isDebugEnabled()) log.debug(currentLine);
	                	while (currentLine != null && !this.isEndOfPattern(currentLine, "startTarCommand")) {
	                		currentLine = reader.readLine();
	                    	if (log.isDebugEnabled()) log.debug(currentLine);
	                	}
	                	if (currentLine != null) {
		                	currentLine = reader.readLine();
	                    	if (log.isDebugEnabled()) log.debug(currentLine);
	                	}
	                	// This checks for the end marker with indexOf and not isEndOfPattern, so
	                	// any line containing endTarCommand ends the loop. Each number line
	                	// overwrites the last, so the last line before the marker decides the
	                	// result.
	                	while (currentLine != null && currentLine.indexOf("endTarCommand") == -1) {
	                            try { 
	                                uncompressedLength = Long.parseLong(currentLine.trim());
	                            } catch (NumberFormatException e) {
	                                log.error("Failed to parse long value from string " + currentLine + " of account " + (account == null ? "N/A" : account.getAccountName()));
	                                // A bad line sets -1, but a later valid line still overwrites
	                                // it.
	                                uncompressedLength = -1;
	                            }        
	                		currentLine = reader.readLine();
	                    	if (log.isDebugEnabled()) log.debug(currentLine);
	                	}
                	} else {
                		log.error("Failed to get pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()), new Throwable());
                	}
            	} else {
            		log.error("Try to use a pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
            	}
            } catch (Exception e) {
                log.error("Cannot get tar length from file " + file.getPath() + " of account " + (account == null ? "N/A" : account.getAccountName()), e);
            } finally {
                globalSessionLastActivity = -1;
                globalSessionThread = null;
            }
            if (log.isDebugEnabled()) log.debug("(useProxy=" + useProxy + ") finish getTarLength of file " + file.getPath() + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", uncompressedLength=" + uncompressedLength);
            return uncompressedLength;
        }
    }


}

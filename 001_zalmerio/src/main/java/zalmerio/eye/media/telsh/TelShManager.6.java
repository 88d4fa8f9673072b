package zalmerio.eye.media.telsh;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.telsh.config.SshUtil;

public class TelShManager extends AbstractMedia implements Media, Status {

	static Logger log = Logger.getLogger(TelShManager.class);
	
	protected SshUtil sshUtil;

	protected String globalTerminalType;
	protected int globalTerminalCols;
	protected int globalTerminalRows;
	protected int globalTerminalRowsBig;
	protected long postLoginDelay;

	protected String postLoginCommands;
	protected String[] postLoginCommandsArr;
	protected int postLoginCommandsSleepInterval;

	protected String lessVersionCommand;
	protected String lessVersionRegexp;

	protected TelnetAccount account;

	protected int lessVersion;

	protected boolean useProxy;

	protected TelShSession globalSession;
	protected boolean hasLessCommand;
	protected boolean osTypeSupported;

	protected ArrayList commandNotFoundErrors;

	protected long globalSessionLastActivity;
	protected Thread globalSessionThread;
	
	/**
	 * Returns the number printed by the remote tar/gzip length command for the file, or -1 when
	 * there is no global session, no proxy media, or the output is not a number. Returns 0 when no
	 * pseudo terminal is available, an exception is caught, or no line appears between the
	 * markers. Synchronized because every call shares the single globalSession stream.
	 */
	public synchronized long getTarGzipLength(MediaFile mediaFile) {
		
		if(log.isDebugEnabled())
			log.debug("(useProxy=" + this.useProxy + ") start getTarGzipLength of file " + mediaFile.getPath() + " on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
		
		// In proxy mode the work goes to a pooled media, and this instance's session is never
		// touched.
		if(this.useProxy) {
			TelShManager proxyMedia = this.getPool().getMedia();
			if(proxyMedia == null) {
				return -1;
			}
			long uncompressedLength = proxyMedia.getTarGzipLength(mediaFile);
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") finish getTarGzipLength of file " + mediaFile.getPath() + " on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", uncompressedLength=" + uncompressedLength);
			return uncompressedLength;
		}
		long uncompressedLength = 0;
		TelShSession session = null;
		OutputStream output = null;
		if(this.globalSession == null) {
			if(log.isDebugEnabled()) {
				log.debug("globalSession is null, Cannot get tar gzip length from file " + mediaFile.getPath() + " of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()), new Throwable());
			}
			return -1;
		}
		try {
			// These two fields record which thread is using the global session and since when; the
			// finally block always resets them to -1 and null.
			this.globalSessionLastActivity = System.currentTimeMillis();
			this.globalSessionThread = Thread.currentThread();
			session = this.globalSession;
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") start session.getOutputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
			output = session.getOutputStream();
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") finish session.getOutputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);

			// Retrieve a connected InputStream
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") start session.getInputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") finish session.getInputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
			
			String currentLine = "";
			if (isUsePseudoTerminal()) {
				// Uses the tall row count, unlike updateLessVersion, which uses
				// globalTerminalRows. No shell is started here, so the shell opened by
				// updateLessVersion is expected to be still running on globalSession.
				if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRowsBig)) {
					//retrieving tar gzip length
					String command = "echo 'start'" + "'TarGzipCommand' ; " + sshUtil.constructTarGzipLengthCommand(mediaFile.getPath()) + " ; echo 'end'" + "'TarGzipCommand'" + "\n";
					command = prepareCommand(command);
					if(log.isDebugEnabled())
						log.debug("(useProxy=" + this.useProxy + ") start output.write on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);
					output.write(command.getBytes());
					output.flush();
					if(log.isDebugEnabled())
						log.debug("(useProxy=" + this.useProxy + ") finish output.write on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);
					currentLine = reader.readLine();
					if(log.isDebugEnabled())
						log.debug(currentLine);
					// Skips everything before the start marker: login banners, prompts and the
					// echoed command. If the stream ends first, currentLine stays null and the
					// method returns 0.
					while(currentLine != null && !this.isEndOfPattern(currentLine, "startTarGzipCommand")) {
						currentLine = reader.readLine();
						if(log.isDebugEnabled())
							log.debug(currentLine);
					}
					if(currentLine != null) {
						currentLine = reader.readLine();
						if(log.isDebugEnabled())
							log.debug(currentLine);
					} 
					// Every line between the markers is parsed; the last one wins, so a trailing
					// non-numeric line leaves -1 even after a good value was read.
					while(currentLine != null && currentLine.indexOf("endTarGzipCommand") == -1) {
						try {
							uncompressedLength = Long.parseLong(currentLine.trim());
						} catch(NumberFormatException e) {
							log.error("Failed to parse long value from string " + currentLine + " of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
							uncompressedLength = -1;
						}
						currentLine = reader.readLine();
						if(log.isDebugEnabled())
							log.debug(currentLine);
					}
				} else {
					log.error("Failed to get pseudo terminal on host " + ((this.account == null) ? "N/A" : this.account.getNetAddress()), new Throwable());
				}
			} else {
				log.error("Try to use a pseudo terminal on host " + ((this.account == null) ? "N/A" : this.account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
			}
		} catch(Exception e) {
			log.error("Cannot get tar gzip length from file " + mediaFile.getPath() + " of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()), e);
		} finally {
			
			this.globalSessionLastActivity = -1;
			this.globalSessionThread = null;
		}
		if(log.isDebugEnabled())
			log.debug("(useProxy=" + this.useProxy + ") finish getTarGzipLength of file " + mediaFile.getPath() + " on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", uncompressedLength=" + uncompressedLength);
		return uncompressedLength;
	}
	/**
	 * Writes each non-empty entry of postLoginCommandsArr followed by a newline, pausing
	 * postLoginCommandsSleepInterval ms after each one. postLoginCommands is only checked for
	 * emptiness and used in log messages; the array is what gets sent. Output is not read here, so
	 * it is left for the next reader on the session.
	 */
	protected void executePostLoginCommands(TelShSession session) {
		if(this.postLoginCommands == null || this.postLoginCommands.length() <= 0) {
			return;
		}
		if(session == null) {
			return;
		}
		if(log.isDebugEnabled())
			log.debug("(useProxy=" + this.useProxy + ") start executePostLoginCommands " + this.postLoginCommands + " on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
		try {
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") start session.getOutputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
			OutputStream output = session.getOutputStream();
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") finish session.getOutputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);
			if(this.postLoginCommandsArr != null && this.postLoginCommandsArr.length > 0) {
				for(int i = 0; i < this.postLoginCommandsArr.length; i++) {
					String postLoginCommand = this.postLoginCommandsArr[i];
					if(postLoginCommand == null || postLoginCommand.length() <= 0) {
						continue;
					}
					if(log.isDebugEnabled())
						log.debug("(useProxy=" + this.useProxy + ") start output.write on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);
					output.write((postLoginCommand + "\n").getBytes());
					output.flush();
					if(log.isDebugEnabled())
						log.debug("(useProxy=" + this.useProxy + ") finish output.write on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);
					if(this.postLoginCommandsSleepInterval > 0) {
						Thread.sleep(this.postLoginCommandsSleepInterval);
					}
				}
			}
		} catch(Exception e) {
			log.error("Failed to execute the post login commands " + this.postLoginCommands + " of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()), e);
		}
		if(log.isDebugEnabled())
			log.debug("(useProxy=" + this.useProxy + ") finish executePostLoginCommands on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
	}
	/**
	 * Starts the shell on the global session, runs the post-login steps, then detects the remote
	 * less version. Sets lessVersion, hasLessCommand and osTypeSupported, and may set errorMessage
	 * and warningMessage. Returns false on any failure or when less is reported missing.
	 */
	protected boolean updateLessVersion() 
	{
		
		if(log.isDebugEnabled())
			log.debug("(useProxy=" + this.useProxy + ") start updateLessVersion on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
		String lessVersionStr = null;
		TelShSession session = null;
		OutputStream output = null;
		boolean updated = true;
		boolean isWindows = false;
		if(this.globalSession == null) {
			if(log.isDebugEnabled()) {
				log.debug("globalSession is null, Cannot get less version of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()), new Throwable());
			}
			this.warningMessage = "Cannot use global session while updating LESS version";
			this.hasLessCommand = false;
			return false;
		}
		String reason = "";
		try {
			this.globalSessionLastActivity = System.currentTimeMillis();
			this.globalSessionThread = Thread.currentThread();
			session = this.globalSession;
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") start session.getOutputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
			output = session.getOutputStream();
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") finish session.getOutputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);

			// Retrieve a connected InputStream
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") start session.getInputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if(log.isDebugEnabled())
				log.debug("(useProxy=" + this.useProxy + ") finish session.getInputStream on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()));
			String currentLine = "";
			Pattern p = Pattern.compile(this.lessVersionRegexp, Pattern.DOTALL);
			Matcher m = null;

			if (isUsePseudoTerminal()) {
				if (requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRows)) {
					if (startShell(session)) {
						// The delay and post-login commands come before the version command so
						// their output is sent first and is skipped by the start-marker scan.
						if (this.postLoginDelay > 0) {
							if(log.isDebugEnabled())
								log.debug("(useProxy=" + this.useProxy + ") start post login delay of " + this.postLoginDelay + " millis");
							try {
								// An interrupt only cuts the delay short; the interrupt flag is
								// not restored.
								Thread.sleep(this.postLoginDelay);
							} catch (InterruptedException i) {
							}
							if(log.isDebugEnabled())
								log.debug("(useProxy=" + this.useProxy + ") finish post login delay of " + this.postLoginDelay + " millis");
						}
						this.executePostLoginCommands(session);
						// retrieving less version
						String command = "echo 'start'" + "'LessVersion' ; " + lessVersionCommand + "; echo 'end'" + "'LessVersion'" + "\n";
						command = prepareCommand(command);
						if(log.isDebugEnabled())
							log.debug("(useProxy=" + this.useProxy + ") start output.write on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);
						output.write(command.getBytes());
						output.flush();
						if(log.isDebugEnabled())
							log.debug("(useProxy=" + this.useProxy + ") finish output.write on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", output=" + output);
	
						currentLine = reader.readLine();
						if(log.isDebugEnabled())
							log.debug(currentLine);
						// The first line and every line before the start marker are checked for a
						// Windows host, since on such a host the marker may never appear and the
						// loop would read until the stream ends.
						isWindows = this.isWindows(currentLine);
						if(isWindows) {
							this.hasLessCommand = false;
							this.osTypeSupported = false;
							log.error("less is not installed on account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", matching line is " + currentLine, new Throwable());
							this.errorMessage = "Online mode is not supported when working against a Windows machine. Please go the the previous screen and switch to offline mode before continuing or contact ZalmeRio support";
							return false;
						}
						while (currentLine != null && !this.isEndOfPattern(currentLine, "startLessVersion")) {
							currentLine = reader.readLine();
							if(log.isDebugEnabled())
								log.debug(currentLine);
							isWindows = this.isWindows(currentLine);
							if(isWindows) {
								this.hasLessCommand = false;
								this.osTypeSupported = false;
								log.error("less is not installed on account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", matching line is " + currentLine, new Throwable());
								this.errorMessage = "Online mode is not supported when working against a Windows machine. Please go the the previous screen and switch to offline mode before continuing or contact ZalmeRio support";
								return false;
							}
						}
						if(currentLine != null) {
							currentLine = reader.readLine();
							if(log.isDebugEnabled())
								log.debug(currentLine);
						} 
						// Stops at the first line matching lessVersionRegexp, taking group 1 as
						// the version. The regex must therefore define a capturing group whose
						// text parses as an int; otherwise parseInt throws and the catch below
						// marks less as missing.
						while (currentLine != null && !this.isEndOfPattern(currentLine, "endLessVersion")) {
							m = p.matcher(currentLine);
							if (m.matches()) {
								lessVersionStr = m.group(1);
								lessVersion = Integer.parseInt(lessVersionStr.trim());
								this.hasLessCommand = true;
								break;
							}
							String currentError = null;
							for(int i = 0; i < this.commandNotFoundErrors.size(); i++) {
								currentError = (String)this.commandNotFoundErrors.get(i);
								// A line counts as "less not installed" only when it contains both
								// a known command-not-found message and the word "less", so
								// unrelated errors in the output do not clear hasLessCommand.
								if(currentLine.indexOf(currentError) > -1 && currentLine.indexOf("less") > -1 ) {
									updated = false;
									this.hasLessCommand = false;
									log.warn("less is not installed on account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", matching line is " + currentLine, new Throwable());
									this.errorMessage = "ZalmeRio was unable to detect the LESS program on the host. Please consider using ZalmeRio's LogAway agent or contact ZalmeRio support";
									this.warningMessage = "ZalmeRio was unable to detect the LESS program on the host";
									break;
								}
							}
							if(!updated) {
								break;
							}
							currentLine = reader.readLine();
							if(log.isDebugEnabled())
								log.debug(currentLine);
						}
						// Drains the rest of the output up to the end marker, so the next command
						// on the shared global session does not read this command's leftover
						// lines.
						while (currentLine != null && !this.isEndOfPattern(currentLine, "endLessVersion")) {
							currentLine = reader.readLine();
							if(log.isDebugEnabled())
								log.debug(currentLine);
						}
					} else {
						updated = false;
						this.hasLessCommand = false;
					}
				} else {
					log.error("Failed to get pseudo terminal on host " + ((this.account == null) ? "N/A" : this.account.getNetAddress()), new Throwable());
					updated = false;
					this.hasLessCommand = false;
				}
			} else {
				log.error("Try to use a pseudo terminal on host " + ((this.account == null) ? "N/A" : this.account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
				updated = false;
				this.hasLessCommand = false;
			}

		} catch (Exception e) {
			// Adds a closed-session hint to the warning set further down, which only happens when
			// verifyLessVersionStr is enabled.
			if(e.getMessage() != null && e.getMessage().indexOf("closed") != -1) {
				reason = ". The session was unexpectedly closed";
			}
			log.error("Cannot get less version of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()), e);
			updated = false;
			this.hasLessCommand = false;
		} finally {
			
			this.globalSessionLastActivity = -1;
			this.globalSessionThread = null;
		}
		// With media.ssh.verifyLessVersionStr set, failing to read a version clears hasLessCommand
		// even though the method may still return true; without it, a run with no version line and
		// no not-found error keeps the earlier hasLessCommand.
		if(lessVersionStr == null && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.ssh.verifyLessVersionStr", false)) {
			this.warningMessage = "ZalmeRio was unable to detect the LESS program on the host" + reason;
			this.hasLessCommand = false;
		}
		if(log.isDebugEnabled())
			log.debug("(useProxy=" + this.useProxy + ") finish updateLessVersion on media of account " + ((this.account == null) ? "N/A" : this.account.getAccountName()) + ", hasLessCommand=" + this.hasLessCommand + ", lessVersion=" + ((lessVersionStr == null) ? "N/A" : lessVersionStr));
		return updated;
	}

}

package zalmerio.eye.media.telsh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import zalmerio.eye.common.Status;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.telsh.config.SshUtil;

public class TelShManager extends AbstractMedia implements Media, Status
{
	static Logger log = Logger.getLogger(TelShManager.class);
	protected SshUtil sshUtil;
	protected String globalTerminalType;
	protected int globalTerminalCols;
	protected int globalTerminalRows;
	protected TelnetAccount account;
	protected boolean isConnected;
	protected String osType;
	protected boolean useProxy;
	protected TelShSession globalSession;
	protected ArrayList noPermissionErrors;
	protected ArrayList notExistErrors;
	protected long globalSessionLastActivity;
	protected Thread globalSessionThread;

	/**
	 * Synchronized so only one caller at a time writes to and reads from the shared global
	 * session; interleaved commands would mix their marker-delimited output. Returns null for a
	 * null request.
	 */
	protected synchronized SSHFilePermissionsResult checkReadPermissions(SSHFilePermissionsRequest request)
	{
		String path = request != null ? request.getPath() : null;
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") start checkReadPermissions of dir " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
		TelShSession session = null;
		String message = null;
		String currentLine = null;
  		String command = null;
		if(request == null)
		{
			return null;
		}
		SSHFilePermissionsResult result = new SSHFilePermissionsResult();
		// With a proxy, the whole check is delegated to a pooled media and that result is returned
		// as is; a missing pooled media yields an error result instead.
		if(useProxy)
		{
			TelShManager proxyMedia = getPool().getMedia();
			if(proxyMedia == null)
			{
				result.setError(true);
				result.setMessage("Failed to check read permissions for " + request.getPath());
			}
			else
				result = proxyMedia.checkReadPermissions(request);
			
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish checkReadPermissions of dir " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", message=" + message);
			return result;
		}

		// The markers are echoed as two adjacent quoted halves so the typed command line, which
		// the pseudo terminal echoes back, never contains the joined marker; only the real echo
		// output does, so the scan below skips past the echoed input to the start of actual
		// output.
		command = 
			"echo 'start''LsCommand'" +	" ; " +
			"cd " + quoteShellArgument(path) +	" ; " +
			sshUtil.constructLsCommand(path) + " ; " +
			"echo 'end''LsCommand'" + "\n";
		
		command = prepareCommand(command);
		
		if(globalSession == null)
		{
			if (log.isDebugEnabled())
				log.debug("globalSession is null, Failed to validate permissions of directory " + path + " of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
			result.setError(true);
			result.setMessage("Failed to check read permissions for " + request.getPath());

			return result;
		}
		
		try
		{
			// test the access to the directory
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();
			session = globalSession;
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
			OutputStream output = session.getOutputStream();
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") start session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));

			if(isUsePseudoTerminal())
			{
				if(requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRows))
				{
					//execute command
					if (log.isDebugEnabled())
						log.debug("(useProxy=" + useProxy + ") start output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
					output.write(command.getBytes());
					output.flush();
					if (log.isDebugEnabled())
						log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);

					currentLine = reader.readLine();
					if (log.isDebugEnabled())
						log.debug(currentLine);
					while(currentLine != null && !isEndOfPattern(currentLine, "startLsCommand"))
					{
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					// skip the start marker line
					if(currentLine != null)
					{
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					// The existence check runs before the permission check on each line, so a
					// missing directory reports exists false and leaves canRead unset. If the
					// listing prints no lines between the markers, neither flag is set.
					while(currentLine != null && !isEndOfPattern(currentLine, "endLsCommand"))
					{
						if(!fileExists(path, currentLine))
						{
							message = "Directory " + path + " does not exist";
							result.setExists(false);
							result.setMessage(message);
							break;
						}
						result.setExists(true);
						if(!filePermissionsValid(path, currentLine))
						{
							message = "Directory " + path + " has no read permissions";
							result.setCanRead(false);
							result.setMessage(message);
							break;
						}
						result.setCanRead(true);
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
				}
				else
				{
					log.error("Failed to get pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()), new Throwable());
				}
			}
			else
			{
				log.error("Try to use a pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
			}
	    }
		catch(Exception e)
	    {
	    	log.error("Failed to validate permissions of directory " + path  + " of account " + (account == null ? "N/A" : account.getAccountName()), e);
	    }
	    finally
	    {
	    	globalSessionLastActivity = -1;
			globalSessionThread = null;
	    }
    	if (log.isDebugEnabled())
    		log.debug("(useProxy=" + useProxy + ") finish checkReadPermissions of dir " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", message=" + message);
		return result;
	}
	
	/**
	 * The write check creates fileName inside path and inspects the output for permission errors.
	 * The result starts with canWrite true, so it stays true when the pseudo terminal cannot be
	 * obtained or an exception is caught.
	 */
	protected synchronized SSHFilePermissionsResult checkWritePermissions(SSHFilePermissionsRequest request, String fileName)
	{
		String path = request != null ? request.getPath() : null;
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") start checkWritePermissions of dir " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()));
		TelShSession session = null;
		String message = null;
		String currentLine = null;
  		String command = null;
		if(request == null)
		{
			return null;
		}
		SSHFilePermissionsResult result = new SSHFilePermissionsResult();
		result.setCanWrite(true);
		if(useProxy)
		{
			TelShManager proxyMedia = getPool().getMedia();
			if(proxyMedia == null)
			{
				result.setError(true);
				result.setMessage("Failed to check write permissions for " + request.getPath());
			}
			else
				result = proxyMedia.checkWritePermissions(request, fileName);
			
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish checkWritePermissions of dir " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", message=" + message);
			return result;
		}

		command = 
			"echo 'start''EchoToFileCommand'" +	" ; " +
			sshUtil.constructCreateFileCommand(path, fileName) + " ; " +
			"echo 'end''EchoToFileCommand'" + "\n";

		command = prepareCommand(command);
		
		if(globalSession == null)
		{
			if (log.isDebugEnabled())
				log.debug("globalSession is null, Failed to validate permissions of directory " + path + " of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
			result.setError(true);
			result.setMessage("Failed to check write permissions for " + request.getPath());

			return result;
		}
			
    	try
    	{
	    	// test the access to the directory
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();
	   		session = globalSession;
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
			OutputStream output = session.getOutputStream();
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") start session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));

			if(isUsePseudoTerminal())
			{
				if(requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRows))
				{
					//execute command
					if (log.isDebugEnabled())
						log.debug("(useProxy=" + useProxy + ") start output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
					output.write(command.getBytes());
					output.flush();
					if (log.isDebugEnabled())
						log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);

					currentLine = reader.readLine();
					if (log.isDebugEnabled())
						log.debug(currentLine);
					while(currentLine != null && !isEndOfPattern(currentLine, "startEchoToFileCommand"))
					{
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					// skip the start marker line
					if(currentLine != null)
					{
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					// Every output line between the markers is checked; the first line reporting a
					// permission error wins and stops the scan. With no output lines, canWrite
					// keeps the true set at the start.
					while(currentLine != null && !isEndOfPattern(currentLine, "endEchoToFileCommand"))
					{
						if(!filePermissionsValid(path, currentLine))
						{
							message = "Directory " + path + " has no write permissions";
							result.setCanWrite(false);
							result.setMessage(message);
							break;
						}
						result.setCanWrite(true);
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					// The probe file is removed only when it was judged writable, since only then
					// is it expected to exist. A delete failure is logged and does not change the
					// result.
					if(result != null && result.canWrite())
					{
						// delete the file
						String fn = (path + (path.endsWith("/") ? "" : "/") + fileName);
						command = sshUtil.constructDeleteFileCommand(fn);
						try
						{
							executeSynchronizedGlobalSessionCommand(command, true);
						}
						catch(IOException e)
						{
							log.error("Failed to delete file " + fn, e);
						}
					}
				}
				else
				{
					log.error("Failed to get pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()), new Throwable());
				}
			}
			else
			{
				log.error("Try to use a pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
			}
	    }
		catch(Exception e)
	    {
	    	log.error("Failed to validate permissions of directory " + path  + " of account " + (account == null ? "N/A" : account.getAccountName()), e);
	    }
	    finally
	    {
	    	globalSessionLastActivity = -1;
			globalSessionThread = null;
	    }
    	if (log.isDebugEnabled())
    		log.debug("(useProxy=" + useProxy + ") finish checkWritePermissions of dir " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", message=" + message);
		return result;
	}

	protected boolean filePermissionsValid(String path, String currentLine)
	{
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") start filePermissionsValid of file " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + "currentLine=" + currentLine);
		String currentError = null;
		for(int i = 0; i < noPermissionErrors.size(); i++)
		{
			currentError = (String) noPermissionErrors.get(i);
			// A line counts as a permission error only if it contains one of the configured error
			// texts in lower case and also names the path, so unrelated output lines never fail
			// the check. The error texts must therefore be stored in lower case to match.
			if(currentLine.toLowerCase().indexOf(currentError) > -1 && currentLine.indexOf(path) > -1)
			{
				if (log.isDebugEnabled())
					log.debug("(useProxy=" + useProxy + ") finish filePermissionsValid of file " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", result=false");
				// no read or write permissions
				return false;
			}
		}
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") finish filePermissionsValid of file " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", result=true");
		// read and write permissions
		return true;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into close-quote, escaped
	 * quote, reopen-quote, so the shell sees one literal word; for example a'b becomes 'a'\''b'. A
	 * null value becomes the literal word null.
	 */
	private static String quoteShellArgument(String value)
	{
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	protected boolean fileExists(String path, String currentLine)
	{
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") start filePermissionsValid of file " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + "currentLine=" + currentLine);
		String currentError = null;
		for(int i = 0; i < notExistErrors.size(); i++)
		{
			currentError = (String) notExistErrors.get(i);
			// Same matching rule as the permission check: the configured not-exist text, compared
			// against the lower-cased line, and the path itself must both appear in the line.
			if(currentLine.toLowerCase().indexOf(currentError) > -1 && currentLine.indexOf(path) > -1)
			{
				if (log.isDebugEnabled())
					log.debug("(useProxy=" + useProxy + ") finish fileExists of file " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", result=false");
				return false;
			}
		}
		if (log.isDebugEnabled())
			log.debug("(useProxy=" + useProxy + ") finish fileExists of file " + path + " on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", result=true");
		return true;
	}

	/**
	 * Runs uname on the global session and stores its last word as osType. Unlike the permission
	 * checks, this method is not synchronized.
	 */
	public void updateOsType()
	{
        if (log.isDebugEnabled())
        	log.debug("(useProxy=" + useProxy + ") start updateOsType on media of account " + (account == null ? "N/A" : account.getAccountName()));
		TelShSession session = null;
		OutputStream output = null;

		if(globalSession == null)
		{
			if (log.isDebugEnabled())
				log.debug("globalSession is null, Failed to get os type of account " + (account == null ? "N/A" : account.getAccountName()), new Throwable());
			warningMessage = "Cannot use global session while updating OS type";
			return;
		}

		String reason = "";
		try
    	{
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();
	   		session = globalSession;
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") start session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
			output = session.getOutputStream();
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish session.getOutputStream on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") start session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));
			BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
			if (log.isDebugEnabled())
				log.debug("(useProxy=" + useProxy + ") finish session.getInputStream on media of account " + (account == null ? "N/A" : account.getAccountName()));

			if(isUsePseudoTerminal())
			{
				if(requestPseudoTerminal(session, globalTerminalType, globalTerminalCols, globalTerminalRows))
				{
					String currentLine = null;
					String previousLine = null;
					String command = "echo 'start''UnameCommand'" +	" ; " + "uname" + " ; " + "echo 'end''UnameCommand'" + "\n";
					// execute command
					if (log.isDebugEnabled())
						log.debug("(useProxy=" + useProxy + ") start output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);
					output.write(command.getBytes());
					output.flush();
					if (log.isDebugEnabled())
						log.debug("(useProxy=" + useProxy + ") finish output.write on media of account " + (account == null ? "N/A" : account.getAccountName()) + ", output=" + output);

					currentLine = reader.readLine();
					if (log.isDebugEnabled())
						log.debug(currentLine);
					while(currentLine != null && !isEndOfPattern(currentLine, "startUnameCommand"))
					{
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					// skip the start marker line
					if(currentLine != null)
					{
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					// Only the last line before the end marker is kept, so any prompt or echo
					// noise before the uname output is ignored.
					while(currentLine != null && !isEndOfPattern(currentLine, "endUnameCommand"))
					{
						previousLine = currentLine;
						currentLine = reader.readLine();
						if (log.isDebugEnabled())
							log.debug(currentLine);
					}
					if(previousLine != null)
					{
						// Keeps the last space-separated word; for example "host$ Linux" gives
						// "Linux". A line without spaces is used whole after trimming.
						int spaceIndex = previousLine.lastIndexOf(" ");
						if(spaceIndex > -1)
							previousLine = previousLine.substring(spaceIndex);
						osType = previousLine.trim();
					}
				}
				else
				{
					log.error("Failed to get pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()), new Throwable());
				}
			}
			else
			{
				log.error("Try to use a pseudo terminal on host " + (account == null ? "N/A" : account.getNetAddress()) + " when usePseudoTerminal is false", new Throwable());
			}
		}
		catch(IOException e)
		{
			if(e.getMessage() != null && e.getMessage().indexOf("closed") != -1)
				reason = ". The session was unexpectedly closed";
			log.error("Failed to get os type of account " + (account == null ? "N/A" : account.getAccountName()), e);
			isConnected = false;
		}
		finally
		{
			globalSessionLastActivity = -1;
			globalSessionThread = null;
		}
        if (log.isDebugEnabled())
        	log.debug("(useProxy=" + useProxy + ") finish updateOsType on media of account " + (account == null ? "N/A" : account.getAccountName()));

        // osType is never cleared here, so a value from an earlier successful call suppresses this
        // warning even when this call failed.
        if(osType == null)
        	warningMessage = "Failed to update OS type" + reason;
	}
}

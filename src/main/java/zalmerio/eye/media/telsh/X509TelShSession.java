/*
 * Presents an already running external process as a shell session. Reads come from the process's
 * standard output, and commands are written as newline-terminated lines to its standard input.
 * Pseudo-terminal requests become stty commands sent through that same input. Closing writes
 * "exit", destroys the process and marks the session closed.
 */
package zalmerio.eye.media.telsh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * wrapper to the session, shell channels
 * 
 */

public class X509TelShSession extends TelShSession
{

    static Logger log = Logger.getLogger(X509TelShSession.class);
    
	/**
	 * All three are taken from the process in the constructor: in reads the process's standard
	 * output and out feeds its standard input.
	 */
	private Process p = null;
    private InputStream in = null;
    private OutputStream out = null;
    
    private boolean isOpen = false; 

    public X509TelShSession(Process p)
    {
        this.p = p;
        this.in = p.getInputStream();
        this.out = p.getOutputStream();
        this.setId(TelShSession.getNextSessionId());
        isOpen = true;
    }

    public void close() throws IOException
    {
        if (log.isDebugEnabled())
            log.debug("Closing session");

        if(p!= null)
        {
            // exit is written before destroy so the shell receives it before the process is
            // killed; p is then nulled, so a second close neither writes nor destroys again.
            executeCommand("exit");
            p.destroy();
            p = null;
        }
        isOpen = false;
        hasPseudoTerminal = false;
    }

    public InputStream getInputStream()
    {
        return in;
    }

    public OutputStream getOutputStream()
    {
        return out;
    }

    public boolean isOpen()
    {
        return isOpen;
    }

	/**
	 * Only cols and rows are used, each sent as an stty command; for example, 80 columns becomes
	 * "stty cols 80". term, width, height and the terminal modes are ignored, and the method
	 * always returns true.
	 */
	public boolean requestPseudoTerminal(String term, int cols, int rows, int width, int height, String terminalModes)
			throws IOException
	{
        executeCommand("stty cols " + cols);
        executeCommand("stty rows " + rows);
        hasPseudoTerminal = true;
        return true;
	}

	/**
	 * Does nothing and always returns true.
	 */
	public boolean startShell() throws IOException
	{
        return true;
    }

    public void executeCommand(String command) throws IOException
    {
        if (log.isDebugEnabled())            log.debug("Executing command " + command);
        
        // Each command ends with a newline and is encoded with the platform default charset; the
        // flush pushes it to the process immediately instead of leaving it buffered.
        out.write((command + "\n").getBytes());
        out.flush();
    }
	}

/*
 * Answers SSH keyboard-interactive prompts with one fixed password given at construction. Every
 * prompt marked as not echoed receives the password as its response. Echoed prompts are only
 * logged.
 */
package zalmerio.eye.media.telsh;

import com.sshtools.ssh2.KBIPrompt;
import com.sshtools.ssh2.KBIRequestHandler;

import org.apache.log4j.Logger;

/**
 * kbi request handler to send passwords for ssh connections
 * 
 */
public class ZalmeRioKBIRequestHandler implements KBIRequestHandler
{

    /**
     * The logger is named after the KBIRequestHandler interface, not this class.
     */
    protected static Logger log = Logger.getLogger(KBIRequestHandler.class);
    
    protected String password = null;
    
    public ZalmeRioKBIRequestHandler(String password)
    {
        this.password = password;
    }
    
    public boolean showPrompts(String name, String instruction, KBIPrompt[] prompts)
    {
        if(instruction != null && instruction.length() > 0 && log.isDebugEnabled()) 
        {
            log.debug("ZalmeRioKBIRequestHandler instruction " + instruction);
        }
        
        // With no password or no prompt array, nothing is answered and false is returned; the
        // instruction is still logged first.
        if(password == null || prompts == null) return false;

        for (int i = 0; i < prompts.length; i++)
        {
            if(log.isDebugEnabled()) 
            {
                log.debug("ZalmeRioKBIRequestHandler prompt (" + prompts[i].echo()
                        + ")" + prompts[i].getPrompt());                
            }
                
            // Only non-echoed prompts, usually hidden password fields, get the password; echoed
            // prompts are left without a response from this handler.
            if (!prompts[i].echo())
                 prompts[i].setResponse(password);
        }
        return true;        
    }
}

/*
 * Registers a Windows Explorer context-menu command for every file type by running reg.exe.
 * updateRegistry first deletes any existing entry that queryRegistry reports, then reads the
 * install location from the Xtrim uninstall key and writes a command that launches Xtrim.exe on
 * the clicked file. Each method reads only the child process's standard output, line by line until
 * it ends.
 */
package zalmerio.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class QuickViewTool
{
    public static void updateRegistry() throws Exception
    {
        // Deleting first means the later reg add starts from an empty key; print is false here, so
        // the removal stays silent.
        if(queryRegistry(false))
        {
            removeRegistry(false);
        }
        
        Runtime runtime = Runtime.getRuntime();
        Process proc = runtime.exec("reg query hklm\\software\\microsoft\\windows\\currentversion\\uninstall\\Xtrim /v installlocation");
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line = null;
        String xtrimDir = null;
        
        while((line = reader.readLine()) != null)
        {
            // If several lines match, the last one wins; if none matches, xtrimDir stays null and
            // nothing is written.
            if(line.indexOf("installlocation") >= 0)
            {
                // the value follows the REG_SZ type column
                xtrimDir = line.substring(line.indexOf("REG_SZ") + 7, line.length()).trim();
            }
        }
        
        reader.close();
        
        if(xtrimDir != null)
        {
            // The empty /v names the key's default value, so the command becomes "<dir>\Xtrim.exe
            // "%1"" for every file type.
            String command = "reg add \"hkcr\\*\\shell\\Xtrim\\command\" /v \"\" /t reg_sz /d \"" + xtrimDir + "\\Xtrim.exe \\\"%1\\\"\"";
            proc = runtime.exec(command);
            reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            
            while((line = reader.readLine()) != null)
            {
                if(line.trim().length() > 0)
                {
                    System.out.println("updateRegistry - " + line);
                }
            }
            
            reader.close();
        }
    }
    
    public static boolean queryRegistry(boolean print) throws Exception
    {
        Runtime runtime = Runtime.getRuntime();
        Process proc = runtime.exec("reg query \"hkcr\\*\\shell\\Xtrim\\command\" /v \"\"");
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line = null;

        // found turns true as soon as the command writes any stdout line, even a blank one; the
        // exit code is not checked.
        boolean found = false;
        
        while((line = reader.readLine()) != null)
        {
            found = true;
            
            if(print && line.trim().length() > 0)
            {
                System.out.println("queryRegistry - " + line);
            }
        }
        
        reader.close();
        
        if(!found && print)
        {
            System.out.println("No entry exists");
        }
        
        return found;
    }
    
    public static void removeRegistry(boolean print) throws Exception
    {
        Runtime runtime = Runtime.getRuntime();
        // /f skips reg's confirmation prompt and removes the whole Xtrim key, including its
        // command subkey.
        Process proc = runtime.exec("reg delete \"hkcr\\*\\shell\\Xtrim\" /f");
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line = null;
        
        // Output is read to the end even when print is false; the lines are simply not shown.
        while((line = reader.readLine()) != null)
        {
            if(print && line.trim().length() > 0)
            {
                System.out.println("removeRegistry - " + line);
            }
        }
        
        reader.close();
    }
}

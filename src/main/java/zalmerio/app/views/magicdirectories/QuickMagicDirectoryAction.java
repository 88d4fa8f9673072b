/*
 * Creates or reuses a magic directory for a given path and runs it at once. The path is validated
 * first, then the log limit is checked. The existing list is searched: an entry with the same
 * directory is reused, and otherwise a unique name is derived and a new entry is added under
 * "rootModule" with a default filter. A reused entry whose parent module can no longer be found is
 * moved back to "rootModule". Finally the entry's module is created and run through
 * MagicDirectoryRunner, and the user is redirected to the portal.
 */
package zalmerio.app.views.magicdirectories;

import java.io.File;
import java.util.Iterator;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.smart.magicdir.MagicDir;
import zalmerio.eye.smart.magicdir.MagicDirFilter;
import zalmerio.eye.smart.magicdir.MagicDirManager;

public class QuickMagicDirectoryAction extends ZalmerioDefaultAction
{

    public void init()
    {
        MagicDirManager mdManager = SiteManagment.getMagicDirManagerInstance();
        // get the magic directory path

        String magicDirDirectory = getParameter("MAGIC_DIRECTORY_FULL_PATH");

        // A missing parameter, or one of only whitespace, is rejected.
        if (magicDirDirectory == null || magicDirDirectory.trim().length() == 0)
        {
            addError("No directory was supplied");
            sendRedirectToError();
            return;
        }

        String magicDirName = "";

        try
        {
            File dir = new File(magicDirDirectory);
            if (!dir.exists() || !dir.isDirectory())
            {
                addError(magicDirDirectory + " is not a valid directory");

                sendRedirectToError();
                return;
            }
            // The default name is the last path element; for example, "/var/log/app" gives "app".
            magicDirName = dir.getName();
        } catch (Exception ex)
        {
            addError(ex.toString());
            sendRedirectToError();
            return;
        }

        // Unlike the run action, the limit is checked only after the path is validated.
        if (!SiteManagment.getAdminInstance().isMoreLogsAllowed())
        {
            addError("Unable to add logs. You have reached the number of logs permitted in your license.");
            sendRedirectToError();
            return;
        }

        MagicDir magicDir = null;

        // check to see if the magic directory already exists

        int counter = 1;
        // A directory match reuses that entry and stops. A name clash appends " n" and restarts
        // the scan. For example, with "app" and "app 1" present, "app" becomes "app 1", the scan
        // restarts, and it becomes "app 1 2".
        Iterator it = mdManager.getMagicDirList().iterator();
        while (it.hasNext())
        {
            MagicDir md = (MagicDir) it.next();
            if (md.getDirectory().equals(magicDirDirectory))
            {
                magicDir = md;
                break;
            } else if (md.getName().equals(magicDirName))
            {
                magicDirName += " " + counter++;
                it = mdManager.getMagicDirList().iterator(); // start over to make sure the name does not exists.
            }
        }

        // add magic directory
        if (magicDir == null)
        {
            magicDir = new MagicDir();
            // An empty id marks this as a new entry for addMagicDir.
            magicDir.setId("");
            magicDir.setDirectory(magicDirDirectory);
            magicDir.setName(magicDirName);
            magicDir.setOwner("");
            magicDir.setDescription("Quick Magic Direcory");
            magicDir.setParentModuleId("rootModule"); // by default
            magicDir.setRecurseDirs(false);
            // The filter is left at its defaults, with no extensions or expressions set.
            MagicDirFilter filter = new MagicDirFilter();

            magicDir.setFilter(filter);

            try
            {
                mdManager.addMagicDir(magicDir, true);
            } catch (Exception ex)
            {
                log.error("Failed to add magic directory", ex);
                addError("Failed to add magic directory");
                addError(ex.getMessage());
                sendRedirectToError();

                return;
            }
        } else
        {
            Module parentMod = null;
            try
            {
                // A lookup exception is ignored, so both a failed lookup and a null result fall
                // back to "rootModule". Only the in-memory entry changes, because addMagicDir is
                // not called on this path.
                parentMod = SiteManagment.getInstance().getModuleFromId(magicDir.getParentModuleId());

            } catch (Exception e)
            {}
            if (parentMod == null)
            {
                magicDir.setParentModuleId("rootModule");
            }
        }

        // run the magic directory
        boolean onBackground = false;
        String msgAddition;
        try
        {
            mdManager.createMagicDirModule(magicDir);

            MagicDirectoryRunner runner = new MagicDirectoryRunner(magicDir, controller.getTopView());
            runner.run();
            onBackground = runner.isOnBackground();

            msgAddition = (onBackground) ? "is running on background" : "ended successfully";

        } catch (Exception ex)
        {
            log.error("Failed to run magic directory", ex);

            addError("Failed to run magic directory");
            addError(ex.getMessage());
            sendRedirectToError();

            return;
        }

        // This redirects to the portal, unlike the run action, which returns to the admin list.
        sendRedirectToMessage("Magic Directory operation " + msgAddition + ". See Module \"" + magicDir.getName() + "\"", null, "/logeye/logEyePortal.jsp", true);
    }

}

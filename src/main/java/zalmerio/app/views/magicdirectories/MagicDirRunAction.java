/*
 * Runs one saved magic directory on request. After a log-limit check it requires MAGICDIR_ID and
 * OP=RUN, creates the entry's module, runs it through MagicDirectoryRunner and redirects to a
 * message saying whether the run finished or continues in the background.
 */
package zalmerio.app.views.magicdirectories;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.smart.magicdir.MagicDir;
import zalmerio.eye.smart.magicdir.MagicDirManager;

public class MagicDirRunAction extends ZalmerioDefaultAction {

	public void init() {
		MagicDirManager mdManager = SiteManagment.getMagicDirManagerInstance();
		String magicDirId = getParameter("MAGICDIR_ID");

		// The limit check comes first, so over the limit the error page appears even when no id
		// was given.
		if (!SiteManagment.getAdminInstance().isMoreLogsAllowed()) {
			addError("Unable to add logs. You have reached the number of logs permitted in your license.");
			sendRedirectToError();
			return;
		}

		// A missing id or any OP other than RUN returns without a redirect.
		if (magicDirId == null || magicDirId.equals("")) {
			return;
		}
		String op = getParameter("OP");
		if (op == null || !op.equals("RUN")) {
			return;
		}

		MagicDir magicDir = mdManager.getMagicDir(magicDirId);

		boolean onBackground = false;
		String msgAddition;

		try {
			mdManager.createMagicDirModule(magicDir);

			MagicDirectoryRunner runner = new MagicDirectoryRunner(magicDir,
					controller.getTopView());
			runner.run();
			onBackground = runner.isOnBackground();

			msgAddition = (onBackground) ? "is running on background"
					: "ended successfully";

		} catch (Exception ex) {
			log
					.error(
							"Could not create module - Parent module is no longer valid - "
									+ magicDirId, ex);
			addError("Could not create module - Parent module is no longer valid");
			sendRedirectToError();

			return;
		}

		sendRedirectToMessage("Magic Directory operation " + msgAddition
				+ ". See Module \"" + magicDir.getName() + "\"", null,
				"/logeye/magicdirectories/magicDirAdmin.jsp", true);
	}

}

package zalmerio.app.views.magicdirectories;

import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import zalmerio.app.common.ZalmerioTopView;
import zalmerio.app.util.SwingWorker;
import zalmerio.eye.smart.magicdir.MagicDir;

/**
 * Wraps the iterator over the name-pattern entries. On the background path it is handed to
 * magicDir.run, so each next() also schedules a UI refresh.
 */
public class MagicDirectoryRunner implements Iterator {

	protected MagicDir magicDir;

	protected Iterator it;

	protected ZalmerioTopView topView;

	protected Logger log = Logger.getLogger(getClass());

	protected boolean onBackground;

	public MagicDirectoryRunner(MagicDir magicDir, ZalmerioTopView topView) {
		this.magicDir = magicDir;
		this.topView = topView;
	}

	/**
	 * The run method performs the magic dir opertation. Small jobs are run in
	 * the local thead. Long jobs will be off loaded to the worker thread.
	 * @throws Exception
	 */
	public void run() throws Exception {
		Map map = magicDir.getNamePatterns();
		it = map.entrySet().iterator();

		// if the job is too big use the MagicDirectoryWorker thread.
		if (map.size() > 5) {
			onBackground = true;
			MagicDirectoryWorker worker = new MagicDirectoryWorker();
			worker.start();

			// wait for the worker to run for 2 secondes and return
			Thread.sleep(2000);
		} else {
			// small jobs run in the current thread.
			onBackground = false;
			// The inline path passes the raw iterator, so no per-item refresh happens.
			magicDir.run(it);
		}
	}

	public boolean isOnBackground() {
		return onBackground;
	}

	public boolean hasNext() {
		return it.hasNext();
	}

	public Object next() {
		// refresh the UI
		refresh();
		return it.next();
	}

	public void remove() {
		it.remove();
	}

	protected void refresh() {
		 // next() may run on the worker thread, so the refresh is posted to the Swing event
		 // thread.
		 SwingUtilities.invokeLater(new Runnable()
		 {
		 public void run()
		 {
		 if (topView != null) topView.refresh();
		 }
		 });
	}

	class MagicDirectoryWorker extends SwingWorker {
		public Object construct() {
			try {
				magicDir.run(MagicDirectoryRunner.this);
			} catch (Exception ex) {
				log.error("Failed to run magic directory", ex);
			}
			return null;
		}

		/**
		 * One final refresh once the worker completes, even if run threw.
		 */
		public void finished() {
			if (topView != null) topView.refresh();
		}
	}

}

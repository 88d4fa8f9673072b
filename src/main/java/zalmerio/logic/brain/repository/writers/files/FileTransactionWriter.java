/*
 * Stores a transaction wrapper, edges included, as a gzip-compressed Java-serialized file named
 * after the transaction id, inside its paradigm's subdirectory of the transactions directory given
 * by the repository's file handler. writeTransaction prepares every edge, resolves that path and
 * writes, silently skipping a missing id or absent directory and only printing write failures.
 */
package zalmerio.logic.brain.repository.writers.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.TransactionWrapper;
import zalmerio.logic.brain.repository.files.TransactionFileHandler;
import zalmerio.logic.brain.repository.writers.AbstractTransactionWriter;
import zalmerio.logic.edge.NodeLogicEdge;

public class FileTransactionWriter extends AbstractTransactionWriter {

	protected File repositoryDataDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/logic/repository/data").getAbsoluteFile();

	protected boolean dirCreated = false;

	protected TransactionFileHandler getTransactionFileHandler() {
		// Throws ClassCastException unless the repository's transaction handler is a
		// TransactionFileHandler.
		return (TransactionFileHandler) rep.getTransactionHandler();
	}

	@Override
	public void writeTransaction(TransactionWrapper tranWrapper) {
		if (tranWrapper.getTran() == null || tranWrapper.getTran().getId() == null) {
			return;
		}

		// Prepare transaction edges for serializing
		Iterator iterator = tranWrapper.getEdges().values().iterator();
		while (iterator.hasNext()) {
			NodeLogicEdge edge = (NodeLogicEdge) iterator.next();
			edge.prepareSerialize();
		}
		File f = getTransactionFileHandler().getTransactionsDir();
		if (f != null) {
			f = new File(f, tranWrapper.getTran().getTransactionParadigmID());
		}
		// The paradigm directory is never created here, so a transaction whose paradigm directory
		// is absent is dropped.
		if (f == null || !f.exists()) {
			return;
		}
		f = new File(f, tranWrapper.getTran().getId() + ".ser");

		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			fos = new FileOutputStream(f);
			out = new ObjectOutputStream(new GZIPOutputStream(fos));
			out.writeObject(tranWrapper);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the object stream also closes the gzip and file streams and finishes the
			// gzip data; fos is closed on its own only when wrapping it failed.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			} else if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

}

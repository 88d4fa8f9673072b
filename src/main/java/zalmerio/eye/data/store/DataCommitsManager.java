package zalmerio.eye.data.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DataCommitsManager {

	protected static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(DataCommitsManager.class);

	/**
	 * Writes data commit to a file.
	 * @param dataCommit Data commit
	 * @param f File
	 * @return true if the data commit was written, false otherwise
	 */
	public boolean writeDataCommit(DataCommit dataCommit, File f) {
		// Returns false on null input or when writing fails, and true once the data commit is
		// written.
		if (f == null || dataCommit == null) {
			return false;
		}

		FileOutputStream fos = null;
		ObjectOutputStream out = null;

		try {
			fos = new FileOutputStream(f);
			out = new ObjectOutputStream(fos);
			out.writeObject(dataCommit);
			out.flush();
			return true;
		} catch(Exception e) {
			log.error("Failed to write meta data", e);
		} finally {
			// Closing the object stream also closes fos, so fos is closed directly only when the
			// object stream was never created.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					log.error("Failed to close output stream when writing meta data to file "+f, e);
				}
			} else if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to close output stream when writing meta data to file "+f, e);
				}
			}
		}


		return false;
	}

	/**
	 * Reads data commit from a file.
	 * <br/>Returns data commit read from file. Returns null if some error occurs during data commit read operation
	 * @param file Data commit file
	 * @return Data commit
	 */
	public DataCommit readDataCommit(File file) {
		// Returns null on any failure, including a missing file or a class mismatch. A null file
		// throws NullPointerException before reaching the try block.
		DataCommit result = null;
		FileInputStream fis = null;
		ObjectInputStream in = null;
		
		try {
			fis = new FileInputStream(file);
			in = new ObjectInputStream(fis);

			result = ((DataCommit)in.readObject());
		} catch(Exception e){
			log.error("Can't read data commit from file "+file.getAbsolutePath(), e);
		}
		finally {
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			else if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		
		return result;
	}
}

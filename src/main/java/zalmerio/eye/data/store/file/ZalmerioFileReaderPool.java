package zalmerio.eye.data.store.file;

public class ZalmerioFileReaderPool {
	
	/**
	 * Always returns null.
	 */
	public ZalmerioFileReader getFileReader() {
		//TODO: implement an actual pooling mechanism...
		return null;
	}

}

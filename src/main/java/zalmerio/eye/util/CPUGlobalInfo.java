package zalmerio.eye.util;

/**
 * Information shared by all the {@link CPULimitation}s of one global key:
 * counts how many limitations currently refer to it, so that each of them
 * sleeps in proportion to the number of its siblings.
 */
public class CPUGlobalInfo {

	protected String key;

	protected long counter = 0;

	public CPUGlobalInfo( String key ){
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public synchronized long getCounter() {
		return counter;
	}

	public synchronized void addRefCounter(){
		counter++;
	}

	public synchronized void removeRefCounter(){
		if( counter > 0 )
			counter--;
	}
}

package zalmerio.eye.shredder.impl.handler.common;

import java.io.Serializable;

/**
 * Time/DataRef object: the time of a record (-1 when unknown) and the key of its data reference.
 */
public class ShredderSimpleDataRef implements Serializable {

	private static final long serialVersionUID = 1L;

	protected long time = -1;
	protected String ref;

	public ShredderSimpleDataRef() {
	}

	public ShredderSimpleDataRef(long time, String ref) {
		this.time = time;
		this.ref = ref;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	@Override
	public String toString() {
		return time + ":" + ref;
	}
}

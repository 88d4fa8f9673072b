/*
 * A LogDataStream entry that also counts records and bytes. Handlers raise the counters one record
 * at a time, and merge adds another stream's counters to this one.
 */
package zalmerio.eye.data.consumers.impl.datastreams.pojo;

import zalmerio.eye.util.DateUtil;

public class SimpleLogDataStream extends LogDataStream {

	private static final long serialVersionUID = -9163136081396445871L;

	protected long count = 0;
	
	protected long dataVolume = 0;

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public void increaseCount (long count) {
		this.count += count;
	}
	
	public long getDataVolume() {
		return dataVolume;
	}

	public void setDataVolume(long dataVolume) {
		this.dataVolume = dataVolume;
	}

	public void increaseDataVolume (long dataVolume) {
		this.dataVolume += dataVolume;
	}
	
	/**
	 * The base merge first keeps the earlier positive time. Counters are then summed only when the
	 * other stream is also a SimpleLogDataStream. For example, count 3 merged with count 2 gives
	 * 5, and a plain LogDataStream adds nothing.
	 */
	@Override
	public void merge(LogDataStream stream) {
		super.merge(stream);
		
		if (stream instanceof SimpleLogDataStream) {
			SimpleLogDataStream simpleStream = (SimpleLogDataStream)stream;
			
			this.count += simpleStream.getCount();
			this.dataVolume += simpleStream.getDataVolume();
		}
	}

	@Override
	public String toString() {
		// A time of zero or less leaves the time value empty, unquoted. Otherwise
		// DateUtil.formatDate renders it inside quotes.
		return "{\"count\":"+count+", \"dataVolume\":"+dataVolume+", \"time\":"+(time>0?"\""+DateUtil.formatDate(time)+"\"":"")+
				"}";
	}
	
	
}

/*
 * Start points for forwarded data, with STARTING_NOW as the fallback.
 */
package zalmerio.eye.data.forwarders.extended;

public enum TimeFrameType
{
	ALL_DATA,
	STARTING_NOW,
	TIME_FRAME;

	public static TimeFrameType getTypeByString(String state){
		try {
			// Null or unknown names throw here and fall back to STARTING_NOW.
			return TimeFrameType.valueOf(state);
		}catch (Exception e){
			return TimeFrameType.getDefaultType();
		}
	}

	public static TimeFrameType getDefaultType(){
		return STARTING_NOW;
	}
}

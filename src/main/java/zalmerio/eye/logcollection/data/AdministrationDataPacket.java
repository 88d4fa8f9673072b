/*
 * Packet whose byte form is always null, so it contributes no serialized payload.
 */
package zalmerio.eye.logcollection.data;

import com.zalmerio.logcollection.data.DataPacket;

public class AdministrationDataPacket extends DataPacket{

	private static final long serialVersionUID = -9025093519470873687L;
	@Override
	public byte[] getBytes() {
		return null;
	}
}

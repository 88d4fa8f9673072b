/*
 * Holds a model's payload as a raw byte array with a compressed flag, plus a transient decoded
 * model that clean() drops while keeping the bytes.
 */
package zalmerio.eye.shredder.impl.handler.models;

public class ShredderDataBytesModel extends ShredderDataModel
{
	private static final long serialVersionUID = -790052076884691602L;

	protected byte[] bytes = null;

	/**
	 * Defaults to true, so a model built with the no-argument constructor reports its bytes as
	 * compressed until told otherwise.
	 */
	protected boolean compressed = true;

	/**
	 * Transient, so Java serialization skips it and it is null after deserialization.
	 */
	protected transient ShredderDataModel tempDataModel = null;

	public ShredderDataBytesModel()
	{
	}

	public ShredderDataBytesModel(byte[] bytes, boolean compressed)
	{
		this.bytes = bytes;
		this.compressed = compressed;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public boolean isCompressed()
	{
		return compressed;
	}

	public void setCompressed(boolean compressed)
	{
		this.compressed = compressed;
	}

	public ShredderDataModel getTempDataModel()
	{
		return tempDataModel;
	}

	public void setTempDataModel(ShredderDataModel tempDataModel)
	{
		this.tempDataModel = tempDataModel;
	}

	@Override
	public void clean()
	{
		super.clean();
		this.tempDataModel = null;
	}
}

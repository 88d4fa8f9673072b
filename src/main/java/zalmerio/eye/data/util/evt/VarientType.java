/*
 * Base class for typed values decoded from a chunk's bytes, plus the factory that picks the
 * concrete value class from a one-byte type code. Each value records its chunk, its start offset
 * and its length. The callers here (ValueNode and SubArray) create a value with createNewVarient,
 * call init and then parseDown, and then read getLength to step past the value's bytes. getXml and
 * toString both render the stored string, which starts out empty.
 */
package zalmerio.eye.data.util.evt;

import zalmerio.eye.data.util.evt.types.ASCIIType;
import zalmerio.eye.data.util.evt.types.ArrayUnicodeType;
import zalmerio.eye.data.util.evt.types.BinXMLType;
import zalmerio.eye.data.util.evt.types.BinaryDataType;
import zalmerio.eye.data.util.evt.types.BooleanType;
import zalmerio.eye.data.util.evt.types.DoubleType;
import zalmerio.eye.data.util.evt.types.FileTimeType;
import zalmerio.eye.data.util.evt.types.FloatType;
import zalmerio.eye.data.util.evt.types.GUIDType;
import zalmerio.eye.data.util.evt.types.HexInt32Type;
import zalmerio.eye.data.util.evt.types.HexInt64Type;
import zalmerio.eye.data.util.evt.types.Int16Type;
import zalmerio.eye.data.util.evt.types.NullType;
import zalmerio.eye.data.util.evt.types.SidType;
import zalmerio.eye.data.util.evt.types.Signed32Type;
import zalmerio.eye.data.util.evt.types.Signed64Type;
import zalmerio.eye.data.util.evt.types.SignedByteType;
import zalmerio.eye.data.util.evt.types.SizeTType;
import zalmerio.eye.data.util.evt.types.SysTimeType;
import zalmerio.eye.data.util.evt.types.UTF16LEVarientType;
import zalmerio.eye.data.util.evt.types.Unsigned32Type;
import zalmerio.eye.data.util.evt.types.Unsigned64Type;
import zalmerio.eye.data.util.evt.types.UnsignedByteType;
import zalmerio.eye.data.util.evt.types.UnsignedInt16Type;

public class VarientType
{
	/**
	 * Chunk whose reader supplies the bytes; it stays null only when the no-argument constructor
	 * is used.
	 */
	protected EvtChunk chunk = null;

	/**
	 * Absolute offset of the value's first byte within the chunk.
	 */
	protected int start = 0;
	/**
	 * Byte count of the value; callers read it back after parseDown to advance to the next item.
	 */
	protected int length = 0;
	/**
	 * Extra flag that the factory forwards only to the UTF-16, ASCII, binary and unicode-array
	 * types; SubArray passes 1 and ValueNode passes 0.
	 */
	protected int context = 0;
	/**
	 * Not set by any constructor or by the factory; setType is the only writer shown.
	 */
	protected int type = 0;
	/**
	 * Text emitted as XML for this value; empty until something sets it.
	 */
	protected String string = "";

	public VarientType()
	{
	}

	public VarientType(EvtChunk chunk, int start, int length)
	{
		this.chunk = chunk;
		this.start = start;
		this.length = length;
	}

	public VarientType(EvtChunk chunk, int start, int length, int context)
	{
		this.chunk = chunk;
		this.start = start;
		this.length = length;
		this.context = context;
	}

	/**
	 * No-op in the base class; callers always invoke init before parseDown on every value they
	 * create.
	 */
	public void init() throws Exception
	{
	}

	public void parseDown() throws Exception
	{
	}

	public EvtChunk getChunk()
	{
		return chunk;
	}

	public void setChunk(EvtChunk chunk)
	{
		this.chunk = chunk;
	}

	public int getStart()
	{
		return start;
	}

	public void setStart(int start)
	{
		this.start = start;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public int getContext()
	{
		return context;
	}

	public void setContext(int context)
	{
		this.context = context;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Maps the type code straight to a class, for example code 8 gives Unsigned32Type and code 33
	 * gives BinXMLType. For the types built with three arguments, the context argument is dropped.
	 * Codes 22 to 32, any code above 33 other than 129, and negative codes fall to the default
	 * branch.
	 */
	public static VarientType createNewVarient(int type, EvtChunk chunk, int start, int length, int context)
	{
		switch (type)
		{
		case 0:
			return new NullType(chunk, start, length);
		case 1:
			return new UTF16LEVarientType(chunk, start, length, context);
		case 2:
			return new ASCIIType(chunk, start, length, context);
		case 3:
			return new SignedByteType(chunk, start, length);
		case 4:
			return new UnsignedByteType(chunk, start, length);
		case 5:
			return new Int16Type(chunk, start, length);
		case 6:
			return new UnsignedInt16Type(chunk, start, length);
		case 7:
			return new Signed32Type(chunk, start, length);
		case 8:
			return new Unsigned32Type(chunk, start, length);
		case 9:
			return new Signed64Type(chunk, start, length);
		case 10:
			return new Unsigned64Type(chunk, start, length);
		case 11:
			return new FloatType(chunk, start, length);
		case 12:
			return new DoubleType(chunk, start, length);
		case 13:
			return new BooleanType(chunk, start, length);
		case 14:
			return new BinaryDataType(chunk, start, length, context);
		case 15:
			return new GUIDType(chunk, start, length);
		case 16:
			return new SizeTType(chunk, start, length);
		case 17:
			return new FileTimeType(chunk, start, length);
		case 18:
			return new SysTimeType(chunk, start, length);
		case 19:
			return new SidType(chunk, start, length);
		case 20:
			return new HexInt32Type(chunk, start, length);
		case 21:
			return new HexInt64Type(chunk, start, length);
		case 33:
			return new BinXMLType(chunk, start, length);
		case 129: // array flag (0x80) combined with unicode string (1)
			return new ArrayUnicodeType(chunk, start, length, context);
		// Unknown codes print a message and return null instead of throwing, so every caller has
		// to null-check the result, as ValueNode and SubArray do.
		default:
			System.out.println("varient type create new Varient unknown type " + type);
			return null;
		}
	}

	public String getString()
	{
		return string;
	}

	public void setString(String string)
	{
		this.string = string;
	}

	public String toString()
	{
		return "varient type of class " + this.getClass().getName() + " = " + string;
	}

	/**
	 * Returns the raw string with no escaping or quoting; the node classes add the quotes when the
	 * value sits inside an attribute.
	 */
	public String getXml()
	{
		return string;
	}
}

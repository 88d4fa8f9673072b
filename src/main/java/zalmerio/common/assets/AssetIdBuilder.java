package zalmerio.common.assets;

import zalmerio.eye.util.ZalmerioUtil;

/**
 * Generates a new id for an Asset based on its type, given id or system time
 * 
 * 
 *
 */
public class AssetIdBuilder
{

	/**
	 * Separates type from id, e.g. "profile--default"; AssetIdParser splits on the first
	 * occurrence.
	 */
	public static final String ID_SEPARATOR = "--";

	/**
	 * These are not final, so reassigning them changes every id built and parsed afterward.
	 */
	public static String NO_TYPE = "noType";
	public static String NO_ID = "noId";
	public static String DEFAULT_ID = "default";

	/**
	 * Shared across all builders and guarded by the static synchronized generator.
	 */
	protected static long lastGenerateTime = -1;

	/**
	 * Current id built until now
	 */
	protected String id;

	/**
	 * The asset type for the final id
	 */
	protected String type;

	
	
	/**
	 * A name to prefix the id, if not given, will not be used
	 */
	protected String generateName = null;

	/**
	 * Flag to automatically generating new id if not given. if not given will append
	 * NO_ID
	 */
	protected boolean generateId = true;

	/**
	 * Generates a new empty builder
	 * 
	 * @return
	 */
	public static AssetIdBuilder newBuilder()
	{
		return new AssetIdBuilder();
	}

	/**
	 * A shortcut for generating a new default id based on asset type
	 * 
	 * @param type
	 * @return
	 */
	public static String defaultIdByType(String type)
	{
		// Produces "<type>--default", or "noType--default" when the type is null or empty.
		return AssetIdBuilder.newBuilder().type(type).defaultId().build();
	}

	public AssetIdBuilder id(String id)
	{
		this.id = id;
		return this;
	}

	public AssetIdBuilder defaultId()
	{
		this.id = DEFAULT_ID;
		return this;
	}

	public AssetIdBuilder type(String type)
	{
		this.type = type;
		return this;
	}

	public AssetIdBuilder generateId(boolean generateId)
	{
		this.generateId = generateId;
		return this;
	}
	
	public AssetIdBuilder generateName(String generateName)
	{
		this.generateName = generateName;
		return this;
	}

	/**
	 * Finalize the process and generate the id for the asset
	 * 
	 * @return
	 */
	public String build()
	{
		StringBuilder builder = new StringBuilder();
		if (this.type != null && this.type.isEmpty() == false)
		{
			// An empty type is treated like a missing one.
			builder.append(this.type);
		} else
		{
			builder.append(NO_TYPE);
		}

		builder.append(ID_SEPARATOR);
		
		if(this.id == null || this.id.isEmpty())
		{
			if(generateId == true)
			{
				// Generated ids look like "<name>_<millis>" or just "<millis>", e.g.
				// "profile--my_report_1700000000000".
				appendCreateId(builder);
			}
			else
			{
				builder.append(NO_ID);
			}
		}
		else
		{
			builder.append(this.id);
		}
		
		return builder.toString();
	}

	/**
	 * Generate the id based on the generate name. if not provided, will use system
	 * time
	 * 
	 * @param builder
	 */
	protected void appendCreateId(StringBuilder builder)
	{
		if(generateName != null && generateName.trim().length() > 0)
		{
			String name = ZalmerioUtil.replaceSpecialCharectersFromId(generateName);
			builder.append(name).append("_");
		}
		
		// The timestamp is always appended, so two calls with the same generateName still differ.
		String id = generateSystemTimeId();
		builder.append(id);
	}

	/**
	 * Generates a new id based on system time. if called twice in close call, will
	 * increase by 1 so ids will never be the same
	 * 
	 * @return
	 */
	private static synchronized String generateSystemTimeId()
	{
		long time = System.currentTimeMillis();

		// If the clock has not advanced or has gone back, the id is bumped past the last one, so
		// ids stay strictly increasing within this JVM.
		if (lastGenerateTime >= time)
		{
			time = lastGenerateTime + 1;
		}

		lastGenerateTime = time;

		return String.valueOf(time);
	}
}

package zalmerio.eye.data.util.geoip;

import java.io.Serializable;

/**
 * The location found for an IP address. A latitude or longitude that is not known is NaN.
 */
public class GeoIPLocation implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** type codes of the geo columns, see getTypeByConstant */
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_COUNTRY_NAME = 0;
	public static final int TYPE_COUNTRY_CODE = 1;
	public static final int TYPE_REGION = 2;
	public static final int TYPE_CITY = 3;
	public static final int TYPE_LATITUDE = 4;
	public static final int TYPE_LONGITUDE = 5;

	public static final String COUNTRY_NAME_CONSTANT = "country";
	public static final String COUNTRY_CODE_CONSTANT = "country code";
	public static final String REGION_CONSTANT = "region";
	public static final String CITY_CONSTANT = "city";
	public static final String LATITUDE_CONSTANT = "latitude";
	public static final String LONGITUDE_CONSTANT = "longitude";

	protected String countryCode;
	protected String countryName;
	protected String region;
	protected String city;
	protected float latitude = Float.NaN;
	protected float longitude = Float.NaN;

	public GeoIPLocation()
	{
	}

	/**
	 * The type code of a geo column name (case and surrounding blanks ignored), or -1.
	 */
	public static int getTypeByConstant(String constant)
	{
		if (constant == null)
		{
			return TYPE_UNKNOWN;
		}
		String c = constant.trim().toLowerCase();
		if (c.equals(COUNTRY_NAME_CONSTANT))
			return TYPE_COUNTRY_NAME;
		if (c.equals(COUNTRY_CODE_CONSTANT))
			return TYPE_COUNTRY_CODE;
		if (c.equals(REGION_CONSTANT))
			return TYPE_REGION;
		if (c.equals(CITY_CONSTANT))
			return TYPE_CITY;
		if (c.equals(LATITUDE_CONSTANT))
			return TYPE_LATITUDE;
		if (c.equals(LONGITUDE_CONSTANT))
			return TYPE_LONGITUDE;
		return TYPE_UNKNOWN;
	}

	/**
	 * Clears every field so the object can be reused for another address.
	 */
	public void reset()
	{
		countryCode = null;
		countryName = null;
		region = null;
		city = null;
		latitude = Float.NaN;
		longitude = Float.NaN;
	}

	public boolean isLatitudeExists()
	{
		return !Float.isNaN(latitude);
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	public String getCountryName()
	{
		return countryName;
	}

	public void setCountryName(String countryName)
	{
		this.countryName = countryName;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public float getLatitude()
	{
		return latitude;
	}

	public void setLatitude(float latitude)
	{
		this.latitude = latitude;
	}

	/** A null value leaves the latitude unknown. */
	public void setLatitude(Double latitude)
	{
		this.latitude = (latitude != null) ? latitude.floatValue() : Float.NaN;
	}

	public float getLongitude()
	{
		return longitude;
	}

	public void setLongitude(float longitude)
	{
		this.longitude = longitude;
	}

	/** A null value leaves the longitude unknown. */
	public void setLongitude(Double longitude)
	{
		this.longitude = (longitude != null) ? longitude.floatValue() : Float.NaN;
	}

	public String toString()
	{
		return countryName + " (" + countryCode + "), " + region + ", " + city + " [" + latitude + ", " + longitude + "]";
	}
}

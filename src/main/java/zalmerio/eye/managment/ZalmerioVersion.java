/*
 * Represents a version as an integer major and a double minor, parsed from text and ordered by
 * major first, then minor.
 */
package zalmerio.eye.managment;

public class ZalmerioVersion implements Comparable
{
	protected int major;
	protected double minor;
	
	public ZalmerioVersion(int major, double minor)
	{
		this.major = major;
		this.minor = minor;
	}
	
	public int getMajor()
	{
		return major;
	}
	
	public double getMinor()
	{
		return minor;
	}

	public String toString()
	{
		return String.valueOf(major) + "." + String.valueOf(minor);
	}

	/**
	 * Any object that is not a ZalmerioVersion, null included, sorts below this one, because 1 is
	 * returned.
	 */
	public int compareTo(Object obj)
	{
		if (this == obj)
		{
			return 0;
		}
		else if (obj != null && obj instanceof ZalmerioVersion)   
		{
			ZalmerioVersion other = (ZalmerioVersion)obj;
			return (major > other.major ? 1 : ( major < other.major ? -1 : (
				minor > other.minor ? 1 : ( minor < other.minor ? -1 : 0 ) ) ) );
		}
		else
		{
			return 1;
		}	
	}
	
	public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }

        if (obj instanceof ZalmerioVersion) {
			ZalmerioVersion other = (ZalmerioVersion)obj;
            return (major == other.major && minor == other.minor);
        }

        return false;       
    }
	
	/**
	 * Derived from toString, so versions with equal major and minor give the same hash.
	 */
	public int hashCode()
	{
		return toString().hashCode();
	}
	
	
	public static ZalmerioVersion createZalmerioVersion(String version)
	{
		ZalmerioVersion result = null;
		// Null or empty text returns null.
		if (version != null && version.length() > 0)
		{
			// Text before the first dot is the major and everything after it is the minor. For
			// example, "2.5" gives 2 and 5.0, while "3" and "3." both give 3 and 0.0. A leading
			// dot or a non-numeric part throws NumberFormatException.
			int index = version.indexOf(".");
			int major = 0;
			double minor = 0.0;
			if (index > 0)
			{
				major = Integer.parseInt(version.substring(0, index));
			}
			else
			{
				major = Integer.parseInt(version);
			}
			
			if (index >= 0 && version.length() > index + 1)
			{
				minor = Double.parseDouble(version.substring(index+1, version.length()));
			}
			
			result = new ZalmerioVersion(major, minor);
		}
		
		return result;
	}
}

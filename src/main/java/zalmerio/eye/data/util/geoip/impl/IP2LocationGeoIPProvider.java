/*
 * Resolves an IP address string to a GeoIPLocation by looking it up in a local IP2Location binary
 * database. init must run before any lookup: it opens the database file under the root path,
 * memory-mapped unless configuration turns that off. getOrUpdateLocation queries under a lock on
 * the provider and passes the response to updateGeoIpLocation, which fills the caller's location
 * or a new one. Invalid addresses, lookup errors and non-OK responses all give null.
 */
package zalmerio.eye.data.util.geoip.impl;

import com.ip2location.IP2Location;
import com.ip2location.IPResult;

import java.net.UnknownHostException;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.geoip.GeoIPLocation;
import zalmerio.eye.data.util.geoip.GeoIPProvider;

public class IP2LocationGeoIPProvider implements GeoIPProvider
{

  private Logger log = Logger.getLogger(getClass());

  private IP2Location loc;

  @Override
  public void init() throws Exception
  {
    String path = Configuration.ZALMERIO_ROOT_PATH + "bin/geoip/IP2LOCATION-LITE-DB11.BIN";
    loc = new IP2Location();

    loc.Open(path, Configuration.getInstance().getPropertiesManager()
        .getPropertyAsBoolean("geoip.provider.ip2location.useMemoryMappedFile", true));
  }

  @Override
  public GeoIPLocation getOrUpdateLocation(String ip, GeoIPLocation location)
  {
    GeoIPLocation result = null;
    IPResult response = null;

    try
    {
      // The query holds this provider's monitor, so concurrent callers take turns on the one
      // shared reader, and the timing logged below covers only the query itself.
      synchronized (this)
      {
        long t = System.currentTimeMillis();
        response = loc.IPQuery(ip);
        if (log.isDebugEnabled())
          log.debug(String.format("Extract ip from db span: %d ms", (System.currentTimeMillis() - t)));
      }
    }
    catch (UnknownHostException e)
    {
      // invalid ip address, ignored
    }
    catch (Exception e)
    {
      log.warn("Failed to get location for ip " + ip, e);
    }

    if (response != null)
    {
      result = updateGeoIpLocation(location, response);
    }

    return result;
  }

  protected GeoIPLocation updateGeoIpLocation(GeoIPLocation result, IPResult cityResponse)
  {
    // Any status other than "OK" means there is no usable data, so null is returned and the
    // passed-in location is left unchanged.
    if (cityResponse == null || !"OK".equals(cityResponse.getStatus()))
    {
      return null;
    }

    if (result == null)
    {
      result = new GeoIPLocation();
    }

    if (cityResponse.getCity() != null)
      result.setCity(cityResponse.getCity());

    if (cityResponse.getCountryShort() != null)
      result.setCountryCode(cityResponse.getCountryShort());
    if (cityResponse.getCountryLong() != null)
      result.setCountryName(cityResponse.getCountryLong());

    // Coordinates are always copied, unlike the name fields above, which keep their earlier values
    // when the response lacks them.
    result.setLatitude(cityResponse.getLatitude());
    result.setLongitude(cityResponse.getLongitude());

    // Region defaults to the empty string, so a missing region clears any value the location held
    // before.
    String region = "";
    if (cityResponse.getRegion() != null)
      region = cityResponse.getRegion();
    result.setRegion(region);

    return result;
  }

}

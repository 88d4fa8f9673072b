/*
 * Resolves an IP string to a GeoIPLocation using a GeoLite2 City database read through the MaxMind
 * reader. init must run first: it builds the reader over the database file under the root path,
 * loaded fully into memory, with a concurrent-map cache of lookups. getOrUpdateLocation turns the
 * string into an address, queries city data under a lock on the provider and passes the response
 * to updateGeoIpLocation, which fills the given location or a new one. Invalid addresses and
 * lookup errors give null.
 */
package zalmerio.eye.data.util.geoip.impl;

import com.maxmind.db.CHMCache;
import com.maxmind.db.Reader;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.record.Subdivision;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.geoip.GeoIPLocation;
import zalmerio.eye.data.util.geoip.GeoIPProvider;

public class MaxMindGeoIPProvider implements GeoIPProvider
{

  private Logger log = Logger.getLogger(getClass());

  private DatabaseReader dbReader;

  @Override
  public void init() throws Exception
  {
    File database = new File(Configuration.ZALMERIO_ROOT_PATH+"bin/geoip/GeoLite2-City.mmdb");


    dbReader = new DatabaseReader.Builder(database)
        .withCache(new CHMCache())
        .fileMode(Reader.FileMode.MEMORY)
        .build();

  }

  @Override
  public GeoIPLocation getOrUpdateLocation(String ip, GeoIPLocation location)
  {
    GeoIPLocation result = null;
    CityResponse response = null;

    try
    {
      synchronized( this )
      {
        long t = System.currentTimeMillis();
        // InetAddress.getByName resolves a host name through DNS, so a name instead of a literal
        // address is looked up while the lock is still held.
        response = dbReader.city(InetAddress.getByName(ip));
        if (log.isDebugEnabled()) log.debug(String.format("Extract ip from db span: %d ms", (System.currentTimeMillis() - t)));
      }
    }
    catch (UnknownHostException e)
    {
      // invalid ip address, ignored
    } catch (Exception e)
    {
      log.warn("Failed to get location for ip " + ip, e);
    }

    if (response != null)
    {
     result = updateGeoIpLocation(location, response);
    }

    return result;
  }



  protected GeoIPLocation updateGeoIpLocation( GeoIPLocation result, CityResponse cityResponse)
  {
    // A response with no latitude is treated as having no location, so null is returned and the
    // passed-in location is not touched.
    if (cityResponse == null || cityResponse.getLocation() ==  null || cityResponse.getLocation().getLatitude() == null)
    {
      return null;
    }

    if (result == null)
    {
      result = new GeoIPLocation();
    }

    if (cityResponse.getCity() != null) result.setCity(cityResponse.getCity().getName());

    // Country code and name are set together, so either can become null when the country record
    // lacks it.
    if (cityResponse.getCountry() != null)
    {
      result.setCountryCode(cityResponse.getCountry().getIsoCode());
      result.setCountryName(cityResponse.getCountry().getName());
    }

    result.setLatitude(cityResponse.getLocation().getLatitude());
    result.setLongitude(cityResponse.getLocation().getLongitude());

    String region = "";
    // Only the first subdivision's name is used as the region; when there are none, the region
    // becomes the empty string and clears any earlier value.
    if (cityResponse.getSubdivisions() != null && cityResponse.getSubdivisions().size() > 0 )
    {
      region = cityResponse.getSubdivisions().get(0).getName();
    }
    result.setRegion(region);

    return result;
  }
}

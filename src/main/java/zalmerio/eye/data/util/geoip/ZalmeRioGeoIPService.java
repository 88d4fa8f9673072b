/*
 * Resolves IPv4 addresses to GeoIPLocation objects, using the GeoLite2 city database first and
 * operator-supplied CSV files as a fallback. init must run first: it opens the database and fills
 * the lookup maps, which are only read afterwards. The country and region loaders depend on each
 * other's results, so their call order matters. getLocation queries the database under a lock,
 * converts the response with updateGeoIpLocation, and otherwise tries exact and ranged user
 * entries. expandCountryLocation later fills missing country fields and coordinates from the
 * country averages.
 */
package zalmerio.eye.data.util.geoip;

import com.maxmind.db.CHMCache;
import com.maxmind.db.Reader;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.model.CityResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;

public class ZalmeRioGeoIPService {

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Null until init builds it, and getLocation returns null while it is null.
	 */
	DatabaseReader dbReader;

	/**
	 * Keys are mixed: country codes, country names added by loadCountriesNames, and "US_"-prefixed
	 * region codes from loadAverageUSRegions, all mapping to shared location objects.
	 */
	protected HashMap<String, GeoIPLocation> countriesToLocations = new HashMap<String, GeoIPLocation>();
	
	protected HashMap<String, GeoIPLocation> regionsToLocations = new HashMap<String, GeoIPLocation>();

	protected HashMap<String, GeoIPLocation> citiesToLocations = new HashMap<String, GeoIPLocation>();
	
	/**
	 * Holds single-address user entries; it stays null unless loadUserGeoData finds the user
	 * directory and can list it.
	 */
	private HashMap<String, GeoIPLocation> userIpsData ;
	
	/**
	 * Holds range entries in load order; getLocationFromUserData returns the first one that
	 * matches.
	 */
	private List<GeoIPRangeLocation> userIpsRangeData ;

	public void init() throws Exception {
		// If the database file is missing or unreadable, the builder throws, init stops here, and
		// none of the map loaders run.
		File database = new File(Configuration.ZALMERIO_ROOT_PATH + "bin/geoip/GeoLite2-City.mmdb");
		// This creates the DatabaseReader object, which should be reused across lookups.
		dbReader = new DatabaseReader.Builder(database).withCache(new CHMCache()).fileMode(Reader.FileMode.MEMORY).build();
		// loadAverageCountries must run before loadCountriesNames, because names are attached only
		// to country codes that are already in countriesToLocations.
		loadAverageCountries();
		loadCountriesNames();
		loadAverageUSRegions();
		loadRegionNames();
		
		loadUserGeoData();
	}

	/**
	 * Reads gzip lines of the form code,latitude,longitude into countriesToLocations, keyed by
	 * code; a later line with the same code replaces the earlier one.
	 */
	protected void loadAverageCountries() {
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + "bin/geoip/averageCountries.gz").getAbsoluteFile();
		if (f.exists()) {
			String line = null;
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))));
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0) {
						continue;
					}
					String[] args = ZalmerioUtil.splitNotInEquals(line, ',');
					if (args.length != 3) {
						System.out.println("loadAverageCountries number of args wrong " + line);
						// break ends the whole file on the first malformed line, but entries
						// already put in the map stay.
						break;
					}
					String countryCode = args[0].trim();
					if (countryCode.length() == 0) {
						System.out.println("loadAverageCountries no country code " + line);
						break;
					}
					// A non-numeric coordinate throws NumberFormatException, which is caught
					// below; the rest of the file is then skipped, with earlier lines kept.
					float latitude = Float.parseFloat(args[1].trim());
					float longitude = Float.parseFloat(args[2].trim());
					GeoIPLocation loc = new GeoIPLocation();
					loc.setCountryCode(countryCode);
					loc.setLatitude(latitude);
					loc.setLongitude(longitude);
					countriesToLocations.put(countryCode, loc);
				}
			} catch (Exception e) {
				log.error("Failed to load file " + f, e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
					}
				}
			}
		}

	}

	/**
	 * Reads code,name lines and registers each name as a second key for the same location object,
	 * so a lookup by code or by name returns one shared instance.
	 */
	protected void loadCountriesNames() {
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + "bin/geoip/countries.gz").getAbsoluteFile();
		if (f.exists()) {
			String line = null;
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))));
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0) {
						continue;
					}
					String[] args = ZalmerioUtil.splitNotInEquals(line, ',');
					if (args.length != 2) {
						System.out.println("loadCountriesNames number of args wrong " + line);
						break;
					}
					String countryCode = args[0].trim();
					String countryName = args[1].trim();
					if (countryCode.length() == 0) {
						System.out.println("loadCountriesNames no country code " + line);
						break;
					}
					if (countryName.length() == 0) {
						System.out.println("loadCountriesNames no country name " + line);
						break;
					}
					// Strips the first and last characters of a quoted value; for example
					// "\"Foo\"" becomes Foo.
					if (countryName.startsWith("\"")) {
						countryName = countryName.substring(1, countryName.length() - 1);
					}
					GeoIPLocation loc = countriesToLocations.get(countryCode);
					// Names for codes that have no average coordinates are dropped.
					if (loc != null) {
						loc.setCountryName(countryName);

						countriesToLocations.put(countryName, loc);
					}
				}
			} catch (Exception e) {
				log.error("Failed to load file " + f, e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
					}
				}
			}
		}

	}

	/**
	 * Each region is stored in countriesToLocations under "US_" plus its code, with the country
	 * fixed to US; for example region code CA becomes key US_CA.
	 */
	protected void loadAverageUSRegions() {
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + "bin/geoip/USRegion.gz").getAbsoluteFile();
		if (f.exists()) {
			String line = null;
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))));
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0) {
						continue;
					}
					String[] args = ZalmerioUtil.splitNotInEquals(line, ',');
					if (args.length != 3) {
						System.out.println("loadAverageUSRegions number of args wrong " + line);
						break;
					}

					String regionCode = args[0].trim();
					if (regionCode.length() == 0) {
						System.out.println("loadAverageUSRegions no region code " + line);
						break;
					}
					float latitude = Float.parseFloat(args[1].trim());
					float longitude = Float.parseFloat(args[2].trim());
					GeoIPLocation loc = new GeoIPLocation();
					loc.setCountryCode("US");
					loc.setRegion(regionCode);
					loc.setLatitude(latitude);
					loc.setLongitude(longitude);
					countriesToLocations.put("US_" + regionCode, loc);
				}

			} catch (Exception e) {
				log.error("Failed to load file " + f, e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
					}
				}
			}
		}

	}

	/**
	 * Reads country,region,name lines and adds the name as an extra key for the location found
	 * under country + "_" + region in regionsToLocations.
	 */
	protected void loadRegionNames() {
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + "bin/geoip/regionCodes.gz").getAbsoluteFile();
		if (f.exists()) {
			String line = null;
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))));
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0) {
						continue;
					}
					String[] args = ZalmerioUtil.splitNotInEquals(line, ',');
					if (args.length != 3) {
						System.out.println("loadRegionNames number of args wrong " + line);
						break;
					}
					String countryCode = args[0].trim();
					String regionCode = args[1].trim();
					String regionName = args[2].trim();
					if (regionCode.length() == 0) {
						System.out.println("loadRegionNames no region code " + line);
						break;
					}
					if (regionName.length() == 0) {
						System.out.println("loadRegionNames no region name " + line);
						break;
					}
					if (regionName.startsWith("\"")) {
						regionName = regionName.substring(1, regionName.length() - 1);
					}
					GeoIPLocation loc = regionsToLocations.get(countryCode+"_" +regionCode);
					if (loc != null) {
						regionsToLocations.put(regionName, loc);
					}
				}
			} catch (Exception e) {
				log.error("Failed to load file " + f, e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
					}
				}
			}
		}

	}

	protected void loadAverageCities() {
		loadAverageCities(citiesToLocations);
	}

	/**
	 * When the given map is empty, every named city in the file is added. Otherwise only cities
	 * already present as keys are updated in place, and nothing new is added.
	 */
	protected void loadAverageCities(Map<String, GeoIPLocation> map) {
		boolean addAll = map.size() == 0;
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + "bin/geoip/cities.gz").getAbsoluteFile();
		if (f.exists()) {
			String line = null;
			BufferedReader reader = null;
			// The ArrayList is only presized and is never filled.
			ArrayList list = new ArrayList(320000);
			try {
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))));
				int count = 1;
				// readLine runs before count is tested, and count starts at 1, so at most 9999
				// lines are processed.
				while (((line = reader.readLine()) != null) && (count < 10000)) {// Country Region City Latitude Longitude

					// Prints the line count and JVM memory every 1000 lines as a progress trace.
					if (count % 1000 == 0) {
						System.out.println("line = " + count + " , " + Runtime.getRuntime().totalMemory() + " , " + Runtime.getRuntime().freeMemory());
					}
					count++;
					line = line.trim();
					if (line.length() == 0) {
						continue;
					}
					String[] args = ZalmerioUtil.splitNotInEquals(line, ',');
					if (args.length != 5) {
						System.out.println("loadAverageCities number of args wrong " + line);
						break;
					}
					String countryCode = args[0].trim();
					if (countryCode.length() == 0) {
						System.out.println("loadAverageCities no country code " + line);
						break;
					}
					String regionCode = args[1].trim();
					String cityName = args[2].trim();
					if (cityName.length() == 0) {
						// entries without a city name are skipped
					} else {
						if (addAll || map.containsKey(cityName)) {
							float latitude = Float.parseFloat(args[3].trim());
							float longitude = Float.parseFloat(args[4].trim());
							if (citiesToLocations.containsValue(cityName)) {
								System.out.println("city already exists " + line);
								break;
							}
							// country is first

							GeoIPLocation loc = map.get(cityName);
							// In update mode the entry already exists; the new object is used only
							// in addAll mode.
							if (loc == null) {
								loc = new GeoIPLocation();
							}
							loc.setCountryCode(countryCode);
							loc.setRegion(regionCode);
							loc.setCity(cityName);
							// Existing coordinates win, so the file's averages only fill in
							// locations that report no latitude.
							if (!loc.isLatitudeExists()) {
								loc.setLatitude(latitude);
								loc.setLongitude(longitude);
							}
							if (addAll) {
								map.put(cityName, loc);
							}
						} else {
							continue;
						}
					}
				}
			} catch (Exception e) {
				log.error("Failed to load file " + f, e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
					}
				}
			}

		}

	}

	public GeoIPLocation getLocation(String ip) {
		return getLocation(null, ip);
	}

	/**
	 * When reuseLocation is given, the database result is written into it rather than into a new
	 * object. The lock makes lookups on one service instance run one at a time.
	 */
	public GeoIPLocation getLocation(GeoIPLocation reuseLocation, String ip) {
		if (dbReader != null && ZalmerioUtil.isValidIPv4(ip)) {
			CityResponse response = null;
			GeoIPLocation result = null;
			try {
				synchronized (this) {
					long start = System.currentTimeMillis();
					response = dbReader.city(InetAddress.getByName(ip));
					if (log.isDebugEnabled()) {
						log.debug(String.format("Extract ip from db span: %d ms", System.currentTimeMillis() - start));
					}
				}
			} catch (UnknownHostException e) {
			} catch (Exception e) {
				log.warn("Failed to get location for ip " + ip, e);
			}

			if (response != null) {
				// If the database answers without a latitude, updateGeoIpLocation returns null and
				// the user data is not consulted.
				result = updateGeoIpLocation(reuseLocation, response);
			} else {
				result = getLocationFromUserData(ip);
			}

			return result;
		} else {
			return null;
		}
	}

	/**
	 * Each .csv file under conf/ext/geoIp is read in listFiles order. A later file's entry for the
	 * same single IP replaces the earlier one. Calling this again replaces both user collections.
	 */
	protected void loadUserGeoData() {
		File userGeoDataDir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ext/geoIp"));
		if (userGeoDataDir.exists()) {
			File[] files = userGeoDataDir.listFiles();
			if (files != null) {
				userIpsData = new HashMap<String, GeoIPLocation>();
				userIpsRangeData = new ArrayList<GeoIPRangeLocation>();
				for (File file : files) {
					String name = file.getName();
					if (name.endsWith(".csv")) {
						try (FileReader reader = new FileReader(file)) {
							// Columns are: 0 IP or range (containing '-'), 1 city, 2 country name,
							// 3 country code, 4 latitude, 5 longitude, 6 region. Empty cells leave
							// the corresponding field unset.
							Iterable<CSVRecord> records = CSVFormat.DEFAULT.parse(reader);
							Iterator<CSVRecord> it = records.iterator();
							// the first record is a header
							CSVRecord record = it.next();
							while (it.hasNext()) {
								
								record = it.next();
								String lastIpNum = null;
								String ip = record.get(0);
								// Rows whose first cell is neither a valid IPv4 address nor
								// contains '-' are skipped.
								if (!ZalmerioUtil.isValidIPv4(ip) && !ip.contains("-")) {
									continue;
								}
								GeoIPLocation geoData = null;
								
								if(lastIpNum==null || !lastIpNum.contains("-")) {
									if(citiesToLocations !=null && citiesToLocations.size()>0) {
										geoData = citiesToLocations.get(record.get(0));
									}
								}
								
								if (geoData == null) {
									geoData = new GeoIPLocation();
								}

								if (record.get(1) != null && record.get(1).length() > 0) {
									geoData.setCity(record.get(1));
								}
								if (record.get(2) != null && record.get(2).length() > 0) {
									geoData.setCountryName(record.get(2));
								}
								if (record.get(3) != null && record.get(3).length() > 0) {
									geoData.setCountryCode(record.get(3));
								}

								String latitude = record.get(4);
								if (latitude != null && latitude.length() > 0) {
									geoData.setLatitude(Float.parseFloat(latitude));
									// A latitude without a parsable longitude throws, and so does
									// a row with fewer than seven columns; either ends processing
									// of the rest of that file.
									geoData.setLongitude(Float.parseFloat(record.get(5)));
								}
								if (record.get(6) != null && record.get(6).length() > 0) {
									geoData.setRegion(record.get(6));
								}
								
								// Ranges are wrapped in GeoIPRangeLocation, which parses the range
								// text itself.
								if(!ip.contains("-")) {
									userIpsData.put(ip, geoData);
								}else {
									userIpsRangeData.add(new GeoIPRangeLocation(geoData, ip));
								}
								
							}

						} catch (Exception e) {
							log.error("Problem loadiing user geo data: " + file.toString(), e);
						}

					}

				}

			}

		}

	}

	/**
	 * Returns null when the response has no latitude. Otherwise city and country are copied only
	 * when their records are non-null. The region is the name of the first subdivision, or an
	 * empty string when there is none, which also overwrites any region on a reused object.
	 */
	protected GeoIPLocation updateGeoIpLocation(GeoIPLocation result, CityResponse cityResponse) {
		if (cityResponse == null || cityResponse.getLocation() == null || cityResponse.getLocation().getLatitude() == null) {
			return null;
		}

		if (result == null) {
			result = new GeoIPLocation();
		}
		if (cityResponse.getCity() != null) {
			result.setCity(cityResponse.getCity().getName());
		}
		if (cityResponse.getCountry() != null) {
			result.setCountryCode(cityResponse.getCountry().getIsoCode());
			result.setCountryName(cityResponse.getCountry().getName());
		}
		result.setLatitude(cityResponse.getLocation().getLatitude());
		result.setLongitude(cityResponse.getLocation().getLongitude());
		String region = "";
		if (cityResponse.getSubdivisions() != null && cityResponse.getSubdivisions().size() > 0) {
			region = cityResponse.getSubdivisions().get(0).getName();
		}

		result.setRegion(region);
		return result;

	}

	/**
	 * Locations are keyed by city name, so two entries with the same city leave only the later one
	 * in the map.
	 */
	public void expandCityLocations(GeoIPLocation[] locations) {
		if (locations == null || locations.length == 0) {
			return;
		}
		HashMap<String, GeoIPLocation> map = new HashMap<String, GeoIPLocation>();
		for (int i = 0; i < locations.length; i++) {
			GeoIPLocation geoIPLocation = locations[i];
			map.put(geoIPLocation.getCity(), geoIPLocation);
		}
		expandCityLocations(map);

	}
	
	/**
	 * An exact match wins over ranges. Ranges are scanned linearly, so the cost grows with the
	 * number of range rows.
	 */
	protected GeoIPLocation getLocationFromUserData(String ip) {
		GeoIPLocation data = null;
		if ((userIpsData == null || userIpsData.size() == 0) && (userIpsRangeData==null || userIpsRangeData.size()==0) ) {
			return data;
		}
		// The IPv4 check repeats the one in getLocation because this method can also be called on
		// its own.
		if (!ZalmerioUtil.isValidIPv4(ip)) {
			return data;
		}
		data = userIpsData.get(ip);
		if(data==null && userIpsRangeData!=null && userIpsRangeData.size()>0) {
			for(GeoIPRangeLocation geoRange: userIpsRangeData) {
				if(geoRange.isInRange(ip)) {
					data = geoRange.getGeoLocation();
					break;
				}
			}
		}
		return data;

	}

	public void expandCityLocations(HashMap<String, GeoIPLocation> locationsMap) {
		if (locationsMap == null || locationsMap.size() == 0) {
			return;
		}

	}

	/**
	 * The country code is tried before the name; for example, a location with only a country name
	 * is looked up by that name and gets its code filled from the match. Coordinates are copied
	 * only when the location reports no latitude.
	 */
	public void expandCountryLocation(GeoIPLocation location) {
		if (location == null) {
			return;
		}
		GeoIPLocation loc = null;
		if (location.getCountryCode() != null && location.getCountryCode().length() != 0) {
			loc = countriesToLocations.get(location.getCountryCode());
		} else if (location.getCountryName() != null && location.getCountryName().length() > 0) {
			loc = countriesToLocations.get(location.getCountryName());
		}
		if (loc != null) {
			if (location.getCountryCode() == null || location.getCountryCode().length() == 0) {
				location.setCountryCode(loc.getCountryCode());
			}
			if (location.getCountryName() == null || location.getCountryName().length() == 0) {
				location.setCountryName(loc.getCountryName());
			}

		}

		if (loc != null && !location.isLatitudeExists()) {
			location.setLatitude(loc.getLatitude());
			location.setLongitude(loc.getLongitude());
		}

	}

	/**
	 * Starts the site instance, times init and its heap growth in MB, then resolves one sample
	 * address into a reused location. System.exit in finally ends the JVM even after a failure.
	 */
	public static void main(String[] args) {
		try {
			SiteManagment.getInstance();
			ZalmeRioGeoIPService service = new ZalmeRioGeoIPService();
			long start = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			long time = System.currentTimeMillis();
			service.init();
			long end = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			System.out.println("finish init in " + (System.currentTimeMillis() - time) + " with diff mempory " + ((end - start) / 1024.0 / 1024.0));
			start = System.currentTimeMillis();
			GeoIPLocation reuseLoc = new GeoIPLocation();
			System.out.println(service.getLocation(reuseLoc, "203.0.113.59"));
			System.out.println("end in " + (System.currentTimeMillis() - start));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.exit(0);
		}

	}

}

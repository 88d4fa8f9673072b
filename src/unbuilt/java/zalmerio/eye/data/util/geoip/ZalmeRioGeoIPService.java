/*
 * Resolves IPv4 addresses to geographic locations by combining a configurable provider with data
 * files read at start-up. init must run first: it creates the configured provider by class name,
 * then loads gzipped country averages, country names, US region averages and region names from
 * bin/geoip, and finally user CSV files from conf/ext/geoIp. getLocation asks the provider and, if
 * it finds nothing, falls back to the user exact-IP map and range list. expandCountryLocation
 * fills a missing country code, name and coordinates from the country table. The lookup maps are
 * filled only by the loaders that init calls.
 */
package zalmerio.eye.data.util.geoip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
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

	private Logger log = Logger.getLogger(getClass());

	/**
	 * Maps the geoip.provider.name setting to a fully qualified GeoIPProvider class name; only the
	 * two entries put in the constructor exist.
	 */
	private Map<String, String> providers = new HashMap<String, String>();

	// load average countries locations
	private HashMap<String, GeoIPLocation> countriesToLocations = new HashMap<String, GeoIPLocation>();

	// load average regions locations
	private HashMap<String, GeoIPLocation> regionsToLocations = new HashMap<String, GeoIPLocation>();

	// load average cities locations
	private HashMap<String, GeoIPLocation> citiesToLocations = new HashMap<String, GeoIPLocation>();

	// load user readable geo ip data
	private HashMap<String, GeoIPLocation> userIpsData;

	// load user readable geo ip range data
	private List<GeoIPRangeLocation> userIpsRangeData;

	/**
	 * Stays null when the provider class cannot be found or constructed, and getLocation then
	 * returns null for every address.
	 */
	private GeoIPProvider geoIPProvider;

	public ZalmeRioGeoIPService() {
		// built in providers
		providers
				.put("ip2location", "zalmerio.eye.data.util.geoip.impl.IP2LocationGeoIPProvider");
		providers.put("maxMind", "zalmerio.eye.data.util.geoip.impl.MaxMindGeoIPProvider");
	}

	// Load the geo ip provider
	private void loadGeoIPProvider() throws Exception {

		// init the provider from the internal list
		String strProvider = providers.get(Configuration.getInstance()
				.getPropertiesManager().getProperty("geoip.provider.name",
						"ip2location"));

		// An unrecognised provider name gives a null class name from the map. The public
		// no-argument constructor is called reflectively. The listed reflection failures are
		// logged and leave the provider unset, while other exceptions, including those thrown by
		// the provider's own init, propagate to the caller of init.
		try {
			Class<?> providerClass = Class.forName(strProvider);
			geoIPProvider = (GeoIPProvider) providerClass.getDeclaredConstructor().newInstance();
			geoIPProvider.init();
		} catch (ClassNotFoundException | InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException ex) {
			log.error("Could not load geo ip provider " + strProvider, ex);
		}
	}

	//load average countries locations
	private void loadAverageCountries() {
		// Each line is code,latitude,longitude, for example FR,46.0,2.0 becomes a location keyed
		// by FR. A missing file is skipped without a message. A line with the wrong field count or
		// an empty code stops the load, keeping entries already read, and a non-numeric coordinate
		// throws and is logged.
		File f = new File(Configuration.ZALMERIO_ROOT_PATH
				+ "bin/geoip/averageCountries.gz").getAbsoluteFile();

		if (f.exists()) {
			String line = null;
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))));
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0)
						continue;

					String[] lineArgs = ZalmerioUtil.splitNotInEquals(line, ',');

					if (lineArgs.length != 3) {
						System.out
								.println("loadAverageCountries number of args wrong "
										+ line);
						return;
					}

					String countryCode = lineArgs[0].trim();

					if (countryCode.length() == 0) {
						System.out
								.println("loadAverageCountries no country code "
										+ line);
						return;
					}

					float latitude = Float.parseFloat(lineArgs[1].trim());
					float longitude = Float.parseFloat(lineArgs[2].trim());

					GeoIPLocation loc = new GeoIPLocation();
					loc.setCountryCode(countryCode);
					loc.setLatitude(latitude);
					loc.setLongitude(longitude);

					countriesToLocations.put(countryCode, loc);
				}

			} catch (Exception ex) {
				log.error("Failed to load file " + f, ex);
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (Exception ex)
					{
						
					}
				}
			}
		}
	}

	//load countries names
	private void loadCountriesNames() {
		// Must run after loadAverageCountries, because a name is attached only to a country
		// already loaded by its code. The same location object is then also stored under the name,
		// so expandCountryLocation can find it by either key. For example, US,"United States" adds
		// the key United States.
		File f = new File(Configuration.ZALMERIO_ROOT_PATH
				+ "bin/geoip/countries.gz").getAbsoluteFile();

		if (f.exists()) {
			String line = null;
			BufferedReader reader = null;
			try {

				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))));

				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0)
						continue;

					String[] lineArgs = ZalmerioUtil.splitNotInEquals(line, ',');

					if (lineArgs.length != 2) {
						System.out
								.println("loadCountriesNames number of args wrong "
										+ line);
						return;
					}

					String countryCode = lineArgs[0].trim();
					String countryName = lineArgs[1].trim();

					if (countryCode.length() == 0) {
						System.out
								.println("loadCountriesNames no country code "
										+ line);
						return;
					}

					if (countryName.length() == 0) {
						System.out
								.println("loadCountriesNames no country name "
										+ line);
						return;
					}

					// Drops the first and last characters, taking the final character to be the
					// closing quote.
					if (countryName.startsWith("\"")) {
						countryName = countryName.substring(1,
								countryName.length() - 1);
					}

					GeoIPLocation loc = countriesToLocations.get(countryCode);

					if (loc != null) {
						loc.setCountryName(countryName);
						countriesToLocations.put(countryName, loc);
					}
				}
			} catch (Exception ex) {
				log.error("Failed to load file " + f, ex);
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (Exception ex)
					{
						
					}
				}
			}
		}
	}

	//load average US region locations
	private void loadAverageUSRegions() {
		// Lines are regionCode,latitude,longitude. Each becomes a US location carrying that region
		// and is stored in the country table under US_ plus the code, so CA gives the key US_CA.
		File f = new File(Configuration.ZALMERIO_ROOT_PATH
				+ "bin/geoip/USRegion.gz").getAbsoluteFile();

		if (f.exists()) {
			String line = null;
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))));
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0)
						continue;

					String[] lineArgs = ZalmerioUtil.splitNotInEquals(line, ',');

					if (lineArgs.length != 3) {
						System.out
								.println("loadAverageUSRegions number of args wrong "
										+ line);
						return;
					}

					String regionCode = lineArgs[0].trim();

					if (regionCode.length() == 0) {
						System.out
								.println("loadAverageUSRegions no region code "
										+ line);
						return;
					}

					float latitude = Float.parseFloat(lineArgs[1].trim());
					float longitude = Float.parseFloat(lineArgs[2].trim());

					GeoIPLocation loc = new GeoIPLocation();
					loc.setCountryCode("US");
					loc.setRegion(regionCode);
					loc.setLatitude(latitude);
					loc.setLongitude(longitude);

					countriesToLocations.put("US_" + regionCode, loc);
				}
			} catch (Exception ex) {
				log.error("Failed to load file " + f, ex);
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (Exception ex)
					{
						
					}
				}
			}
			
		}
	}

	//load regions names
	private void loadRegionNames() {
		// Lines are countryCode,regionCode,regionName. A name is added as a second key only when
		// regionsToLocations already holds countryCode_regionCode. The same quote stripping and
		// stop-on-bad-line rules apply as in the country loaders.
		File f = new File(Configuration.ZALMERIO_ROOT_PATH
				+ "bin/geoip/regionCodes.gz").getAbsoluteFile();

		if (f.exists()) {
			String line = null;
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))));
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0)
						continue;

					String[] lineArgs = ZalmerioUtil.splitNotInEquals(line, ',');

					if (lineArgs.length != 3) {
						System.out
								.println("loadRegionNames number of args wrong "
										+ line);
						return;
					}

					String countryCode = lineArgs[0].trim();

					String regionCode = lineArgs[1].trim();

					String regionName = lineArgs[2].trim();

					if (regionCode.length() == 0) {
						System.out
								.println("loadRegionNames no region code "
										+ line);
						return;
					}

					if (regionName.length() == 0) {
						System.out
								.println("loadRegionNames no region name "
										+ line);
						return;
					}

					if (regionName.startsWith("\"")) {
						regionName = regionName.substring(1,
								regionName.length() - 1);
					}

					GeoIPLocation loc = regionsToLocations.get(countryCode
							+ "_" + regionCode);

					if (loc != null) {
						regionsToLocations.put(regionName, loc);
					}
				}
			} catch (Exception ex) {
				log.error("Failed to load file " + f, ex);
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (Exception ex)
					{
						
					}
				}
			}			
		}
	}

	//load user geo data
	private void loadUserGeoData() {

		// Every .csv file in the directory is read in listing order, and a later file overwrites
		// an earlier exact-IP entry. Both user collections are created only when the directory can
		// be listed, and stay null otherwise.
		File userGeoDataDir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(
				Configuration.ZALMERIO_ROOT_PATH + "conf/ext/geoIp"));

		if (userGeoDataDir.exists()) {
			File[] files = userGeoDataDir.listFiles();
			if (files != null) {
				userIpsData = new HashMap<String, GeoIPLocation>();
				userIpsRangeData = new ArrayList<GeoIPRangeLocation>();
				FileReader reader;
				for (File file : files) {
					String name = file.getName();
					// file ends with .csv
					if (name.endsWith(".csv")) {
						try {
							
							reader = new FileReader(file);
							Iterable<CSVRecord> records = CSVFormat.DEFAULT.parse(reader);
							Iterator<CSVRecord> it = records.iterator();
							
							// skip first element
							CSVRecord record = it.next();

							// The first record is taken as a header, and an empty file throws here
							// and is logged. Columns are ip, city, country name, country code,
							// latitude, longitude, region. An ip containing a dash is a range, and
							// any other row is kept only if it is valid IPv4.
							while (it.hasNext()) {
								record = it.next();
								String lastIpNum = null;
								String ip = record.get(0);
								if (ZalmerioUtil.isValidIPv4(ip) || ip.contains("-")) {
									GeoIPLocation geoData = null;
									if (lastIpNum == null
											|| !lastIpNum.contains("-")) {
										// user constant data to save memory
										if (citiesToLocations != null
												&& citiesToLocations.size() > 0) {
											// A city entry keyed by the ip text is reused and
											// modified in place instead of allocating a new
											// location.
											geoData = citiesToLocations
													.get(record.get(0));
										}
									}
									if (geoData == null) {
										geoData = new GeoIPLocation();
									}
									// An empty column leaves its field unset. A row with fewer
									// than seven columns throws and ends that file, keeping the
									// rows already added.
									if (record.get(1) != null && record.get(1).length() > 0) {
										geoData.setCity(record.get(1));
									}
									if (record.get(2) != null && record.get(2).length() > 0) {
										geoData
												.setCountryName(record
														.get(2));
									}
									if (record.get(3)!= null && record.get(3).length() > 0) {
										geoData
												.setCountryCode(record.get(3));
									}
									
									String latitude = record.get(4);
									
									// Longitude is parsed only when latitude is present, and an
									// empty longitude then throws and ends the file.
									if (latitude != null && latitude.length() > 0) {

										geoData
												.setLatitude(Float
														.parseFloat(latitude));
										geoData.setLongitude(Float
												.parseFloat(record.get(5)));

									}
									if (record.get(6) != null && record.get(6).length() > 0) {
										geoData.setRegion(record.get(6));
									}
									// Ranges go to a list that is scanned linearly; single
									// addresses go to a map keyed by their exact text.
									if (!ip.contains("-"))
										userIpsData.put(ip, geoData);
									else
										userIpsRangeData
												.add(new GeoIPRangeLocation(
														geoData, ip));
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

	// start geo ip service
	public void init() throws Exception {
		// Order matters: country names attach only to entries created by loadAverageCountries. The
		// file loaders catch and log their own read and parse failures.
		loadGeoIPProvider();
		loadAverageCountries();
		loadCountriesNames();
		loadAverageUSRegions();
		loadRegionNames();
		loadUserGeoData();
	}

	// try get location, if reuse null create new or reuse object
	public GeoIPLocation getLocation(String ip)
	{
		return getLocation(null, ip);
	}
	/**
	 * Returns null when no provider loaded or the address is not valid IPv4, so user ranges are
	 * consulted only for valid addresses. reuseLocation goes to the provider only. The user-data
	 * fallback returns the stored shared object, so changing it alters later lookups.
	 */
	public GeoIPLocation getLocation(GeoIPLocation reuseLocation,String ip) {

		if (geoIPProvider == null)
			return null;

		if (!ZalmerioUtil.isValidIPv4(ip))
			return null;

		// try get data from provider
		GeoIPLocation result = geoIPProvider.getOrUpdateLocation(ip, reuseLocation);

		// else try get from user
		if (result == null)
			result = getLocationFromUserData(ip);

		return result;
	}

	protected GeoIPLocation getLocationFromUserData(String ip) {
		GeoIPLocation data = null;
		// An exact match wins over ranges, and ranges are checked in load order with the first
		// containing range returned. Both collections are created together, so the map is non-null
		// whenever the range list is.
		if (userIpsData != null && userIpsData.size() > 0 || (userIpsRangeData != null && userIpsRangeData.size() > 0)) {
			if (ZalmerioUtil.isValidIPv4(ip)) {
				data = userIpsData.get(ip);
				if (data == null && userIpsRangeData != null
						&& userIpsRangeData.size() > 0) {
					for (GeoIPRangeLocation geoRange : userIpsRangeData) {
						if (geoRange.isInRange(ip)) {
							data = geoRange.getGeoLocation();
							break;
						}
					}
				}
			}
		}
		return data;
	}

	//update country name/average location
	public void expandCountryLocation(GeoIPLocation location) {
		if (location == null)
			return;

		GeoIPLocation loc = null;

		if (location.getCountryCode() != null
				&& location.getCountryCode().length() != 0) {
			loc = countriesToLocations.get(location.getCountryCode());
		} else if (location.getCountryName() != null
				&& location.getCountryName().length() > 0) {
			loc = countriesToLocations.get(location.getCountryName());
		}

		if (loc != null) {
			if (location.getCountryCode() == null
					|| location.getCountryCode().length() == 0) {
				location.setCountryCode(loc.getCountryCode());
			}

			if (location.getCountryName() == null
					|| location.getCountryName().length() == 0) {
				location.setCountryName(loc.getCountryName());
			}
		}

		// Latitude and longitude are copied together, and only when the location reports no
		// latitude.
		if (loc != null && !location.isLatitudeExists()) {
			location.setLatitude(loc.getLatitude());
			location.setLongitude(loc.getLongitude());
		}
	}

	/**
	 * Manual timing run: it obtains the SiteManagment instance, measures init duration and
	 * used-heap growth, then times one lookup. System.exit in finally ends the process even when
	 * init throws.
	 */
	public static void main(String[] args) {

		try {
			
			SiteManagment.getInstance();
			ZalmeRioGeoIPService service = new ZalmeRioGeoIPService();
			// Used heap is total minus free memory. The growth across init is divided by 1024*1024
			// to print megabytes, so 52428800 bytes prints 50.0.
			long start = (Runtime.getRuntime().totalMemory() - Runtime
					.getRuntime().freeMemory());
			long time = System.currentTimeMillis();
			service.init();
			long end = (Runtime.getRuntime().totalMemory() - Runtime
					.getRuntime().freeMemory());
			System.out
					.println("finish init in "
							+ (System.currentTimeMillis() - time) +
							" with diff mempory " + ((double) (end - start)) / (1024.0 * 1024.0));

			start = System.currentTimeMillis();
			GeoIPLocation reuseLoc = new GeoIPLocation();
			System.out.println(service.getLocation(reuseLoc, "203.0.113.59"));

			System.out.println("end in " + (System.currentTimeMillis() - start));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			System.exit(0);
		}

	}

}

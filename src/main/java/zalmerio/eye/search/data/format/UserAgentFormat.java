/*
 * Turns a raw user-agent string into a short readable label of up to four parts: browser name,
 * version text, operating system and platform, in that order and joined by single spaces. init
 * reads the format arguments into the options bit mask. format then runs one case-insensitive
 * regular expression per chosen part and maps each match through a static lookup table. Labels are
 * memoized per input string in an instance map.
 */
package zalmerio.eye.search.data.format;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.search.data.SearchDataModelEvent;

public class UserAgentFormat extends SearchDataFormat {
	private static final long serialVersionUID = -698960091063709188L;

	/**
	 * find() reports the leftmost browser token in the string, not the first alternative listed.
	 * So for "... Chrome/90.0 Safari/537.36" the match is "Chrome", because it comes earlier.
	 */
	private static String browsersPatternStr="(?:chrome)|(?:firefox)|(?:(msie|trident))|(?:(opera|OPR))|(?:safari)|(?:edge)"+
			"|(?:amaya)|(?:konqueror)|(?:epiphany)|(?:seamonkey)|(?:flock)|(?:omniweb)|(?:(chromium|crios))" +
			"|(?:playstation 3)|(?:playstation portable)|(?:msapphost)";
	private static Pattern browsersPattern=Pattern.compile(browsersPatternStr, Pattern.CASE_INSENSITIVE);
	/**
	 * Keys must equal the lowercased matched text, since format looks up m.group(0).toLowerCase().
	 * Several tokens share one name, such as msie and trident both giving IE.
	 */
	private static Map<String, String> browserNames=new HashMap<String, String>();
	static{
		browserNames.put("chrome", "Chrome");
		browserNames.put("firefox", "Firefox");
		browserNames.put("msie", "IE");
		browserNames.put("trident", "IE");
		browserNames.put("opera", "Opera");
		browserNames.put("opr", "Opera");
		browserNames.put("safari", "Safari");
		browserNames.put("edge", "Edge");
		browserNames.put("amaya", "Amaya");
		browserNames.put("konqueror", "Konqueror");
		browserNames.put("epiphany", "Epiphany");
		browserNames.put("seamonkey", "SeaMonkey");
		browserNames.put("flock", "Flock");
		browserNames.put("omniweb", "OmniWeb");
		browserNames.put("chromium", "Chromium");
		browserNames.put("crios", "Chromium");
		browserNames.put("playstation 3", "ps3");
		browserNames.put("playstation", "psp");
		browserNames.put("msapphost", "WinJs");

	}
	
	/**
	 * Capturing groups are numbered by their opening parenthesis: 3 and 4 are the firefox
	 * alternative and its version, and 15 and 16 are the text after a slash that the negative
	 * lookahead allows only when no later slash follows. The leftmost match wins, so "...
	 * Gecko/20100101 Firefox/89.0" matches at Firefox, because the lookahead rejects the earlier
	 * slash.
	 */
	private static String versionsPatternStr="(Edge\\/([\\d\\w\\.\\-]+))"
											+ "|(firefox/([\\d\\w\\.\\-]+))"
											+ "|(msie\\s([\\d\\.]+[\\d]))"
											+ "|(trident\\/\\d+\\.\\d+;.*[rv:]+(\\d+\\.\\d))" 
											+ "|(chrome\\/([\\d\\w\\.\\-]+))"
											+ "|((?:chromium|crios)\\/([\\d\\w\\.\\-]+))"
											+ "|(version\\/([\\d\\w\\.\\-]+))"
											+ "|(\\/([\\d\\w\\.\\-]+)(?!.*\\/))"
											+ "|(version\\/([\\d\\w\\.\\-]+))"
											 + "|(OPR\\/([\\d\\w\\.\\-]+))"
											 + "|(([\\d\\w\\.\\-]+)\\)\\s*$)"
											 + "|(([\\d\\w\\.\\-]+)\\)?\\s*$)" // retorna o valor da versao na string
											 + "|(amaya\\/([\\d\\w\\.\\-]+))" // Amaya
											 + "|(seamonkey\\/([\\d\\w\\.\\-]+))" // SeaMonkey
											 + "|(omniweb\\/v([\\d\\w\\.\\-]+))" // OmniWeb
											 + "|(flock\\/([\\d\\w\\.\\-]+))" // Flock
											 + "|(epiphany\\/([\\d\\w\\.\\-]+))" // Epiphany
											 + "|(msapphost\\/([\\d\\w\\.\\-]+))"
	;
	private static Pattern versionsPattern=Pattern.compile(versionsPatternStr, Pattern.CASE_INSENSITIVE);
	
	/**
	 * The Mac alternative accepts either a dot or an underscore between the version numbers, as in
	 * "10.9" or "10_9".
	 */
	private static String osPatternStr="(Windows NT \\d+\\.\\d+)|(os x \\d+[\\._]\\d+)";
	private static Pattern osPattern=Pattern.compile(osPatternStr, Pattern.CASE_INSENSITIVE);
	private static String winOsVersionPatternStr="(\\d+\\.\\d+)";
	private static Pattern winOsVersionPattern=Pattern.compile(winOsVersionPatternStr);

	private static String macOsVersionPatternStr="(\\d+[\\._]\\d+)";
	private static Pattern macOsVersionPattern=Pattern.compile(macOsVersionPatternStr);

	/**
	 * Keyed by the first "digits.digits" found inside the "Windows NT n.n" match: "Windows NT 6.1"
	 * gives "6.1" and so "Windows 7".
	 */
	private static Map<String, String> winVersions=new HashMap<String, String>();
	static{
		winVersions.put("6.0", "Windows Vista");
		winVersions.put("6.1", "Windows 7");
		winVersions.put("6.2", "Windows 8");
		winVersions.put("6.3", "Windows 8.1");
		winVersions.put("10.0", "Windows 10");
		winVersions.put("5.0", "Windows 2003");
		winVersions.put("5.1", "Windows XP");
		winVersions.put("5.2", "Windows 2000");
	}
	
	private static Map<String, String> macVersions=new HashMap<String, String>();
	static{
		// Keys keep the "._" form; the separator matched by macOsVersionPattern is rewritten to it before lookup.
		macVersions.put("10._0", "OS X Cheetah");
		macVersions.put("10._1", "OS X Puma");
		macVersions.put("10._2", "OS X Jaguar");
		macVersions.put("10._3", "OS X Panther");
		macVersions.put("10._4", "OS X Tiger");
		macVersions.put("10._5", "OS X Leopard");
		macVersions.put("10._6", "OS X Snow Leopard");
		macVersions.put("10._7", "OS X Lion");
		macVersions.put("10._8", "OS X Mountain Lion");
		macVersions.put("10._9", "OS X Mavericks");
		macVersions.put("10._10", "OS X Yosemite");
		macVersions.put("10._11", "OS X El Capitan");
	}
	
	/**
	 * As with the other patterns, the leftmost token wins, so a string holding "Linux; Android 10"
	 * yields Linux.
	 */
	private static String platformPatternStr="(?:windows nt)|(?:windows phone)|(?:macintosh)|(?:linux)|(?:wii)|(?:playstation)"+
			 "|(?:ipad)|(?:ipod)|(?:iphone)|(?:android)|(?:blackberry)|(?:samsung)|(?:curl)";
	private static Pattern platformPattern=Pattern.compile(platformPatternStr, Pattern.CASE_INSENSITIVE);
	
	private static Map<String, String> platformNames=new HashMap<String, String>();
	static{
		platformNames.put("windows nt", "Microsoft Windows");
		platformNames.put("windows phone", "Microsoft Windows Phone");
		platformNames.put("macintosh", "Apple Mac");
		platformNames.put("linux", "Linux");
		platformNames.put("wii", "Wii");
		platformNames.put("playstation", "Playstation");
		platformNames.put("ipad", "iPad");
		platformNames.put("ipod", "iPod");
		platformNames.put("iphone", "iPhone");
		platformNames.put("android", "Android");
		platformNames.put("blackberry", "Blackberry");
		platformNames.put("samsung", "Samsung");
		platformNames.put("curl", "Curl");
	}
	
	/**
	 * Maps each input string to its finished label. It belongs to the instance, so formats with
	 * different options keep separate caches.
	 */
	private Map<String, String> cachedResults=new HashMap<String, String>(200);
	private final int cachedResultsMaxSize=200;
	private int options=0;
	/**
	 * Distinct single bits, so options can hold any combination; format tests each one with a
	 * bitwise AND.
	 */
	private final int BROWSER=1;
	private final int VERSION=2;
	private final int OS=4;
	private final int PLATFORM=8;
	
	public UserAgentFormat(){
		super();
	}
	public UserAgentFormat(String format){
		super(format);
	}

	
	/**
	 * Each recognised argument ("browser", "version", "os", "platform", compared case-sensitively)
	 * ORs in its bit, while other arguments are ignored and repeats are harmless. When format is
	 * null no bit is set, and format then builds an empty label for every non-null input.
	 */
	@Override
	public void init() throws Exception {
		parseArgs();
		
		if(format!=null){
			String[] types=getArgs();
			for(int i=0;i<getArgsCount();i++){
				if(types[i].equals("browser")){
					options|=BROWSER;
				}
				else if(types[i].equals("version")){
					options|=VERSION;
				}
				else if(types[i].equals("os")){
					options|=OS;
				}
				else if(types[i].equals("platform")){
					options|=PLATFORM;
				}
			}
			
			// Arguments were given but none was recognised, so the label falls back to the browser
			// name alone.
			if(options==0){
				options=BROWSER;
			}

		}
	}

	/**
	 * Expects data to be a String, since any other non-null type fails the casts with
	 * ClassCastException. Null data returns "Undefined" without touching the cache.
	 */
	@Override
	public Object format(Object data, SearchDataModelEvent event) {
		String retVal="Undefined";
		// The assignment inside the condition both probes the cache and captures the hit, so a
		// cached label, even an empty one, is returned directly.
		if(data == null || (retVal=cachedResults.get((String)data))!=null){
			return retVal;
		}
		// From here retVal collects the parts, and each later part adds a space only when
		// something precedes it, so the label never starts with a space.
		retVal="";
		if((options&BROWSER)>0){
			Matcher m=browsersPattern.matcher((String)data);
			if(m.find()){
				retVal+=browserNames.get(m.group(0).toLowerCase());
			}
		}
		if((options&VERSION)>0){
			Matcher m=versionsPattern.matcher((String)data);
			if(m.find() && m.group(0)!=null){
				if(retVal.length()>0)
					retVal+=" ";
				// For group 4 (firefox) the whole "Firefox/89.0" match is kept, and for group 16
				// only the text after the final slash. Any other alternative keeps its whole
				// match, such as "MSIE 10.0" or "Chrome/90.0". With the browser bit also set, a
				// Firefox string gives "Firefox Firefox/89.0".
				if(m.group(4)!=null){
					retVal+=m.group(0);
				}
				else if(m.group(3)!=null){
					retVal+=m.group(3);
				}
				else if(m.group(16)!=null){
					retVal+=m.group(16);
				}
				else{
					retVal+=m.group(0);
				}
			}
		}
		
		if((options&OS)>0){
			Matcher m=osPattern.matcher((String)data);
			if(m.find() && m.group(0)!=null){
				if(retVal.length()>0)
					retVal+=" ";		
				String os=m.group(0);
				// The version digits are pulled again from the matched "Windows NT" or "OS X"
				// text, not from the whole string.
				if(m.group(0).toLowerCase().contains("windows")){
					m=winOsVersionPattern.matcher(os);
					if(m.find()){
						retVal+=winVersions.get(m.group(0));
					}
				}
				else if(m.group(0).toLowerCase().contains("os x")){
					m=macOsVersionPattern.matcher(os);
					if(m.find()){
						// Both "10_9" and "10.9" become "10._9", giving "OS X Mavericks"; "10_10"
						// becomes "10._10", giving Yosemite.
						retVal+=macVersions.get(m.group(0).replaceAll("[\\._]", "._"));
					}
					else{
						retVal+=macVersions.get("OS X");
					}
				}
				else{
					retVal+=os;
				}
			}
		}
		
		if((options&PLATFORM)>0){
			Matcher m=platformPattern.matcher((String)data);
			if(m.find() && m.group(0)!=null){
				if(retVal.length()>0)
					retVal+=" ";
				retVal+=platformNames.get(m.group(0).toLowerCase());
			}
		}

		// Nothing is ever evicted. New entries are added only while the map holds 200 or fewer, so
		// it stops at 201, and later unseen strings are recomputed on every call.
		if(cachedResults.size()<=cachedResultsMaxSize){
			cachedResults.put((String)data, retVal);
		}
		
		return retVal;
	}

}

/*
 * Gathers ftype names from three places into a Set<Ftype>: prefixed column names in the log column
 * cache, script files under the pattern wizard system folder, and a JSON list under the
 * administration resources. getFtypeListFromCache builds a new set, while the file and JSON
 * readers add into the set they are passed, so callers chain them on one set. File and JSON read
 * errors are printed and leave the set with whatever was already added.
 */
package zalmerio.middleware.bl.manager.administration.ftypes;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.middleware.bl.manager.administration.ftypes.pojo.Ftype;

public class FtypesHelper {

	/**
	 * Marker searched for in script lines; the name starts right after it.
	 */
	static String ftypeSeperator = "ftype=";
	
	public Set<Ftype> getFtypeListFromCache(){
		Set<Ftype> result = new HashSet<>();
		
		HashMap<String, HashSet<String>> mapOfLogIdsToColumnNames = LogColumnNamesCache.getIntsance().getLogIdsToColumnNames();
		
		for (HashSet<String> set : mapOfLogIdsToColumnNames.values()) {
			for(String name : set) {
				if(name.startsWith(LogColumnNamesCache.ftypePrefix)) {
					Ftype ftype = new Ftype();
					// Strips the prefix of the column name.
					ftype.setName(name.substring(LogColumnNamesCache.ftypePrefix.length()));
					result.add(ftype);
				}
			}
		}
		
		return result;
		
		}

	/**
	 * Adds every ftype found in the folder's files to result and returns that same set; if the
	 * folder does not exist, result comes back unchanged.
	 */
	public Set<Ftype> getFtypeListFromFiles(Set<Ftype> result) {
		File folder = new File(Configuration.ZALMERIO_ROOT_PATH+"conf/ext/scripts/patternWizard/system"); 
		
		if(folder.exists()){
			File [] files = folder.listFiles();
			
			for (File file : files) {
					Set<Ftype> ftypes = getFtypesFromFile(file);
					if(ftypes != null && ftypes.size()>0){
						result.addAll(ftypes);
					}
			}
		}
		
		return result;
	}

	// Collects each name following "ftype=" up to the nearest ';', '}' or ','
	private Set<Ftype> getFtypesFromFile(File file) {
		Set<Ftype> result = new HashSet<Ftype>();
		
		String fileName = file.getAbsolutePath();
		BufferedReader br = null;
		FileReader fr = null;
		try {
			fr = new FileReader(file.getAbsolutePath());
			br = new BufferedReader(fr);

			String sCurrentLine;
			
			while ((sCurrentLine = br.readLine()) != null) {
				
				int index = sCurrentLine.indexOf(ftypeSeperator);
				
				// Each pass cuts the line to just after the marker, so a line such as
				// "ftype=a;ftype=b}" yields a, then b.
				while(sCurrentLine.length() > 1 && index > -1){
					sCurrentLine = sCurrentLine.substring(index+ftypeSeperator.length(), sCurrentLine.length());
					int indexSeperator1 = sCurrentLine.indexOf(";");
					int indexSeperator2 = sCurrentLine.indexOf("}");
					int indexSeperator3 = sCurrentLine.indexOf(",");

					int [] indexes = new int[3];
					indexes[0] = indexSeperator1;
					indexes[1] = indexSeperator2;
					indexes[2] = indexSeperator3;
					// Sorting puts any -1 (not found) first, so the loop below picks the smallest
					// real position; for "apache,x}" the sorted array is [-1,6,8] and min is 6.
					Arrays.sort(indexes);
					
					int min = -1;
					for (int i = 0; i < indexes.length; i++) {
						if(indexes[i] > -1){
							min = indexes[i];
							break;
						}
					}
					
					// When none of the three separators follows, min stays -1, substring throws,
					// and the catch below stops reading this file; names found earlier are kept.
					String name = sCurrentLine.substring(0, min);
					Ftype ftype = new Ftype();
					ftype.setName(name);
					result.add(ftype);
					
					index = sCurrentLine.indexOf(ftypeSeperator);
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			
			System.out.println("unable to finish export for ftypes for file : "+fileName);
		} finally {
			try {
				if (br != null)
					br.close();

				if (fr != null)
					fr.close();
			} catch (Exception ex) {

			}

		}
		return result;
	}

	/**
	 * Adds the ftypes listed in the JSON file to result; a missing file leaves result unchanged,
	 * and a parse or read error is printed.
	 */
	public void getFtypeListFromJSON(Set<Ftype> result) {
		String jsonFile = Configuration.ZALMERIO_ROOT_PATH+"conf/resources/administration/ftypeList.json";

		
		ObjectMapper mapper = new ObjectMapper();
		
		TypeReference<Set<Ftype>> actionResRef = new TypeReference<Set<Ftype>>(){}; 
		File file = new File(jsonFile);
		if(file.exists()){
			try {
				Set<Ftype> list = mapper.readValue(file,actionResRef);
				result.addAll(list);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		
	}
}

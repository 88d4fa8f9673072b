/*
 * Maps a list of file locations, each a full path with an optional rotation policy, to and from
 * the builder's name expressions, which split a path into a directory and a file-name pattern.
 * updateBuilder converts each location, drops those with empty paths, and replaces the builder's
 * list. updateFromBuilder joins directory and pattern back into paths. A location's rotation
 * policy overrides the builder's file behavior for that one expression.
 */
package zalmerio.middleware.bl.manager.addata.logparams.simple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.manager.addata.logic.AddLogParamsHelper;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;
import zalmerio.middleware.bl.manager.addata.pojo.FileLocation;
import zalmerio.middleware.bl.manager.addata.pojo.enums.FileLogRotationPolicy;

public class AddFileLogParams implements LogParamsSection, Serializable{
	private static final long serialVersionUID = 2009079516558640380L;
	
	protected List<FileLocation> filesLocations = new ArrayList<>();

	@Override
	public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		// A null list leaves the builder's expressions unchanged; an empty list clears them.
		if(getFilesLocations() != null) {
			ArrayList<NameExpression> list = new ArrayList<>();
			NameExpression nexp;
			for(FileLocation location: getFilesLocations()) {
				nexp = convertFileLocation(location, builder);
				if(nexp != null) {
					list.add(nexp);
				}
			}
			builder.setNameExprList(list);
		}
	}

	@Override
	public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		ArrayList<NameExpression> list = builder.getNameExprList();
		if(list != null) {
			ArrayList<FileLocation> locations = new ArrayList<>();
			FileLocation location;
			for(NameExpression nexp: list) {
				location = convertFileLocation(nexp);
				if(location != null) {
					locations.add(location);
				}
			}
			setFilesLocations(locations);
		}
	}
	
	protected NameExpression convertFileLocation(FileLocation location, SimpleLogBrowserBuilder builder) {
		if(location == null || location.getPath() == null || location.getPath().length() == 0) {
			return null;
		}
		
		NameExpression nexp = new NameExpression();
		String path = location.getPath();
		updateNameExpression(nexp, path);
		
		// The builder's file behavior is the fallback whenever the location gives no policy or the
		// helper returns a negative value. In that case the display value stays -1.
		int dynmicState = builder.getFileBehavior();
		int dynamicToDisplay = -1;
		FileLogRotationPolicy rotationPolicy = location.getRotationPolicy();
		if(rotationPolicy != null) {
			dynamicToDisplay = AddLogParamsHelper.convertFileBehavior(rotationPolicy);
		}
		
		nexp.setLogDynamicType(dynamicToDisplay < 0 ? dynmicState : dynamicToDisplay);
		nexp.setLogDynamicTypeToDisplay(dynamicToDisplay);
		
		return nexp;
	}
	
	/**
	 * Finds the directory end as the last '/' or '\' that is not inside a {...} parameter, a
	 * sourcePattern parameter or a '?' suffix. Everything after it becomes the name pattern, and
	 * an empty or null path leaves nexp untouched.
	 */
	protected void updateNameExpression(NameExpression nexp, String locationFullPath) {
		if(locationFullPath == null || locationFullPath.length() <= 0) {
			return;
		}
		String tmpDir = locationFullPath;
		int index = tmpDir.indexOf("sourcePattern");
		String sourcePattern = null;
		if(index >= 0) {
			int endIndex = tmpDir.indexOf("}", index);
			// Steps past '}' characters escaped with a backslash, so the parameter ends at the
			// first unescaped '}'.
			for(;endIndex > 0 && tmpDir.charAt(endIndex - 1) == '\\'; 
					endIndex = tmpDir.indexOf("}", endIndex + 1));
			if(endIndex > index) {
				sourcePattern = tmpDir.substring(index, endIndex);
				// The parameter text, which excludes its closing '}', is swapped for a placeholder
				// so separators inside it are not taken as the directory end. It is restored in
				// dir afterwards.
				tmpDir = ZalmerioUtil.replaceAll(tmpDir, sourcePattern, "SOURCE_PATTERN");
			}
		}
		
		// Text after the last '?' is ignored when locating the directory but stays in the pattern,
		// which is cut from the unmodified path; a '?' at position 0 is not cut.
		index = tmpDir.lastIndexOf("?");
		if(index > 0) {//patternized
			tmpDir = tmpDir.substring(0, index);
		} 
		index = tmpDir.lastIndexOf("/");
		int index2 = tmpDir.lastIndexOf("\\");
		// Takes whichever separator comes last; with neither, index stays -1 and the directory is
		// empty.
		if(index < 0 || index < index2) {
			index = index2;//remember index
		}
		// Walks back over brace parameters that span a separator. For "/var/{x/y}.log" the last
		// '/' is inside the braces, so the text is cut at '{' and the directory becomes "/var/".
		// With "/var/log/app-{date}.log" the '{' follows the separator, so the loop stops and the
		// directory is "/var/log/".
		for(int indexCb = tmpDir.indexOf("}", index);
				indexCb != -1; 
				indexCb = tmpDir.lastIndexOf("}", index) ) {//remember index
			tmpDir = tmpDir.substring(0, indexCb);
			int indexOb = tmpDir.lastIndexOf("{");
			if(indexOb >= index) {//chars { } are not parametrized => break
				break;
			} else {
				tmpDir = tmpDir.substring(0, indexOb);
				index = tmpDir.lastIndexOf("/");
				index2 = tmpDir.lastIndexOf("\\");
				if(index < 0 || index < index2) {
					index = index2;//remember index
				}
			}
		}
		String dir = tmpDir.substring(0, index + 1);
		if(sourcePattern != null) {
			dir = ZalmerioUtil.replaceAll(dir, "SOURCE_PATTERN", sourcePattern);
		}
		// The pattern is the original path after the first dir.length() characters, so it keeps
		// any '?' suffix and brace parameters.
		String pattern = locationFullPath.substring(dir.length(), locationFullPath.length());
		nexp.setDirectory(dir);
		nexp.setZalmerioNamePatternsStr(pattern);
	}
	
	protected FileLocation convertFileLocation(NameExpression nexp) {
		if(nexp == null) {
			return null;
		}
		
		FileLocation location = new FileLocation();
		String dir = nexp.getDirectory();
		if(dir == null) {
			dir = "";
		}
		String filePattern = nexp.getZalmerioNamePatternsStr();
		// Adds a backslash when the directory holds one after position 0, otherwise '/'. So
		// "C:\logs" becomes "C:\logs\" and "/var/log" becomes "/var/log/".
		if(dir.length() > 0) {//make sure the directory ends with a separator
			if(!dir.endsWith("/") && !dir.endsWith("\\")) {
				if(dir.indexOf("\\") > 0) {
					dir = dir + "\\";
				} else {
					dir = dir + "/";
				}
			}
		}
		if(filePattern == null) {
			filePattern = "";
		}
		String path = dir + filePattern;
		location.setPath(path);
		location.setRotationPolicy(AddLogParamsHelper.convertFileBehavior(nexp.getLogDynamicTypeToDisplay()));
		return location;
	}

	public List<FileLocation> getFilesLocations() {
		return filesLocations;
	}

	public void setFilesLocations(List<FileLocation> filesLocations) {
		this.filesLocations = filesLocations;
	}
	
}

/*
 * Reads the JBoss version on Windows from the readme file under a path by matching the signature's
 * version regexp against the file's text. It falls back to the superclass lookup when the readme
 * yields nothing.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.jboss;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.wizards.common.signatures.helpers.WindowsSignatureHelper;

public class JBossWindowsSignatureHelper extends WindowsSignatureHelper{
	protected static final Logger log=Logger.getLogger(JBossWindowsSignatureHelper.class);
	
	private JBossWindowsSignature jBossWindowsSignature;
	
	public JBossWindowsSignatureHelper(JBossWindowsSignature jBossWindowsSignature){
		super(jBossWindowsSignature);
		this.jBossWindowsSignature=jBossWindowsSignature;
	}

	protected String getVersionFromPath(String path) {
		String version=null;
		// With the readme option off, the result is null and the superclass is never consulted;
		// with it on, a version that isVersionSupported rejects is also turned into null.
		if(isUseReadmeFile()){
			version=getVersionFromReadmeFile(path);
			if(version==null)
				version=super.getVersionFromPath(path);
			if(!isVersionSupported(version))
				version=null;
		}
		return version;
	}

	protected String getVersionFromReadmeFile(String path) {
		BufferedReader reader = null;
		StringBuffer buffer=null;
		String version=null;
		// The path is joined with File.separator, and a missing file returns null before any read.
		// Read errors are logged and also give null, and lines are joined without breaks before
		// matching.
		String filePath=path+File.separator+jBossWindowsSignature.getReadmeFileName();
		String currentLine=null;
		if(new File(filePath).exists()){
			try{
				reader = new BufferedReader (new InputStreamReader (new FileInputStream(filePath)));
				buffer=new StringBuffer();
				while ((currentLine = reader.readLine()) != null) 
					buffer.append(currentLine);
				version=getRegexpValue(buffer.toString(),jBossWindowsSignature.getVersionRegexp(),false);
			}catch(Exception e){
				log.error("Failed to read readme file from path "+filePath,e);
			}finally{
				try{if(reader!=null)reader.close();}catch(Exception e){}
			}
		}else return null;
		return version;
	}
}

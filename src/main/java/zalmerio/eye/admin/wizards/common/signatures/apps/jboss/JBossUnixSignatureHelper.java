/*
 * Finds the JBoss version on Unix by reading the configured readme file under the install path and
 * applying the signature's version regexp to its text. When the readme option is off, the file is
 * absent or nothing matches, it falls back to the wizard metadata version. The local variant reads
 * through the local file system, while the network variant fetches the bytes through the
 * TelShManager media and parses them from memory.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.jboss;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;
import zalmerio.eye.media.telsh.TelShManager;

public class JBossUnixSignatureHelper extends UnixSignatureHelper {
	protected static final Logger log=Logger.getLogger(JBossWindowsSignatureHelper.class);
	
	private JBossUnixSignature jBossUnixSignature;
	
	public JBossUnixSignatureHelper(JBossUnixSignature jBossUnixSignature){
		super(jBossUnixSignature);
		this.jBossUnixSignature=jBossUnixSignature;
	}

	protected String getLocalVersionFromPath(String path) {
		String version=null;
		// The path is joined with "/", so "/opt/jboss" and "readme.txt" give
		// "/opt/jboss/readme.txt".
		String filePath=path+"/"+jBossUnixSignature.getReadmeFileName();
		if(isUseReadmeFile()){
			File file=new File(filePath);
			if(file.exists()){
				try{
					version=getLocalVersionFromReadmeFile(filePath);
				}catch(Exception e){
					log.error("Failed to read readme file from path "+filePath,e);
				}
			}
		}
		if(version==null){
			version=getVersionFromMetadata(jBossUnixSignature.getWizardInfo());
		}
		return version;
	}

    protected String getNetworkVersionFromPath(String path) {
        String version=null;
        String filePath=path+"/"+jBossUnixSignature.getReadmeFileName();
        if(isUseReadmeFile()){
            File file=new File(filePath);
            // The media field is cast to TelShManager, so this lookup depends on that media type;
            // a null byte array skips straight to the metadata fallback.
            byte[] bytes = readFile(file,(TelShManager)media);
            if(bytes!=null){
                try{
                    version=getNetworkVersionFromReadmeFile(new ByteArrayInputStream(bytes));
                }catch(Exception e){
                    log.error("Failed to read readme file from path "+filePath,e);
                }
            }
        }
        if(version==null){
            version=getVersionFromMetadata(jBossUnixSignature.getWizardInfo());
        }
        return version;
    }
    
	protected String getLocalVersionFromReadmeFile(String filePath) throws Exception{
		BufferedReader reader = null;
		StringBuffer buffer=null;
		String version=null;
		String currentLine=null;
		try{
			reader = new BufferedReader (new InputStreamReader (new FileInputStream(filePath)));
			buffer=new StringBuffer();
			// readLine drops line breaks, so lines are joined with nothing between them and the
			// regexp runs over that joined text; for example, "JBoss" and "4.0.5" become
			// "JBoss4.0.5".
			while ((currentLine = reader.readLine()) != null) 
				buffer.append(currentLine);
			version=getRegexpValue(buffer.toString(),jBossUnixSignature.getVersionRegexp(),false);
		}catch(Exception e){
			throw e;
		}finally{
			try{if(reader!=null)reader.close();}catch(Exception e){}
		}
		return version;
	}

    protected String getNetworkVersionFromReadmeFile(ByteArrayInputStream bytes) throws Exception{
        BufferedReader reader = null;
        StringBuffer buffer=null;
        String version=null;
        String currentLine=null;
        
        reader = new BufferedReader (new InputStreamReader (bytes));
        buffer=new StringBuffer();
        // Lines are joined the same way as in the local reader; the in-memory stream holds no file
        // handle, so nothing here closes it.
        while ((currentLine = reader.readLine()) != null) 
            buffer.append(currentLine);
        version=getRegexpValue(buffer.toString(),jBossUnixSignature.getVersionRegexp(),false);
        return version;
    }
    
	
	protected String getVersionFromMetadata(WizardInfo wizardInfo){
		String version=null;
		// Returns null when either the wizard info or its metadata is missing.
		if(wizardInfo!=null && wizardInfo.getMetaData()!=null){
			version=wizardInfo.getMetaData().getVersion();
		}else return null;
		return version;
	}
}

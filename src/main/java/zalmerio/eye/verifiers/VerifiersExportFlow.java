/*
 * Packages the configuration files of selected verifiers into an archive. execute first expands
 * the selected ids with every descendant of each MultiVerifier, then checks that each distinct id
 * names an existing XML file inside the verifiers configuration directory and adds that file to
 * the archive. It returns the archive file. setIds supplies the selection and must be called
 * before execute.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.site.UserContext;

public class VerifiersExportFlow extends ExportFlow {
	
	private static final long serialVersionUID = -1441028459812470783L;

	//users checked ids
	private String[] ids;
	
	private UserContext userContext;
	
	@Override
	public File execute() throws Exception{
		//add MultiVerifier children to ids
		updateChildIds();

		if(ids != null){
			HashSet<String> idsSet = new HashSet<String>();
			for(String id : ids){
				// Duplicates are only logged, because the set keeps each id once, so each file is
				// added a single time.
				if(idsSet.add(id) == false)
					log.error("Export monitors duplicate id: " + id);
			}
			
			File verifiersDir = new File(VerifierManager.VERIFIERS_CONF_DIR);
			if(!verifiersDir.exists())
				throw new IllegalStateException("Verifiers configuration directory doesn't exist");
			
			// An explicit targetFile takes precedence; otherwise an existing service is reused, or
			// a new archive is made in the site temp directory under the name from
			// getExportFileName.
			if(targetFile != null)
				service = new ArchiveService(targetFile);
			if(service == null)
				service = new ArchiveService(ArchiveService.getTempSiteRootDir(), getExportFileName(ids));
			service.createArchive();
			
			for(String id : idsSet){
				if(id != null && id.trim().length() != 0 ){
					File verifierFile = new File(verifiersDir, id + ".xml");
					// Comparing canonical paths rejects ids such as "../other" that resolve
					// outside the verifiers directory.
					if(!isInsideDir(verifiersDir, verifierFile) || !verifierFile.exists())
						throw new IllegalStateException("Selected monitor doesn't exist - " + id);
					File tempFile = new File(ArchiveService.getTempSiteRootDir());
					if(!tempFile.exists())
						throw new FileNotFoundException("Site Temp direcotry is not exists - " + tempFile.getAbsolutePath());
	
					String verifierFileName = verifierFile.getName();
					try{
						service.addFileToArchive(verifierFile, verifierFileName, verifierFile.getPath());
					}catch(Exception e){
						System.out.println(verifierFileName);
						throw e;
					}
				}else{
					// A null or blank id among the selection aborts the whole export.
					throw new IllegalStateException("No monitor was selected for export");
				}
			}
		}
		if(service != null)
			service.closeArchive();
		return service.getArchiveFile();
	}
	
	/**
	 * For one id "a/b" the name is "b"; for several ids it is "monitors_" followed by the current
	 * time in milliseconds.
	 */
	private String getExportFileName(String[] ids){
		if(ids != null && ids.length == 1 && ids[0] != null){
			return new File(ids[0]).getName();
		}else{
			return "monitors_" + System.currentTimeMillis();
		}
	}
	
	private boolean isInsideDir(File dir, File file) throws IOException {
		// The trailing separator stops a sibling such as "verifiers2" from matching the prefix
		// "verifiers".
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	private void updateChildIds() {
		if (ids != null) {
			List<String> result = new ArrayList<String>();
			// The list starts with the original ids, so ids that no verifier matches are still
			// exported and fail later in execute.
			result.addAll(Arrays.asList(ids));
			for (String id : ids) {
				Verifier verifier = VerifierManager.getInstance().getVerfierFromId(id);
				if ( verifier instanceof MultiVerifier ){
					getMultiVerifierChilds((MultiVerifier) verifier, result);
				}else{
					if( verifier != null && !result.contains( verifier.getId() ) )
						result.add(verifier.getId());
				}
			}
			
			// The expanded list replaces the field, so getIds returns it after execute.
			ids = result.toArray(new String[ result.size() ]);
		}
	}
	
	private void getMultiVerifierChilds(MultiVerifier multiVerifier, List<String> ids){
		if(multiVerifier == null)
			return;
		
		// The MultiVerifier's own id is kept, and nested MultiVerifiers are expanded depth first
		// by recursion.
		if(!ids.contains(multiVerifier.getId()))
			ids.add(multiVerifier.getId());
		String[] childVerifiers = multiVerifier.getVerifiersIds();
		if (childVerifiers != null){
			for (String childId : childVerifiers){
				Verifier verifier = VerifierManager.getInstance().getVerfierFromId(childId);
				if ( verifier != null ){
					if(verifier instanceof MultiVerifier){
						getMultiVerifierChilds((MultiVerifier)verifier, ids);
					}else if(!ids.contains(verifier.getId())){
						ids.add(verifier.getId());
					}
				}else{
					log.error("Export - can't get verifier by ID: " + childId);
				}
			}
		}
	}
	
	public String[] getIds() {
		return ids;
	}

	public void setIds(String[] ids) {
		this.ids = ids;
	}
	
}

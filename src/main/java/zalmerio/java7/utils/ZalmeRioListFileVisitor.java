package zalmerio.java7.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Visitor for Files.walkFileTree that gathers the entries it is shown as ZalmeRioJava7FileWrapper
 * objects, optionally passing each through a FileFilter. Names are tracked in a set so an entry
 * name is returned once, and "." and ".." are skipped.
 */
public class ZalmeRioListFileVisitor extends SimpleFileVisitor<Path> {

	protected List<File > files = new ArrayList<File>();
	protected HashSet<String> set = new HashSet<String>();

	protected FileFilter fileFilter = null;
	
	
	public ZalmeRioListFileVisitor(){
		
	}

	public ZalmeRioListFileVisitor(FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}
	
	
	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
			throws IOException {
		
		String name = file.getFileName().toString();
		if (! name.equalsIgnoreCase(".") && ! name.equalsIgnoreCase("..") && ! set.contains(name)){
			
			ZalmeRioJava7FileWrapper fileWrapper = new ZalmeRioJava7FileWrapper(file, attrs); 
			
			if (fileFilter == null || fileFilter.accept(fileWrapper)){
				files.add( fileWrapper);
				set.add(name);
			}
		}
		
		return FileVisitResult.CONTINUE;
	}
	
	/**
	 * Returns null rather than an empty array when nothing was collected, matching what the
	 * wrapper returns when listing fails.
	 */
	public File[] getFiles(){
		return files.isEmpty()? null : files.toArray(new File[0]);
	}
	

}

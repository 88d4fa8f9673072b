/*
 * File wrapper that can be built either from a file or from values already read, such as a
 * directory walk's attributes, and lists a directory's direct children with NIO. Listing walks
 * only one level deep through ZalmeRioListFileVisitor, which wraps each entry with its attributes.
 */
package zalmerio.java7.utils;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.EnumSet;

import zalmerio.eye.data.util.ZalmeRioFileWrapper;

public class ZalmeRioJava7FileWrapper extends ZalmeRioFileWrapper {


	private static final long serialVersionUID = -3347901101083603917L;

	public ZalmeRioJava7FileWrapper(File file, String prefixDir) {
		super(file, prefixDir, true);
	}

	public ZalmeRioJava7FileWrapper(File file){
		super(file, true);
	}

	/**
	 * Builds an entry from stored values and sets each Init flag alongside its value, marking
	 * directory, file and offline state as already known.
	 */
	public ZalmeRioJava7FileWrapper(String path, String name, long lastModified, long len, boolean offline, boolean isDirectory){
		super(path);
		this.lastModified = lastModified;
		this.name = name;
		this.len = len;
		this.isDirectory = isDirectory;
		this.isFile = !isDirectory;
		this.offline = offline;
		
		isDirectoryInit = true;
		isFileInit = true;
		offlineInit = true;
		
	}

	/**
	 * Takes name, size, type and time from the walk's attributes; a missing modified time becomes
	 * -1, and offline is always true here.
	 */
	public ZalmeRioJava7FileWrapper(Path file, BasicFileAttributes attributes){
		super(file.toAbsolutePath().toString());
	    FileTime time = attributes.lastModifiedTime();
	    this.lastModified = (time == null)? -1L : time.toMillis();
	    this.name = file.getFileName().toString();
	    this.len = attributes.size();
	    this.isDirectory = attributes.isDirectory();
		this.isFile = !isDirectory;
		this.offline = true;
		
		isDirectoryInit = true;
		isFileInit = true;
		offlineInit = true;
		
	}
	
	
	@Override
	public File[] listFiles() {
		try {
			System.currentTimeMillis();

			ZalmeRioListFileVisitor visitor = new ZalmeRioListFileVisitor();
			Files.walkFileTree(this.toPath(), EnumSet.noneOf(FileVisitOption.class), 1, visitor);
			return visitor.getFiles();
		} catch (Exception e) {
		}
		
		return null;
	}

	@Override
	public File[] listFiles(FileFilter filter) {
		try {
			ZalmeRioListFileVisitor visitor = new ZalmeRioListFileVisitor(filter);
			Files.walkFileTree(this.toPath(), EnumSet.of(FileVisitOption.FOLLOW_LINKS), 1, visitor);
			return visitor.getFiles();
		} catch (Exception e) {
		}
		
		return null;
	}
	
	
	
	
}

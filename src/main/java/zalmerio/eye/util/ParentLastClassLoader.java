/*
 * Class loader that defines classes from its own jar URLs before asking the parent, except for
 * class names or package prefixes registered for delegation, which take the standard parent-first
 * path. Classes it defines are cached by name, and a class found in no jar falls back to the
 * parent. Resource lookups use a URLClassPath over the same URLs, and streams handed out by
 * getResourceAsStream are registered in a weak map of closeables.
 */
package zalmerio.eye.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jdk.internal.loader.URLClassPath;

import org.apache.log4j.Logger;

import sun.net.www.protocol.file.FileURLConnection;

public class ParentLastClassLoader extends ClassLoader {
	private static final Logger log = Logger.getLogger(ParentLastClassLoader.class);
	private Hashtable loadedClasses = new Hashtable();
	private final URLClassPath ucp;
	private URL[] urls;
	protected HashSet<String> classesToDelegate = new HashSet<>();
	protected HashSet<String> packagesToDelegate = new HashSet<>();
	
	public ParentLastClassLoader(ClassLoader parent, URL[] urls) {
		super(parent);
		ucp = new URLClassPath(urls, null, null);
		this.urls = urls;
	}
	
	/**
	 * Always fails, so the inherited parent-first lookup used for delegated names finds them only
	 * through the parent or among classes this loader already defined.
	 */
	public Class findClass(String name) throws ClassNotFoundException {
		throw new ClassNotFoundException();
	}

	/**
	 * Searches only this loader's URLs; the inherited getResource asks the parent first and
	 * reaches this method only when the parent finds nothing.
	 */
	public URL findResource(String name) {
		URL url = ucp.findResource(name, true);
		return url != null ? URLClassPath.checkURL(url) : null;
	}
	
	 /**
	  * Weak keys: an entry disappears once nothing else refers to its stream or wrapper.
	  */
	 private WeakHashMap<Closeable, Void> closeables = new WeakHashMap<>();
	  
     public InputStream getResourceAsStream(String name) {
         URL url = getResource(name);
         try {
             if (url == null) {
                 return super.getResourceAsStream(name);
             }
             URLConnection urlc = url.openConnection();
             InputStream is = urlc.getInputStream();
             // Jar-backed streams register a wrapper around their JarFile, while plain file
             // streams register the stream itself.
             if (urlc instanceof JarURLConnection juc) {
                 JarFile jar = juc.getJarFile();

                 JarCloseable jarCloseable = new JarCloseable(jar);
                 synchronized (closeables) {
                     if (!closeables.containsKey(jar)) {
                         closeables.put(jarCloseable, null);
                     }
                 }
             } else if (urlc instanceof FileURLConnection) {
                 synchronized (closeables) {
                     closeables.put(is, null);
                 }
             }
             return is;
         } catch (IOException e) {
             return null;
         }
     }

     protected static class JarCloseable implements Closeable {
         JarFile jar;

         public JarCloseable(JarFile jar) {
             this.jar = jar;
         }

         @Override
         public void close() throws IOException {
             if (jar instanceof Closeable) {
            	 jar.close();
             }
         }
     }	
	
	
		 
		 /**
		  * Delegated names load parent-first; all others are read from the jars in URL order, and
		  * any ClassNotFoundException, including no jar holding the class, falls back to the
		  * parent.
		  */
		 public synchronized Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
			 if (classesToDelegate.contains(className)) { //delegated classes are loaded by the parent first
				 return super.loadClass(className, resolve); //default behaviour
			 } else if (shouldDelegatePackage(className)) {
				 return super.loadClass(className, resolve); //default behaviour
			 }
			 
			 
			 try {
			  Class result = null;
			  
			  // check in cache
			  result = (Class) loadedClasses.get(className);
			
			  if (result != null) {
					return result;
			  }
			  	  
			  for(URL url : urls) {
				  // The URL's file part is used directly as a filesystem path.
				  String jarFile = unescapeURLChars(url.getFile());
				  
				  JarFile jar = null;
				  try {
					  jar = new JarFile(jarFile);
					  // A jar without the entry fails inside this try and the next jar is tried;
					  // every opened jar is closed in the finally block.
					  JarEntry entry = jar.getJarEntry(className.replace(".", "/") + ".class");
					  
					  InputStream is = jar.getInputStream(entry);
					  
					  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			
				  int nextValue = is.read();
				  while (-1 != nextValue) {
					  byteStream.write(nextValue);
					  nextValue = is.read();
				  }
			
					 byte[] classByte = byteStream.toByteArray();
					 // Once a class has been defined, later jars are not read, so the first
					 // jar wins.
					 result = defineClass(className, classByte, 0, classByte.length,  null);
			
					 // Cached so a later call returns the same Class instead of defining the name
					 // again.
					 loadedClasses.put(className, result);
					 break;
				} catch (Exception e) {
				} finally {
					if(jar != null) {
						try {
							jar.close();
						} catch (IOException e) {
							log.error("Failed to close jar " + jar.getName(), e);
						}
					}
				}
					  
			  }
			  
			  result = (Class) loadedClasses.get(className);
			  if(result == null) {
				  throw new ClassNotFoundException("Not found "+ className);
			  }
			  return result;			  
			} catch (ClassNotFoundException e) { //if failed to load the class from the jars
				if(getParent() != null) {
					// The parent's loadClass is used when there is one; otherwise the inherited
					// parent-first lookup runs.
					return getParent().loadClass(className);
				} else {
					return super.loadClass(className, resolve); //default behavior
				}
				
			}
			
		}
	  
		  /**
		   * Plain prefix match on the class name, so an entry "com.x" also matches "com.xyz.A".
		   */
		  protected boolean shouldDelegatePackage(String className) {
				if(packagesToDelegate != null) {
					Iterator<String> it = packagesToDelegate.iterator();
					while(it.hasNext()) {
						String pckg = it.next();
						if(className.startsWith(pckg)) {
							return true;
						}
					}
				}
				return false;
			}

			public String unescapeURLChars(String url) {
	    	  //no characters are unescaped, the path is returned as is
	    	  return url;
			}
			
			
			public void addClassToDelegate(String name) {
				this.classesToDelegate.add(name);
			}
			
			public void addPackageToDelegate(String name) {
				this.packagesToDelegate.add(name);
			}

			public HashSet<String> getClassesToDelegate() {
				return classesToDelegate;
			}

			/**
			 * Stores the caller's set itself, so later changes to it change delegation.
			 */
			public void setClassesToDelegate(HashSet<String> classesToDelegate) {
				this.classesToDelegate = classesToDelegate;
			}
			
		
}

/*
 * Names an entry inside a tar on a media source, where the path reads archive path, "?", entry
 * path.
 */
package zalmerio.eye.data.log.external;

public class MediaInnerTarFile extends MediaFile {
	static final long	serialVersionUID	= -1198458886875215040L;

	public MediaInnerTarFile(String path) {
		super(path);
	}
	public MediaInnerTarFile(String parent, String child) {
		super(parent, child);
	}

	/**
	 * E.g. "/d/x.tar?inner/a.log" gives "x.tar?inner/a.log"; a path without "?" is returned whole.
	 */
	public String getName() {
		String name = getPath();

		
		int index = name.indexOf("?");
		if (index > -1) {
			name = name.substring(0, index + 1);
			
			index = name.lastIndexOf("/");
			if (index > -1) {
				name = name.substring(index + 1);
				
				name += getInnerFileName();
			}
		}

		return name;
	}
	
	public String getInnerFileName() {
		String name = getPath();

		
		int index = name.indexOf("?");
		if (index > -1) {
			name = name.substring(index + 1);
			return name;
		}
		
		return "";
	}
	 

}

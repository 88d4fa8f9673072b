/*
 * Extends a simple time/ref pair with a source name. The two-argument constructor stores the
 * source and then copies time and ref from the given simple ref through updateFromSimpleRef.
 */
package zalmerio.eye.shredder.impl.handler.common;

import java.io.Serializable;

/**
 * Time/DataRef/Source object
 */
public class ShredderSourceDataRef extends ShredderSimpleDataRef implements Serializable {
	
	private static final long serialVersionUID = 7887126382462312789L;
	protected String source;

	public ShredderSourceDataRef() {
	}
	
	public ShredderSourceDataRef( String source, ShredderSimpleDataRef ref ) {
		this.source = source;
		updateFromSimpleRef( ref );
	}

	/**
	 * Get source name
	 * @return Source name
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Set source name
	 *
	 * @param source Source name
	 */
	public void setSource(String source) {
		this.source = source;
	}
	
	/**
	 * Copies only time and ref through the inherited setters and leaves source unchanged; a null
	 * ref throws NullPointerException.
	 */
	public void updateFromSimpleRef( ShredderSimpleDataRef ref ) {
		setTime( ref.getTime() );
		setRef( ref.getRef() );
	}

}

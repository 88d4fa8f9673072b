/*
 * Holds a nested binary XML value. init builds a RootNode over this value's span of the chunk,
 * then initializes and parses it, and getXml renders that tree to text.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.DataInformation;
import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;
import zalmerio.eye.data.util.evt.nodes.RootNode;

public class BinXMLType extends VarientType {
	
	/** pointer **/
	protected long pointer = 0;
	
	/** Root Node **/
	protected RootNode root = null;

	/** Constructor **/
	public BinXMLType() {
		super();
	}

	/** Constructor **/
	public BinXMLType(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	/** Constructor **/
	public BinXMLType(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	/**
	 * Method to initialize
	 */
	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		// The node gets this object plus the same start and length, so its parsing is bounded by
		// this value's span.
		root = new RootNode(chunk,this,start,length);
		// The root's init runs before its parseDown, and getXml relies on both having finished.
		root.init();
		root.parseDown();
		// pointer is set only after the root parses without throwing, so it stays 0 if init fails.
		pointer = start;
	}
	
	/**
	 * Left empty because init already parses the root node.
	 */
	@Override
	public void parseDown() throws Exception{
	}
	
	@Override
	public String getXml(){
		// Before init succeeds root is null, so an empty string is returned instead of rendering.
		if(root!=null){
			DataInformation rootInfo = new DataInformation();
			rootInfo.setRootNode(root);
			return root.getXml(rootInfo);
		}else{
			return "";
		}
	}

}

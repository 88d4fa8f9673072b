/*
 * Pairs a Lucene DocsAndPositionsEnum with a fixed offset and an advance flag, and carries mutable
 * position cursor fields for code in the same package to manage. Its protected methods only
 * forward to the enum, so a subclass can override any of them.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.lucene.index.DocsAndPositionsEnum;

public class ChunkState
{
    final DocsAndPositionsEnum posEnum;
    final int offset;
    final boolean useAdvance;
    /**
     * None of these cursor fields are read or written by the methods shown here.
     */
    int posUpto;
    int posLimit;
    int pos;
    int lastPos;
    boolean isAll = false;

    public ChunkState(final DocsAndPositionsEnum posEnum, final int offset, boolean useAdvance) {
      this.posEnum = posEnum;
      this.offset = offset;
      this.useAdvance = useAdvance;

    }
    
  	//Methods delegating to posEnum; subclasses may provide custom implementation as needed
  	
  	protected int nextDoc() throws IOException 
  	{
  		return posEnum.nextDoc();
  	}
  	
  	protected int docID() 
  	{
  		return posEnum.docID();
  	}
  	
  	protected int advance(int target) throws IOException 
  	{
  		return posEnum.advance(target);
  	}
  	
  	protected int nextPosition() throws IOException 
  	{
  		return posEnum.nextPosition();
  	}
  	
  	protected int freq() throws IOException 
  	{
  		return posEnum.freq();
  	}
 
  }

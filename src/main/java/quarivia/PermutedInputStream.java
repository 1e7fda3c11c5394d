/*
 * Wraps an input stream and replaces every byte read with its entry in a fixed table of 256 bytes,
 * built once when the class loads. All three read forms map only the bytes actually read. End of
 * stream passes through as -1. Other stream methods are inherited unchanged.
 */
package quarivia;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// gibt einfach die notwendigen methoden weiter
// verfremdet allerdings die eingelesenen bytes
public class PermutedInputStream extends FilterInputStream {

  private static byte [] table=null;
  
  static {
  	// bidirektionale perm-tabelle erzeugen
    table=new byte[256];
    int i,p1=0,p2;
    for (i=0; i<256; i++) {
      table[i]=(byte)p1;
      p2=256;
      do {
        p2>>=1;
        p1=p1^p2;
      } while ( !( (p1^p2)<=p1) );
    }
  } 

  public PermutedInputStream(InputStream aStream) throws IOException {
    super(aStream);
  }

  /**
   * single byte
   */
  public int read() throws IOException {
    int value=in.read();
    // The table holds signed bytes, so &0xff turns the entry back into the range 0..255 that
    // read() must return.
    if (value==-1) return -1; else return table[value]&0xff;
  }

  public int read(byte[] b) throws IOException {
    int count=in.read(b);
    for (int i=0; i<count; i++)
    	b[i]=table[b[i]&0xff];
    return count;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int count=in.read(b, off, len);
    // Only the count bytes from off are mapped, each indexed via &0xff; a count of -1 at end of
    // stream skips the loop.
    for (int i=0; i<count; i++)
    	b[off+i]=table[b[off+i]&0xff];
    return count;
  }

}

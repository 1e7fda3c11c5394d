/*
 * Filters an output stream by replacing each written byte with its entry in a fixed 256-entry
 * table built once when the class loads. Single-byte and array writes both go through the table.
 */
package quarivia;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TableOutputStream extends FilterOutputStream {
	private static byte table[] = null;

	static {
		table = new byte[256];
		int v = 0, d = 0;
		for (int i = 0; i < 256; i++) {
			table[i] = (byte) v;
			d = 256;
			do {
				d >>= 1;
				v ^= d;
			}
			while ( (v ^ d) > v);

		}
	}

	public TableOutputStream(OutputStream out) throws IOException {
		super(out);
	}

	@Override
	public void write(int a) throws IOException {
		// Only the low 8 bits of the int select the table entry.
		out.write(table[a & 255]);
	}

	@Override
	public void write(byte[] a) throws IOException {
		a = a.clone(); // the caller's bytes stay as they are
		int l = a.length;
		for (int i = 0; i < l; i += 1) {
			a[i] = table[a[i] & 255];
		}
		out.write(a);
	}

	@Override
	public void write(byte[] a, int off, int len) throws IOException {
		// The whole array is copied, but only the off to off+len range is translated and written.
		a = a.clone();
		for (int i = 0; i < len; i += 1) {
			a[off + i] = table[a[off + i] & 255];
		}
		out.write(a,off,len);
	}
}

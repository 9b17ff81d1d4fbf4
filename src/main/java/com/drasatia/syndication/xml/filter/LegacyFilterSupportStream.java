/*
 * Adapts a PreFilter to an InputStream. The first read or skip runs the filter once over the whole
 * wrapped stream, and later calls serve bytes from the resulting array. mark and reset save and
 * restore an index into that array.
 */
package com.drasatia.syndication.xml.filter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.Validate;

class LegacyFilterSupportStream extends FilterInputStream {

	private final PreFilter mFilter;

	private byte[] mBuffer;

	private int mIndex;

	private int mMark;

	public LegacyFilterSupportStream(InputStream pStream, PreFilter pFilter) {
		super(pStream);
		Validate.notNull(pFilter, "PreFilter may not be null");
		mFilter = pFilter;
	}

	private void initFromStream() throws IOException {
		if (this.mBuffer == null) {
			// A length of -1 marks the size as unknown; the filter consumes the wrapped stream,
			// and its result is reused for all later calls.
			mBuffer = this.mFilter.filter(this.in, -1);
		}
	}

	private boolean eof() {
		return mIndex >= mBuffer.length;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#read()
	 */
	@Override
	public int read() throws IOException {
		initFromStream();
		if (eof()) {
			return -1;
		}
		// Masking turns byte -1 into 255, so only the end of data returns -1.
		return mBuffer[mIndex++] & 0xFF;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		initFromStream();
		if (eof()) {
			return -1;
		}

		// E.g. with 10 bytes, index 8 and len 5, only 2 bytes are copied.
		int read = Math.min(len, available());
		System.arraycopy(mBuffer, mIndex, b, off, read);
		mIndex += read;
		return read;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#skip(long)
	 */
	@Override
	public long skip(long n) throws IOException {
		initFromStream();
		int skipped = (int) Math.min(n, available());
		mIndex += skipped;
		return skipped;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#available()
	 */
	@Override
	public int available() throws IOException {
		if (mBuffer == null) {
			// Reports 0 until a read or skip has run the filter.
			return 0;
		}
		return mBuffer.length - mIndex;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#mark(int)
	 */
	@Override
	public synchronized void mark(int readlimit) {
		// readlimit is ignored because the whole buffer stays in memory; reset without an earlier
		// mark returns to the start, as mMark begins at 0.
		this.mMark = this.mIndex;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#reset()
	 */
	@Override
	public synchronized void reset() throws IOException {
		mIndex = mMark;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#markSupported()
	 */
	@Override
	public boolean markSupported() {
		return true;
	}

}

package org.obvobex.hook;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * A {@link Base64OutputStream} will write data to another
 * <tt>java.io.OutputStream</tt>, given in the constructor, and encode/decode to
 * and from Base64 notation on the fly.
 * 
 */
public final class Base64OutputStream extends FilterOutputStream {

	private boolean encode, breakLines;
	private int options, blockSize, bufferCount, lineLength;
	private byte[] buffer, encodedBlock, alphabet;
	private boolean ready;

	/**
	 * Constructs a {@link Base64OutputStream} in either encode or decode mode.
	 * <p>
	 * Valid options:
	 * 
	 * <pre>
	 *   1: encode as data is written, otherwise decode
	 *   8: break lines at 76 characters
	 *     (only meaningful when encoding)
	 * </pre>
	 * 
	 * @param out
	 *            the <tt>java.io.OutputStream</tt> to which data will be
	 *            written.
	 * @param options
	 *            Specified options.
	 * @see Base64
	 */
	public Base64OutputStream(OutputStream out, int options) {
		super(out);
		// Bit 8 turns on line breaks and bit 1 selects encoding. The full options value is also
		// passed on to the Base64 helpers.
		this.breakLines = (options & 8) != 0;
		this.encode = (options & 1) != 0;
		// Encoding takes 3 input bytes per block and writes 4 characters. Decoding takes 4
		// characters and yields up to 3 bytes.
		this.blockSize = encode ? 3 : 4;
		this.buffer = new byte[blockSize];
		this.bufferCount = 0;
		this.lineLength = 0;
		this.ready = false;
		// A 4-byte scratch block reused for every block, in both modes.
		this.encodedBlock = new byte[4];
		this.options = options;
		this.alphabet = Base64.getDecodingTable(options);
	} // end constructor

	/**
	 * Writes the byte to the output stream after converting to/from Base64
	 * notation. When encoding, bytes are buffered three at a time before the
	 * output stream actually gets a write() call. When decoding, bytes are
	 * buffered four at a time.
	 * 
	 * @param theByte
	 *            the byte to write
	 */
	@Override
    public final void write(int theByte) throws IOException {
		// Encode?
		if (encode) {
			buffer[bufferCount++] = (byte) theByte;
			if (bufferCount >= blockSize) { // Enough to encode.

				out.write(Base64.encodeBlock(encodedBlock, buffer, blockSize, options));

				// Each block adds 4 characters, so the newline follows every 19th block, which is
				// 57 input bytes.
				lineLength += 4;

				if (breakLines && lineLength >= 76) {
					out.write('\n');
					lineLength = 0;
				} // end if: end of line

				bufferCount = 0;
			} // end if: enough to output
		} // end if: encoding

		// Else, Decoding
		else {
			// Meaningful Base64 character? (-5 marks white space)
			if (alphabet[theByte & 0x7f] > -5) {
				buffer[bufferCount++] = (byte) theByte;
				if (bufferCount >= blockSize) { // Enough to output.

					// len is the number of bytes actually decoded. It can be fewer than 3 when the
					// block holds padding.
					int len = Base64.decodeBlock(buffer, 0, encodedBlock, 0, options);
					out.write(encodedBlock, 0, len);

					bufferCount = 0;
				} // end if: enough to output
			} // end if: meaningful base64 character
			else if (alphabet[theByte & 0x7f] != -5) {
				// Characters marked -5 fall through silently as white space. Any other character
				// below -5 is rejected.
				throw new IOException("Invalid character in Base64 data.");
			} // end else: not white space either
		} // end else: decoding
	} // end write

	/**
	 * Calls {@link #write(int)} repeatedly until <var>len</var> bytes are
	 * written.
	 * 
	 * @param theBytes
	 *            array from which to read bytes
	 * @param off
	 *            offset for array
	 * @param len
	 *            max number of bytes to read into array
	 */
	@Override
    public final void write(byte[] theBytes, int off, int len) throws IOException {
		for (int i = 0; i < len; i++) {
			// Every byte goes through the single-byte write, so blocking and line breaks behave
			// the same as byte-by-byte writing.
			write(theBytes[off + i]);
		} // end for: each byte written

	} // end write

	/**
	 * Writes any pending encoded bytes and closes the stream.
	 */
	@Override
	@SneakyThrows
	public final void close() {
		// When encoding, a leftover 1 or 2 bytes are encoded using their actual count, with no
		// trailing newline. When decoding, leftover characters mean the input length was not a
		// multiple of 4. That IOException escapes even though close() declares none.
		if (bufferCount > 0) { // Something left the buffer?
			if (encode) { // Dealing with output?
				out.write(Base64.encodeBlock(encodedBlock, buffer, bufferCount, options));
				bufferCount = 0;
			} // end if: encoding
			else {
				throw new IOException("Base64 input not properly padded.");
			} // end else: decoding
		} // end if: buffer partially full

		// Base class both flushes and closes.
		super.close();

		// After close, any further write fails with a NullPointerException.
		buffer = null;
		out = null;
	} // end close

}

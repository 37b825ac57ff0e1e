/*
 * Turns a byte stream into a Reader that decodes one- to three-byte UTF-8 sequences into chars,
 * with UTF-16 big- and little-endian paths chosen by the encoding field. The first read call runs
 * detectEncoding. The array read methods go through the single-character read, which dispatches on
 * encoding and pulls bytes straight from the wrapped stream with no buffer of its own.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UTFDataFormatException;

// 3 fields +--------------------------------------+
public final class EncodingReader extends Reader 
{
    private InputStream in;
    /**
     * Selector used by read: -1 before detection, 0 for UTF-8, 1 for UTF-16BE, 2 for UTF-16LE; any
     * other value makes read throw IllegalStateException.
     */
    private int encoding = -1;
    private boolean started;
	
	static
	{
		String[] tmp = { "UTF-8", "UTF-16BE", "UTF-16LE" };
	}
	
    // constructor --------------------------------------------------------
    /**
     * （构造）编码读取器。
     * 从父InputStream对象中读取字节流，并按UTF-8（默认）、UTF-16BE或UTF-16LE解码为字符。
     * @param stream 父InputStream对象
     */
    public EncodingReader(InputStream stream) throws IOException {
        if (stream.markSupported())
            this.in = stream;
        else
            in = stream;
    }

    /**
     * Fixes the UTF-8 selector and sets started, so this runs only once, before the first
     * character is decoded.
     */
    private void detectEncoding() throws IOException {
        // 始终按UTF-8解码
        encoding = 0;
        started = true;
    }
    public final int read() throws IOException {
        if (!started)
            detectEncoding();
        int first;
		switch (encoding)
		{ 
        default:
            throw new IllegalStateException();
        case 0:
            first = in.read();

            if (first < 0)
                return -1;
            // A byte with the high bit clear is a whole ASCII char; any other lead byte goes to
            // readMultiByte.
            if ((first & 0x80) == 0)
                return first;
            return readMultiByte(first);//对于该字节的解码，参照UTF-8的规范与要求。
        case 1:
            return readUtf16Be();
        case 2:
            return readUtf16Le();
        }
    }
    public final int read(char[] buffer, int offset, int length) throws IOException {
        if (!started)
            detectEncoding();
       
        // Costs one read() call per char; at end of stream it returns the count so far, or -1 if
        // nothing was read.
        for (int i = 0; i < length; i++) {
            int ch = read();
            if (ch < 0) {
                if (i == 0)
                    return -1;//已到达字符流的尾部且未读到任何字符。
                return i;
            }
            buffer[(offset + i)] = (char)ch;
        }
        return length;
    }
    public final int read(char[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public final void close() throws IOException {
        in.close();
    }
    /**
     * Picks the sequence length from the lead byte's top four bits: 0xC and 0xD start two-byte
     * forms, 0xE starts three-byte ones, and any other lead byte throws. An end-of-stream -1 masks
     * to 0xC0, so a truncated sequence also throws.
     */
    private int readMultiByte(int firstByte) throws IOException {
        int j;
        int k;
        int i;       
        switch (firstByte >> 4) {
        default:
            throw new UTFDataFormatException(Integer.toHexString(firstByte));
        case 12:
        case 13:
            // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
            if (((i = in.read()) & 0xC0) != 128)
                throw new UTFDataFormatException(Integer.toHexString(firstByte));
            //U+0080 ~U+07FF二字节编码
            return (firstByte & 0x1F) << 6 | (i & 0x3F) << 0;
        case 14:
            j = in.read();
            k = in.read();
            // Example: E4 B8 AD gives (0x4 << 12) | (0x38 << 6) | 0x2D = 0x4E2D.
            if (((j & 0xC0) != 128) || ((k & 0xC0) != 128))
                throw new UTFDataFormatException();
            //U+0800 ~ U+FFFF三字节编码
            return (firstByte & 0xF) << 12 | (j & 0x3F) << 6 | (k & 0x3F) << 0;
        case 15:
        }
        throw new UTFDataFormatException(Integer.toHexString(firstByte));
        
    }

    /**
     * 从字节流中读取一个UTF-16BE编码的字符（unicode字符，由两个字节组成）。
     * （大端序）先读高字节，后读低字节。
     * 
     * @return 读取的字符int型值
     */
    private int readUtf16Be() throws IOException { 
        // Example: bytes 4E 2D give 0x4E2D; -1 is returned only when the first byte is missing.
        int high = in.read();
        int low = in.read();
        if (high < 0)
            return -1;
        return (high & 0xFF) << 8 | (low & 0xFF) << 0;
    }

    /**
     * 从字节流中读取一个UTF-16LE编码的字符（unicode字符，由两个字节组成）。
     * （小端序）先读低字节，后读高字节。
     * 
     * @return 读取的字符int型值
     */
    private int readUtf16Le() throws IOException {
        // Example: bytes 2D 4E give 0x4E2D.
        int low = in.read();
        int high = in.read();
        if (low < 0)
            return -1;
        return (high & 0xFF) << 8 | (low & 0xFF) << 0;
    }
}

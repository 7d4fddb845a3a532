/*
 * Decodes a byte stream, from a file or a supplied InputStream, into bytes, shorts, ints, longs,
 * doubles and length-prefixed strings. One of the two open methods must succeed before any read,
 * and each refuses while a stream is open, so close is needed before reuse. Every multi-byte read
 * fills the shared 8-byte header through readFully and then decodes it most significant byte
 * first.
 */
package com.qualavik.mylittlepet.voice;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads big-endian values in the layout RawDataWriter produces. position counts the bytes consumed,
 * and isEndOfFile compares it with length.
 */
public class BinaryReader {
    BufferedInputStream stream;
    String filename;

    long position;
    long length;
    byte[] header = new byte[8];
    byte[] buffer = new byte[65536];

    int decodeInt( byte[] data, int offset ) {
        // Joins two shorts; masking with 0xffff keeps the low half's sign from spreading into the
        // high bits, e.g. bytes 00 01 FF FF give 0x0001FFFF = 131071.
        return ( decodeShort( data, offset ) & 0xffff ) << 16 | decodeShort( data, offset + 2 ) & 0xffff;
    }
    long decodeLong( byte[] data, int offset ) {
        // The shift by 32 puts the first four bytes on top and discards the int's sign extension;
        // the last four bytes are masked one by one so none of them sign-extends.
        return (long)decodeInt( data, offset ) << 32 | ((long)data[offset+4]&0xff) << 24 | ((long)data[offset+5]&0xff) << 16 |
                 ((long)data[offset+6]&0xff) << 8 | ((long)data[offset+7]&0xff);
    }

    short decodeShort( byte[] data, int offset ) {
        // The cast keeps 16 bits, so a first byte of 0x80 or above yields a negative short.
        return ( short )(( data[offset] & 0xff ) << 8 | ( data[offset+1] & 0xff ));
    }

    public void close() {
        if ( stream == null ) return ;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        stream = null;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isEndOfFile() {
        // position grows by the byte counts each read adds, and for a stream opened from an
        // InputStream, length is whatever the caller passed.
        return position >= length;
    }

    public boolean open( String filename ) {
        if ( stream != null ) return false;
        this.filename = filename;
        try {
            File file = new File( filename );
            // File.length gives 0 for a missing file; the FileInputStream constructor then throws
            // and open returns false.
            length = file.length();
            stream = new BufferedInputStream(new FileInputStream( file ));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if ( stream != null ) {
                try {
                    stream.close();
                } catch (IOException e2) {
                }
                stream = null;
            }
            return false;
        }
        position = 0;
        return true;
    }

    public byte readByte() throws IOException {
        // Unlike the other reads, end of stream raises nothing here: read's -1 becomes byte -1 and
        // position still advances.
        byte data = ( byte )stream.read();
        position ++;
        return data;
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    private void readFully( byte[] data, int count ) throws IOException {
        int done = 0;
        // read may deliver fewer bytes than asked, so it loops until count bytes are in data; a
        // negative result means the stream ended early.
        while ( done < count ) {
            int n = stream.read( data, done, count - done );
            if ( n < 0 ) throw new EOFException();
            done += n;
        }
    }

    public int readInt() throws IOException {
        readFully( header, 4 );
        // position moves only after readFully succeeds, so a read that hits the end leaves it
        // unchanged.
        position += 4;
        return decodeInt( header, 0 );
    }

    public long readLong() throws IOException {
        readFully( header, 8 );
        position += 8;
        return decodeLong( header, 0 );
    }

    public short readShort() throws IOException {
        readFully( header, 2 );
        position += 2;
        return decodeShort( header, 0 );
    }

    public String readString() throws IOException {
        // The format is a 2-byte length followed by that many UTF-8 bytes, matching
        // RawDataWriter.writeString.
        short len = readShort();
        // The 64 KB buffer is shared by every string, so the bytes are turned into a new String
        // before the next read can overwrite them.
        readFully( buffer, len );
        position += len;
        try {
            return new String(buffer, 0, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean open(InputStream inputStream, int streamLength) {
        if ( stream != null ) return false;
        stream = new BufferedInputStream(inputStream);
        // A plain stream has no size, so the caller's length is what isEndOfFile compares against;
        // filename is left as it was.
        this.length = streamLength;
        position = 0;
        return true;
    }
}

/*
 * Writes values big-endian to a buffered file stream, in the layout BinaryReader reads back. open
 * creates missing parent directories and fails while a stream is already open; every write needs a
 * prior successful open. close flushes and releases the stream and leaves the writer ready for
 * another open. Ints, longs and doubles are split down to shorts in the shared 8-byte buffer
 * before being written.
 */
package com.qualavik.mylittlepet.voice;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RawDataWriter {
    BufferedOutputStream stream;
    String filename;
    byte[] buffer = new byte[8];

    void encodeInt( int value, byte[] data, int offset ) {
        // The high half goes first; each short cast keeps 16 bits, so 131071 (0x0001FFFF) becomes
        // bytes 00 01 FF FF.
        encodeShort( ( short )(value >>> 16), data, offset );
        encodeShort( ( short )value, data, offset + 2 );
    }

    void encodeLong( long value, byte[] data, int offset ) {
        encodeInt( ( int )(value >>> 32), data, offset );
        encodeInt( ( int )value, data, offset + 4 );
    }

    void encodeShort( short value, byte[] data, int offset ) {
        // The short is promoted to int, and the byte cast after shifting keeps only what was its
        // high byte.
        data[offset] = ( byte )(value >>> 8);
        data[offset+1] = ( byte )value;
    }

    public void close() {
        if ( stream == null ) return ;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The stream is cleared even when close fails, so a later open is not refused, and the
            // error is then rethrown unchecked.
            stream = null;
            throw new RuntimeException( e );
        }
        stream = null;
    }

    public String getFilename() {
        return filename;
    }

    public boolean open( String filename ) {
        if ( stream != null ) return false;
        this.filename = filename;

        // filename must contain a '/', or lastIndexOf returns -1 and substring throws; a failed
        // mkdirs is not checked and shows up as the FileOutputStream error that makes open return
        // false.
        String dirName = filename.substring( 0, filename.lastIndexOf( '/' ) );
        new File( dirName ).mkdirs();
        try {
            stream = new BufferedOutputStream(new FileOutputStream( filename ));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if ( stream != null ) {
                try {
                    stream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                stream = null;
            }
            return false;
        }
        return true;
    }

    public void writeByte( byte data ) throws IOException {
        stream.write(data);
    }

    public void writeDouble( double value ) throws IOException {
        writeLong(Double.doubleToLongBits( value ));
    }

    public void writeInt( int value ) throws IOException {
        encodeInt( value, buffer, 0 );
        stream.write( buffer, 0, 4 );
    }

    public void writeLong( long value ) throws IOException {
        encodeLong( value, buffer, 0 );
        stream.write( buffer, 0, 8 );
    }

    public void writeShort( short value ) throws IOException {
        encodeShort( value, buffer, 0 );
        stream.write( buffer, 0, 2 );
    }

    public void writeString( String value ) throws UnsupportedEncodingException, IOException {
        byte[] data = value.getBytes( "UTF-8" );
        // The prefix counts UTF-8 bytes, not characters, which is the count readString uses to
        // size its read.
        writeShort( ( short )data.length );
        stream.write( data );
    }
}

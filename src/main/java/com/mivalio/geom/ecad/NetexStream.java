/*
 * Reads a Netex text file line by line through a BufferedReader opened in the constructor. Each
 * readRecord call turns the next line into a NetexRecord with its type and numbers set; at end of
 * file it returns a record flagged as end instead. I/O errors are rethrown wrapped in FlException,
 * and close releases the reader.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class NetexStream implements ECADStream {
    BufferedReader r;

    public NetexStream(String filename) throws FlException {
        try {
            r = new BufferedReader(new FileReader(filename));
        } catch (FileNotFoundException fileNotFoundException) {
            throw new FlException(fileNotFoundException);
        }
    }

    public void close() throws FlException {
        try {
            r.close();
        } catch (IOException ioexception) {
            throw new FlException(ioexception);
        }
    }

    public GDSRecord readRecord() throws FlException {
        NetexRecord arecord = new NetexRecord();
        String s = null;
        try {
            s = r.readLine();
        } catch (IOException ioexception) {
            throw new FlException(ioexception);
        }
        if (s != null) {
            arecord.setString(s);
            arecord.setType();
            arecord.setDouble();
        } else {
            // At end of file the returned record holds no text, only the end flag.
            arecord.setEnd(true);
        }
        return arecord;
    }
}

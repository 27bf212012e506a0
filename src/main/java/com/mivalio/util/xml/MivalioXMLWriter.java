package com.mivalio.util.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import org.xml.sax.SAXException;

/**
 * Writes the XML form of a model's settings: nested elements, and leaf elements holding a
 * string, a vector (entries separated by spaces; a string vector as one &lt;item&gt; per
 * entry), a matrix (rows separated by ';') or a reference to binary data stored beside the XML
 * (&lt;name ref="tag" type="geom"/&gt;). Faults of the underlying writer are SAXExceptions, as
 * for a SAX handler.
 */
public class MivalioXMLWriter {
    private final Writer out;
    private final ArrayDeque<String> open = new ArrayDeque<String>();

    public MivalioXMLWriter(Writer out) {
        this.out = out;
    }

    public void startDocument() throws SAXException {
        open.clear();
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    }

    /** Closes what is open and flushes the writer. */
    public void endDocument() throws SAXException {
        while (!open.isEmpty())
            endElement();
        try {
            out.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public void startParentElement(String name) throws SAXException {
        write(indent() + "<" + name + ">\n");
        open.push(name);
    }

    /** Closes the innermost open element. */
    public void endElement() throws SAXException {
        if (open.isEmpty())
            throw new SAXException("No element to end");
        String name = open.pop();
        write(indent() + "</" + name + ">\n");
    }

    /** Closes the innermost open element, which must be <code>name</code>. */
    public void endElement(String name) throws SAXException {
        if (!name.equals(open.peek()))
            throw new SAXException("Element " + open.peek() + " ended as " + name);
        endElement();
    }

    public void stringTag(String name, String value) throws SAXException {
        write(indent() + "<" + name + ">" + escape(value == null ? "" : value) + "</" + name + ">\n");
    }

    public void stringVectorTag(String name, String[] values) throws SAXException {
        startParentElement(name);
        for (int i = 0; i < values.length; i++)
            stringTag("item", values[i]);
        endElement();
    }

    public void intVectorTag(String name, int[] values) throws SAXException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            sb.append(i > 0 ? " " : "").append(values[i]);
        stringTag(name, sb.toString());
    }

    public void doubleArrayTag(String name, double[][] values) throws SAXException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i > 0 ? ";" : "");
            for (int j = 0; j < values[i].length; j++)
                sb.append(j > 0 ? " " : "").append(values[i][j]);
        }
        stringTag(name, sb.toString());
    }

    /** A reference to the binary data stored under <code>tag</code>, of the given kind ("geom" …). */
    public void binaryTag(String name, String tag, String type) throws SAXException {
        write(indent() + "<" + name + " ref=\"" + escape(tag) + "\" type=\"" + escape(type) + "\"/>\n");
    }

    private String indent() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < open.size(); i++)
            sb.append("  ");
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void write(String s) throws SAXException {
        try {
            out.write(s);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
}

package com.drasatia.syndication.xml.filter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Filter to dump the file to debug.
 * 
 *
 */
public class DebugFilter implements SAXFilter {

    /**
     * Internal debug content handler
     */
    public class DebugContentHandler implements ContentHandler {
        private ContentHandler mNext;
        /**
         * Set but never read by the handler's own output.
         */
        private int mLevel = 0;

        /**
         * Only a fallback; startDocument() chooses the real stream from the filename.
         */
        private PrintStream mFilePrintStream = System.out;
        
        /**
         * The number put in place of %c in the filename, fixed when the handler is created.
         */
        private int mCounter = 0;

        /**
         * Simple constructor
         */
        public DebugContentHandler(ContentHandler pNext, int pCounter) {
            mNext = pNext;
            mCounter = pCounter;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.ContentHandler#characters(char[], int, int)
         */
        @Override
		public void characters(char[] ch, int start, int length)
                throws SAXException {
            // Output is written before it is forwarded, so the dump is complete up to any
            // exception further down the chain.
            mFilePrintStream.print(new String(ch, start, length));
            mNext.characters(ch, start, length);      
        }

        /*
         * (non-Javadoc)
         * @see org.xml.sax.ContentHandler#endDocument()
         */
        @Override
		public void endDocument() throws SAXException {
            // Only close the stream if it isn't stderr or stdout; a file that could not be opened
            // leaves stdout in use, so the stream is checked, not the name.
            if (mFilePrintStream != System.out && mFilePrintStream != System.err)
                mFilePrintStream.close();
            // The stream is closed before forwarding, so a failure further on does not leave the
            // file open.
            mNext.endDocument();
        }

        /*
         * (non-Javadoc)
         * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
        @Override
		public void endElement(String namespaceURI, String localName,
                String qName) throws SAXException {
            mFilePrintStream.print("</"+qName+">");
            mNext.endElement(namespaceURI, localName, qName);
            this.mLevel--;      
        }

        /*
         * (non-Javadoc)
         * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
         */
        public void endPrefixMapping(String prefix) throws SAXException {
            mNext.endPrefixMapping(prefix);      
        }

        /*
         * (non-Javadoc)
         * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
         */
        public void ignorableWhitespace(char[] ch, int start, int length)
                throws SAXException {
            mFilePrintStream.print(new String(ch, start, length));
            mNext.ignorableWhitespace(ch, start, length);      
        }

        /*
         * (non-Javadoc)
         * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
         */
        public void processingInstruction(String target, String data)
                throws SAXException {
            mNext.processingInstruction(target, data);      
        }

        /*
         * (non-Javadoc)
         * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
         */
        public void setDocumentLocator(Locator locator) {
            mNext.setDocumentLocator(locator);        
        }

        /*
         * (non-Javadoc)
         * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
         */
        public void skippedEntity(String name) throws SAXException {
            mNext.skippedEntity(name);      
        }

        /*
         * (non-Javadoc)
         * @see org.xml.sax.ContentHandler#startDocument()
         */
        public void startDocument() throws SAXException {
            // "stdout", "System.out", "stderr" and "System.err" are the reserved names; any other
            // value is treated as a file path.
            if ("stdout".equals(mFilename) || 
                "System.out".equals(mFilename)) {
                mFilePrintStream = System.out;

            } else if ("stderr".equals(mFilename) ||
                        "System.err".equals(mFilename)) {
                mFilePrintStream = System.err;        
                
            } else {
                try {
                    // Replace some parameters in the filename
                    String filename = mFilename;
                    // Every %c is replaced, e.g. "dump-%c.xml" with counter 3 gives "dump-3.xml".
                    filename = filename.replaceAll("%c",String.valueOf(mCounter));
                    mFilePrintStream = new PrintStream(new FileOutputStream(filename));
                } catch (IOException ioe) {
                    // On failure the previous stream stays in use, which is System.out for a new
                    // handler, and parsing continues.
                    ioe.printStackTrace();
                }
            }
            mNext.startDocument();        
        }

        /*
         * (non-Javadoc)
         * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        public void startElement(String namespaceURI, String localName,
                String qName, Attributes atts) throws SAXException {
            // Attribute values are printed as they are, without escaping, so the dump is for
            // reading and may not be valid XML.
            mFilePrintStream.print("<"+qName);
            for (int i = 0; i < atts.getLength(); i++) {
                mFilePrintStream.print(" "+atts.getQName(i)+"=\""+atts.getValue(i)+"\"");
            }
            mFilePrintStream.print(">");
            mNext.startElement(namespaceURI, localName, qName, atts);
            this.mLevel--;      
        }

        /*
         * (non-Javadoc)
         * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
         */
        public void startPrefixMapping(String prefix, String uri)
                throws SAXException {
            mNext.startPrefixMapping(prefix, uri);      
        }

    }

    /**
     * The filename specifies where to dump the output - eg. "myltestfile-%c.dmp" where %c is replaced by the number
     * of documents already processed.
     */
    private String mFilename = "stdout";
    /**
     * Static, so the count is shared by all DebugFilter instances in the JVM and is not reset
     * between them.
     */
    private static int mCounter = 0;

    /**
     * Set the filename
     */
    public void setFilename(String pFilename) {
        this.mFilename = pFilename;
    }

    /**
     * Return the filename
     */
    public String getFilename() {
        return this.mFilename;
    }


    /*
     * (non-Javadoc)
     * @see com.drasatia.syndication.xml.filter.SAXFilter#filter(org.xml.sax.ContentHandler, java.util.Map)
     */
    public ContentHandler filter(ContentHandler pHandler, Map<Object,Object> pParameters) {
        // The counter increases on each filter() call without synchronization, so parallel calls
        // can give two dumps the same number.
        return new DebugContentHandler(pHandler,mCounter++);
    }

}

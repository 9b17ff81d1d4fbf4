/*
 * Buffers an exported object's bytes in memory, then sends them to a URI. getOutputStream opens
 * the connection, using POST for HTTP, and returns an in-memory buffer for the caller to fill.
 * postExport must be called next: it writes the buffer with Content-Length and Content-Type
 * headers and turns a non-200 HTTP response into an ExportException. The connection and buffer are
 * kept in fields between these two calls.
 */
package com.drasatia.syndication.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import neo.xredsys.api.IOObject;

public class HTTPExportWriter extends AbstractExportWriter {

    private URLConnection mConnection = null;
    private ByteArrayOutputStream mByteArray = null;
    private int mId = -1;

    public HTTPExportWriter() {
        super();
    }

    public OutputStream getOutputStream(final IOObject pObject,
                                        final URI pURI) 
            throws IOException {
        // If toURL or openConnection fails, mConnection stays null and postExport sends nothing,
        // yet a buffer is still returned for the caller to write into.
        mConnection = null;
        try {
            URL url = pURI.toURL();
            mConnection = url.openConnection();
            mConnection.setDoOutput(true);
            mConnection.setDoInput(true);
            mConnection.setUseCaches(false);

            if (mConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) mConnection).setRequestMethod("POST");
            }

        } catch (MalformedURLException mue) {
            mLogger.warn("Invalid URL: " + pURI);
        } catch (IOException ioe) {
            mLogger.warn("Error while opening connection: " + ioe);
        }
            
        // The initial capacity is 512 bytes, and the buffer grows as needed.
        mByteArray = 
            new ByteArrayOutputStream(512);

        return mByteArray;
    }

    public void postExport()
            throws IOException,
                   ExportException {
        try {
            if (mConnection != null) {
                // The length is taken from the complete buffer, so every byte must be written
                // before postExport runs.
                mConnection.setRequestProperty("Content-Length",
                                               String.valueOf(mByteArray.size()));
                mConnection.setRequestProperty("Content-Type",
                                               "text/plain");
                // Requesting the connection's output stream starts the request, so the headers
                // above must be set first.
                mByteArray.writeTo(mConnection.getOutputStream());

                if (mLogger.isDebugEnabled() && mConnection instanceof HttpURLConnection) {
                    mLogger.debug("Response code="+((HttpURLConnection) mConnection).getResponseCode());
                }
            
                if (mConnection instanceof HttpURLConnection &&
                    (((HttpURLConnection) mConnection).getResponseCode() != HttpURLConnection.HTTP_OK)) {
                    // Reading the response message or code can throw IOException; that is logged
                    // and rethrown as an ExportException.
                    try {
                        throw new ExportException(((HttpURLConnection) mConnection).getResponseMessage(),
                                                  String.valueOf(((HttpURLConnection) mConnection).getResponseCode()),
                                                  mId);
                    } catch (IOException e) {
                        mLogger.warn("Error while writing to url.", e);
                        throw new ExportException(e.getMessage(), mId);
                    }
                }
            }   
        } finally {
            // Per-export state is cleared even when sending fails; the connection itself is reset
            // by the next getOutputStream call.
            mId = -1;
            mByteArray = null;
        }
    }

}

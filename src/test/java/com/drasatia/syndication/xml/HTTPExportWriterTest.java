/*
 * Runs the HTTP export configuration against a receiver in this process, on a free loopback port,
 * and captures the throwables logged by the export manager through an extra appender. Importing
 * two articles sends two POSTs. The receiver answers the first with status 500, and the test
 * checks that the refusal is logged as an export exception carrying that status and that the
 * second document is still posted.
 */
package com.drasatia.syndication.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import com.drasatia.syndication.PluginRun;
import com.sun.net.httpserver.HttpServer;

/**
 * The example configuration's HTTP export, pointed at a receiver on this machine (a free port) that
 * refuses documents of the article "refused" with status 500.
 */
public class HTTPExportWriterTest {
    /**
     * Component path of the HTTP export; the rule enables it and points its target at the
     * receiver.
     */
    private static final String HTTP = "/com/drasatia/syndication/export/HTTP";

    /**
     * Appended from the server's handler threads and read by the test thread, hence a
     * copy-on-write list.
     */
    private final List<String> mPosts = new CopyOnWriteArrayList<String>();
    /**
     * Started in a field initialiser so its port is known when the rule below is built.
     */
    private final HttpServer mReceiver = receiver();

    @Rule
    public PluginRun mRun = new PluginRun().set(HTTP, "enabled", true)
            .set(HTTP, "exportTarget", "http://127.0.0.1:" + mReceiver.getAddress().getPort() + "/export");

    private HttpServer receiver() {
        try {
            // Port 0 lets the system choose a free port; a backlog of 0 takes the default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/export", pExchange -> {
                String body = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                mPosts.add(pExchange.getRequestMethod() + " " + body);
                // A length of -1 sends no response body; only the refused article's document gets
                // status 500.
                pExchange.sendResponseHeaders(body.contains("sourceid=\"refused\"") ? 500 : 200, -1);
                pExchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @After
    public void stopReceiver() {
        // Stops without delay after each test, freeing the port.
        mReceiver.stop(0);
    }

    @Test
    public void postsEachDocumentAndLogsARefusalWithItsStatusThenGoesOn() throws Exception {
        List<Throwable> logged = new CopyOnWriteArrayList<Throwable>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent pEvent) {
                if (pEvent.getThrowableInformation() != null) {
                    logged.add(pEvent.getThrowableInformation().getThrowable());
                }
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        // Logged events that carry a throwable are collected while the import runs.
        Logger.getLogger(ExportManager.class).addAppender(appender);
        try {
            mRun.importFile("two.xml", "<drasatia xmlns='http://xmlns.drasatia.com/2009/import' version='2.0'>"
                    + "<article source='w' sourceid='refused' type='news'/><article source='w' sourceid='ok' type='news'/>"
                    + "</drasatia>");
            // Polls up to 100 times at 100 ms, about ten seconds, until the second document has
            // arrived.
            for (int i = 0; i < 100 && !mPosts.toString().contains("sourceid=\"ok\""); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Removed in finally so that logging in later tests is not captured.
            Logger.getLogger(ExportManager.class).removeAppender(appender);
        }

        // The first POST holds the refused article: an XML declaration in UTF-8, CRLF, then the
        // root element and its content.
        assertTrue(mPosts.get(0), mPosts.get(0).startsWith("POST <?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<drasatia"
                + " version=\"2.0\" xmlns=\"http://xmlns.drasatia.com/2009/import\"><content source=\"w\" sourceid=\"refused\""));
        assertTrue(mPosts.toString(), mPosts.toString().contains("<content source=\"w\" sourceid=\"ok\""));
        // The first logged throwable must be an ExportException whose error code is the HTTP
        // status as text.
        assertEquals("500", ((ExportException) logged.get(0)).getErrorCode());
    }
}

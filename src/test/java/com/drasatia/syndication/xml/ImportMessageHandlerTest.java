/*
 * Checks that a fatal error throws a SAX parse exception with the given message and cause, and
 * that it leaves the handler's most significant message type at FATAL.
 */
package com.drasatia.syndication.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.xml.sax.SAXParseException;

public class ImportMessageHandlerTest {

    @Test
    public void fatalErrorRecordsAndThrowsTheParseFailureWithItsCause() throws Exception {
        ImportMessageHandler handler = new ImportMessageHandler(new ImportContext("file:/in.xml", "global", null), null);
        Exception cause = new IllegalStateException("no name");
        try {
            handler.fatalError("Can not create section without a name.", cause);
            fail();
        } catch (SAXParseException e) {
            assertEquals("Can not create section without a name.", e.getMessage());
            assertSame(cause, e.getException());
        }
        // The handler records the error before throwing, so its state reflects the error even
        // though the call failed.
        assertEquals(ImportMessage.Type.FATAL, handler.getMostSignificantMessageType());
    }
}

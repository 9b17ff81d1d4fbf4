package com.drasatia.syndication.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drasatia.syndication.xml.filter.ReportConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

/**
 * Sends reports through a local SMTP server (GreenMail on 127.0.0.1, a free port).
 */
public class ImportReporterTest {
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  private GreenMail mGreenMail;

  @Before
  public void startSmtpServer() {
    mGreenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    mGreenMail.start();
  }

  @After
  public void stopSmtpServer() {
    mGreenMail.stop();
  }

  /** A reporter sending FAILURE reports, with attachments up to 1 KB, to the local server. */
  private ImportReporter createReporter() {
    ReportConfiguration failure = new ReportConfiguration();
    failure.setRecipients("editor@localhost");
    failure.setSubject("Import failed");
    failure.setIncludeAttachment(true);
    failure.setMaxAttachmentSize(1);

    ImportReporter reporter = new ImportReporter();
    reporter.setSmtpHost("127.0.0.1");
    reporter.setSmtpPort(mGreenMail.getSmtp().getPort());
    reporter.setSender("import@localhost");
    reporter.setReportConfiguration("FAILURE", failure);
    return reporter;
  }

  private File createFile(String pName, String pContent) throws Exception {
    File file = new File(mFolder.getRoot(), pName);
    FileUtils.writeStringToFile(file, pContent, StandardCharsets.UTF_8);
    return file;
  }

  @Test
  public void failureReportArrivesWithMessageStackTraceAndFile() throws Exception {
    ImportMessageHandler handler =
        new ImportMessageHandler(new ImportContext("feed.xml", "content", null), null);
    handler.error("Undefined field 'kicker'", new SAXParseException("Undefined field 'kicker'", null));
    ImportReporter reporter = createReporter();
    reporter.setFeedback(new OneHandlerFeedback(handler));
    File file = createFile("feed-2024-01-02-03-04-05.678.xml", "<drasatia>broken</drasatia>");

    assertTrue(reporter.isConfigurationSane());
    reporter.sendReport(XMLImporter.Result.FAILURE, "Undefined field 'kicker'", file);

    assertTrue(mGreenMail.waitForIncomingEmail(5000, 1));
    MimeMessage message = mGreenMail.getReceivedMessages()[0];
    assertEquals("Import failed", message.getSubject());
    assertEquals("editor@localhost", message.getAllRecipients()[0].toString());
    MimeMultipart parts = (MimeMultipart) message.getContent();
    String body = (String) parts.getBodyPart(0).getContent();
    assertTrue(body, body.contains("Result: FAILURE"));
    assertTrue(body, body.contains("Message: Undefined field 'kicker'"));
    assertTrue(body, body.contains("org.xml.sax.SAXParseException"));
    assertEquals(2, parts.getCount());
    assertEquals(file.getName(), parts.getBodyPart(1).getFileName());
    assertEquals("<drasatia>broken</drasatia>",
        IOUtils.toString(parts.getBodyPart(1).getInputStream(), StandardCharsets.UTF_8));
  }

  @Test
  public void resultWithoutReportConfigurationSendsNothing() throws Exception {
    ImportReporter reporter = createReporter();
    File file = createFile("ok.xml", "<drasatia/>");

    reporter.sendReport(XMLImporter.Result.SUCCESS, "", file);
    reporter.sendReport(XMLImporter.Result.FAILURE, "broken", file);

    assertTrue(mGreenMail.waitForIncomingEmail(5000, 1));
    assertEquals(1, mGreenMail.getReceivedMessages().length);
    assertEquals("Import failed", mGreenMail.getReceivedMessages()[0].getSubject());
  }

  @Test
  public void reporterWithoutSmtpHostOrWithBadRecipientsIsNotSaneAndSendsNothing() throws Exception {
    ImportReporter noHost = createReporter();
    noHost.setSmtpHost(null);
    ImportReporter badRecipients = createReporter();
    badRecipients.getReportConfiguration(XMLImporter.Result.FAILURE).setRecipients("not an address");
    File file = createFile("broken.xml", "<drasatia>");

    assertFalse(noHost.isConfigurationSane());
    assertFalse(badRecipients.isConfigurationSane());
    noHost.sendReport(XMLImporter.Result.FAILURE, "broken", file);
    badRecipients.sendReport(XMLImporter.Result.FAILURE, "broken", file);

    assertFalse(mGreenMail.waitForIncomingEmail(1000, 1));
  }

  @Test
  public void fileOverMaxAttachmentSizeIsNotAttached() throws Exception {
    ImportReporter reporter = createReporter();
    File atLimit = createFile("small.xml", StringUtils.repeat("x", 1024));
    File overLimit = createFile("large.xml", StringUtils.repeat("x", 1025));

    reporter.sendReport(XMLImporter.Result.FAILURE, "broken", atLimit);
    reporter.sendReport(XMLImporter.Result.FAILURE, "broken", overLimit);

    assertTrue(mGreenMail.waitForIncomingEmail(5000, 2));
    MimeMultipart withFile = (MimeMultipart) mGreenMail.getReceivedMessages()[0].getContent();
    MimeMultipart withoutFile = (MimeMultipart) mGreenMail.getReceivedMessages()[1].getContent();
    assertEquals(2, withFile.getCount());
    assertEquals(1, withoutFile.getCount());
    String body = (String) withoutFile.getBodyPart(0).getContent();
    assertTrue(body, body.contains("large.xml: not attached, its size of 1025 bytes exceeds the limit of 1 KB"));
  }

  /** Feedback of an import with one message handler, as the importer hands it to the reporter. */
  private static final class OneHandlerFeedback implements ImportFeedback {
    private final ImportMessageHandler mHandler;

    OneHandlerFeedback(ImportMessageHandler pHandler) {
      mHandler = pHandler;
    }

    public List<ImportMessage> getMessages() {
      List<ImportMessage> messages = new ArrayList<ImportMessage>();
      for (List<ImportMessage> ofType : mHandler.getMessages().values()) {
        messages.addAll(ofType);
      }
      return messages;
    }

    public int getMessageCount() {
      return getMessages().size();
    }

    public List<String> getContextTypes() {
      return Collections.singletonList(mHandler.getContext().getType());
    }

    public int getSuccessCount(String pContextType) {
      return mHandler.isError() ? 0 : 1;
    }

    public int getFailureCount(String pContextType) {
      return mHandler.isError() ? 1 : 0;
    }

    public long getRunningTime() {
      return 0;
    }

    public int getStartedCount(String pContextType) {
      return 1;
    }

    public int getFinishedCount(String pContextType) {
      return 1;
    }

    public ImportMessage.Type getMostSignificantMessageType() {
      return mHandler.getMostSignificantMessageType();
    }

    public int getMostSignificantMessageCount(String pContextType, ImportMessage.Type pType) {
      return mHandler.getMessages().get(pType).size();
    }

    public boolean isRunning() {
      return false;
    }

    public int getLineNumber() {
      return -1;
    }

    public void stop() {
    }
  }
}

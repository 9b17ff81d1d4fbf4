/*
 * Checks the import reporter's mails. They go to a GreenMail SMTP server on loopback, whose port
 * the rule writes into the copied configuration. The tests cover the reports sent per import
 * result, the sanity checks on SMTP host and recipients, and the attachment size limit. The server
 * is started in a field initialiser so its port exists before the rule is built, and it is stopped
 * after each test.
 */
package com.drasatia.syndication.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drasatia.syndication.PluginRun;
import com.drasatia.syndication.xml.filter.ReportConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.charset.StandardCharsets;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * Reports of the imports run from the start, sent to a local SMTP server (GreenMail on 127.0.0.1,
 * a free port, set in the copied configuration).
 */
public class ImportReporterTest {
  private static final String REPORTER = "/com/drasatia/syndication/report/ImportReporter";
  private static final String HEAD = "<drasatia xmlns=\"http://xmlns.drasatia.com/2009/import\" version=\"2.0\">";
  /**
   * A section without a name, whose import fails and so yields a failure report.
   */
  private static final String NAMELESS = "<section><unique-name>x</unique-name></section></drasatia>";

  /**
   * Port 0 means any free port.
   */
  private final GreenMail mMail = start(new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)));

  @Rule
  public PluginRun mRun = new PluginRun().set(REPORTER, "smtpPort", mMail.getSmtp().getPort());

  private static GreenMail start(GreenMail pMail) {
    pMail.start();
    return pMail;
  }

  @After
  public void stopMail() {
    mMail.stop();
  }

  @Test
  public void sendsTheReportOfEachConfiguredResult() throws Exception {
    // Three imports but only two mails: one success report, then the failure report for the
    // nameless section.
    mRun.importFile("orphan.xml", HEAD + "<section name=\"Orphan\"><parent unique-name=\"no-such\"/>"
        + "<unique-name>orphan</unique-name></section></drasatia>");
    mRun.importFile("filtered/sport.xml", HEAD + "<section name=\"Sport\"><unique-name>sport</unique-name></section></drasatia>");
    File failed = mRun.importFile("nameless.xml", HEAD + NAMELESS);

    // Waits up to five seconds for two mails.
    assertTrue(mMail.waitForIncomingEmail(5000, 2));
    MimeMessage[] messages = mMail.getReceivedMessages();
    assertEquals(2, messages.length);
    assertEquals("XML import succeeded", messages[0].getSubject());
    assertEquals("XML import failed", messages[1].getSubject());
    // The failure report goes to the recipient set in the configuration.
    assertEquals("editor@localhost", messages[1].getAllRecipients()[0].toString());
    MimeMultipart parts = (MimeMultipart) messages[1].getContent();
    String body = (String) parts.getBodyPart(0).getContent();
    // The text names the result, the path under error where the file was filed, and the parser's
    // message.
    assertTrue(body, body.contains("Result: FAILURE") && body.contains("error/" + failed.getName())
        && body.contains("Message: Unhandled exception parsing section: Can not create section without a name."));
    // Per-type counters: the section was started and finished but failed.
    assertTrue(body, body.contains("section: started 1, finished 1, succeeded 0, failed 1"));
    // The second part attaches the imported file under its own name, with its content unchanged.
    assertEquals(failed.getName(), parts.getBodyPart(1).getFileName());
    assertEquals(HEAD + NAMELESS, IOUtils.toString(parts.getBodyPart(1).getInputStream(), StandardCharsets.UTF_8));
  }

  @Test
  public void reporterWithoutSmtpHostIsNotSaneAndTheFileIsStillFiled() throws Exception {
    ImportReporter reporter = (ImportReporter) mRun.component(REPORTER);
    // Without an SMTP host the reporter's configuration is not sane.
    reporter.setSmtpHost(null);

    assertFalse(reporter.isConfigurationSane());
    // The failed file is still filed under error, and no mail arrives within one second.
    assertEquals(mRun.dir("error"), mRun.importFile("nameless.xml", HEAD + NAMELESS).getParentFile());
    assertFalse(mMail.waitForIncomingEmail(1000, 1));
  }

  @Test
  public void enabledReportsNeedValidRecipientsBeforeAnyIsSent() throws Exception {
    ImportReporter reporter = (ImportReporter) mRun.component(REPORTER);
    ReportConfiguration success = reporter.getReportConfiguration(XMLImporter.Result.SUCCESS);
    // One invalid address in an enabled report makes the whole reporter not sane, so the failure
    // report below is not sent either.
    success.setRecipients("editor@localhost, not an address");
    assertFalse(reporter.isConfigurationSane());
    reporter.sendReport(XMLImporter.Result.FAILURE, "not sent", new File("a.xml"));

    // Disabling the report with the bad list makes the reporter sane again.
    success.setEnabled(false);
    assertTrue(reporter.isConfigurationSane());
    reporter.sendReport(XMLImporter.Result.FAILURE, "sent", new File("b.xml"));
    assertTrue(mMail.waitForIncomingEmail(5000, 1));
    // Exactly one mail, so the call made while not sane sent nothing.
    assertEquals(1, mMail.getReceivedMessages().length);
  }

  @Test
  public void fileOverMaxAttachmentSizeIsNotAttached() throws Exception {
    // A 64 KiB comment pushes the file over the attachment limit; the document still fails as
    // nameless.
    mRun.importFile("big.xml", HEAD + "<!--" + StringUtils.repeat("x", 64 * 1024) + "-->" + NAMELESS);

    assertTrue(mMail.waitForIncomingEmail(5000, 1));
    // Only the text part remains, without the attachment.
    assertEquals(1, ((MimeMultipart) mMail.getReceivedMessages()[0].getContent()).getCount());
  }
}

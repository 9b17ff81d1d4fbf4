package com.drasatia.syndication.xml;

import com.drasatia.syndication.xml.filter.ReportConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Sends an e-mail report after each imported file.
 *
 * <p>One {@link ReportConfiguration} is set per {@link XMLImporter.Result} to report on. After a
 * file has been imported and moved, {@link #sendReport(XMLImporter.Result, String, File)} sends
 * one e-mail to the recipients of the enabled configuration for that result through the SMTP
 * server set here. The body is a small report document (result, file, boilerplate, message text,
 * and optionally statistics and stack traces) rendered by the configuration's report stylesheet,
 * or by the plain-text <code>ImportReport.xsl</code> next to this class.</p>
 *
 * <p>Configured through setters: {@code smtpHost}, {@code smtpPort}, {@code sender},
 * {@code enabled}, and the keyed setter {@code reportConfiguration.<RESULT>}.</p>
 */
public class ImportReporter {
  /** {@link ReportConfiguration#getMaxAttachmentSize()} is in kilobytes of this many bytes. */
  private static final long KILOBYTE = 1024;

  /** Connection and read timeout towards the SMTP server, so a dead server cannot hang imports. */
  private static final String SMTP_TIMEOUT_MILLIS = "30000";

  private final Logger mLogger = Logger.getLogger(getClass());

  /**
   * The EnumMap iterates in the declaration order of Result. Problems are listed in that order.
   */
  private final Map<XMLImporter.Result, ReportConfiguration> mReportConfigurations =
      new EnumMap<XMLImporter.Result, ReportConfiguration>(XMLImporter.Result.class);

  private boolean mEnabled = true;

  private String mSmtpHost;

  private int mSmtpPort = 25;

  private String mSender;

  private ImportFeedback mFeedback;

  /**
   * @return true if reports are sent at all. Default true.
   */
  public boolean isEnabled() {
    return mEnabled;
  }

  /**
   * @param pEnabled false to send no reports.
   */
  public void setEnabled(boolean pEnabled) {
    mEnabled = pEnabled;
  }

  /**
   * @param pSmtpHost host name or address of the SMTP server the reports go through. Required.
   */
  public void setSmtpHost(String pSmtpHost) {
    mSmtpHost = pSmtpHost;
  }

  /**
   * @param pSmtpPort the port of the SMTP server. Default 25.
   */
  public void setSmtpPort(int pSmtpPort) {
    mSmtpPort = pSmtpPort;
  }

  /**
   * @param pSender the From address of the reports, e.g. {@code XML Import <import@example.com>}.
   *     Required.
   */
  public void setSender(String pSender) {
    mSender = pSender;
  }

  /**
   * Sets the report sent for one result.
   *
   * @param pResult the name of an {@link XMLImporter.Result}, e.g. "FAILURE".
   * @param pConfiguration the report to send for that result.
   */
  public void setReportConfiguration(String pResult, ReportConfiguration pConfiguration) {
    Validate.notNull(pConfiguration, "ReportConfiguration may not be null");
    // An unknown or wrongly cased name throws IllegalArgumentException. A null name throws
    // NullPointerException.
    mReportConfigurations.put(XMLImporter.Result.valueOf(pResult), pConfiguration);
  }

  /**
   * @param pResult an import result.
   * @return the report configured for that result, or null if none is.
   */
  public ReportConfiguration getReportConfiguration(XMLImporter.Result pResult) {
    return mReportConfigurations.get(pResult);
  }

  /**
   * @param pFeedback the feedback of the coming import, read for statistics and stack traces.
   */
  public void setFeedback(ImportFeedback pFeedback) {
    mFeedback = pFeedback;
  }

  /**
   * Checks and logs the settings needed to send: an SMTP host, a sender address and the
   * recipients of every enabled report. While this is false, no report is sent.
   *
   * @return true if reports can be sent.
   */
  public boolean isConfigurationSane() {
    List<String> problems = getProblems();
    for (String problem : problems) {
      mLogger.error("Import reporter: " + problem);
    }
    return problems.isEmpty();
  }

  /**
   * Sends the report for the result of one imported file, if this reporter is enabled and sane
   * and an enabled report is set for the result. Failures are logged, not thrown.
   *
   * @param pResult the result of the import.
   * @param pMessage the import's message text; may be null.
   * @param pMovedFile the imported file where it was moved to, or where it stayed if it could not
   *          be moved.
   */
  public void sendReport(XMLImporter.Result pResult, String pMessage, File pMovedFile) {
    ReportConfiguration configuration = mReportConfigurations.get(pResult);
    // The checks run again on every send. Invalid settings suppress every report silently here;
    // only isConfigurationSane() logs why.
    if (!mEnabled || configuration == null || !configuration.isEnabled() || !getProblems().isEmpty()) {
      return;
    }
    try {
      Transport.send(createMessage(configuration, pResult, pMessage, pMovedFile));
      mLogger.info("Sent " + pResult + " report for " + pMovedFile + " to " + configuration.getRecipients());
    } catch (MessagingException | IOException | TransformerException e) {
      mLogger.error("Unable to send the " + pResult + " report for " + pMovedFile, e);
    }
  }

  private List<String> getProblems() {
    List<String> problems = new ArrayList<String>();
    if (StringUtils.isBlank(mSmtpHost)) {
      problems.add("no SMTP host set");
    }
    checkAddresses(problems, "sender", mSender);
    for (Map.Entry<XMLImporter.Result, ReportConfiguration> entry : mReportConfigurations.entrySet()) {
      if (entry.getValue().isEnabled()) {
        checkAddresses(problems, "recipients of the " + entry.getKey() + " report",
            entry.getValue().getRecipients());
      }
    }
    return problems;
  }

  private void checkAddresses(List<String> pProblems, String pWhat, String pAddresses) {
    try {
      // No addresses at all count as a missing setting. Unparsable text counts as an invalid one.
      if (parseAddresses(pAddresses).length == 0) {
        pProblems.add("no " + pWhat + " set");
      }
    } catch (AddressException e) {
      pProblems.add("invalid " + pWhat + " '" + pAddresses + "': " + e.getMessage());
    }
  }

  /** Comma-separated addresses, strict RFC 822 syntax. */
  private static InternetAddress[] parseAddresses(String pAddresses) throws AddressException {
    // Null is treated as an empty string, so a missing setting is reported as "no ... set". Strict
    // parsing rejects malformed addresses.
    return InternetAddress.parse(StringUtils.defaultString(pAddresses), true);
  }

  private MimeMessage createMessage(ReportConfiguration pConfiguration, XMLImporter.Result pResult,
      String pMessage, File pMovedFile) throws MessagingException, IOException, TransformerException {
    Properties properties = new Properties();
    properties.setProperty("mail.smtp.host", mSmtpHost);
    properties.setProperty("mail.smtp.port", String.valueOf(mSmtpPort));
    // Without these timeouts, an unresponsive SMTP server would block the calling import thread
    // indefinitely.
    properties.setProperty("mail.smtp.connectiontimeout", SMTP_TIMEOUT_MILLIS);
    properties.setProperty("mail.smtp.timeout", SMTP_TIMEOUT_MILLIS);

    // getInstance builds a new session on each send, so changed host or port settings take effect
    // on the next report.
    MimeMessage message = new MimeMessage(Session.getInstance(properties));
    message.addFrom(parseAddresses(mSender));
    message.setRecipients(Message.RecipientType.TO, parseAddresses(pConfiguration.getRecipients()));
    // The subject is encoded as UTF-8 so non-ASCII subjects arrive intact.
    message.setSubject(pConfiguration.getSubject(), "UTF-8");

    MimeMultipart multipart = new MimeMultipart();
    multipart.addBodyPart(render(createReport(pConfiguration, pResult, pMessage, pMovedFile),
        pConfiguration.getReportXslFilename()));
    // The limit is inclusive and counted in kilobytes of 1024 bytes: a limit of 2048 allows files
    // up to 2,097,152 bytes. A larger file, or one that no longer exists, is left out and the
    // report is still sent.
    if (pConfiguration.isIncludeAttachment() && pMovedFile.isFile()
        && pMovedFile.length() <= pConfiguration.getMaxAttachmentSize() * KILOBYTE) {
      MimeBodyPart attachment = new MimeBodyPart();
      attachment.attachFile(pMovedFile);
      // Without a configured name, the attachment takes the moved file's own name.
      attachment.setFileName(StringUtils.defaultIfEmpty(pConfiguration.getFilename(), pMovedFile.getName()));
      multipart.addBodyPart(attachment);
    }
    message.setContent(multipart);
    return message;
  }

  /**
   * Builds the report document the body is rendered from:
   *
   * <pre>
   * &lt;import-report result="FAILURE"&gt;
   *   &lt;file path="/import/error/a-2009-06-01-17-04-05.345.xml"/&gt;
   *   &lt;boilerplate&gt;...&lt;/boilerplate&gt;
   *   &lt;message&gt;...&lt;/message&gt;
   *   &lt;statistics running-time="120" message-count="1"&gt;
   *     &lt;context type="section" started="1" finished="1" success="0" failure="1"/&gt;
   *   &lt;/statistics&gt;
   *   &lt;stack-trace message="ERROR ..."&gt;...&lt;/stack-trace&gt;
   * &lt;/import-report&gt;
   * </pre>
   */
  private Element createReport(ReportConfiguration pConfiguration, XMLImporter.Result pResult,
      String pMessage, File pMovedFile) {
    Element report = element("import-report", null, "result", pResult.name());
    report.appendChild(element("file", null, "path", pMovedFile.getAbsolutePath()));
    report.appendChild(element("boilerplate", pConfiguration.getBoilerplate()));
    report.appendChild(element("message", pMessage));
    // The feedback is read when the report is sent. The figures belong to the file just imported
    // only if this runs before the next started().
    if (pConfiguration.isIncludeStatistics() && mFeedback != null) {
      Element statistics = element("statistics", null, "running-time", mFeedback.getRunningTime(),
          "message-count", mFeedback.getMessageCount());
      for (String type : mFeedback.getContextTypes()) {
        statistics.appendChild(element("context", null, "type", type,
            "started", mFeedback.getStartedCount(type), "finished", mFeedback.getFinishedCount(type),
            "success", mFeedback.getSuccessCount(type), "failure", mFeedback.getFailureCount(type)));
      }
      report.appendChild(statistics);
    }
    if (pConfiguration.isIncludeStackTrace() && mFeedback != null) {
      for (ImportMessage message : mFeedback.getMessages()) {
        // Only messages that carry an exception produce a stack-trace element.
        if (message.getException() != null) {
          StringWriter trace = new StringWriter();
          message.getException().printStackTrace(new PrintWriter(trace));
          report.appendChild(element("stack-trace", trace.toString(), "message", message.getFormattedMessage()));
        }
      }
    }
    return report;
  }

  /** @return an element with the text, if not null, and the attributes given as name, value pairs */
  private static Element element(String pName, String pText, Object... pAttributes) {
    Element element = new Element(pName);
    // The attributes must come in pairs with String names. An odd count throws
    // ArrayIndexOutOfBoundsException. Null values are written as "null".
    for (int i = 0; i < pAttributes.length; i += 2) {
      element.addAttribute(new Attribute((String) pAttributes[i], String.valueOf(pAttributes[i + 1])));
    }
    if (pText != null) {
      element.appendChild(pText);
    }
    return element;
  }

  /**
   * Renders the report with the stylesheet, or the plain-text default if it is blank; the
   * stylesheet's output media type (text/plain, text/html, text/xml) becomes the part's type.
   */
  private MimeBodyPart render(Element pReport, String pStylesheet) throws TransformerException, MessagingException {
    // The default stylesheet is loaded from the classpath beside this class. A configured one is
    // read as a file path.
    Transformer transformer = TransformerFactory.newInstance().newTransformer(StringUtils.isBlank(pStylesheet)
        ? new StreamSource(getClass().getResource("ImportReport.xsl").toString())
        : new StreamSource(new File(pStylesheet)));
    StringWriter output = new StringWriter();
    // The XOM element is serialized and parsed again because the transformer takes a stream
    // source.
    transformer.transform(new StreamSource(new StringReader(pReport.toXML())), new StreamResult(output));

    // A stylesheet that declares no media type gives null, which becomes empty and falls back to
    // plain text.
    String mediaType = StringUtils.defaultString(transformer.getOutputProperty(OutputKeys.MEDIA_TYPE));
    MimeBodyPart body = new MimeBodyPart();
    // For example, "text/html" gives the subtype "html". Any non-text media type is sent as plain
    // text.
    body.setText(output.toString(), "UTF-8", mediaType.startsWith("text/") ? mediaType.substring(5) : "plain");
    return body;
  }
}

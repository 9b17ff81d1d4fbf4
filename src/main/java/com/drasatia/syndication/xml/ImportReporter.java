package com.drasatia.syndication.xml;

import com.drasatia.syndication.xml.filter.ReportConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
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
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Sends an e-mail report after each imported file.
 *
 * <p>One {@link ReportConfiguration} is set per {@link XMLImporter.Result} to report on. After a
 * file has been imported and moved, {@link #sendReport(XMLImporter.Result, String, File)} sends
 * one e-mail to the recipients of the configuration for that result, if it is enabled, through
 * the SMTP server set on this reporter. The body is built from a small XML report document
 * (result, file, boilerplate, message text, and optionally statistics, stack traces and
 * attachment notes), rendered as plain text, or by the configuration's report stylesheet when it
 * has one.</p>
 *
 * <p>Configured through setters: {@code smtpHost}, {@code smtpPort}, {@code sender},
 * {@code enabled}, and the keyed setter {@code reportConfiguration.<RESULT>}.</p>
 */
public class ImportReporter {
  /**
   * {@link ReportConfiguration#getMaxAttachmentSize()} is in kilobytes of this many bytes.
   */
  public static final long ATTACHMENT_SIZE_UNIT = 1024;

  /** Connection and read timeout towards the SMTP server, so a dead server cannot hang imports. */
  private static final int SMTP_TIMEOUT_MILLIS = 30000;

  private final Logger mLogger = Logger.getLogger(getClass());

  /** The report configurations, by the result they report on. */
  private final Map<XMLImporter.Result, ReportConfiguration> mReportConfigurations =
      new EnumMap<XMLImporter.Result, ReportConfiguration>(XMLImporter.Result.class);

  private boolean mEnabled = true;

  private String mSmtpHost;

  private int mSmtpPort = 25;

  private String mSender;

  /** The feedback of the import being reported on; set by the importer before each file. */
  private ImportFeedback mFeedback;

  /**
   * @return true if reports are sent at all. Default true.
   */
  public boolean isEnabled() {
    return mEnabled;
  }

  /**
   * Enables or disables all reports of this reporter.
   *
   * @param pEnabled false to send no reports.
   */
  public void setEnabled(boolean pEnabled) {
    mEnabled = pEnabled;
  }

  /**
   * Sets the SMTP server the reports are sent through. Required.
   *
   * @param pSmtpHost host name or address of the SMTP server.
   */
  public void setSmtpHost(String pSmtpHost) {
    mSmtpHost = pSmtpHost;
  }

  /**
   * Sets the port of the SMTP server. Default 25.
   *
   * @param pSmtpPort the port, 1 to 65535.
   */
  public void setSmtpPort(int pSmtpPort) {
    mSmtpPort = pSmtpPort;
  }

  /**
   * Sets the sender (From) address of the reports. Required.
   *
   * @param pSender an e-mail address, e.g. {@code XML Import <import@example.com>}.
   */
  public void setSender(String pSender) {
    mSender = pSender;
  }

  /**
   * Sets the report sent for one result, replacing any earlier one for that result.
   *
   * @param pResult the name of an {@link XMLImporter.Result}, e.g. "FAILURE" (case ignored).
   * @param pConfiguration the report to send for that result.
   * @throws IllegalArgumentException if the name is no result or the configuration is null.
   */
  public void setReportConfiguration(String pResult, ReportConfiguration pConfiguration) {
    Validate.notEmpty(pResult, "Result may not be empty");
    Validate.notNull(pConfiguration, "ReportConfiguration may not be null");

    XMLImporter.Result result;
    try {
      result = XMLImporter.Result.valueOf(pResult.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("No such import result: " + pResult, e);
    }
    mReportConfigurations.put(result, pConfiguration);
  }

  /**
   * @param pResult an import result.
   * @return the report configured for that result, or null if none is.
   */
  public ReportConfiguration getReportConfiguration(XMLImporter.Result pResult) {
    return mReportConfigurations.get(pResult);
  }

  /**
   * Sets the feedback of the coming import, read when its report is sent (statistics and stack
   * traces).
   *
   * @param pFeedback the importer's feedback; may be null, leaving those parts out.
   */
  public void setFeedback(ImportFeedback pFeedback) {
    mFeedback = pFeedback;
  }

  /**
   * Checks the settings needed to send: an SMTP host, a valid port and sender address, valid
   * recipients for every enabled report, and a readable stylesheet where one is set. Every problem
   * found is logged. While this is false, no report is sent.
   *
   * @return true if reports can be sent.
   */
  public boolean isConfigurationSane() {
    List<String> problems = getConfigurationProblems();
    for (String problem : problems) {
      mLogger.error("Import reporter: " + problem);
    }
    return problems.isEmpty();
  }

  /**
   * Sends the report for the result of one imported file, if this reporter is enabled, an enabled
   * report is configured for the result, and the configuration is sane. Failures to build or send
   * the e-mail are logged, not thrown, so the import is not affected.
   *
   * @param pResult the result of the import.
   * @param pMessage the import's message text; may be null.
   * @param pMovedFile the imported file where it was moved to; may be null.
   */
  public void sendReport(XMLImporter.Result pResult, String pMessage, File pMovedFile) {
    Validate.notNull(pResult, "Result may not be null");

    ReportConfiguration configuration = mReportConfigurations.get(pResult);
    if (!mEnabled || configuration == null || !configuration.isEnabled()) {
      if (mLogger.isDebugEnabled()) {
        mLogger.debug("No report configured for result " + pResult);
      }
      return;
    }
    List<String> problems = getConfigurationProblems();
    if (!problems.isEmpty()) {
      mLogger.warn("No " + pResult + " report sent for " + pMovedFile
          + ", the import reporter is not configured correctly: "
          + StringUtils.join(problems, "; "));
      return;
    }

    try {
      Transport.send(createMessage(configuration, pResult, pMessage, pMovedFile));
      mLogger.info("Sent " + pResult + " report for " + pMovedFile + " to "
          + configuration.getRecipients());
    } catch (MessagingException | IOException | TransformerException e) {
      mLogger.error("Unable to send the " + pResult + " report for " + pMovedFile, e);
    }
  }

  private List<String> getConfigurationProblems() {
    List<String> problems = new ArrayList<String>();

    if (StringUtils.isBlank(mSmtpHost)) {
      problems.add("no SMTP host set");
    }
    if (mSmtpPort < 1 || mSmtpPort > 65535) {
      problems.add("invalid SMTP port " + mSmtpPort);
    }
    if (StringUtils.isBlank(mSender)) {
      problems.add("no sender address set");
    } else {
      try {
        new InternetAddress(mSender, true);
      } catch (AddressException e) {
        problems.add("invalid sender address '" + mSender + "': " + e.getMessage());
      }
    }
    for (Map.Entry<XMLImporter.Result, ReportConfiguration> entry : mReportConfigurations.entrySet()) {
      ReportConfiguration configuration = entry.getValue();
      if (!configuration.isEnabled()) {
        continue;
      }
      try {
        if (parseRecipients(configuration).length == 0) {
          problems.add("no recipients for the " + entry.getKey() + " report");
        }
      } catch (AddressException e) {
        problems.add("invalid recipients for the " + entry.getKey() + " report '"
            + configuration.getRecipients() + "': " + e.getMessage());
      }
      String xsl = configuration.getReportXslFilename();
      if (StringUtils.isNotBlank(xsl) && !new File(xsl).canRead()) {
        problems.add("report stylesheet for the " + entry.getKey() + " report not readable: " + xsl);
      }
    }
    return problems;
  }

  private InternetAddress[] parseRecipients(ReportConfiguration pConfiguration)
      throws AddressException {
    // Comma-separated addresses, strict RFC 822 syntax.
    return InternetAddress.parse(StringUtils.defaultString(pConfiguration.getRecipients()), true);
  }

  private MimeMessage createMessage(ReportConfiguration pConfiguration, XMLImporter.Result pResult,
      String pMessage, File pMovedFile) throws MessagingException, IOException, TransformerException {
    Properties properties = new Properties();
    properties.setProperty("mail.smtp.host", mSmtpHost);
    properties.setProperty("mail.smtp.port", String.valueOf(mSmtpPort));
    properties.setProperty("mail.smtp.connectiontimeout", String.valueOf(SMTP_TIMEOUT_MILLIS));
    properties.setProperty("mail.smtp.timeout", String.valueOf(SMTP_TIMEOUT_MILLIS));
    properties.setProperty("mail.smtp.writetimeout", String.valueOf(SMTP_TIMEOUT_MILLIS));

    MimeMessage message = new MimeMessage(Session.getInstance(properties));
    message.setFrom(new InternetAddress(mSender, true));
    message.setRecipients(Message.RecipientType.TO, parseRecipients(pConfiguration));
    message.setSubject(pConfiguration.getSubject(), "UTF-8");
    message.setSentDate(new Date());

    Document report = createReportDocument(pConfiguration, pResult, pMessage, pMovedFile);

    MimeMultipart multipart = new MimeMultipart();
    MimeBodyPart body = new MimeBodyPart();
    if (StringUtils.isNotBlank(pConfiguration.getReportXslFilename())) {
      renderWithStylesheet(report, new File(pConfiguration.getReportXslFilename()), body);
    } else {
      body.setText(renderText(report), "UTF-8");
    }
    multipart.addBodyPart(body);

    if (pConfiguration.isIncludeAttachment()
        && getAttachmentRefusal(pConfiguration, pMovedFile) == null) {
      MimeBodyPart attachment = new MimeBodyPart();
      attachment.attachFile(pMovedFile);
      attachment.setFileName(getAttachmentName(pConfiguration, pMovedFile));
      multipart.addBodyPart(attachment);
    }
    message.setContent(multipart);
    return message;
  }

  /**
   * @return the name the attachment carries: the configuration's file name, else the file's own.
   */
  private String getAttachmentName(ReportConfiguration pConfiguration, File pMovedFile) {
    return StringUtils.isNotBlank(pConfiguration.getFilename())
        ? pConfiguration.getFilename()
        : pMovedFile.getName();
  }

  /**
   * @return why the file cannot be attached, or null if it can.
   */
  private String getAttachmentRefusal(ReportConfiguration pConfiguration, File pMovedFile) {
    if (pMovedFile == null || !pMovedFile.isFile()) {
      return "the file " + pMovedFile + " does not exist";
    }
    long limit = pConfiguration.getMaxAttachmentSize() * ATTACHMENT_SIZE_UNIT;
    if (pMovedFile.length() > limit) {
      return "its size of " + pMovedFile.length() + " bytes exceeds the limit of "
          + pConfiguration.getMaxAttachmentSize() + " KB";
    }
    return null;
  }

  /**
   * Builds the report document that the body is rendered from (and that a report stylesheet is
   * applied to):
   *
   * <pre>
   * &lt;import-report result="FAILURE" date="..."&gt;
   *   &lt;file name="a-2009-06-01-17-04-05.345.xml" path="/import/error/a-...xml"/&gt;
   *   &lt;boilerplate&gt;...&lt;/boilerplate&gt;
   *   &lt;message&gt;...&lt;/message&gt;
   *   &lt;statistics running-time="120" message-count="1"&gt;
   *     &lt;context type="content" started="1" finished="1" success="0" failure="1"/&gt;
   *   &lt;/statistics&gt;
   *   &lt;stack-traces&gt;&lt;stack-trace message="ERROR ..."&gt;...&lt;/stack-trace&gt;&lt;/stack-traces&gt;
   *   &lt;attachment name="a.xml" attached="false"&gt;reason&lt;/attachment&gt;
   * &lt;/import-report&gt;
   * </pre>
   */
  private Document createReportDocument(ReportConfiguration pConfiguration,
      XMLImporter.Result pResult, String pMessage, File pMovedFile) {
    Element root = new Element("import-report");
    root.addAttribute(new Attribute("result", pResult.name()));
    root.addAttribute(new Attribute("date", String.format("%tFT%<tT%<tz", new Date())));

    if (pMovedFile != null) {
      Element file = new Element("file");
      file.addAttribute(new Attribute("name", pMovedFile.getName()));
      file.addAttribute(new Attribute("path", pMovedFile.getAbsolutePath()));
      root.appendChild(file);
    }
    appendText(root, "boilerplate", pConfiguration.getBoilerplate());
    appendText(root, "message", pMessage);

    if (pConfiguration.isIncludeStatistics() && mFeedback != null) {
      Element statistics = new Element("statistics");
      statistics.addAttribute(new Attribute("running-time", String.valueOf(mFeedback.getRunningTime())));
      statistics.addAttribute(new Attribute("message-count", String.valueOf(mFeedback.getMessageCount())));
      for (String type : mFeedback.getContextTypes()) {
        Element context = new Element("context");
        context.addAttribute(new Attribute("type", type));
        context.addAttribute(new Attribute("started", String.valueOf(mFeedback.getStartedCount(type))));
        context.addAttribute(new Attribute("finished", String.valueOf(mFeedback.getFinishedCount(type))));
        context.addAttribute(new Attribute("success", String.valueOf(mFeedback.getSuccessCount(type))));
        context.addAttribute(new Attribute("failure", String.valueOf(mFeedback.getFailureCount(type))));
        statistics.appendChild(context);
      }
      root.appendChild(statistics);
    }

    if (pConfiguration.isIncludeStackTrace() && mFeedback != null) {
      Element stackTraces = new Element("stack-traces");
      for (ImportMessage message : mFeedback.getMessages()) {
        if (message.getException() != null) {
          StringWriter trace = new StringWriter();
          message.getException().printStackTrace(new PrintWriter(trace));
          Element stackTrace = new Element("stack-trace");
          stackTrace.addAttribute(new Attribute("message", message.getFormattedMessage()));
          stackTrace.appendChild(trace.toString());
          stackTraces.appendChild(stackTrace);
        }
      }
      root.appendChild(stackTraces);
    }

    if (pConfiguration.isIncludeAttachment() && pMovedFile != null) {
      Element attachment = new Element("attachment");
      attachment.addAttribute(new Attribute("name", getAttachmentName(pConfiguration, pMovedFile)));
      String refusal = getAttachmentRefusal(pConfiguration, pMovedFile);
      attachment.addAttribute(new Attribute("attached", String.valueOf(refusal == null)));
      if (refusal != null) {
        attachment.appendChild(refusal);
      }
      root.appendChild(attachment);
    }
    return new Document(root);
  }

  private void appendText(Element pParent, String pName, String pText) {
    if (pText != null) {
      Element element = new Element(pName);
      element.appendChild(pText);
      pParent.appendChild(element);
    }
  }

  /**
   * Renders the report document as the plain-text body used when no stylesheet is set.
   */
  private String renderText(Document pReport) {
    Element root = pReport.getRootElement();
    StringBuilder text = new StringBuilder();

    Element boilerplate = root.getFirstChildElement("boilerplate");
    if (boilerplate != null) {
      text.append(boilerplate.getValue()).append("\n\n");
    }
    text.append("Result: ").append(root.getAttributeValue("result")).append('\n');
    Element file = root.getFirstChildElement("file");
    if (file != null) {
      text.append("File: ").append(file.getAttributeValue("path")).append('\n');
    }
    Element message = root.getFirstChildElement("message");
    if (message != null) {
      text.append("Message: ").append(message.getValue()).append('\n');
    }

    Element statistics = root.getFirstChildElement("statistics");
    if (statistics != null) {
      text.append("\nStatistics (running time ").append(statistics.getAttributeValue("running-time"))
          .append(" ms, ").append(statistics.getAttributeValue("message-count")).append(" messages):\n");
      Elements contexts = statistics.getChildElements("context");
      for (int i = 0; i < contexts.size(); i++) {
        Element context = contexts.get(i);
        text.append("  ").append(context.getAttributeValue("type"))
            .append(": started ").append(context.getAttributeValue("started"))
            .append(", finished ").append(context.getAttributeValue("finished"))
            .append(", succeeded ").append(context.getAttributeValue("success"))
            .append(", failed ").append(context.getAttributeValue("failure")).append('\n');
      }
    }

    Element stackTraces = root.getFirstChildElement("stack-traces");
    if (stackTraces != null && stackTraces.getChildCount() > 0) {
      text.append("\nStack traces:\n");
      Elements traces = stackTraces.getChildElements("stack-trace");
      for (int i = 0; i < traces.size(); i++) {
        text.append(traces.get(i).getAttributeValue("message")).append('\n')
            .append(traces.get(i).getValue()).append('\n');
      }
    }

    Element attachment = root.getFirstChildElement("attachment");
    if (attachment != null) {
      text.append("\nAttachment ").append(attachment.getAttributeValue("name"));
      if (Boolean.parseBoolean(attachment.getAttributeValue("attached"))) {
        text.append(": attached\n");
      } else {
        text.append(": not attached, ").append(attachment.getValue()).append('\n');
      }
    }
    return text.toString();
  }

  /**
   * Renders the report document with a stylesheet into the body part; the stylesheet's output
   * media type (text/plain, text/html or text/xml by its output method) becomes the part's type.
   */
  private void renderWithStylesheet(Document pReport, File pStylesheet, MimeBodyPart pBody)
      throws TransformerException, MessagingException {
    Transformer transformer = TransformerFactory.newInstance()
        .newTransformer(new StreamSource(pStylesheet));
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

    StringWriter output = new StringWriter();
    transformer.transform(new StreamSource(new StringReader(pReport.toXML())),
        new StreamResult(output));

    String mediaType = transformer.getOutputProperty(OutputKeys.MEDIA_TYPE);
    String subtype = mediaType != null && mediaType.startsWith("text/")
        ? mediaType.substring("text/".length())
        : "plain";
    pBody.setText(output.toString(), "UTF-8", subtype);
  }
}

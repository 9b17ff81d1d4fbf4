// Stand-in for the engine maker's reader of IPTC records in JPEG images.
package neo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.StringValue;
import com.drew.metadata.Tag;
import com.drew.metadata.iptc.IptcDirectory;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Reads the IPTC (IIM) records of a JPEG image and writes them as a small XML document:
 *
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;iptc&gt;
 *   &lt;property name="OBJECTNAME"&gt;Budget agreed&lt;/property&gt;
 *   &lt;property name="KEYWORDS"&gt;politics&lt;/property&gt;
 *   &lt;property name="KEYWORDS"&gt;budget&lt;/property&gt;
 * &lt;/iptc&gt;
 * </pre>
 *
 * <p>One {@code property} element is written per value, in the order of the image; a repeated
 * dataset (e.g. keywords) gives one element per value. The name is the dataset's name in upper
 * case with everything but letters and digits removed (e.g. "Caption/Abstract" becomes
 * {@code CAPTIONABSTRACT}, "By-line" {@code BYLINE}); a dataset without a known name is called
 * {@code IPTC_<record>_<dataset>}, e.g. {@code IPTC_2_200}. Multi-line values and values holding
 * markup characters are written as CDATA. Characters XML cannot carry are dropped.</p>
 *
 * <p>Text is decoded with the character set the image declares (dataset 1:90); without one, with
 * the encoding given by the caller. An image without IPTC records gives an empty
 * {@code <iptc/>} element.</p>
 */
public final class IPTCParser {
  private static final Logger LOGGER = Logger.getLogger(IPTCParser.class);

  private IPTCParser() {
  }

  /**
   * Reads the IPTC records of a JPEG stream and returns them as UTF-8 encoded XML.
   *
   * @param pInputStream the JPEG image; read up to its image data, not closed.
   * @param pEncoding the character set of the IPTC text when the image does not declare one;
   *        null means UTF-8.
   * @return the XML document as bytes, UTF-8 encoded.
   * @throws IOException if the stream cannot be read or is not a JPEG image.
   */
  public static byte[] getIPTCXmlBytes(final InputStream pInputStream, final String pEncoding)
    throws IOException {
    Validate.notNull(pInputStream, "InputStream may not be null");

    Charset fallback = pEncoding == null ? StandardCharsets.UTF_8 : Charset.forName(pEncoding);

    Metadata metadata;
    try {
      metadata = JpegMetadataReader.readMetadata(pInputStream);
    } catch (JpegProcessingException e) {
      throw new IOException("Unable to read the IPTC records: " + e.getMessage(), e);
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Writer writer = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);

    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

    List<String[]> properties = readProperties(metadata, fallback);

    if (properties.isEmpty()) {
      writer.write("<iptc/>\n");
    } else {
      writer.write("<iptc>\n");
      for (String[] property : properties) {
        writer.write("\t<property name=\"");
        writer.write(escape(property[0]));
        writer.write("\">");
        writeValue(writer, property[1]);
        writer.write("</property>\n");
      }
      writer.write("</iptc>\n");
    }
    writer.flush();

    return bytes.toByteArray();
  }

  /**
   * Collects the name and text of every IPTC value, in the order of the image.
   */
  private static List<String[]> readProperties(final Metadata pMetadata, final Charset pFallback) {
    List<String[]> properties = new ArrayList<String[]>();

    for (IptcDirectory directory : pMetadata.getDirectoriesOfType(IptcDirectory.class)) {
      for (String error : directory.getErrors()) {
        LOGGER.warn("IPTC: " + error);
      }

      // With a declared character set the reader has decoded the text already.
      boolean declared = directory.containsTag(IptcDirectory.TAG_CODED_CHARACTER_SET);

      for (Tag tag : directory.getTags()) {
        int type = tag.getTagType();
        if (type == IptcDirectory.TAG_CODED_CHARACTER_SET) {
          // An escape sequence that describes the encoding, not content.
          continue;
        }

        String name = getPropertyName(directory, type);

        for (String value : getValues(directory, type, declared, pFallback)) {
          properties.add(new String[] {name, value});
        }
      }
    }

    return properties;
  }

  /**
   * Returns the property name of a dataset.
   */
  private static String getPropertyName(final IptcDirectory pDirectory, final int pTagType) {
    if (pDirectory.hasTagName(pTagType)) {
      StringBuilder name = new StringBuilder();

      for (char c : pDirectory.getTagName(pTagType).toCharArray()) {
        if (Character.isLetterOrDigit(c)) {
          name.append(c);
        }
      }

      if (name.length() > 0) {
        return name.toString().toUpperCase(Locale.ENGLISH);
      }
    }

    return "IPTC_" + (pTagType >> 8) + "_" + (pTagType & 0xFF);
  }

  /**
   * Returns the text values of one dataset.
   */
  private static List<String> getValues(final IptcDirectory pDirectory, final int pTagType,
                                        final boolean pDeclared, final Charset pFallback) {
    List<String> values = new ArrayList<String>();
    Object object = pDirectory.getObject(pTagType);

    if (object instanceof StringValue) {
      values.add(decode((StringValue) object, pDeclared, pFallback));
    } else if (object instanceof StringValue[]) {
      for (StringValue value : (StringValue[]) object) {
        values.add(decode(value, pDeclared, pFallback));
      }
    } else if (object instanceof String[]) {
      for (String value : (String[]) object) {
        values.add(value);
      }
    } else if (object != null) {
      String value = pDirectory.getString(pTagType);
      values.add(value != null ? value : String.valueOf(object));
    }

    return values;
  }

  /**
   * Decodes text with the declared character set, else with the caller's.
   */
  private static String decode(final StringValue pValue, final boolean pDeclared,
                               final Charset pFallback) {
    if (pDeclared && pValue.getCharset() != null) {
      return pValue.toString();
    }

    return new String(pValue.getBytes(), pFallback);
  }

  /**
   * Writes a value as escaped text or, when it spans lines or holds markup characters, as CDATA.
   */
  private static void writeValue(final Writer pWriter, final String pValue) throws IOException {
    String value = stripInvalidCharacters(pValue);

    if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('<') >= 0
        || value.indexOf('&') >= 0) {
      pWriter.write("<![CDATA[");
      // "]]>" cannot occur inside a CDATA section, so it is split over two sections.
      pWriter.write(value.replace("]]>", "]]]]><![CDATA[>"));
      pWriter.write("]]>");
    } else {
      pWriter.write(escape(value));
    }
  }

  /**
   * Escapes text for element content and attribute values.
   */
  private static String escape(final String pText) {
    StringBuilder builder = new StringBuilder(pText.length());

    for (char c : stripInvalidCharacters(pText).toCharArray()) {
      switch (c) {
        case '&':
          builder.append("&amp;");
          break;
        case '<':
          builder.append("&lt;");
          break;
        case '>':
          builder.append("&gt;");
          break;
        case '"':
          builder.append("&quot;");
          break;
        default:
          builder.append(c);
          break;
      }
    }

    return builder.toString();
  }

  /**
   * Removes characters that XML 1.0 cannot carry (control characters other than tab, line feed
   * and carriage return, unpaired surrogates, U+FFFE and U+FFFF).
   */
  private static String stripInvalidCharacters(final String pText) {
    StringBuilder builder = new StringBuilder(pText.length());

    for (int i = 0; i < pText.length(); i++) {
      char c = pText.charAt(i);

      if (Character.isHighSurrogate(c) && i + 1 < pText.length()
          && Character.isLowSurrogate(pText.charAt(i + 1))) {
        builder.append(c).append(pText.charAt(++i));
      } else if (c == '\t' || c == '\n' || c == '\r'
          || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)) {
        builder.append(c);
      }
    }

    return builder.toString();
  }
}

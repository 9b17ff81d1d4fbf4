package com.drasatia.syndication.xml.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Converts the values of date fields between text and {@link Date}; each method reads what the
 * other writes.
 *
 * <p>{@link #toString(Date)} writes ISO-8601 with milliseconds and the time zone offset of the
 * default time zone, e.g. <code>2011-05-01T10:00:00.000+0200</code>. {@link #toDate(String)}
 * reads</p>
 * <ul>
 *   <li>ISO-8601 date and time: <code>yyyy-MM-dd'T'HH:mm[:ss[.f]]</code> with an optional offset
 *   (<code>+0200</code>, <code>+02:00</code>, <code>+02</code> or <code>Z</code>);</li>
 *   <li>the JDBC form used elsewhere in the import format:
 *   <code>yyyy-MM-dd HH:mm[:ss[.f]]</code>;</li>
 *   <li>a plain date <code>yyyy-MM-dd</code>, read as midnight.</li>
 * </ul>
 * <p>Text without an offset is read in the default time zone. Fractions of up to nine digits are
 * accepted and cut to milliseconds.</p>
 */
public final class DateConverterUtil {
  /**
   * The written form.
   */
  private static final DateTimeFormatter OUTPUT =
    DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSZ");

  /**
   * Date and time with optional seconds, fraction and offset; the JDBC form's space is turned
   * into the 'T' before parsing.
   */
  private static final DateTimeFormatter DATE_TIME = new DateTimeFormatterBuilder()
    .append(DateTimeFormatter.ISO_LOCAL_DATE)
    .appendLiteral('T')
    .appendValue(ChronoField.HOUR_OF_DAY, 2)
    .appendLiteral(':')
    .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
    .optionalStart()
    .appendLiteral(':')
    .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
    .optionalStart()
    .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
    .optionalEnd()
    .optionalEnd()
    .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
    .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
    .optionalStart().appendOffset("+HH", "Z").optionalEnd()
    .toFormatter()
    .withResolverStyle(ResolverStyle.STRICT)
    .withChronology(IsoChronology.INSTANCE);

  /**
   * Not instantiable; every method is static.
   */
  private DateConverterUtil() {
  }

  /**
   * Reads a date.
   *
   * @param pText the text; surrounding whitespace is ignored.
   * @return the date, or null when pText is null or blank.
   * @throws IllegalArgumentException if the text is in none of the accepted forms.
   */
  public static Date toDate(final String pText) {
    // Null or blank text gives null rather than an exception, so empty date fields stay empty.
    if (pText == null || pText.trim().length() == 0) {
      return null;
    }

    String text = pText.trim();

    try {
      // Exactly ten characters are read as a plain date. "2011-05-01" becomes midnight in the
      // default zone. Any other ten-character text fails here.
      if (text.length() == 10) {
        LocalDate date = LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE);
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
      }

      // Only a space at the eleventh character is replaced. "2011-05-01 10:00" becomes
      // "2011-05-01T10:00".
      if (text.length() > 10 && text.charAt(10) == ' ') {
        text = text.substring(0, 10) + 'T' + text.substring(11);
      }

      // The strict resolver rejects impossible dates such as February 30. Trailing text that
      // matches no section fails the parse.
      TemporalAccessor parsed = DATE_TIME.parse(text);
      LocalDateTime dateTime = LocalDateTime.from(parsed);

      // An offset is present only when one of the optional offset sections matched.
      if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
        // For example, "2011-05-01T10:00+0200" becomes 08:00 UTC. Date.from cuts the fraction to
        // milliseconds.
        return Date.from(dateTime.atOffset(
          ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS)))
          .toInstant());
      }

      // In a daylight-saving gap, the time is moved forward. In an overlap, the earlier offset is
      // used.
      return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    } catch (DateTimeParseException e) {
      // The untrimmed input is quoted, and the parse error is kept as the cause.
      throw new IllegalArgumentException("Not a date: \"" + pText + "\"", e);
    }
  }

  /**
   * Writes a date as <code>yyyy-MM-dd'T'HH:mm:ss.SSSZ</code> in the default time zone.
   *
   * @param pDate the date.
   * @return the text, or null when pDate is null.
   */
  public static String toString(final Date pDate) {
    // Null gives null, mirroring toDate.
    if (pDate == null) {
      return null;
    }

    // getTime() also serves java.sql.Date, whose toInstant() is unsupported.
    return OUTPUT.format(
      ZonedDateTime.ofInstant(Instant.ofEpochMilli(pDate.getTime()), ZoneId.systemDefault()));
  }
}

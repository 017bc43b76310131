/*
 * Static helpers for building and reading rule documents: parsing a string into a DOM, wrapping
 * and unescaping text, and moving date-times between offset instants and zone-local values. For
 * the same zone, formatXMLDateTimeToUTCString undoes formatUTCDateTimeMStoXMLDateTime, apart from
 * local times made ambiguous by daylight saving changes. Both date-time methods pass non-date text
 * through unchanged, so callers can apply them to any field value.
 */
package oracle.apps.crm.vertical.cg.ui.opaRule.xml;

import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * XML helpers of the rule input and outcome documents: parsing, CDATA text, and the conversion of
 * date-times between the mobile records (UTC instants with an offset, for example
 * "2020-03-05T13:30:00.000Z") and the rule documents (local date-times of the policy model's time
 * zone, for example "2020-03-05T14:30:00").
 */
public class XMLUtils {

  /**
   * Always writes three millisecond digits, and XXX prints "Z" for a zero offset.
   */
  private static final DateTimeFormatter MOBILE_DATE_TIME_FORMAT =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

  private XMLUtils() {
  }

  /** Parses an XML text; a text that is not XML throws IllegalArgumentException. */
  public static Document loadXML(String xml) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Secure processing is on and any DOCTYPE declaration is refused, so a document carrying one
      // fails to parse and ends in the exception below. A parser that does not support either
      // feature fails every call the same way.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot parse the XML document", e);
    }
  }

  /** Wraps a text in a CDATA section; a "]]>" inside is split over two sections. */
  public static String encloseInCDATA(String text) {
    // For example, "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>", which a parser reads back as
    // "a]]>b". A null text throws NullPointerException.
    return "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>";
  }

  /** Turns the five XML entities back into their characters. */
  public static String unescapeXML(String text) {
    if (text == null) {
      return null;
    }
    // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<"; numeric references such as
    // "&#60;" are left as they are.
    return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
      .replace("&apos;", "'").replace("&amp;", "&");
  }

  /**
   * A mobile date-time (with offset, milliseconds optional) as the local date-time of the given
   * time zone (UTC when none); a value that is not a date-time comes back unchanged.
   */
  public static String formatUTCDateTimeMStoXMLDateTime(String dateTime, String timeZone) {
    try {
      // OffsetDateTime.parse needs an offset, so a bare local value comes back unchanged. For
      // example, "2020-03-05T13:30:00.000Z" with "Europe/Paris" gives "2020-03-05T14:30:00".
      // Non-zero milliseconds are kept as a fraction, such as ".5".
      OffsetDateTime instant = OffsetDateTime.parse(dateTime);
      return instant.atZoneSameInstant(toZone(timeZone)).toLocalDateTime()
        .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    } catch (DateTimeParseException e) {
      return dateTime;
    }
  }

  /**
   * A rule date-time, local to the given time zone (UTC when none) unless it carries its own
   * offset, as a mobile UTC date-time with milliseconds; a value that is not a date-time comes back
   * unchanged.
   */
  public static String formatXMLDateTimeToUTCString(String dateTime, String timeZone) {
    try {
      OffsetDateTime instant;
      try {
        instant = OffsetDateTime.parse(dateTime);
      } catch (DateTimeParseException e) {
        // A local value is placed in the zone, for example "2020-03-05T14:30:00" in "Europe/Paris"
        // gives "2020-03-05T13:30:00.000Z". In a daylight-saving overlap the earlier offset is
        // used.
        instant = LocalDateTime.parse(dateTime).atZone(toZone(timeZone)).toOffsetDateTime();
      }
      return instant.withOffsetSameInstant(ZoneOffset.UTC).format(MOBILE_DATE_TIME_FORMAT);
    } catch (DateTimeParseException e) {
      return dateTime;
    }
  }

  private static ZoneId toZone(String timeZone) {
    // An unknown zone id makes ZoneId.of throw a DateTimeException that is not a parse failure.
    // The callers do not catch it, so it reaches their callers.
    return timeZone == null || timeZone.isEmpty() ? ZoneOffset.UTC : ZoneId.of(timeZone);
  }
}

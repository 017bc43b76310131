/*
 * Shared SOAP 1.1 helpers: GMT timestamp formatting and parsing, reading the WS-Security part of a
 * request header into a SOAPHeader, and writing envelopes, headers and fault responses through an
 * XMLWriter. Body content must be written between openSoapBody and closeSoapBody; both change the
 * writer's current prefix, so callers set their own prefix again afterwards. Every fault overload
 * ends in one private writer that builds Envelope, Header, Body and Fault, maps a byte code to a
 * faultcode and adds a HubError detail; the overloads differ in output target, HTTP status,
 * logging and attachment headers.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriter;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public final class SOAPUtil {

    /**
     * Fault kinds taken by the writeSoapFault overloads; the private writer maps each to a
     * faultcode prefixed with SOAP-ENV, e.g. SOAP_ERROR_CLIENT becomes "SOAP-ENV:Client".
     */
    public final static byte   SOAP_ERROR_SERVER                              = 1;
    public final static byte   SOAP_ERROR_CLIENT                              = 2;
    public final static byte   SOAP_ERROR_VERSION_MISMATCH                    = 3;
    public final static byte   SOAP_ERROR_MUST_UNDERSTAND                     = 4;

    public final static String SOAP_ENVELOPE_ELEMENT                          = "Envelope";
    public final static String SOAP_HEADER_ELEMENT                            = "Header";
    public final static String SOAP_BODY_ELEMENT                              = "Body";
    public final static String SOAP_FAULT_ELEMENT                             = "Fault";
    public final static String FAULT_CODE_ELEMENT                             = "faultcode";
    public final static String FAULT_STRING_ELEMENT                           = "faultstring";
    public final static String FAULT_DETAIL_ELEMENT                           = "detail";
    public final static String FAULT_CLIENT_VAL                               = "Client";
    public final static String FAULT_SERVER_VAL                               = "Server";
    public final static String FAULT_VERSION_MISMATCH_VAL                     = "VersionMismatch";
    public final static String FAULT_MUST_UNDERSTAND_VAL                      = "MustUnderstand";
    public final static String SOAP_ENV_NAMESPACE                             = "http://schemas.xmlsoap.org/soap/envelope/";
    public final static String SOAP_ENV_PREFIX                                = "SOAP-ENV";

    public final static String I18N_INTERNATIONAL_ELEMENT                     = "international";
    public final static String I18N_LOCALE_ELEMENT                            = "locale";
    public final static String I18N_TIMEZONE_ELEMENT                          = "tz";
    public final static String I18N_NAMESPACE                                 = "http://www.w3.org/2005/09/ws-i18n";
    public final static String I18N_PREFIX                                    = "i18n";

    public final static String SOAP_WSSE_SECURITY_ELEMENT                     = "Security";

    public final static String SOAP_FAULTSTRING_LOGINFAILED                   = "LoginFailed";
    public final static String SOAP_FAULTSTRING_ACCOUNTLOCKED                 = "AccountLocked";
    public final static String SOAP_FAULTSTRING_CHANGEPASSWORD                = "PasswordChangeRequired";
    public final static String SOAP_FAULTSTRING_ACCESS_DENIED                 = "FeatureNotEnabled";

    private final static Logger log                                    = Logger.getLogger(SOAPUtil.class);
    /**
     * Used only as a template: the date methods clone it per call because SimpleDateFormat holds
     * mutable state and is not safe for concurrent use.
     */
    private final static SimpleDateFormat GMT_FORMATTER = getFormatter();

    private SOAPUtil() {
    }
    
    private static SimpleDateFormat getFormatter(){
        // The quoted 'Z' is a literal character, not a zone pattern; it reads as UTC only because
        // the zone is fixed to GMT on the next line.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter;
    }

    public static String getCurrentDateTime() {
        SimpleDateFormat formatter = (SimpleDateFormat) GMT_FORMATTER.clone();
        return formatter.format(new Date());
    }

    /**
     * A null date yields an empty string instead of an exception.
     */
    public static String getDateTime(final Date d) {
        if (d == null) {
            return "";
        }
        SimpleDateFormat formatter = (SimpleDateFormat) GMT_FORMATTER.clone();
        return formatter.format(d);
    }

    /**
     * Null, empty and unparseable input all return null, so a missing value cannot be told apart
     * from a malformed one. Input must follow the same pattern, with the literal trailing Z, and
     * is read as GMT.
     */
    public static Date parseDateTime(String date) {
        if(date == null || date.length() == 0) return null;
        SimpleDateFormat formatter = (SimpleDateFormat) GMT_FORMATTER.clone();
        try {
            return formatter.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
    
    /**
     * The reader must be placed so repeated enterElement calls reach Header; a null name before
     * that throws. Inside Header it searches for Security, and without one it leaves Header and
     * returns an empty SOAPHeader. The first child of Security picks the result: UsernameToken
     * gives trimmed username and password, SecurityTokenReference gives its KeyIdentifier with the
     * binary flag false, BinarySecurityToken gives its own text with the flag true, and any other
     * element gives an empty header. A blank required value throws HubRuntimeException.
     */
    public static SOAPHeader getSOAPHeader(XMLWalker reader) throws XMLStreamException, HubRuntimeException{
        log.debug("Parsing soap header");
        
        String el;
        while (!SOAP_HEADER_ELEMENT.equals(el = reader.enterElement())){
            if(el == null)
                throw new HubRuntimeException("Expected SOAP Header");
        }
        while (!SOAP_WSSE_SECURITY_ELEMENT.equals(el = reader.enterElement())){
            if(el == null){
                // Leaving Header here keeps the reader balanced on the no-Security path, just as
                // the two leaveElement calls at the end do on the normal path.
                reader.leaveElement(/*header*/);
                return new SOAPHeader();
            }
        }
        el = reader.enterElement();
        SOAPHeader header;
        if(el.equals("UsernameToken")){
            reader.enterRequiredElement("Username");
            String userName = reader.getString();
            if(userName == null || userName.trim().length() <= 0)
                throw new HubRuntimeException("username cannot be empty");
            reader.leaveElement();
            reader.enterRequiredElement("Password");
            String password = reader.getString();
            if(password == null || password.trim().length() <= 0)
                throw new HubRuntimeException("password cannot be empty");
            reader.leaveElement();
            // Each branch must close its own token element, because the shared calls after the
            // branches only close Security and Header.
            reader.leaveElement(/*UsernameToken*/);
            header = new SOAPHeader(userName.trim(), password.trim());
        }else if(el.equals("SecurityTokenReference")){
            reader.enterRequiredElement("KeyIdentifier");
            String keyId = reader.getString();
            if(keyId == null || keyId.trim().length() <= 0)
                throw new HubRuntimeException("KeyIdentifier cannot be empty");
            reader.leaveElement();
            reader.leaveElement(/*SecurityTokenReference*/);
            header = new SOAPHeader(keyId.trim(), false);
        }else if(el.equals("BinarySecurityToken")){
            // The token value is this element's own text, so one leaveElement closes it.
            String securityToken = reader.getString();
            if(securityToken == null || securityToken.trim().length() <= 0)
                throw new HubRuntimeException("BinarySecurityToken cannot be empty");
            reader.leaveElement();
            header = new SOAPHeader(securityToken.trim(), true);
        }else{
            reader.leaveElement(/*unrecognised token*/);
            header = new SOAPHeader();
        }
        reader.leaveElement(/*wsse*/);
        reader.leaveElement(/*header*/);
        return header;
    }

    /**
     * Declares three namespaces on Envelope (SOAP-ENV, i18n and the caller's prefix, e.g. "hub"
     * for faults), writes a complete Header, then opens Body and leaves the prefix at SOAP-ENV.
     * Must be balanced by closeSoapBody.
     */
    public static void openSoapBody(String language, TimeZone timezone,
            String nsPrefix, String ns, XMLWriter out) throws IOException {
        String[] attrs = { "xmlns:" + SOAP_ENV_PREFIX, "xmlns:" + I18N_PREFIX,
                           "xmlns:" + nsPrefix };
        String[] vals = { SOAP_ENV_NAMESPACE, I18N_NAMESPACE, ns };
        out.setCurrentPrefix(SOAP_ENV_PREFIX);
        out.openElement(SOAP_ENVELOPE_ELEMENT, attrs, vals);
        writeSoapHeader(language, timezone, out);
        out.setCurrentPrefix(SOAP_ENV_PREFIX);
        out.openElement(SOAP_BODY_ELEMENT);
    }
    
    /**
     * Body closes before Envelope; SOAP-ENV is set again because body writing may have changed the
     * prefix.
     */
    public static void closeSoapBody(XMLWriter out) throws IOException {
        out.setCurrentPrefix(SOAP_ENV_PREFIX);
        out.closeElement(SOAP_BODY_ELEMENT);
        out.closeElement(SOAP_ENVELOPE_ELEMENT);
    }
    
    /**
     * A Header element is always written, empty when locale is null. Hyphens in the locale become
     * underscores, e.g. "en-US" becomes "en_US" in i18n:international/i18n:locale.
     */
    public static void writeSoapHeader(String locale, TimeZone timezone, XMLWriter out) throws IOException {
        out.setCurrentPrefix(SOAP_ENV_PREFIX);
        out.openElement(SOAP_HEADER_ELEMENT);
        if (locale != null) {
            out.setCurrentPrefix(I18N_PREFIX);
            out.openElement(I18N_INTERNATIONAL_ELEMENT);
            out.writeElement(I18N_LOCALE_ELEMENT, locale.replace('-','_'));
            out.closeElement(I18N_INTERNATIONAL_ELEMENT);
        }
        out.setCurrentPrefix(SOAP_ENV_PREFIX);
        out.closeElement(SOAP_HEADER_ELEMENT);
    }

    public static void setSoapResponseOK(HttpServletResponse response) {
        setSoapResponse(response, HttpServletResponse.SC_OK);
    }

    /**
     * These must run before getWriter is called on the response, or the UTF-8 encoding does not
     * apply to the writer.
     */
    public static void setSoapResponse(HttpServletResponse response, int httpResponseStatus) {
        response.setContentType("text/xml");
        response.setStatus(httpResponseStatus);
        response.setCharacterEncoding("UTF-8");
    }

    public static void setWsdlResponseOK(HttpServletResponse response, String rawFileName) {          
        setResponseOK(response, rawFileName, "application/wsdl+xml");
    }

    /**
     * Sends the content as a download. When the legacy-encoded name has the same length as the raw
     * name only the plain filename parameter is sent; otherwise a UTF-8 filename* parameter is
     * added beside it for clients that read that form.
     */
    public static void setResponseOK(HttpServletResponse response, String rawFileName, String mime) {
        response.setContentType(mime);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setCharacterEncoding("UTF-8");        
        String fileNameUTF8 = WebUtil.urlPathEncode(rawFileName);
        String fileNameLegacy = WebUtil.urlFilenameEncode(rawFileName);
        if(fileNameLegacy.length() == rawFileName.length()){
            response.setHeader("Content-Disposition","attachment; filename=\"" + fileNameLegacy + "\"");
        }else{
            response.setHeader("Content-Disposition","attachment; filename=\"" + fileNameLegacy + "\"; filename*=UTF-8''" + fileNameUTF8);
        }
        response.setHeader("Cache-Control", "must-revalidate");
    }

    /**
     * Logs at error level and sends a Server fault with HTTP 500, substituting a generic fault
     * string when the message is null.
     */
    public static void writeSoapFault(HttpServletResponse response,
                                      Exception e) throws IOException {
        log.error("writing SOAP Fault for exception", e);
        String faultString = e.getMessage();
        if (e.getMessage() == null) {
            faultString = "an error occurred on the server";
        }
        writeSoapFault(response, faultString, e, SOAP_ERROR_SERVER, 500);
    }
    
    /**
     * Unlike writeSoapFault, this sends the fault with status 200 as an application/xml attachment
     * named rawFileName, and does not log.
     */
    public static void writeSoapFaultAttachment(HttpServletResponse response, 
                                                Exception e, String rawFileName) throws IOException {
        String faultString = e.getMessage();
        if (e.getMessage() == null) {
            faultString = "an error occurred on the server";
        }
        writeSoapFaultAttachment(response, faultString, e, SOAP_ERROR_SERVER, rawFileName);
    }

    private static void writeSoapFaultAttachment(HttpServletResponse response, 
                                          String faultString,
                                          Object source, byte code,
                                          String rawFileName) throws IOException {
        int status = HttpServletResponse.SC_OK;         
        setResponseOK(response,rawFileName,"application/xml");
        writeSoapFault(response.getWriter(), faultString, source, code, status);
        response.flushBuffer();
    }

    public static void writeSoapFault(HttpServletResponse response,
                                      Exception src, byte code) throws IOException {
        writeSoapFault(response, src.getMessage(), src, code, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    public static void writeSoapFault(HttpServletResponse response, String faultString, byte code) throws IOException {
        writeSoapFault(response, faultString, null, code, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    /**
     * Closing the PrintWriter in finally also closes the caller's stream, so nothing more can be
     * written to it afterwards.
     */
    public static void writeSoapFault(OutputStream out, String faultString, byte code) throws IOException {
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(out); 
            writeSoapFault(pw, faultString, null, code, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally{           
            if(pw != null)
                pw.close();
        }
    }

    /**
     * Status and encoding are set before getWriter so UTF-8 applies to the writer; flushBuffer
     * commits the response.
     */
    public static void writeSoapFault(HttpServletResponse response,
                                      String faultString, Object source,
                                      byte code, int statusCode) throws IOException {
        setSoapResponse(response, statusCode);        
        writeSoapFault(response.getWriter(), faultString, source, code, statusCode);
        response.flushBuffer();
    }
    
    /**
     * Builds the whole fault document: prolog, envelope declaring the hub namespace, a Header
     * without locale, then Body and Fault. A code outside the four constants matches no case and
     * no faultcode element is written. Detail is added only when a source object is given.
     */
    private static void writeSoapFault(PrintWriter pw, 
                                      String faultString, Object source,
                                      byte code, int statusCode) throws IOException {
        XMLWriterWriter out = new XMLWriterWriter(pw);
        out.writeProlog();
        openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", out);
        out.setCurrentPrefix(SOAP_ENV_PREFIX);
        out.openElement(SOAP_FAULT_ELEMENT);
        out.setCurrentPrefix(null); // These elements have no prefix on them...
        switch (code) {
            case SOAP_ERROR_SERVER:
                out.writeElement(FAULT_CODE_ELEMENT, SOAP_ENV_PREFIX + ':' + FAULT_SERVER_VAL);
                break;
            case SOAP_ERROR_CLIENT:
                out.writeElement(FAULT_CODE_ELEMENT, SOAP_ENV_PREFIX + ':' + FAULT_CLIENT_VAL);
                break;
            case SOAP_ERROR_VERSION_MISMATCH:
                out.writeElement(FAULT_CODE_ELEMENT,
                                 SOAP_ENV_PREFIX + ':' + FAULT_VERSION_MISMATCH_VAL);
                break;
            case SOAP_ERROR_MUST_UNDERSTAND:
                out.writeElement(FAULT_CODE_ELEMENT,
                                 SOAP_ENV_PREFIX + ':' + FAULT_MUST_UNDERSTAND_VAL);
                break;
        }
        out.writeElement(FAULT_STRING_ELEMENT, faultString);
        if (source != null)
            writeFaultDetail(out, source);
        // The detail writer leaves the prefix null, so SOAP-ENV must be restored before closing
        // Fault, Body and Envelope.
        out.setCurrentPrefix(SOAP_ENV_PREFIX);
        out.closeElement(SOAP_FAULT_ELEMENT);
        closeSoapBody(out);
        out.flush();
    }

    /**
     * Writes detail containing hub:HubError with a messageCode attribute. The code comes from
     * CodedMessage.getMessageCode or, failing that, the simple class name: for
     * com.example.LoginException the last dot is found and the code becomes LoginException, while
     * a name with no dot is used whole.
     */
    private static void writeFaultDetail(XMLWriter out,
                                         Object src) throws IOException {
        if (src == null)
            return;
        String messageCode = null;
        if (src instanceof CodedMessage) {
            messageCode = ((CodedMessage)src).getMessageCode();
        }
        if (messageCode == null) {
            messageCode = src.getClass().getName();
            int i = messageCode.lastIndexOf('.');
            if (i > 0)
                messageCode = messageCode.substring(i + 1);
        }
        out.openElement(FAULT_DETAIL_ELEMENT);
        out.setCurrentPrefix("hub");
        out.openElement("HubError",
                        new String[] { "messageCode" },
                        new String[] { messageCode });
        if (src instanceof CodedMessage) {
            String[] names = ((CodedMessage)src).getArgumentNames();
            Object[] values = ((CodedMessage)src).getMessageArgs();
            // Each non-null argument name becomes a hub-prefixed child element whose text is
            // String.valueOf of the value at the same index, so a null value is written as "null";
            // the values array is read at the names' positions.
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    if (names[i] != null)
                        out.writeElement(names[i], String.valueOf(values[i]));
                }
            }
        }
        out.closeElement("HubError");
        out.setCurrentPrefix(null); // These elements have no prefix on them...
        out.closeElement(FAULT_DETAIL_ELEMENT);
    }

}

/*
 * Builds a form-encoded POST body describing one interview control and sends it to that control's
 * custom render URL, returning the response body as text. The body holds the control's id, text
 * and locale, any custom properties of the control and of its screen, and the whole rule session
 * exported as XML. Both public entry points share getParams for the common fields, add a
 * control-type field, resolve the URL by substitution in the control's context, and hand both to
 * makeCall. Any exception along that path is logged, and its message is returned in place of
 * rendered output, so a caller always gets a string back.
 */
package com.oracle.determinations.interview.web.v2_0.util;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.engine.xds.SessionExporter;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.AttributeInputControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.LocalEngineControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.PublicNameSessionExportFilter;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.util.reflection.ClassUtils;
import com.oracle.determinations.util.xml.XMLWriterWriter;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CustomRenderHTMLUtils
{
    /**
     * Connect and read timeout in milliseconds, so 30 seconds each, applied to every render
     * request.
     */
    private static final int customRenderTimeout = 30000;

    private static final Logger logger = LogManager.getLogger(CustomRenderHTMLUtils.class);

    /**
     * Gets the result of a post to the custom render URL.
     * 
     * This is deprecated; consider using the version with a LabelInterviewControl.
     * 
     * @param ctrl the {@code LocalEngineControl}.
     * @return the rendered text.  Note: this method can return an error; 
     * caller code to check for this.
     * @see getCustomRenderHTML(LabelInterviewControl)
     */
    @Deprecated
    public static String getCustomRenderHTML(LocalEngineControl ctrl)
    {
        try
        {
            String params = getParams(ctrl.getInterviewControl());
            // The control type is sent as the short class name of the wrapped control's type, not
            // as a fixed label.
            params += "&opa-control-type=" + URLEncoder.encode(ClassUtils.getShortClassName(ctrl.getControlType()), "utf-8");

            // Only attribute inputs carry a current value, and only they can add the read-only
            // flag.
            if (ctrl instanceof AttributeInputControl)
            {
                AttributeInputControl aic = (AttributeInputControl)ctrl;
                params += "&value=" + URLEncoder.encode(aic.getDisplayValue(), "utf-8");
                if (aic.isReadOnly())
                {
                    params += "&opa-read-only=1";
                }
            }
            return makeCall(params, getRenderURL(ctrl.getInterviewControl()));
        }
        catch (Exception ex)
        {
            logger.error("Error retrieving custom control HTML", ex);
            // The returned string is then error text, not markup. getMessage can also be null for
            // some exceptions.
            return ex.getMessage();
        }
    }

    /**
     * Gets the result of a post to the custom render URL.
     * 
     * @param ctrl the {@code LabelInterviewControl}.
     * @return the rendered text.
     */
    public static String getCustomRenderHTML(LabelInterviewControl ctrl)
    {
        try
        {
            String params = getParams(ctrl);
            // Label controls always report the fixed type name LabelControl.
            params += "&opa-control-type=LabelControl";

            return makeCall(params, getRenderURL(ctrl));
        }
        catch (Exception ex)
        {
            logger.error("Error retrieving custom control HTML", ex);
            return ex.getMessage();
        }
    }

    private static String getRenderURL(InterviewControl iCtrl)
    {
        EntityInstance subCtx = RuleSessionUtils.getSubstitutionContext(iCtrl);

        String rawRenderURL = iCtrl.getRawCustomRenderURL();

        // A URL that starts with % is substituted without the URL sanitiser. Every other URL goes
        // through InterviewScreen.URL_SANITISER during substitution.
        if (rawRenderURL.startsWith("%"))
        {
            return SubstitutionUtils.getSubstitutedText(rawRenderURL, subCtx);
        }
        return SubstitutionUtils.getSubstitutedText(rawRenderURL, subCtx, InterviewScreen.URL_SANITISER);
    }

    private static String getParams(InterviewControl iCtrl) throws Exception
    {
        // The id is encoded twice for name, first by the UTF-8 URL encoder and then as a form
        // field. The opa-id field uses element-id encoding instead.
        String params = "name=" + URLEncoder.encode(URLUTF8Encoder.encode(iCtrl.getId()), "utf-8");
        params += "&opa-id=" + URLEncoder.encode(EncodingUtils.elementIdEncode(iCtrl.getId()), "utf-8");
        params += "&text=" + URLEncoder.encode(iCtrl.getText(), "utf-8");
        params += "&opa-locale=" + URLEncoder.encode(iCtrl.getInterviewSession().getLocale(), "utf-8");

        // Each property field is left out entirely when its map is empty, rather than sent as an
        // empty properties element.
        if (iCtrl.getProperties().size() > 0)
        {
            params += "&custom-properties=" + URLEncoder.encode(getCustomPropertyXML(iCtrl.getProperties()), "utf-8");
        }

        if (iCtrl.getScreen().getProperties().size() > 0)
        {
            params += "&screen-custom-properties=" + URLEncoder.encode(getCustomPropertyXML(iCtrl.getScreen().getProperties()), "utf-8");
        }

        StringWriter sw = new StringWriter();

        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
        XMLStreamWriter xmlwr = outputFactory.createXMLStreamWriter(sw);
        Session session = iCtrl.getInterviewSession().getRuleSession();
        SessionExporter exporter = new SessionExporter(new PublicNameSessionExportFilter());
        
        // The exporter writes the session, filtered to public names, into the StringWriter, which
        // is read back only after this call.
        exporter.writeSessionData(xmlwr, session);

        params += "&opa-session=" + URLEncoder.encode(sw.toString(), "utf-8");

        return params;
    }

    /**
     * Produces a properties element with one property element per entry, holding the key as an
     * attribute and the value as text, in map iteration order. For example, {a=1} gives properties
     * > property key="a" > 1.
     */
    private static String getCustomPropertyXML(Map<String, String> properties) throws Exception
    {
        StringWriter sw = new StringWriter();
        XMLWriterWriter xw = new XMLWriterWriter(sw);
        xw.openElement("properties");

        for (Map.Entry<String, String> entry : properties.entrySet())
        {
            xw.writeElement("property", new String[] { "key" }, new String[] { entry.getKey() }, entry.getValue());
        }

        xw.closeElement("properties");

        return sw.toString();
    }

    private static String makeCall(String postParams, String renderURL) throws Exception
    {
        // The body is encoded as UTF-8 bytes first so that Content-Length counts bytes, not
        // characters. For example, a single "é" is 2 bytes.
        byte[] data = postParams.getBytes("utf-8");

        URL url = new URL(renderURL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setConnectTimeout(customRenderTimeout);
        connection.setReadTimeout(customRenderTimeout);

        connection.setDoOutput(true);
        connection.setDoInput(true);
        // Redirect responses are not followed to another URL.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("charset", "utf-8");
        connection.setRequestProperty("Content-Length", "" + Integer.toString(data.length));
        connection.setUseCaches(false);

        // The body is written and the stream closed before any response is read.
        OutputStream wr = connection.getOutputStream();
        wr.write(data);
        wr.flush();
        wr.close();

        int bufferSize = 16 * 1024;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        int read;

        // HttpURLConnection throws an IOException here for 4xx and 5xx statuses. That exception
        // propagates to the public methods, which return its message.
        InputStream is = connection.getInputStream();
        // read returns -1 at end of stream, which ends the loop.
        while ((read = is.read(buffer)) > 0)
        {
            baos.write(buffer, 0, read);
        }
        is.close();

        connection.disconnect();

        // The whole response is decoded as UTF-8, whatever charset the response declares.
        return new String(baos.toByteArray(), "utf-8");
    }
}

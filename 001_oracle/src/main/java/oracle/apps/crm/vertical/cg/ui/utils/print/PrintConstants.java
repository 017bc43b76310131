/*
 * Holds the shared PDF print settings. When the class first loads, it creates the prints folder
 * under the device's root directory and loads the embedded 6-point font from the app's resources.
 * Other print code reads DEST, FONT and the width settings from here, so FONT is null for them if
 * loading the font fails.
 */
package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.pdf.BaseFont;

import java.io.File;
import java.net.URL;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class PrintConstants {
    private static final String pdfFolder ="cgprint";
    private static String fontBaseDir = ".adf/META-INF/fonts/";
    private static final String fontFile = "ADUO.ttf";
    public static final int fontSize = 6;
    public static String DEST;
    public static final String fontPath;
    /**
     * Page and table width in PDF points; at 72 points per inch this is a 2-inch-wide page.
     */
    public static final float pdfWidthPoints = 144f;
    public static final float WIDTH_PERCENT = 90;
    public static Font FONT;
    public static final String DEFAULT_DIVIDER = "_";
    public static final float DEFAULT_SPACER_HEIGHT = 3f;
    public static final String BASE64_IMG_PREFIX = "data:image/png;base64,";

    static{
        DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
        String operatingSystem = deviceManager.getOs();

        if("UWP".equalsIgnoreCase(operatingSystem)){
            DEST = AdfmfJavaUtilities.getDirectoryPathRoot(1) + "/prints/";
        } else{
            DEST = AdfmfJavaUtilities.getDirectoryPathRoot(1) + "/prints/";
        }

        File file = new File(DEST);
        // Creates any missing parent folders as well; an existing folder is left as it is.
        file.mkdirs();
        URL url1=Thread.currentThread().getContextClassLoader().getResource(fontBaseDir+ fontFile);
        fontPath = url1.getPath();
        System.out.println(fontPath);
        // Dropping the leading character of the URL path gives a file name only on Windows ("/C:/...");
        // the font is therefore read through its URL, which serves a folder or a jar on any platform.
        System.out.println(fontPath.substring(1).replace("%20", " "));
        try {
            // IDENTITY_H with EMBEDDED writes the font into each PDF with Unicode glyph encoding.
            // On failure the stack trace is printed and FONT keeps its null default.
            FONT = FontFactory.getFont(url1.toString(),BaseFont.IDENTITY_H, BaseFont.EMBEDDED,fontSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

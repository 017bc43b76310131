/*
 * Builds borderless iText cells and tables for a narrow 144pt receipt-style PDF, writes those
 * tables to a file under PrintConstants.DEST, and hands the file to the device to display. Callers
 * build tables with getDefaultTable and the cell factories, then pass them to generateAndPrintPDF,
 * which runs generatePDF and then printFile on the same folder and name. The remaining helpers
 * format dates, currency amounts and labels for the printed text. Most of them catch failures and
 * return a fallback, such as the raw input, an empty string or null, instead of throwing. No state
 * is kept between calls.
 */
package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.RectangleReadOnly;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Date;
import java.util.ResourceBundle;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.mobile.persistence.Attribute;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.ui.bean.TypeInfoBean;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

public class PrintUtils {

    public PrintUtils() {
        super();
    }

    // Utility methods for PDF Printing
    public static PdfPCell getspacerCell(float height) {
        // An empty cell with no border draws nothing but its fixed height, so it works as a
        // vertical gap of that many points. The no-argument overload uses 3pt.
        PdfPCell spacerCell = new PdfPCell();
        spacerCell.setFixedHeight(height);
        spacerCell.setBorderWidth(0);
        return spacerCell;

    }

    public static PdfPCell getspacerCell() {
        return getspacerCell(3);
    }

    public static PdfPCell getDividerCell(int colSpan) {
        // Zero border, zero fixed leading and a tiny multiplied leading keep this row as short as
        // possible. The visible divider is left to the PrintDividerEvent cell event, which is
        // given "_" here.
        PdfPCell dividerLineCell = new PdfPCell();
        dividerLineCell.setVerticalAlignment(Element.ALIGN_TOP);
        dividerLineCell.setBorderWidth(0);
        dividerLineCell.setLeading(0F, 0.1f);
        dividerLineCell.setColspan(colSpan);
        // A single space with zero leading gives the cell content while adding almost no height.
        dividerLineCell.setPhrase(new Phrase(0, " ", PrintConstants.FONT));
        dividerLineCell.setCellEvent(new PrintDividerEvent("_"));
        return dividerLineCell;
    }

    /**
     * Same as the one-argument version, except that the caller chooses the string passed to
     * PrintDividerEvent.
     */
    public static PdfPCell getDividerCell(int colSpan, String dividerStr) {
        PdfPCell dividerLineCell = new PdfPCell();
        dividerLineCell.setVerticalAlignment(Element.ALIGN_TOP);
        dividerLineCell.setBorderWidth(0);
        dividerLineCell.setLeading(0f, 0.1f);
        dividerLineCell.setColspan(colSpan);
        dividerLineCell.setPhrase(new Phrase(0, " ", PrintConstants.FONT));
        dividerLineCell.setCellEvent(new PrintDividerEvent(dividerStr));
        return dividerLineCell;
    }

    public static PdfPCell getRightAlignCell() {
        // Zero padding plus ascender and descender metrics make the text sit tight against the
        // cell bounds, so rows stack without extra gaps.
        PdfPCell rAlignCell = new PdfPCell();
        rAlignCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        rAlignCell.setBorderWidth(0);
        rAlignCell.setUseAscender(true);
        rAlignCell.setUseDescender(true);
        rAlignCell.setPadding(0);
        return rAlignCell;
    }

    public static PdfPCell getRightAlignCell(int colspan) {
        PdfPCell rAlignCell = getRightAlignCell();
        rAlignCell.setColspan(colspan);
        return rAlignCell;
    }

    /**
     * Same settings as getRightAlignCell except for left alignment. The name is kept as spelled by
     * its callers.
     */
    public static PdfPCell getLefttAlignCell() {
        PdfPCell lAlignCell = new PdfPCell();
        lAlignCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        lAlignCell.setBorderWidth(0);
        lAlignCell.setUseAscender(true);
        lAlignCell.setUseDescender(true);
        lAlignCell.setPadding(0);
        return lAlignCell;
    }

    public static PdfPCell getLefttAlignCell(int colspan) {
        PdfPCell lAlignCell = getLefttAlignCell();
        lAlignCell.setColspan(colspan);
        return lAlignCell;
    }

    public static PdfPCell getCenterAlignCell() {
        PdfPCell lAlignCell = new PdfPCell();
        lAlignCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        lAlignCell.setBorderWidth(0);
        lAlignCell.setUseAscender(true);
        lAlignCell.setUseDescender(true);
        lAlignCell.setPadding(0);
        return lAlignCell;
    }

    /**
     * No horizontal alignment is set, so the text uses PdfPCell's default alignment.
     */
    public static PdfPCell getDescriptionCell(int colSpan) {
        PdfPCell descCell = new PdfPCell();
        descCell.setColspan(colSpan);
        descCell.setBorderWidth(0);
        descCell.setUseAscender(true);
        descCell.setUseDescender(true);
        descCell.setPadding(0);
        return descCell;
    }

    public static PdfPCell getHeaderCell(int HOR_ALIGNMENT) {
        // HOR_ALIGNMENT is expected to be one of the Element.ALIGN_* constants.
        PdfPCell headerCell = new PdfPCell();
        headerCell.setHorizontalAlignment(HOR_ALIGNMENT);
        headerCell.setBorderWidth(0);
        headerCell.setUseAscender(true);
        headerCell.setUseDescender(true);
        headerCell.setPadding(0);
        return headerCell;
    }


    public static PdfPTable getDefaultTable(int numColumns) {

        // The width is not locked, so when the table is added it is laid out at 90% of the page
        // width. That is 129.6pt on the 144pt page, the width generatePDF measures it at. The zero
        // border on the default cell affects only cells added from text or phrases, not PdfPCell
        // objects.
        PdfPTable defaultTable = new PdfPTable(numColumns);
        defaultTable.setTotalWidth(144F);
        defaultTable.getDefaultCell().setBorderWidth(0);
        defaultTable.setWidthPercentage(90F);
        return defaultTable;
    }

    public static String getManagerFromAttachDesc(String desc) {
        try {
            String prefix = "Signed By";
            int length = prefix.length();
            // Drops the first 9 characters, the length of "Signed By", so "Signed By  Area
            // Manager" gives "Area Manager". A null description or one shorter than 9 characters
            // throws, and "" is returned.
            String manager = desc.substring(length);
            return manager.trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDateFromAttachTitle(String title) {
        try {
            int length = title.length();
            int suffixLength = 14;      //length of "MM/dd/yyyy.pdf"
            // Takes the 10 characters just before the last 4, which is the date in a title ending
            // "MM/dd/yyyy.pdf". Titles shorter than 14 characters throw, and "" is returned.
            String date = title.substring(length - suffixLength, length - 4);
            return date.trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    public static String getCurrencySymbol(String currencyCode) {
        try {
            // An unknown or null code makes getInstance throw, and the code itself is then shown.
            // getSymbol follows the default locale, so one code can give different symbols on
            // different devices.
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (Exception e) {
            return currencyCode;
        }
    }
    public static String getRESTAttrLabel(String shapeType, String attrName) {
        try {
            TypeInfoBean typeInfoBean = new TypeInfoBean();
            // Any exception anywhere in this lookup chain makes the raw attribute name the label.
            return typeInfoBean.getTypes().get(shapeType).getAttributes().get(attrName).getLabel();
        } catch (Exception e) {
            return attrName;
        }
    }

    /**
     * Sizes a single page to fit every table, so a receipt-style document never breaks across
     * pages. The page is 144pt wide to match getDefaultTable, and its height is the sum of the
     * table heights plus 5pt per table and the 20pt of top and bottom margins. For example, two
     * tables of 100pt and 60pt give a 190pt page. Returns false on any failure instead of throwing.
     */
    public static boolean generatePDF(String fileName, PdfPTable... pdfTables) {
        float totalHeight = 0;

        Document pdfDocument = null;
        PdfWriter pdfWriter = null;
        try {
            pdfDocument = new Document();
            for (PdfPTable table : pdfTables) {
                // Heights are only known after calculateHeights. Without this call getTotalHeight
                // would not give the laid-out height and the page would be too short.
                // An unlocked table is laid out at its width percentage of the page, so it is
                // measured at that width.
                if (!table.isLockedWidth()) {
                    table.setTotalWidth(144F * table.getWidthPercentage() / 100);
                }
                table.calculateHeights();
                totalHeight += table.getTotalHeight();
            }
            totalHeight = totalHeight + (pdfTables.length * 5) + 10 + 10;

            pdfDocument.setPageSize(new RectangleReadOnly(144F,
                                                          totalHeight));

            // There is no side margin, so the full 144pt width goes to the tables. The 10pt top
            // and bottom margins are added to the computed height.
            pdfDocument.setMargins(0, 0, 10, 10);
            // The writer must be attached before open. The file goes to PrintConstants.DEST, the
            // same folder printFile(String) reads from.
            pdfWriter =
                    PdfWriter.getInstance(pdfDocument, new FileOutputStream(PrintConstants.DEST +
                                                                            "/" + fileName));
            pdfDocument.open();
            for (PdfPTable table : pdfTables) {
                // Tables are added in argument order, each below the previous one, inside the page
                // height computed above.
                pdfDocument.add(table);
            }
            // Closing finishes and writes the file, and printFile needs the complete file.
            pdfDocument.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean generateAndPrintPDF(String fileName,
                                              PdfPTable... pdfTables) {
        // printFile runs whatever generatePDF returns, so true here only means that neither call
        // threw.
        try {
            // generate PDF file
            generatePDF(fileName, pdfTables);
            // print the generated PDF
            printFile(fileName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    public static void printFile(String fileName) {
        // Uses PrintConstants.DEST, the folder generatePDF writes to.
        printFile(PrintConstants.DEST, fileName);
    }

    /**
     * Builds a display URL from the folder and file and hands it to the device to show. URLEncoder
     * encodes a space as "+", so the loop below turns each "+" into "%20". Every "%2F" (an
     * encoded "/") is turned back into "/" so the path keeps its folders and stays absolute.
     */
    public static void printFile(String dirLocation, String fileName) {

        // Keeps the unencoded folder for the UWP branch below, because dirLocation is rewritten in
        // encoded form.
        String UWPFileLocation = dirLocation;

        StringBuffer buffer = new StringBuffer();

        try {
            dirLocation = URLEncoder.encode(dirLocation,
                                               "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        String replacedString = "+";
        String replacement = "%20";

        int index = 0;
        int previousIndex = 0;

        // Example: "/my docs/out" encodes to "%2Fmy+docs%2Fout", this loop makes it
        // "%2Fmy%20docs%2Fout", and the %2F loop then gives "/my%20docs/out". A literal "+" in the
        // folder is encoded as %2B, so every "+" seen here stands for a space.
        index = dirLocation.indexOf(replacedString, index);
        while (index != -1) {
            buffer.append(dirLocation.substring(previousIndex, index)).append(replacement);
            // Skips the one-character "+" so it is not copied into the next chunk.
            previousIndex = index + 1;
            index = dirLocation.indexOf(replacedString, index + replacedString.length());
        }


        // Appends the text after the last "+", or the whole string when there was none.
        buffer.append(dirLocation.substring(previousIndex, dirLocation.length()));

        // Turn every %2F back into /
        int slashIndex = buffer.indexOf("%2F");
        while (slashIndex != -1)
        {
            buffer.replace(slashIndex, slashIndex + 3, "/");
            // Searching resumes just past the inserted "/", because the three-character match has
            // shrunk to one character.
            slashIndex = buffer.indexOf("%2F", slashIndex + 1);
        }
        dirLocation = buffer.toString();
        String encFile = null;
        try {
            // The file name is encoded with the platform default charset rather than UTF-8, and
            // the space-to-%20 pass is not applied, so any spaces in it stay "+".
            encFile =
                    URLEncoder.encode(fileName, Charset.defaultCharset().toString());
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        String filePath = "file://" + dirLocation + "/" + encFile;
        File file = new File(dirLocation + "/" + fileName); //PDF location
        // Marks this path for deletion when the JVM exits normally.
        file.deleteOnExit();

        // Display the PDF file
        DeviceManager dm = DeviceManagerFactory.getDeviceManager();
        // On UWP the URL is built from the raw folder. Both branches pass the encoded file name as
        // the second argument.
        if (dm.getOs().equalsIgnoreCase("UWP")) {
        dm.displayFile("file://"+UWPFileLocation+ "/" + encFile, encFile);
        } else {
            dm.displayFile(filePath, encFile);
        }
    }

    public static String getFormattedDate(String date) {
        try {
            // Only ParseException is caught and turned into "". Any other exception from the
            // conversion reaches the caller.
            return DateUtils.convertDateString(date, "yyyy-MM-dd");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getTimeInStyle(Date date, int style) {
        try {
            DateFormat formatter = null;
            // The same style, for example DateFormat.SHORT, is used for both the date part and the
            // time part, in the default locale.
            formatter = DateFormat.getDateTimeInstance(style, style);
            return formatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to Date.toString. A null date still throws, from this fallback.
        return date.toString();
    }

    public static String getDateInStyle(Date date, int style) {
        try {
            DateFormat formatter = null;
            formatter = DateFormat.getDateInstance(style);
            return formatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date.toString();
    }

    public static Date convertStringToDate(String mDate,
                                           DateFormat mUserDateFormat) {
        Date pReturnDate = null;
        try {
            // Returns null when parsing fails or the format is null, so callers must check for
            // null.
            pReturnDate = mUserDateFormat.parse(mDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pReturnDate;
    }
    public static String getFormattedCurrency(BigDecimal amount) {
        try {
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String numberFormat = (String) userSettingsBean.get("NumberFormat");
            // The user's NumberFormat setting is used as the DecimalFormat pattern. A missing
            // setting or an invalid pattern throws, and the plain amount is returned.
            DecimalFormat myFormatter = new DecimalFormat(numberFormat);
            // Forcing two fraction digits also raises the maximum when needed: with "#,##0.##",
            // 1234.5 prints as "1,234.50".
            myFormatter.setMinimumFractionDigits(2);
            return myFormatter.format(amount);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return amount.toPlainString();
    }
    public static String getFormattedCurrency(String amount) {
        try {
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String numberFormat = (String) userSettingsBean.get("NumberFormat");
            DecimalFormat myFormatter = new DecimalFormat(numberFormat);
            // Unlike the BigDecimal overload, two decimals are not forced, so with "#,##0.##" the
            // string "1234.5" gives "1,234.5". Non-numeric text throws NumberFormatException and
            // is returned unchanged.
            return myFormatter.format(new BigDecimal(amount));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return amount;
    }
    public static String getCurrencyString(String currencyCode, String amount) {
        try {
            // The symbol and amount are joined with no space. Each part already has its own
            // fallback, so currencyCode + amount below is a last resort.
            return getCurrencySymbol(currencyCode) + getFormattedCurrency(amount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currencyCode + amount;
    }

    public static String getMessageFailSafe(ResourceBundle bundle,
                                      String i18nKey) {
      try {
        // A missing key or a null bundle makes the key itself the displayed text.
        return bundle.getString(i18nKey);
      } catch (Exception e) {
        return i18nKey;
      }
    }
}

/*
 * Tests receipt PDF output. A one-time setup points storage at a temporary folder, puts a device
 * model into device scope, and first reads the print font through a class loader that finds an
 * empty font file. The main test builds a two-cell header table and a signature table and writes
 * both to one PDF. It then reads the PDF back to check the page width, the text and the embedded
 * signature image.
 */
package oracle.apps.crm.vertical.cg.ui.utils.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import javax.imageio.ImageIO;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.host.Host;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Receipt printing: tables laid out with the print helpers and written as a receipt-wide page. */
public class PrintManagerPdfTest {

    /**
     * One folder for the whole class, because the setup runs only once.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void printSetUp() throws Exception {
        Host.setStorageRoot(folder.newFolder("storage").getPath());
        AdfmfJavaUtilities.setELValue("#{deviceScope.device}", Collections.singletonMap("model", "Pixel"));
        // The app's own print font is not in the tree: an empty font file makes the print fall
        // back to the PDF default font.
        File classes = folder.newFolder("classes");
        File font = new File(classes, ".adf/META-INF/fonts/ADUO.ttf");
        font.getParentFile().mkdirs();
        font.createNewFile();
        // The first read of PrintConstants.FONT happens under the swapped loader; the finally
        // block restores the original loader even if the check fails.
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        thread.setContextClassLoader(new URLClassLoader(new URL[] { classes.toURI().toURL() }, original));
        try {
            assertNotNull(PrintConstants.FONT);
        } finally {
            thread.setContextClassLoader(original);
        }
    }

    private static String pngDataUri() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Any valid PNG serves here; a blank 40 by 20 image is encoded as a data URI behind the
        // print prefix.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        return PrintConstants.BASE64_IMG_PREFIX + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    @Test
    public void receiptTablesArePrintedOnAReceiptWidePage() throws Exception {
        PdfPTable header = PrintUtils.getDefaultTable(2);
        PdfPCell left = PrintUtils.getLefttAlignCell();
        left.setPhrase(new Paragraph("Order ORD-1", PrintConstants.FONT));
        header.addCell(left);
        PdfPCell right = PrintUtils.getRightAlignCell();
        right.setPhrase(new Paragraph("$12.50", PrintConstants.FONT));
        header.addCell(right);
        PdfPTable signTable = new PrintManager().generateSignatureTable("Jane Roe", "Store manager", pngDataUri(), new Date());
        // With an image the signature table has 4 rows; compare the empty table in the last test.
        assertEquals(4, signTable.size());

        assertTrue(PrintUtils.generatePDF("receipt.pdf", header, signTable));

        // generatePDF writes under PrintConstants.DEST, so the file is read back from there.
        PdfReader reader = new PdfReader(PrintConstants.DEST + "/receipt.pdf");
        try {
            // 144 points is two inches, the width of the receipt page.
            assertEquals(144f, reader.getPageSize(1).getWidth(), 0.01f);
            String text = "";
            // PdfReader numbers pages from 1; text from every page is joined, since the tables may
            // run onto more than one page.
            for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                text += PdfTextExtractor.getTextFromPage(reader, page);
            }
            assertTrue(text, text.contains("Order ORD-1") && text.contains("$12.50"));
            assertTrue(text, text.contains("Store manager: Jane Roe"));
            // An image drawn on the last page shows up as an XObject entry in that page's
            // resources.
            PdfDictionary resources = reader.getPageN(reader.getNumberOfPages()).getAsDict(PdfName.RESOURCES);
            assertNotNull("the signature image is printed", resources.getAsDict(PdfName.XOBJECT));
        } finally {
            reader.close();
        }
    }

    @Test
    public void missingSignatureGivesAnEmptyBlock() {
        // An empty signature string gives a table with one column and no rows.
        PdfPTable signTable = new PrintManager().generateSignatureTable("Jane Roe", "Store manager", "", new Date());
        assertEquals(0, signTable.size());
        assertEquals(1, signTable.getNumberOfColumns());
    }
}

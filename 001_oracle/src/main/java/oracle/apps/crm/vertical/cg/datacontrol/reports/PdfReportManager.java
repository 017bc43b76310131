/*
 * Singleton for report PDFs. Generation is delegated to PdfReportGenerator, and attachment storage
 * and template lookup to PdfPersistenceObjectHandler. This class itself lists a PDF's signature
 * form fields, writes a PDF to PrintConstants.DEST and prints it, and stamps a captured signature
 * image plus name and date into one signature field. State is exchanged with pages through EL
 * values. setSignatureLovValues publishes lovlist and clears contractsignedby, signedpersonname
 * and signedDate. The page then fills those in, and processSignatures reads them together with
 * applicationScope.Signature before clearing them again. The expected order is therefore: extract
 * the signature list, capture the signature, then call processSignatures.
 */
package oracle.apps.crm.vertical.cg.datacontrol.reports;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.AcroFields.Item;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.reports.handler.PdfEntityHandler;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.print.PrintConstants;
import oracle.apps.crm.vertical.cg.ui.utils.print.PrintUtils;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;

/***************************************************************************
 * Class to build Report PDF
 ***************************************************************************/

public class PdfReportManager {
    private final Class LOG_CLASS = getClass();

    /**
     * Loaded once at class initialisation and shared by every caller through the public static
     * field.
     */
    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    /**
     * Eagerly created instance. With the constructor private, getInstance is the only way to
     * obtain one.
     */
    private static PdfReportManager pdfReportGenerator = new PdfReportManager();

    public static final OfflineCache offlineCache = new OfflineCache();

    static Phrase newLine = new Phrase("\n", FontFactory.getFont("Times", 0.10f, Font.NORMAL, new BaseColor(0, 0, 255)));

    /**
     * The font is created blue and recoloured black in the static block. Static initialisers run
     * in textual order, so dataLine below already gets the black font.
     */
    static Font defaultFont = FontFactory.getFont("Times", 08f, Font.NORMAL, new BaseColor(0, 0, 255));
    static {
        defaultFont.setColor(BaseColor.BLACK);
    }
    /**
     * processSignatures declares its own local dataLine, sized to the page, which hides this
     * static one inside that method.
     */
    static Phrase dataLine = new Phrase("\n", defaultFont);

    /**
     * Get PdfReportManager as a singleton
     */
    public static PdfReportManager getInstance() {
        return pdfReportGenerator;
    }

    /**
     * private constructor
     */
    private PdfReportManager() {
        super();
    }

    /**
     * A generator is obtained for each call, bound to the given entity handler, and returns the
     * report bytes for the template.
     */
    public byte[] generatePdfDocument(PdfEntityHandler entityHandler, String printTemplateId) throws Exception {
        return PdfReportGenerator.getInstance(entityHandler).generateReport(printTemplateId);
    }

    /**
     * Variant without an entity handler. processSignatures falls back to it when it is given no
     * input PDF.
     */
    public byte[] generatePdfDocument(String printTemplateId) throws Exception {
        return PdfReportGenerator.getInstance().generateReport(printTemplateId);
    }

    /**
     * Opens the second element of the template-file array as a PDF path or URL and collects the
     * names of its signature-typed form fields.
     */
    public void extractAndSetSignatureLov(String printTemplateId) throws Exception {
        List<String> signatureNames = new ArrayList<>();
        try {
            String[] templateFiles =
                PdfPersistenceObjectHandler.getInstance().getPrintTemplateFiles(printTemplateId);
            PdfReader resultantPdfReader = new PdfReader(templateFiles[1]);
            AcroFields acroFields = resultantPdfReader.getAcroFields();
            Map<String, Item> acroFieldsMap = acroFields.getFields();
            if (acroFieldsMap != null) {
                Iterator acroFieldsMapIterator = acroFieldsMap.entrySet().iterator();
                while (acroFieldsMapIterator.hasNext()) {
                    Map.Entry pairs = (Map.Entry)acroFieldsMapIterator.next();
                    // getFieldType reports FIELD_TYPE_SIGNATURE only for signature fields, so
                    // text, checkbox and other fields are skipped.
                    int type = acroFields.getFieldType((String)pairs.getKey());
                    if (AcroFields.FIELD_TYPE_SIGNATURE == type) {
                        signatureNames.add((String)pairs.getKey());
                    }
                }
            }
            // With no signature fields, the EL values are left untouched, so any earlier lovlist
            // and signer selections remain.
            if (!signatureNames.isEmpty()) {
                setSignatureLovValues(signatureNames);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Same as the template-id variant, but reads the fields from PDF bytes already in memory.
     */
    public void extractAndSetSignatureLov(byte[] inputPDf) throws Exception {
        List<String> signatureNames = extractSignatureFields(inputPDf);
        if (!signatureNames.isEmpty()) {
            setSignatureLovValues(signatureNames);
        }
    }

    /**
     * Never returns null: a PDF without signature fields gives an empty list. Names appear in the
     * iteration order of the getFields map.
     */
    public List<String> extractSignatureFields(byte[] inputPDf) throws Exception {
        List<String> signatureNames = new ArrayList<>();
        try {
            PdfReader resultantPdfReader = new PdfReader(inputPDf);
            AcroFields acroFields = resultantPdfReader.getAcroFields();
            Map<String, Item> acroFieldsMap = acroFields.getFields();
            if (acroFieldsMap != null) {
                Iterator acroFieldsMapIterator = acroFieldsMap.entrySet().iterator();
                while (acroFieldsMapIterator.hasNext()) {
                    Map.Entry pairs = (Map.Entry)acroFieldsMapIterator.next();
                    int type = acroFields.getFieldType((String)pairs.getKey());
                    if (AcroFields.FIELD_TYPE_SIGNATURE == type) {
                        signatureNames.add((String)pairs.getKey());
                    }
                }
            }
            return signatureNames;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds the choice list for the signer field. The first entry, with value "NULL" and an empty
     * label, acts as a blank choice, and each label then becomes an item whose value equals its
     * label. For example, ["S1","S2"] gives three items. A null list gives only the blank item.
     */
    public void setSignatureLovValues(List<String> singatureLabels) {
        ArrayList<SelectItem> mLookupCodes = new ArrayList<SelectItem>();
        SelectItem mSelectItem = null;
        mSelectItem = new SelectItem("NULL", "");
        mLookupCodes.add(mSelectItem);

        if (singatureLabels != null) {
            for (String label : singatureLabels) {
                mSelectItem = new SelectItem(label, label);
                mLookupCodes.add(mSelectItem);
            }
        }
        //This is to reset the contractsignedby field
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractsignedby}", "");
        //This is to reset the signedpersonname field
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedpersonname}", "");
        // The selections are cleared before the list is published, so a choice made against an
        // earlier PDF does not survive into the new list.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.lovlist}", mLookupCodes);
        //This is to reset the signedDate field
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedDate}", "");

    }

    /**
     * Saves the bytes as DEST/<name>.pdf, then prints by the bare file name. A null or empty name
     * becomes "finalPdf"; for example, "order" is written as DEST + separator + "order.pdf" and
     * printed as "order.pdf".
     */
    public void displayPdfDocument(byte[] inputData, String fileName) throws Exception {
        String finalPdfName = null;
        if (null != fileName && !fileName.isEmpty()) {
            finalPdfName = fileName;
        } else {
            finalPdfName = "finalPdf";
        }
        String finalPdf =
            new StringBuilder(PrintConstants.DEST).append(File.separator).append(finalPdfName).append(".pdf").toString();
        String printFileName =
            new StringBuilder(finalPdfName).append(".pdf").toString();
        try {
            PdfReader resultantPdfReader = new PdfReader(inputData);
            // The stamper makes no changes; it only copies the input PDF into the output file.
            PdfStamper resultandPdfStamper =
                new PdfStamper(resultantPdfReader, new FileOutputStream(finalPdf));
            // Closing the stamper is what writes the file, so it must happen before
            // PrintUtils.printFile.
            resultandPdfStamper.close();
            resultantPdfReader.close();

            //print the saved file
            PrintUtils.printFile(printFileName);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Stamps the captured signature image over the field named in pageFlowScope.contractsignedby
     * and writes name and date lines beneath it. The input is returned unchanged when there is no
     * new signature or the field cannot be found.
     */
    public byte[] processSignatures(byte[] inputData, String printTemplateId) throws Exception {
        ByteArrayOutputStream pdfByteArrayOutStream = new ByteArrayOutputStream();
        byte[] resultantPdf = null;
        try {
            String signedBy =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.contractsignedby}");
            String name =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.signedpersonname}");


            Object signedDateTemp =
                AdfmfJavaUtilities.getELValue("#{pageFlowScope.signedDate}");
            // A null date or an empty string becomes today's date in yyyy-MM-dd form. A non-String
            // value uses its toString, and any other string is used as given.
            String signedDate = null;
            if (signedDateTemp == null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                signedDate = format.format(new Date());
            } else if (!(signedDateTemp instanceof String)) {
                signedDate = signedDateTemp.toString();
            } else if (((String)signedDateTemp).isEmpty()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                signedDate = format.format(new Date());
            } else {
                signedDate = (String)signedDateTemp;
            }

            String encodedSignature =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
            String mOriginalSignatureCanvas =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.OriginalSignatureCanvas}");

            //no new signature provided; return the input unchanged
            if (null == encodedSignature || encodedSignature.isEmpty() ||
                encodedSignature.equals(mOriginalSignatureCanvas)) {
                return inputData;
            }

            com.itextpdf.text.Image image = null;
            // Assumes the data-URL prefix, when present, starts the string: its 22 characters are
            // cut from the front before decoding.
            if (encodedSignature.indexOf("data:image/png;base64,") != -1) {
                encodedSignature =
                        encodedSignature.substring("data:image/png;base64,".length());
            }

            try {
                // The basic Base64 decoder rejects characters outside its alphabet with
                // IllegalArgumentException, which propagates. Image.getInstance detects the image
                // format from the decoded bytes.
                byte[] decoded = Base64.getDecoder().decode(encodedSignature);
                image = com.itextpdf.text.Image.getInstance(decoded);
            } catch (Exception e) {
                throw e;
            }

            // The PDF is generated only after the signature check. A null input with no new
            // signature therefore returns null from the earlier return.
            if (inputData == null) {
                inputData = PdfReportManager.getInstance().generatePdfDocument(printTemplateId);
            }

            PdfReader resultantPdfReader = new PdfReader(inputData);

            PdfStamper resultandPdfStamper =
                new PdfStamper(resultantPdfReader, pdfByteArrayOutStream);

            // The height of page 1 sets the font size: under 350 gives 5pt, under 450 gives 6pt,
            // under 550 gives 7pt, under 650 gives 8pt, under 750 gives 9pt, and anything else
            // gives 11pt. For example, a top of 612 gives 8pt and a top of 842 gives 11pt.
            Rectangle boxSize = resultantPdfReader.getBoxSize(1, "media");
            float topSize = boxSize.getTop();

            Font font = null;
            if (topSize < 350) {
                font = FontFactory.getFont("Times", 05f, Font.NORMAL, new BaseColor(0, 0, 255));
            } else if (topSize < 450) {
                font = FontFactory.getFont("Times", 06f, Font.NORMAL, new BaseColor(0, 0, 255));
            } else if (topSize < 550) {
                font = FontFactory.getFont("Times", 07f, Font.NORMAL, new BaseColor(0, 0, 255));
            } else if (topSize < 650) {
                font = FontFactory.getFont("Times", 08f, Font.NORMAL, new BaseColor(0, 0, 255));
            } else if (topSize < 750) {
                font = FontFactory.getFont("Times", 09f, Font.NORMAL, new BaseColor(0, 0, 255));
            } else {
                font = FontFactory.getFont("Times", 11f, Font.NORMAL, new BaseColor(0, 0, 255));
            }
            font.setColor(BaseColor.BLACK);
            // This phrase is used only for its leading, which serves as the vertical step between
            // the text lines below the image.
            Phrase dataLine = new Phrase("\n", font);

            AcroFields acroFields = resultantPdfReader.getAcroFields();
            // The field item and its positions are read before removeField runs, because the page
            // number for the canvas comes from this item.
            AcroFields.Item item = acroFields.getFieldItem(signedBy);
            java.util.List<AcroFields.FieldPosition> fieldPositions =
                acroFields.getFieldPositions(signedBy);
            // Unknown field name: the stamper output is discarded, the input is returned, and the
            // EL values are not cleared.
            if (fieldPositions == null) {
                resultandPdfStamper.close();
                resultantPdfReader.close();
                return inputData;
            }
            // Only the first widget of the field is used. The image is scaled to exactly its width
            // and height, without keeping the image's aspect ratio.
            Rectangle fieldPosRec = (fieldPositions.get(0)).position;
            image.scaleAbsoluteHeight(fieldPosRec.getHeight());
            image.scaleAbsoluteWidth(fieldPosRec.getWidth());
            // Removes the signature field so that only the drawn image remains at its place.
            acroFields.removeField(signedBy);

            image.setAbsolutePosition(fieldPosRec.getLeft(), (fieldPosRec.getBottom()));
            // The over-content canvas of the widget's page draws on top of the existing page
            // content.
            PdfContentByte canvas = resultandPdfStamper.getOverContent(item.getPage(0));
            canvas.addImage(image);
            float bottom = fieldPosRec.getBottom();
            float xPosition = fieldPosRec.getLeft();
            // Text lines are placed below the field, one leading apart. With bottom B and leading
            // L, the name sits at B−L and the date at B−2L; with no name, the date moves up to
            // B−L.
            float yPosition = bottom;
            if (null != name && !name.isEmpty()) {
                yPosition = yPosition - dataLine.getTotalLeading();
                ColumnText.showTextAligned(canvas, Element.ALIGN_BASELINE, new Phrase(name, font),
                                           xPosition, yPosition, 0);
            }
            if (null != signedDate && !signedDate.isEmpty()) {
                yPosition = yPosition - dataLine.getTotalLeading();
                ColumnText.showTextAligned(canvas, Element.ALIGN_BASELINE,
                                           new Phrase(signedDate, font), xPosition, yPosition,
                                           0);
            }

            // Closing the stamper flushes the stamped PDF into the byte stream, so it must come
            // before toByteArray.
            resultandPdfStamper.close();
            resultantPdfReader.close();

            // The EL values, including the captured signature, are cleared only on this success
            // path. A second call without a new capture therefore returns its input unchanged.
            resultantPdf = pdfByteArrayOutStream.toByteArray();
            pdfByteArrayOutStream.close();

            //This is to reset the contractsignedby field
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractsignedby}",
                                          "");
            //This is to reset the signedpersonname field
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedpersonname}",
                                          "");
            //This is to reset the signedDate field
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedDate}",
                                          "");
            //This is to reset the captured signature
            AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", "");

        } catch (Exception e) {
            throw e;
        }
        return resultantPdf;
    }

    /**
     * Delegates storage as an attachment of the parent object; exceptions propagate without the
     * exit log.
     */
    public void savePdfDocumentToAttachment(PersistenceObject parentObject,
                                            String parentKeyScopeVariable,
                                            String parentKeyAttribute,
                                            byte[] pdfDoc) throws Exception {
        final String LOG_METHOD = "savePdfDocumentToAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        PdfPersistenceObjectHandler.getInstance().persistPdfToAttachment(parentObject,
                                                        parentKeyScopeVariable,
                                                        parentKeyAttribute, pdfDoc);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Delegates the lookup of a stored PDF attachment for the parent object and returns its bytes
     * as the handler provides them.
     */
    public byte[] getPdfDocumentFromAttachment(PersistenceObject parentObject,
                                               String parentKeyScopeVariable) throws Exception {
        final String LOG_METHOD = "getPdfDocumentFromAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        byte[] pdfBytes = PdfPersistenceObjectHandler.getInstance().fetchPdfDocumentFromAttachment(parentObject,
                                                               parentKeyScopeVariable);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return pdfBytes;
    }

    /**
     * Delegates to the handler's check of whether signature capture is enabled for the parent's
     * print document.
     */
    public boolean isPrintDocumentSignatureCaptureNeeded(PersistenceObject parentObject,
                                                      String parentKeyScopeVariable) throws Exception {
        final String LOG_METHOD = "isPrintDocumentSignatureCaptureNeeded()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        boolean isSignatureCaptureNeeded = PdfPersistenceObjectHandler.getInstance().isPrintDocumentSignatureCaptureEnabled(parentObject, parentKeyScopeVariable);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return isSignatureCaptureNeeded;
    }

}

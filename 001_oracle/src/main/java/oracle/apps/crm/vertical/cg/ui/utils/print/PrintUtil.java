/*
 * Builds a narrow receipt PDF for the current order and writes it to a cgprint folder on the
 * device. The action handler fetches the order, distribution centre, order lines, account and
 * route signature through the inherited data-control fetch calls, reading each result collection
 * back through super.get. It lays the data out in three tables set to the 144-point print width,
 * and their summed heights fix the page height so the receipt fits on one page. The class also
 * serves as the cell event that draws underscore divider lines, with a fresh instance for each
 * divider.
 */
package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.RectangleReadOnly;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Constants;

public class PrintUtil extends AppointmentDataControl implements PdfPCellEvent{
    /**
     * Output folder, chosen once per instance: under the app's directory root on iOS, and a fixed
     * external-storage path on other systems. The constructor creates it.
     */
    private final String DEST;
    private String fontPath;
    public PrintUtil() {
        if(CommonConstants.DEVICE_OS.toUpperCase().contains("IOS")){
            DEST = AdfmfJavaUtilities.getDirectoryPathRoot(1) + "/cgprint";
        }
        else{
            DEST="/sdcard/cgprint";
        }
        File file = new File(DEST);
        file.mkdirs();
        try{
        // If the font resource is absent, the call below throws on a null URL; the trace is
        // printed and fontPath falls back to an empty string.
        URL url=Thread.currentThread().getContextClassLoader().getResource(".adf/META-INF/fonts/unifont-9.0.06.ttf");
        // The font is read through its URL, which serves a folder or a jar alike.
        fontPath = url.toString();
        }
        catch(Exception e){
            fontPath ="";
            e.printStackTrace();
        }
    }


    /**
     * Publishes orderId and the order's account id to pageFlowScope before running the fetches
     * that follow them, so those values are in scope when each fetch runs.
     */
    public void printOrderDetails(ActionEvent actionEvent) throws DocumentException, FileNotFoundException {
        CollectionOfPersistenceObjects currentOrders = null;
        CollectionOfPersistenceObjects currentOrderLines = null;

        try {
            // --------------------------------- Start Fetching Order Details ----------------------------------------------
            currentOrders = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
            ArrayList<String> orderDSDQueryNames = new ArrayList<>(Arrays.asList("searchByOrderNumber"));

            fetchObjects("__ORACO__OrderDSD_cMaster", orderDSDQueryNames, 0,1, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            currentOrders = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cMaster");
            // Without a matching order the handler returns early and no PDF is written.
            if (currentOrders == null || currentOrders.size()==0) {
                return;
            }
            // --------------------------------- End Fetching Order Details ----------------------------------------------

            // --------------------------------- Fetch disctribute center -------------------------------------------------------
            getRouteId();
            fetchDistributeCentreObjects();
            CollectionOfPersistenceObjects distCenterColl = (CollectionOfPersistenceObjects)super.get("__ORACO__DistributeCentre_cDetail");
            PersistenceObject distCenter = null;
            String dcName=null,dcAddress=null,dcPhone=null;
            if(!CommonUtilBean.isEmpty(distCenterColl)){
                distCenter = (PersistenceObject) distCenterColl.get(0);
                // Read only when a distribution centre record exists; otherwise the values stay null.
                dcName= (String) distCenter.get("RecordName");
                dcAddress= (String) distCenter.get("__ORACO__Address_c");
                dcPhone= (String) distCenter.get("__ORACO__Phone_c");
            }
            // --------------------------------- get distribute center end -------------------------------------------------------


            // ------------------------- Retrieve the Order Details ------------------------------------------------------------
            // Read Order_id and Order_Name
            PersistenceObject currentOrder = (PersistenceObject) currentOrders.get(0);
            String orderId = (String) currentOrder.get("Id");
            String orderName = (String) currentOrder.get("RecordName");

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);

            ArrayList<String> defaultQueryNames = new ArrayList<>(Arrays.asList("default"));

            fetchObjects("__ORACO__OrderLineDSD_cMaster", defaultQueryNames, 0,499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            currentOrderLines = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
            // ------------------------- End Retrieve  Order Details ------------------------------------------------------------


            // --------------------------------- Start Writing To File -------------------------------------------------------
            Font font = FontFactory.getFont(fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED,8f);
            // order table
            PdfPTable orderTable = new PdfPTable(1);
            orderTable.setTotalWidth(PrintConstants.pdfWidthPoints);
            orderTable.getDefaultCell().setBorderWidth(0);
            orderTable.setWidthPercentage(PrintConstants.WIDTH_PERCENT);
            // A borderless 3-point row used as vertical spacing between sections.
            PdfPCell spacerCell = new PdfPCell();
            spacerCell.setFixedHeight(3);
            spacerCell.setBorderWidth(0);
            // One header cell is reused for many rows. addCell stores a copy, so changing the
            // phrase or alignment afterwards affects only rows added later.
            PdfPCell headerCell = new PdfPCell();
            headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            headerCell.setBorderWidth(0);
            headerCell.setUseAscender(true);
            headerCell.setUseDescender(true);
            headerCell.setPadding(0);
            headerCell.setPhrase(new Paragraph(dcName,font));
            orderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(dcAddress,font));
            orderTable.addCell(headerCell);
            // With no distribution centre record the phone stays null and this row reads "Tel:
            // null".
            headerCell.setPhrase(new Paragraph("Tel: "+dcPhone,font));
            orderTable.addCell(headerCell);
            PdfPCell dividerLineCell1 = new PdfPCell();
            dividerLineCell1.setVerticalAlignment(Element.ALIGN_TOP);
            dividerLineCell1.setBorderWidth(0);
            dividerLineCell1.setLeading(0,0);
            dividerLineCell1.setColspan(3);
            // The "." phrase with zero leading keeps the row nearly empty; the visible line comes
            // from the cell event set below.
            dividerLineCell1.setPhrase(new Phrase(0,".",font));
            // A new PrintUtil runs the constructor again, repeating the folder creation and font
            // lookup. Its cellLayout draws the underscore line when the row is rendered.
            dividerLineCell1.setCellEvent(new PrintUtil());
            orderTable.addCell(dividerLineCell1);

            orderTable.addCell(spacerCell);


            String partyName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.PartyName}");
            // Header rows are left-aligned from here on; the rows above stay centred because each
            // was copied when it was added.
            headerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            headerCell.setPhrase(new Paragraph("Rep: "+partyName,font));
            orderTable.addCell(headerCell);



            //Account Name
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", (String) currentOrder.get("__ORACO__Account_Id_c"));
            fetchObjects("OrganizationDetail", defaultQueryNames, 0, 1,null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects currentAccount = (CollectionOfPersistenceObjects) super.get("OrganizationDetail");
            PersistenceObject accountPO = (PersistenceObject) currentAccount.get(0);
            String organizationName = (String) accountPO.get("PartyUniqueName");
            headerCell.setPhrase(new Paragraph("Account: "+organizationName,font));
            orderTable.addCell(headerCell);


            String orderDate;
            // The creation date is preferred; when it is null or empty, the requested date is
            // shown instead.
            if (currentOrder.get("CreationDate") != null && !"".equals(currentOrder.get("CreationDate"))) {
                orderDate = (String) currentOrder.get("CreationDate");
            } else {
                orderDate = (String) currentOrder.get("__ORACO__RequestedDate_c");
            }
            headerCell.setPhrase(new Paragraph("Order Date: "+orderDate,font));
            orderTable.addCell(headerCell);

            // Order number row.
            headerCell.setPhrase(new Paragraph("Order Number:"+orderName,font));
            orderTable.addCell(headerCell);
            dividerLineCell1.setCellEvent(new PrintUtil());
            orderTable.addCell(dividerLineCell1);
            orderTable.addCell(spacerCell);


            // Three columns: the product spans two and the right-aligned price takes one. The
            // quantity-and-price description then spans all three.
            PdfPTable orderLineTable = new PdfPTable(3);
            orderLineTable.setTotalWidth(PrintConstants.pdfWidthPoints);
            orderLineTable.getDefaultCell().setBorderWidth(0);
            orderLineTable.setWidthPercentage(PrintConstants.WIDTH_PERCENT);

            PdfPCell rAlignCell = new PdfPCell();
            rAlignCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            rAlignCell.setBorderWidth(0);
            rAlignCell.setUseAscender(true);
            rAlignCell.setUseDescender(true);
            rAlignCell.setPadding(0);

            PdfPCell orderLineDescCell = new PdfPCell();
            orderLineDescCell.setColspan(3);
            orderLineDescCell.setBorderWidth(0);
            orderLineDescCell.setUseAscender(true);
            orderLineDescCell.setUseDescender(true);
            orderLineDescCell.setPadding(0);
            PdfPCell productCell = new PdfPCell();
            productCell.setColspan(2);
            productCell.setUseAscender(true);
            productCell.setUseDescender(true);
            productCell.setPadding(0);
            productCell.setBorderWidth(0);

            // Each order line yields three rows: product and total price, the description, and a
            // spacer. completeRow fills any unused columns with the borderless default cell, so
            // the one-column spacer still closes its row.
            currentOrderLines.forEach(currentOrderLine -> {
                productCell.setPhrase(new Paragraph((String) currentOrderLine.get("__ORACO__Product_c"),font));
                orderLineTable.addCell(productCell);
                rAlignCell.setPhrase(new Paragraph("$"+(String) currentOrderLine.get("__ORACO__TotalPrice_c"),font));
                orderLineTable.addCell(rAlignCell);
                orderLineTable.completeRow();
                StringBuilder orderLineDesc = new StringBuilder();
                orderLineDesc.append(currentOrderLine.get("__ORACO__Quantity_c")+" ");
                orderLineDesc.append(currentOrderLine.get("__ORACO__UOM_c"));
                orderLineDesc.append(" @ ");
                String discount = (String) currentOrderLine.get("__ORACO__Discount_c");
                // Only the exact string "0" skips the discount; any other value is parsed as a
                // double. Quantity 2, UOM EA, discount "10" and unit price "5.00" give "2 EA @
                // 10.0 % off $5.00".
                if(discount != null && !discount.equals("0")) {
                    Double ddiscount = Double.valueOf(discount);
                    orderLineDesc.append(ddiscount + " %");
                    orderLineDesc.append(" off ");
                }
                orderLineDesc.append("$"+currentOrderLine.get("__ORACO__UnitPrice_c"));
                orderLineDescCell.setPhrase(new Paragraph(orderLineDesc.toString(),font));
                orderLineTable.addCell(orderLineDescCell);
                orderLineTable.completeRow();

                orderLineTable.addCell(spacerCell);
                orderLineTable.completeRow();
            });

            PdfPCell dividerLineCell = new PdfPCell();
            dividerLineCell.setColspan(3);
            dividerLineCell.setPadding(0);
            dividerLineCell.setBorderWidth(0);
            dividerLineCell.setPhrase(new Paragraph("---",font));
            dividerLineCell.setNoWrap(true);
            dividerLineCell.setUseAscender(true);
            dividerLineCell.setUseDescender(true);
            dividerLineCell1.setCellEvent(new PrintUtil());
            // The underscore divider cell spans all three columns here.
            orderLineTable.addCell(dividerLineCell1);


            // The description cell is reused for the total row. Earlier line rows kept their own
            // copies, so the new span and alignment affect only the total row.
            orderLineDescCell.setColspan(2);
            orderLineDescCell.setPhrase(new Paragraph("Total: ",font));
            orderLineTable.addCell(orderLineDescCell);
            // Set after the label is added, so only the amount is right-aligned.
            orderLineDescCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            orderLineDescCell.setPhrase(new Paragraph("$"+(String) currentOrder.get("__ORACO__OrderAmount_c"),font));
            orderLineTable.addCell(orderLineDescCell);
            orderLineTable.completeRow();


            orderLineTable.addCell(dividerLineCell1);
            orderLineTable.addCell(spacerCell);
            orderLineTable.completeRow();

            PdfPTable signTable = new PdfPTable(1);
            signTable.setTotalWidth(PrintConstants.pdfWidthPoints);
            signTable.getDefaultCell().setBorderWidth(0);
            signTable.setWidthPercentage(PrintConstants.WIDTH_PERCENT);

            PdfPCell signCell = new PdfPCell();
            signCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            signCell.setBorderWidth(0);
            signCell.setUseAscender(true);
            signCell.setUseDescender(true);
            signCell.setPadding(0);

            /*Read Signature*/
            fetchObjects("__ORACO__Route_cMaster", defaultQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curRouteInventory = (CollectionOfPersistenceObjects) super.get("__ORACO__Route_cMaster");
            PersistenceObject routePO=(PersistenceObject) curRouteInventory.get(0);

            PersistenceObject attachmentPO=fetchChildObject(routePO,"Attachment",orderName,"Title");
            // The manager's name is taken from the attachment description and the sign date from
            // its title; see the two parsers below.
            String manager=getManagerFromAttachDesc((String)attachmentPO.get("Description"));
            String signDate=getDateFromAttachTitle((String)attachmentPO.get("Title"));


            String signBase64 = (String)attachmentPO.get("FileContents");
            // split takes a regular expression in which $ is an anchor, so Pattern.quote makes it
            // split on the literal "$$". The second segment is read as a file name under the
            // attachment directory.
            String[] payloadSegments = signBase64.split(Pattern.quote("$$"));

            new File(Constants.ATTACHMENT_DIRECTORY + payloadSegments[1]);
            // The file holds Base64 text rather than image bytes; it is decoded below before iText
            // builds the image.
            byte[] encoded = Files.readAllBytes(Paths.get(Constants.ATTACHMENT_DIRECTORY + payloadSegments[1]));

            Image image = null;
            // Any decoding or image failure is printed and image stays null.
            try {
                byte[] decoded = Base64.getDecoder().decode(encoded);
                image = Image.getInstance(decoded);
            } catch (MalformedURLException murle) {
                murle.printStackTrace();
            } catch (BadElementException bee) {
                bee.printStackTrace();
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }

            signCell.setPhrase(new Paragraph("Store Manager: "+manager,font));
            signTable.addCell(signCell);
            signCell.setPhrase(new Paragraph("Sign Date: "+signDate,font));
            signTable.addCell(signCell);

            signTable.addCell(spacerCell);

            // Clears the text left over from the sign-date row, so the cell carries only the
            // signature image added next.
            signCell.setPhrase(null);

            signCell.addElement(image);

            signTable.addCell(signCell);

            // Each height can be computed because each table has a total width set. The page is
            // 144 points wide and 30 points taller than the tables: tables of 200, 150 and 80
            // points give a 460-point page.
            float totalHeight = orderTable.getTotalHeight()+orderLineTable.getTotalHeight()+signTable.getTotalHeight();

            Document hdocument = new Document(new RectangleReadOnly(PrintConstants.pdfWidthPoints,totalHeight+30),0,0,10,20);
            // These margins replace the ones passed to the constructor: 10 points at top and
            // bottom and none at the sides.
            hdocument.setMargins(0,0,10,10);
            // The writer is bound before open() and the tables are added in page order after it.
            // The file is named after the order, for example Order_1001.pdf in DEST, and an
            // existing file of that name is overwritten.
            PdfWriter.getInstance(hdocument, new FileOutputStream(DEST+"/Order_"+orderName+".pdf"));
            hdocument.open();
            hdocument.add(orderTable);
            hdocument.add(orderLineTable);
            hdocument.add(signTable);
            hdocument.close();
            // --------------------------------- End Writing To File -------------------------------------------------------
        } catch (Exception e) {
            e.printStackTrace();
            throw new DocumentException(e);
        } finally {
            System.out.println("printed?");
        }
    }

    /**
     * Returns content repeated until the summed width passes the cell's width, measured at 6
     * points whatever size the given font has. A 2-point glyph in a 7-point cell gives four copies
     * (x = 0, 2, 4, 6, then 8 stops).
     */
    public String getFillContent(String content,Font font,PdfPCell cell){
        BaseFont bf = font.getBaseFont();
        StringBuffer sb = new StringBuffer();
        float a = bf.getWidthPoint(content,  6);
        float w = cell.getWidth();
        float x =0;
        while(x<=w){
            sb.append(content);
            x+=a;
        }
        return sb.toString();
    }

    public void printOrderDetails(){

    }

    public static void main(String args[]) {


    }

    /**
     * Cell-event callback for the divider cells. It rebuilds the 8-point font from fontPath on
     * each call, repeats an underscore until its measured width passes the cell's width, and
     * writes the run on the table's text canvas inside the cell's rectangle.
     */
    public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
        try {
            String content ="_";
            Font font = FontFactory.getFont(fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED,8f);

            BaseFont bf = font.getBaseFont();
            StringBuffer sb = new StringBuffer();
            float a = bf.getWidthPoint(content,6);
            float w = position.getWidth();
            float x =0;
            while(x<=w){
                sb.append(content);
                x+=a;
            }
            content = sb.toString();
            PdfContentByte canvas = canvases[PdfPTable.TEXTCANVAS];
            ColumnText ct = new ColumnText(canvas);
            ct.setSimpleColumn(position);
            PdfPCell dividerRoadCell1 = new PdfPCell();
            dividerRoadCell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
            dividerRoadCell1.setColspan(3);
            dividerRoadCell1.setPhrase(new Paragraph(content,font));
            ct.addElement(new Phrase(0,content,font));
            ct.go();
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }

    }

    /**
     * Drops as many leading characters as "Signed By" has (nine) without checking that the text
     * starts with it, then trims: "Signed By X" gives "X". A null or shorter description is caught
     * and gives an empty string.
     */
    public String getManagerFromAttachDesc(String desc){
        try{
            String prefix="Signed By";
            int length=prefix.length();
            String manager=desc.substring(length);
            return manager.trim();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Returns the ten characters that end four before the end of the title, trimmed; for a
     * 30-character title that is characters 16 through 25. A null title or one under 14 characters
     * is caught and gives an empty string.
     */
    public String getDateFromAttachTitle(String title){
        try{
            int length=title.length();
            int suffixLength=14;
            String date=title.substring(length-suffixLength,length-4);
            return date.trim();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }
}

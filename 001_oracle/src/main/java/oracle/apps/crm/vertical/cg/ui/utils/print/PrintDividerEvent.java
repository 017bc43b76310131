/*
 * Draws a divider line across a table cell once the cell's position is known, by repeating a short
 * text such as an underscore in the shared print font. It is attached to a cell as that cell's
 * layout event and reads the font and size from PrintConstants.
 */
package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfPTable;

public class PrintDividerEvent implements PdfPCellEvent {
    private String content;
    public PrintDividerEvent(String content){
        this.content = content;
    }

    public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
        try {
            BaseFont bf = PrintConstants.FONT.getBaseFont();
            StringBuffer sb = new StringBuffer();
            // Appends copies until their summed width passes the cell width, so the run overshoots
            // slightly: a 3-point glyph in a 10-point cell gives 4 copies (x = 0, 3, 6, 9, then 12
            // stops).
            float a = bf.getWidthPoint(content, PrintConstants.fontSize);
            float w = position.getWidth();
            float x =0;
            while(x<=w){
                sb.append(content);
                x+=a;
            }
            String newContent = sb.toString();
            // Writes the run on the table's text canvas, inside the cell's own rectangle.
            PdfContentByte canvas = canvases[PdfPTable.TEXTCANVAS];
            ColumnText ct = new ColumnText(canvas);
            ct.setSimpleColumn(position);
            PdfPCell dividerLineCell1 = new PdfPCell();
            dividerLineCell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
            dividerLineCell1.setColspan(3);
            dividerLineCell1.setPhrase(new Paragraph(newContent,PrintConstants.FONT));
            ct.addElement(new Phrase(0,newContent,PrintConstants.FONT));
            ct.go();
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
    }
}

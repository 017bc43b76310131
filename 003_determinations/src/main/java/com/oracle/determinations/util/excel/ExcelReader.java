/*
 * Reads an Office Open XML spreadsheet package from a stream into a Workbook of Worksheets,
 * rendering every cell value as display text. parseXslx first buffers the relevant zip entries as
 * strings. It then resolves sheet paths through the workbook relationships and loads shared
 * strings and style tables into instance fields. Only after that does it parse each worksheet,
 * because parseRows and parseValue look cells up in those tables. Comments and custom properties
 * are attached through each worksheet's own relationships part, and cells whose values fail to
 * convert are collected and reported together once all sheets are read.
 */
package com.oracle.determinations.util.excel;

import com.oracle.determinations.util.datetime.TimeFormatter;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;
import com.oracle.determinations.util.xml.dom.XmlNamespaceManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ExcelReader
{
	private static final String excelURI = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
	private static final String relationshipsPackageURI = "http://schemas.openxmlformats.org/package/2006/relationships";
	private static final String relationshipsDocumentURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	private static final String commentsURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments";

	/**
	 * Shared string texts in file order, so a cell of type s with value 5 reads element 5.
	 */
	private ArrayList<String> sharedStrings = new ArrayList<String>();
	/**
	 * Cell style names keyed by the xfId of the cellStyleXfs entry they name.
	 */
	private HashMap<Integer, String> styleNames = new HashMap<>();
	/**
	 * The fillId attribute, as text, of the cellStyleXfs entry for each named xfId; used only to
	 * build the style colour map.
	 */
	private HashMap<Integer, String> styleFills = new HashMap<>();
	/**
	 * styleMap, numberFormatMap and styleFillMap are parallel lists indexed by cellXfs position,
	 * which is the number in a cell's s attribute; they hold that entry's parent xfId, numFmtId
	 * and fillId.
	 */
	private ArrayList<Integer> styleMap = new ArrayList<Integer>();
	private ArrayList<Integer> numberFormatMap = new ArrayList<Integer>();
	private ArrayList<Integer> styleFillMap = new ArrayList<Integer>();
	/**
	 * Custom number format codes keyed by numFmtId; built-in ids are not stored here and are
	 * matched by range in parseValue.
	 */
	private HashMap<Integer, String> customFormats = new HashMap<Integer, String>();
	/**
	 * Raw fill, indexed palette colour and cellStyleXfs elements, each list indexed by the id
	 * other elements use to refer to it.
	 */
	private ArrayList<XmlElement> stylesFills = new ArrayList<>();
	private ArrayList<XmlElement> stylesIndexedColors = new ArrayList<>();
	private ArrayList<XmlElement> stylesCellStyleXfs = new ArrayList<>();
	/**
	 * Cells created with an error message in place of a value that could not be converted; a
	 * non-empty list makes parseXslx throw.
	 */
	private ArrayList<Cell> errors =new ArrayList<Cell>(); 
	/**
	 * Numbers worksheets in the order they are parsed, starting at 1.
	 */
	private int nextWorksheetIndex = 1;
  private DoublePrecisionFormatter numberFormatter;

  /**
   * Texts shown for boolean cells with value 1 or 0.
   */
  private String trueText;
  private String falseText;
	
	/**
	 * Creates a fresh reader for each call because parseXslx appends to the instance's tables and
	 * worksheet counter; reusing one reader would mix two workbooks' shared strings and styles.
	 */
	public static  Workbook readXslx(InputStream stream, 
                                   DoublePrecisionFormatter numberFormatter,
                                   String trueText,
                                   String falseText)
	{
		ExcelReader reader = new ExcelReader();
    reader.numberFormatter = numberFormatter;
		reader.trueText = trueText;
		reader.falseText = falseText;
    return reader.parseXslx(stream);
	}

	/**
	 * Buffers the package, builds the lookup tables and returns the populated Workbook; throws
	 * RuntimeException for an unreadable package and ExcelReaderException when any cell value
	 * failed to convert.
	 */
	Workbook parseXslx(InputStream stream)
	{
		Workbook result = new Workbook();
		HashMap<String, String> capture = new HashMap<>();
		
		try
		{
			try (ZipInputStream doczip = new ZipInputStream(stream))
			{
				// Seeding these keys with empty strings means a missing entry reads as "" rather
				// than null, which the workbook check and the shared strings length test rely on.
				capture.put("xl/workbook.xml", "");
				capture.put("xl/styles.xml", "");
				capture.put("xl/sharedStrings.xml", "");
				capture.put("xl/_rels/workbook.xml.rels", "");

				ZipEntry entry;
				while (null != (entry = doczip.getNextEntry()))
				{
					if (capture.containsKey(entry.getName()) || isWorksheetEntry(entry.getName())
					    || isWorksheetRelationshipsEntry(entry.getName()) || isWorksheetCommentsEntry(entry.getName()))
					{
						// Content is read while the stream is positioned on this entry; only
						// workbook, styles, shared strings, workbook relationships, worksheets,
						// their relationships and comment parts are kept, as UTF-8 text.
						capture.put(entry.getName(), StreamUtils.toUTF8String(doczip));
					}
					else if (isWorksheetCustomProperty(entry.getName()))
					{
						// Custom property parts are binary and are decoded as UTF-16LE text before
						// being stored under their entry name.
						byte[] propertyData = StreamUtils.readUntilEnd(doczip);
						String text = new String(propertyData, "UTF-16LE");
						if(text != null) {
							capture.put(entry.getName(), text);
						}
					}
				}

				// check workbook is in there
				if (capture.get("xl/workbook.xml").length() == 0)
					throw new RuntimeException("");

			}
		}
		catch (Exception ex)
		{
			// Any failure while reading the zip, including a package without xl/workbook.xml, is
			// reported with this one generic message.
			throw new RuntimeException("The workbook either has an unsupported format or it is invalid.");
		}

		// get relationship map
		HashMap<String, String> workbookRelationshipDict = new HashMap<>();

		XmlDocument workbookrelsDoc = new XmlDocument();
		workbookrelsDoc.loadXml(capture.get("xl/_rels/workbook.xml.rels"));
		XmlNamespaceManager wrdns = new XmlNamespaceManager(workbookrelsDoc);
		wrdns.addNamespace("r", relationshipsPackageURI);

		// Maps each relationship Id to its Target path, which is relative to the xl folder, e.g.
		// rId1 to worksheets/sheet1.xml.
		for (XmlElement rel : workbookrelsDoc.selectElements("r:Relationships/r:Relationship", wrdns))
		{
			String relId = rel.getAttribute("Id");
			String target = rel.getAttribute("Target");
			workbookRelationshipDict.put(relId, target);
		}

		XmlDocument workbookDoc = new XmlDocument();
		workbookDoc.loadXml(capture.get("xl/workbook.xml"));
		XmlNamespaceManager wbdns = new XmlNamespaceManager(workbookDoc);
		wbdns.addNamespace("w", excelURI);

		// The linked map keeps sheets in workbook order, which fixes the order in which they are
		// added and numbered.
		HashMap<String, String> worksheetPathToName = new LinkedHashMap<>();

		// worksheets
		for (XmlElement sheetEl : workbookDoc.selectElements("w:workbook/w:sheets/w:sheet", wbdns))
		{
			String sheetName = sheetEl.getAttribute("name");
			String relId = sheetEl.getAttribute("id", relationshipsDocumentURI);
			String sheetPath = workbookRelationshipDict.get(relId);
			// The xl/ prefix turns the relative target into the zip entry name, e.g.
			// worksheets/sheet1.xml becomes xl/worksheets/sheet1.xml.
			worksheetPathToName.put("xl/" + sheetPath, sheetName);
		}

		// get shared strings
		if (capture.get("xl/sharedStrings.xml") != null && capture.get("xl/sharedStrings.xml").length() > 0)
		{
			XmlDocument sharedStringsDoc = new XmlDocument();
			sharedStringsDoc.loadXml(capture.get("xl/sharedStrings.xml"));
			XmlNamespaceManager ssdns = new XmlNamespaceManager(sharedStringsDoc);
			ssdns.addNamespace("w", excelURI);

			// Each si element yields one entry: the text of a plain t child plus the t of every
			// rich text run r, with carriage returns removed.
			for (XmlElement el : sharedStringsDoc.selectElementsBySimplePath("sst/si", excelURI))
			{
				String text = "";
				for (XmlElement childEl : el.getChildElements())
				{
					if (childEl.getLocalName().equals("t"))
					{
						text += convertNewlines(childEl.getInnerText());
					}
					else if (childEl.getLocalName().equals("r"))
					{
						text += convertNewlines(childEl.selectSingleElementByName("t", excelURI).getInnerText());
					}
				}

				// Added even when empty so list positions stay aligned with the shared string
				// indexes cells use.
				sharedStrings.add(text);
			}
		}

		// Parse styles

		XmlDocument stylesDoc = new XmlDocument();
		// Styles must be loaded before any worksheet, since cell s attributes index the lists
		// built here.
		stylesDoc.loadXml(capture.get("xl/styles.xml"));
		XmlNamespaceManager snm = new XmlNamespaceManager(stylesDoc);
		snm.addNamespace("w", excelURI);

		for (XmlElement el : stylesDoc.selectElements("w:styleSheet/w:fills/w:fill", snm))
		{
			stylesFills.add(el);
		}

		for (XmlElement el : stylesDoc.selectElements("w:styleSheet/w:colors/w:indexedColors/w:rgbColor", snm))
		{
			stylesIndexedColors.add(el);
		}

		for (XmlElement el : stylesDoc.selectElements("w:styleSheet/w:cellStyleXfs/w:xf", snm))
		{
			stylesCellStyleXfs.add(el);
		}

		for (XmlElement el : stylesDoc.selectElements("w:styleSheet/w:cellStyles/w:cellStyle", snm))
		{
			// Names a cellStyleXfs entry by its xfId and records that entry's fillId, so
			// stylesCellStyleXfs must already be filled for the lookup by position.
			int xfId = Integer.parseInt(el.getAttribute("xfId"));
			String styleName = el.getAttribute("name");

			styleNames.put(xfId, styleName);
			styleFills.put(xfId, stylesCellStyleXfs.get(xfId).getAttribute("fillId"));
		}

		for (XmlElement el : stylesDoc.selectElements("w:styleSheet/w:cellXfs/w:xf", snm))
		{
			int formatId =0;
			styleMap.add(Integer.parseInt(el.getAttribute("xfId")));
			        styleFillMap.add(Integer.parseInt(el.getAttribute("fillId")));
			// Unless the entry sets applyNumberFormat to 1, its numFmtId is ignored and 0 is
			// recorded, keeping the list at one entry per xf.
			String applyNumberFormat = el.getAttribute("applyNumberFormat");
			if(applyNumberFormat.equals("1"))
			{
				 formatId = Integer.parseInt(el.getAttribute("numFmtId"));
			}
			numberFormatMap.add(formatId);
		}
    // Custom format codes are gathered before worksheets are parsed, where parseValue uses them to
    // detect date and time formats.
    for (XmlElement el : stylesDoc.selectElements("w:styleSheet/w:numFmts/w:numFmt", snm))
    {
      int formatId = Integer.parseInt(el.getAttribute("numFmtId"));
      String formatCode = el.getAttribute("formatCode");
      customFormats.put(formatId, formatCode);
    }
		// parse worksheets
		for (String name : worksheetPathToName.keySet())
    {
			// Sheets whose part is absent from the package, or whose path does not look like a
			// worksheet entry, are skipped without error.
			if (isWorksheetEntry(name) && capture.containsKey(name))
			{
				result.AddSheet(parseWorksheet(capture.get(name),
				    worksheetPathToName.get(name), getWorksheetRelationshipsEntry(capture, name), capture));
			}
    }

		// build colours array
		HashMap<String, String> styleColors = new HashMap<String, String>();
		// Builds a map from style name to fill colour for the named cell styles, passing each
		// style's fillId through fillIdColor.
		for (Integer idx : styleNames.keySet())
    {
      styleColors.put(styleNames.get(idx), fillIdColor(Integer.parseInt(styleFills.get(idx))));
    }
		result.setStyleColors(styleColors);
		
		// Thrown only after every sheet is parsed, so all unconvertible cells are gathered in one
		// pass; the Workbook built so far is not returned.
		if (errors.size() > 0)
			throw new ExcelReaderException("Parse errors", errors);

		return result;
	}

	/**
	 * Turns a fill into colour text. Only solid pattern fills resolve, giving six hex digits from
	 * an indexed palette entry or a direct rgb value, or tint(theme,tint) for theme colours;
	 * anything else gives #unparsed.
	 */
	private String fillIdColor(int fillId)
	{
		XmlElement fillEl = stylesFills.get(fillId);
		XmlElement patFill = fillEl.selectSingleElementByName("patternFill", excelURI);
		if (patFill != null && patFill.getAttribute("patternType").equals("solid"))
		{
			XmlElement fgel = patFill.selectSingleElementByName("fgColor", excelURI);

			if (fgel != null && fgel.hasAttribute("indexed")) 
			{
				int fgidx = Integer.parseInt(fgel.getAttribute("indexed"));
				// Indexes beyond the palette read from the styles part fall through to #unparsed.
				if (fgidx < stylesIndexedColors.size())
				{
					XmlElement col = stylesIndexedColors.get(fgidx);
					if (col.hasAttribute("rgb"))
					{
						String rgb = col.getAttribute("rgb");
						// An eight-character ARGB value drops its two alpha digits, e.g. FFFF0000
						// becomes FF0000.
						if (rgb.length() == 8)
							return rgb.substring(2);
						else
							return rgb;
					}
				}
			}
			else if (fgel != null && fgel.hasAttribute("rgb"))
			{
				String rgb = fgel.getAttribute("rgb");
				if (rgb.length() == 8)
					return rgb.substring(2);
				else
					return rgb;
			}
			else if (fgel != null && fgel.hasAttribute("tint") && fgel.hasAttribute("theme"))
			{
				// Theme colours are not resolved; the theme index and tint are returned as text,
				// e.g. tint(4,0.59).
				return "tint(" + fgel.getAttribute("theme") + "," + fgel.getAttribute("tint") + ")";
			}
		}

		return "#unparsed";
	}
	private static boolean isNullOrEmpty(String v)
	{
		return (v == null || v.length() == 0);
	}

	/**
	 * Parses one worksheet part into a Worksheet, reading its relationships first so that comments
	 * and custom property targets are known before cells are added.
	 */
	private Worksheet parseWorksheet(String xml, String name,
                                   String relXml,
                                   HashMap<String, String> capture)
	{
		// enumerate relationships
		HashMap<String,String> relationshipTargetByID = new HashMap<String,String>();
		HashMap<String,String> commentsByPosition = new HashMap<String,String>();

		// A sheet without a relationships part gets no comments or custom properties.
		if (!isNullOrEmpty(relXml))
		{
			XMLWalker xr = new XMLWalker(relXml);
			xr.enterElement("Relationships");

			while (xr.enterElement("Relationship"))
			{
				String id = xr.getAttribute("Id");
				String target = xr.getAttribute("Target");
				String type = xr.getAttribute("Type");

				// Comment parts are parsed as soon as their relationship is met, filling
				// commentsByPosition before the sheet data is read.
				if (type.equals(commentsURI))
					parseCommentsZipEntry(target, capture, commentsByPosition);

				if (target != null && target.length() > 0)
					relationshipTargetByID.put(id, target);
				
				xr.leaveElement();
			}

			xr.leaveElement();
		}
		
		// The counter advances once per parsed sheet, so sheets skipped in parseXslx leave no gap
		// in the numbering.
		Worksheet sheet = new Worksheet(nextWorksheetIndex++, name);

		List<String> mergeCellRefs = new ArrayList<String>();
		XMLWalker xr = new XMLWalker(xml);
		xr.enterRequiredElement("worksheet");
		String el;
		// Each child of worksheet is entered and always left again; children other than
		// customProperties, sheetData and mergeCells are skipped whole.
		while((el = xr.enterElement()) != null)
		{
			if (el.equals("customProperties"))
			{
				parseCustomProps(xr, capture, relationshipTargetByID, sheet);
			}
			else if (el.equals("sheetData"))
			{
				parseRows(xr, sheet, commentsByPosition);
			}
			else if (el.equals("mergeCells"))
			{
				String cellEl;
				while((cellEl = xr.enterElement()) != null)
				{
					if (cellEl.equals("mergeCell"))
						mergeCellRefs.add(xr.getAttribute("ref"));
					else xr.skip();
					
					xr.leaveElement();
				}
			}
			else xr.skip();
			
			xr.leaveElement();
		}

		xr.leaveElement();
		// Merges are applied only after the whole sheet is read, so the cells inside each merged
		// range already exist.
		for (String ref : mergeCellRefs)
			sheet.ApplyMerge(ref);

		return sheet;
	}
	/**
	 * Reads each row's c elements and adds one cell per element, converting the raw value by cell
	 * type and style; nothing is added for a shared string cell with a blank value.
	 */
	private void parseRows(XMLWalker xr, Worksheet sheet, HashMap<String,String> commentsByPosition)
	{
		String el;
		
		while((el = xr.enterElement()) != null)
		{
			if (el.equals("row"))
			{
				String cellEl;
				while((cellEl = xr.enterElement()) != null)
				{
					if (cellEl.equals("c"))
					{
						// Cell reference such as B3, which is also the key used to find the cell's
						// comment.
						String position = xr.getAttribute("r");
						Cell cell = null;
						String comment = commentsByPosition.get(position);
						String style = "";
						int formatId =0;
						int fillId = -1;
						// Without an s attribute the cell has no style name, format id 0 and no
						// fill. With one, the number indexes the cellXfs lists, and the style name
						// is null when no named cell style uses that entry's xfId.
						String styleAttr = xr.getAttribute("s", null);
						if (styleAttr != null)
						{
							int styleidx = Integer.parseInt(styleAttr);
							style = styleNames.get(styleMap.get(styleidx));
							formatId = numberFormatMap.get(styleidx);
							fillId = styleFillMap.get(styleidx);
						}
						// Cell type defaults to empty, which parseValue handles like n, a number.
						String cellType = xr.getAttribute("t", "");
						
						String cellValue = null;
						
						String valEl;
						
						// Only the v child is read; every other child is skipped, so only the
						// stored value is shown.
						while ((valEl = xr.enterElement()) != null)
						{
							if (valEl.equals("v"))
								cellValue = xr.getString();
							else xr.skip();
							
							xr.leaveElement();
						}
						
						if (cellType.equals("s"))
						{
							// shared string; blank values add no cell
							if (cellValue != null && !cellValue.equals(""))
							{
								// The value is an index into sharedStrings, e.g. 0 for the first
								// si entry.
								int vidx = Integer.parseInt(cellValue);
								String value = sharedStrings.get(vidx);

								cell = sheet.addCell(position, value, style, comment);
							}
						}
						else if (cellType.equals("b"))
						{
							// Boolean.
							if (cellValue == null || Integer.parseInt(cellValue) == 0)
								cell = sheet.addCell(position, falseText, style, comment);
							else
								cell = sheet.addCell(position, trueText, style, comment);
						}
						else if (cellValue == null)
						{
							// empty. Will take style. 
							cell = sheet.addCell(position, "", style, comment);
						}
						else
						{
							// number (general, double, scientific, date)
							try
							{
								// A value that fails to convert, such as non-numeric text under a
								// date format, still adds a cell; its text is the exception
								// message and the cell is kept in errors.
								cell = sheet.addCell(position, parseValue(cellValue, formatId, cellType),
							    style, comment);
							}
							catch(Exception e)
							{
								errors.add(sheet.addCell(position, e.getMessage(), style, comment));
							}
							
						}
						
						// The fill colour is set only on cells that were actually created, and
						// only when the cell named a style.
						if (cell != null) 
						if (fillId != -1)
						{
							cell.setBackgroundFill(fillIdColor(fillId));
						}
						
					}
					else xr.skip();
					
					xr.leaveElement();
				}
			}
			else xr.skip();
			
			xr.leaveElement();
		}
	}
	
	/**
	 * Adds each customPr of the sheet as a named property whose value is the decoded text of the
	 * binary part its r:id points to; entries whose target or captured part is missing are
	 * ignored.
	 */
	private void parseCustomProps(XMLWalker xr, HashMap<String, String> capture,
                                  HashMap<String,String> relationshipTargetByID, Worksheet sheet)
	{
		String propEl;
		
		while ((propEl = xr.enterElement()) != null)
		{
			if (propEl.equals("customPr"))
			{
				String customPropertyName = xr.getAttribute("name");
				String relationshipID = xr.getAttribute("r:id");
				if(relationshipTargetByID.containsKey(relationshipID)) 
				{
					String target = relationshipTargetByID.get(relationshipID);
					int index;
					if((index = target.indexOf("customProperty")) >= 0)
					{
						// The target is cut at customProperty and placed under xl/, e.g.
						// ../customProperty1.bin becomes xl/customProperty1.bin, matching the key
						// it was captured under.
						String key = "xl/" + target.substring(index);
						if(capture.containsKey(key)) 
						{
							sheet.addCustomProperty(customPropertyName, capture.get(key));
						}
					}
				}
			}
			else xr.skip();
			
			xr.leaveElement();
		}
	}

	/**
	 * Resolves a comments target against xl/worksheets and, when that part was captured, stores
	 * each comment's run text under its cell reference.
	 */
	private static void parseCommentsZipEntry(String location, HashMap<String, String> capture,
                                            HashMap<String, String> commentsByPosition)
	{
		if (!isNullOrEmpty(location))
		{
			// resolve location
			Stack<String> stack = new Stack<String>();
			// Targets are relative to the worksheet folder, so the path is resolved on a stack
			// starting at xl/worksheets: ../comments1.xml pops worksheets and then pushes
			// comments1.xml.
			stack.push("xl");
			stack.push("worksheets");
			String[] tokens = location.split("/");
			for (String token : tokens)
			{
				if (token.equals("."))
				{
					continue;
				}
				if (token.equals(".."))
				{
					stack.pop();
				}
				else
				{
					stack.push(token);
				}
			}
			// Popping from the top means each token is prepended, rebuilding xl/comments1.xml in
			// its original order.
			String key = "";
			while (stack.size() > 0)
			{
				String token = stack.pop();
				if (key.length() > 0)
				{
					key = token + '/' + key;
				}
				else
				{
					key = token;
				}
			}

			if (capture.containsKey(key))
			{
				XmlDocument doc = new XmlDocument();
				doc.loadXml(capture.get(key));
				XmlNamespaceManager nsMgr = new XmlNamespaceManager(doc);
				nsMgr.addNamespace("w", excelURI);

				for (XmlElement comment : doc.selectElements("//w:comment", nsMgr))
				{
					String position = comment.getAttribute("ref");
					String text = "";

					if (!isNullOrEmpty(position))
					{
						// Only text inside rich text runs is collected; runs without a t child, or
						// with empty text, add nothing.
						for (XmlElement rEl : comment.selectElementsBySimplePath("text/r", excelURI))
						{
							XmlElement tEl = rEl.selectSingleElementByName("t", excelURI);
							if (tEl != null)
							{
								String fragment = tEl.getInnerText();
								if (!isNullOrEmpty(fragment))
								{
									text += fragment;
								}
							}
						}

						// Comments with no text are left out, so the cell gets no comment.
						if (!isNullOrEmpty(text))
						{
							commentsByPosition.put(position, text);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes carriage returns so CRLF line breaks become LF; the indexOf check returns the text
	 * unchanged, without running the regex, when there are none.
	 */
	private static String convertNewlines(String text)
	{
		int pos = text.indexOf((char)13);
		if (pos == -1)
			return text;

		return text.replaceAll("\r", "");
	}

  /**
   * Strips double-quoted literal text from a format code, quotes included, so letters inside
   * literals are not taken for date or time codes; e.g. d" days" becomes d.
   */
  private static String RemoveLiterals(String formatString)
  {
    // Excel format string e.g. [ s"Years," y, s"month," m, s," days" d
    if (formatString == null || formatString.indexOf('"') == -1)
      return formatString;
    // After a closing quote f reaches 2 and is reset to 0 on that same character, so the quote
    // itself is not appended.
    int f = 0; // 0 = outside literal, 1 = inside literal, 2 = exiting literal
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < formatString.length(); i++)
    {
      char c = formatString.charAt(i);
      if (c == '\"')
        f++;
      if (f == 0)
        //Do not add the literals.
        builder.append(c);
      else if (f == 2)
        f = 0;
    }
    return builder.toString();
  }
  /**
   * Classifies a format code by its letters outside literals: h means time, y means date, and both
   * mean date and time; a code such as mm:ss has neither and gives None.
   */
  public static ExcelDateType chooseDateType(String formatString)
  {
    formatString = RemoveLiterals(formatString);
    boolean hasTimeElements = formatString.contains("h");
    boolean hasDateElements = formatString.contains("y");

    if (hasDateElements && hasTimeElements)
      return ExcelDateType.DateTime;
    if (hasDateElements)
      return ExcelDateType.Date;
    if (hasTimeElements)
      return ExcelDateType.Time;
    return ExcelDateType.None;
  }

  /**
   * Converts a serial day number to text: the fractional part is the time of day and the whole
   * part is the day count from 1900-01-01.
   */
  public static String FormatTimeOrDateValue(double value, ExcelDateType type)
  {
    if (type == ExcelDateType.Time)
    {
      double tv = value - Math.floor(value); // time
      // Time is rounded to whole seconds, e.g. 0.75 gives 64800 seconds, so h is 18, m is 0 and s
      // is 0.
      int totalSecs = (int)Math.round(tv * 24 * 60 * 60 );
      int h = totalSecs / 3600;
      int m = (totalSecs - (h * 60 * 60)) / 60;
      int s = totalSecs - (h * 60 * 60) - (m * 60);
      return TimeFormatter.DEFAULT_FORMATTER.format(new TimeOfDay(h, m, s));
    }
    else if (type == ExcelDateType.Date)
    {
      double days = Math.floor(value);
      String dateStr;
      if (days > 59)
      {
        // Serials above 59 subtract 2, and the rest subtract 1, to get the day offset past
        // 1900-01-01. Serial 1 gives 1900-01-01, serial 61 gives 1900-03-01, and serials 59 and 60
        // both give 1900-02-28.
        int ymd = (((int)days)-2) +  (new YearMonthDay(1900, 1, 1)).getDateValue();
        dateStr = YearMonthDayFormatter.format("yyyy-MM-dd", YearMonthDay.fromValue(ymd));
      }
      else
      {
        int ymd = (((int)days)-1) +  (new YearMonthDay(1900, 1, 1)).getDateValue();
        dateStr = YearMonthDayFormatter.format("yyyy-MM-dd", YearMonthDay.fromValue(ymd));
      }

      return dateStr;
    }
    else if (type == ExcelDateType.DateTime)
    {
      // Date and time are joined with one space, both computed from the same value.
      return FormatTimeOrDateValue(value, ExcelDateType.Date) + " " +
          FormatTimeOrDateValue(value, ExcelDateType.Time);
    }

    // Type None has no text form and throws.
    throw new RuntimeException("not a date or time value");
  }

  /**
   * Renders a raw cell value as text, choosing date, time or number formatting from the custom
   * format code or the built-in format id.
   */
  private String parseValue(String v, int formatId, String t)
	{
    ExcelDateType type = ExcelDateType.None;
    // Only custom format ids are classified from their code; built-in ids are matched by the
    // ranges below.
    if (customFormats.containsKey(formatId))
    {
      String formatString = customFormats.get(formatId);
      type = chooseDateType(formatString);
    }
    // The branches are checked in order: time formats first, then date and time, then date. A
    // custom format with both h and y therefore reaches the DateTime branch.
    if (type == ExcelDateType.Time || ((formatId >= 18 && formatId <= 21) ||
                                       (formatId >= 32 && formatId <= 35) ||
                                       (formatId >= 45 && formatId <= 47)))
		{
      // time
			double tv = Double.parseDouble(v); // fraction of Day

      return FormatTimeOrDateValue(tv, ExcelDateType.Time);
		}
    else if (type == ExcelDateType.DateTime ||
             formatId == 22)
		{
			// Date and time
			double dt = Double.parseDouble(v);

      return FormatTimeOrDateValue(dt, ExcelDateType.DateTime);
		}
    else if (type == ExcelDateType.Date ||
             (formatId >= 14 && formatId <= 17) ||
             (formatId >= 27 && formatId <= 31) ||
             formatId == 36 ||
             (formatId >= 50 && formatId <= 58))
		{
			// date
			double dt = Double.parseDouble(v);

			return FormatTimeOrDateValue(dt, ExcelDateType.Date);
		}
    else if (!isNullOrEmpty(t) && !t.equals("n"))
		{
			// leave the text alone.
			return v;
		}
		else
		{
			// Normal number
			double d = Double.parseDouble(v);
			// Values typed other than n that are not under a date or time format have already been
			// returned unchanged; here the number is formatted by the supplied numberFormatter,
			// and non-numeric text throws NumberFormatException.
			return numberFormatter.format(d);
		}
	}
	
	/**
	 * Matches worksheet parts such as xl/worksheets/sheet1.xml.
	 */
	private static boolean isWorksheetEntry(String name)
	{
		return name.startsWith("xl/worksheets/sheet") && name.endsWith(".xml");
	}

	private static boolean isWorksheetCommentsEntry(String name)
	{
		return name.startsWith("xl/comments") && name.endsWith(".xml");
	}

	private static boolean isWorksheetRelationshipsEntry(String name)
	{
		return name.startsWith("xl/worksheets/_rels/sheet") && name.endsWith(".rels");
	}

	private static boolean isWorksheetCustomProperty(String name)
	{
		return name.startsWith("xl/customProperty") && name.endsWith(".bin");
	}
	
	/**
	 * Derives the relationships part name from a worksheet path, e.g. xl/worksheets/sheet1.xml
	 * gives xl/worksheets/_rels/sheet1.xml.rels; returns null when that part was not captured.
	 */
	private static String getWorksheetRelationshipsEntry(HashMap<String,String> capture, String worksheetEntry)
	{
		String key = "xl/worksheets/_rels" + worksheetEntry.substring("xl/worksheets".length()) + ".rels";
		return capture.containsKey(key) ? capture.get(key) : null;
	}
}

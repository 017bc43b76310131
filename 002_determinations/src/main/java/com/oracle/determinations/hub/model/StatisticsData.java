/*
 * Holds the rows and axis titles behind one statistics chart and renders them in two forms: a
 * localized JSON object carrying both raw and locale-formatted values, and a tab-separated
 * UTF-16LE text export that starts with a header line. Both renderings use formatDisplayValue to
 * turn each row's series, category and group into text. Both add group output only when a group
 * title or row group is present. The row list passed to the constructor is stored directly and
 * read in its own order.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.util.CSVUtil;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.Localizer;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class StatisticsData {

  private static final String
      JSON_KEY_CHART_TITLE = "chartTitle",
      JSON_KEY_VALUE_TITLE = "valueTitle",
      JSON_KEY_CATEGORY_TITLE = "categoryTitle",
      JSON_KEY_GROUP_TITLE = "groupTitle",
      JSON_KEY_DATA = "data",
      JSON_KEY_SERIES = "series",
      JSON_KEY_CATEGORY = "category",
      JSON_KEY_GROUP = "group",
      JSON_KEY_VALUE = "value",
      JSON_KEY_FORMATTED_VALUE = "formattedValue";


  private final StatisticsChart                   chart;
  /**
   * groupTitle is optional; null means the chart has no group dimension, so the groupTitle JSON
   * key and the CSV group header are left out.
   */
  private final LocalizableMessage                                valueTitle, categoryTitle, groupTitle;
  private final List<StatisticsDataRow> dataRows;


  public StatisticsData(StatisticsChart                   chart,
                        LocalizableMessage                                valueTitle,
                        LocalizableMessage                                categoryTitle,
                        LocalizableMessage                                groupTitle,
                        List<StatisticsDataRow> dataRows) {
    this.chart  = chart;
    this.valueTitle    = valueTitle;
    this.categoryTitle = categoryTitle;
    this.groupTitle    = groupTitle;
    this.dataRows      = dataRows;
  }

  /**
   * Three-title form for charts with no grouping; it passes a null groupTitle.
   */
  public StatisticsData(StatisticsChart                   chart,
                        LocalizableMessage                                valueTitle,
                        LocalizableMessage                                categoryTitle,
                        List<StatisticsDataRow> dataRows) {
    this(
      chart,
      valueTitle,
      categoryTitle,
      null,
      dataRows
    );
  }


  public StatisticsChart getChart() {
    return chart;
  }

  public LocalizableMessage getValueTitle() {
    return valueTitle;
  }

  public LocalizableMessage getCategoryTitle() {
    return categoryTitle;
  }

  public LocalizableMessage getGroupTitle() {
    return groupTitle;
  }

  public List<StatisticsDataRow> getDataRows() {
    return dataRows;
  }


  /**
   * Builds the chart's JSON with the titles first, then a data array holding one object per row in
   * list order. A null series, category or group is written as an explicit null value, unlike
   * groupTitle, whose key is omitted when absent.
   */
  public JSONObject toJsonObject(Localizer localizer) {
    JSONObject jsonResult = new JSONObject();
    // The formatter combines the chart's value format with the localizer's locale symbols, so
    // formattedValue follows the viewer's locale while value stays the raw double.
    DecimalFormatSymbols symbols             = new DecimalFormatSymbols(localizer.getLocale());
    DoublePrecisionFormatter                    valueFormatter     = new DoublePrecisionFormatter(chart.getValueFormat(), symbols, false);

    jsonResult.put(JSON_KEY_CHART_TITLE, formatChartTitle(chart, localizer));
    jsonResult.put(JSON_KEY_VALUE_TITLE, localizer.localize(valueTitle));
    jsonResult.put(JSON_KEY_CATEGORY_TITLE, localizer.localize(categoryTitle));

    if (groupTitle != null) {
      jsonResult.put(JSON_KEY_GROUP_TITLE, localizer.localize(groupTitle));
    }

    JSONArray jsonData = JSONUtil.addNewArray(jsonResult, JSON_KEY_DATA);
    JSONObject jsonRow;
    StatisticsGroup               series, category, group;

    for (StatisticsDataRow dataRow : dataRows) {
      jsonRow = JSONUtil.addNewObject(jsonData);
      jsonRow.put(JSON_KEY_VALUE, dataRow.getValue());
      jsonRow.put(JSON_KEY_FORMATTED_VALUE, valueFormatter.format(Double.valueOf(dataRow.getValue())));
      series =  dataRow.getSeries();
      jsonRow.put(JSON_KEY_SERIES, (series != null) ? formatDisplayValue(series, localizer) : null);
      category = dataRow.getCategory();
      jsonRow.put(JSON_KEY_CATEGORY, (category != null) ? formatDisplayValue(category, localizer) : null);
      group = dataRow.getGroup();
      jsonRow.put(JSON_KEY_GROUP, (group != null) ? formatDisplayValue(group, localizer) : null);
    }

    return jsonResult;
  }

  /**
   * The header holds a fixed "Deployments" label, the category title, the group title if there is
   * one, and the value title. Each row line then holds the series, the category, the group if that
   * row has one, and the raw unformatted value, so the series column sits under the Deployments
   * label.
   */
  public byte[] toCsvData(Localizer localizer) throws IOException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    List<Object> values = new ArrayList<>();

    values.add(localizer.localize(new LocalizableMessage("Deployments")));
    values.add(localizer.localize(categoryTitle));

    if (groupTitle != null) {
      values.add(localizer.localize(groupTitle));
    }

    values.add(localizer.localize(valueTitle));
    // Only this first call writes the byte order mark.
    writeCSVLine(os, values, true);

    for (StatisticsDataRow dataRow : dataRows) {
      values.clear();

      // As in the JSON path, a row missing a series or category gets a null value in that column.
      StatisticsGroup series = dataRow.getSeries();
      values.add((series != null) ? formatDisplayValue(series, localizer) : null);
      StatisticsGroup category = dataRow.getCategory();
      values.add((category != null) ? formatDisplayValue(category, localizer) : null);
      StatisticsGroup group = dataRow.getGroup();

      if (group != null) {
        values.add(formatDisplayValue(group, localizer));
      }

      values.add(dataRow.getValue());
      writeCSVLine(os, values, false);
    }

    return os.toByteArray();
  }

  /**
   * The first line is preceded by the bytes FF FE, the UTF-16 little-endian byte order mark. Every
   * later line starts with CRLF, so the output ends without a trailing line break. The text is
   * encoded as UTF-16LE to match the mark, and CSVUtil formats the values with a tab separator.
   */
  private static final void writeCSVLine(ByteArrayOutputStream outputStream,
                                         List<Object> values,
                                         boolean              isFirstLine) throws IOException {
    String prefix;

    if (isFirstLine) {
      outputStream.write(0xFF);
      outputStream.write(0xFE);
      prefix = "";
    } else {
      prefix = "\r\n";
    }

    String line = prefix + CSVUtil.formatValues(values.toArray(), '\t');
    outputStream.write(line.getBytes("UTF-16LE"));
  }

  /**
   * Picks the title by priority. A preset type that needs no caption wins with its localized
   * title; otherwise a caption with non-blank text is used; otherwise the data type's localized
   * title; otherwise null. For example, a caption of three spaces trims to length 0 and falls
   * through to the data type.
   */
  private static final String formatChartTitle(StatisticsChart chart,
                                               Localizer      localizer) {
    StatisticsPresetType presetType = chart.getPresetType();

    if ((presetType != null) && !presetType.isCaptionRequired()) {
      return localizer.localize(presetType.getTitle());
    }

    String caption = chart.getCaption();

    if ((caption != null) && (caption.trim().length() > 0)) {
      return caption;
    }

    StatisticsDataType dataType = chart.getDataType();

    if (dataType != null) {
      return localizer.localize(dataType.getTitle());
    }

    return null;
  }

  /**
   * A LocalizableMessage is localized, and any other non-null object goes through String.valueOf,
   * so the Integer 42 becomes "42". A null display value yields null.
   */
  private static final String formatDisplayValue(StatisticsGroup group,
                                                 Localizer         localizer) {
    String result = null;
    Object      displayValue = group.getDisplayValue();

    if (displayValue instanceof LocalizableMessage) {
      result = localizer.localize((LocalizableMessage)displayValue);
    } else if (displayValue != null) {
      result = String.valueOf(displayValue);
    }

    return result;
  }

}

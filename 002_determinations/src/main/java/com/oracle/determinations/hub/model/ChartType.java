package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.util.Localizer;
import com.oracle.determinations.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Distinguishes the different choices for a chart type that a decision maker can make when
 * selecting a data visualization.</p>
 * <p>There is a small set of known chart types and they are described by the static final members of
 * this class (and this enum-like class should be treated as immutable).  These chart types each have a
 * short internal label and a localizable title as well as a property that determines whether the chart type
 * supports multiple series or just a single series.</p>
 */
public class ChartType {

  // ------------------------ static members --------------------------------

  private static final Map<String,ChartType> TYPES_BY_LABEL = new HashMap<String,ChartType>();
  
                
  /**
   * Labels are the keys of TYPES_BY_LABEL, so each must be unique; a repeated label would make
   * getByLabel return only the type registered last.
   */
  private static final String    LABEL_TABLE         = "table";
  private static final String    LABEL_STACKED_BAR   = "stacked_bar";
  private static final String    LABEL_BAR           = "bar";
  private static final String    LABEL_PIE           = "pie";
  private static final String    LABEL_COLUMN        = "column";
  private static final String    LABEL_LINE          = "line";
  
  
  private static final LocalizableMessage TITLE_TABLE         = new LocalizableMessage("Table");
  private static final LocalizableMessage TITLE_STACKED_BAR   = new LocalizableMessage("Stacked Bar");
  private static final LocalizableMessage TITLE_BAR           = new LocalizableMessage("Bar");
  private static final LocalizableMessage TITLE_PIE           = new LocalizableMessage("Pie");
  private static final LocalizableMessage TITLE_COLUMN        = new LocalizableMessage("Column");
  private static final LocalizableMessage TITLE_LINE          = new LocalizableMessage("Line");


  // ------------------------ static interface ------------------------------
  
  private static final ChartType createChartType(String label, LocalizableMessage title, boolean isMultiSeries)
  {
    // Every constant is built through here so that it is registered for lookup by label at the
    // moment it is created.
    ChartType chartType = new ChartType(label, title, isMultiSeries);
    
    // TYPES_BY_LABEL is declared above the constants, so it already exists when the static
    // initializers below call this method.
    TYPES_BY_LABEL.put(label, chartType);
    
    return chartType;
  }
  
  /**
   * Retrieves a {@link ChartType} by its label.
   * @param label - the label of the chart type being sought.
   * @return the corresponding chart type or <code>null</code> if there is no chart type with the label supplied.
   */
  public static final ChartType getByLabel(String label)
  {
    // Returns null for an unknown label and for a null label, since HashMap accepts a null key.
    return TYPES_BY_LABEL.get(label);
  }
  
  
  // ------------------------ enum constants --------------------------------

  public static final ChartType TABLE        = createChartType(LABEL_TABLE, TITLE_TABLE, Boolean.TRUE);
  /**
   * PIE is the only type marked as single-series; every other type supports multiple
   * series.
   */
  public static final ChartType STACKED_BAR  = createChartType(LABEL_STACKED_BAR, TITLE_STACKED_BAR, Boolean.TRUE);
  public static final ChartType BAR          = createChartType(LABEL_BAR, TITLE_BAR, Boolean.TRUE);
  public static final ChartType PIE          = createChartType(LABEL_PIE, TITLE_PIE, Boolean.FALSE);
  public static final ChartType COLUMN       = createChartType(LABEL_COLUMN, TITLE_COLUMN, Boolean.TRUE);
  public static final ChartType LINE         = createChartType(LABEL_LINE, TITLE_LINE, Boolean.TRUE);

  // ------------------------ json keys -------------------------------------
  
  private static final String JSON_KEY_LABEL           = "label";
  /**
   * The title is written already localized, so the JSON carries display text and not the message
   * key.
   */
  private static final String JSON_KEY_TITLE           = "title";
  private static final String JSON_KEY_IS_MULTI_SERIES = "isMultiSeries";
  
  
  // ------------------------ internal data ---------------------------------
  
  private final String          label;
  private final LocalizableMessage    title;
  private final boolean         multiSeriesType;
  

  // ------------------------ interface -------------------------------------

  private ChartType(String label, LocalizableMessage title, boolean isMultiSeriesType)
  {
    this.label          = label;
    this.title          = title;
    this.multiSeriesType= isMultiSeriesType;
  }
  
  /**
   * Retrieves the short label for this chart type. This should not be displayed to a user (use the {@link #getTitle()}
   * method to get a title suitable for display).  It is used to identify this chart type internally.
   *
   * @return the short (enum-like) constant name by which this chart type is know.
   */
  public String getLabel()
  {
    return label;
  }

  /**
   * Retrieves the localizable message key that describes this chart type to a user.
   * @return the localizable title for this chart type.
   */
  public LocalizableMessage getTitle()
  {
    return title;
  }

  /**
   * Indicates whether the chart type supports multiple series.
   * @return <code>true</code> if the chart type supports multiple series; <code>false</code> if
   * only a single series is supported.
   */
  public boolean isMultiSeriesType()
  {
    return multiSeriesType;
  }
  
  
  // ------------------------ json support ----------------------------------
  
  public JSONObject toJsonObject(Localizer localizer)
  {
    // Produces an object such as {"label":"bar","title":<localized "Bar">,"isMultiSeries":true}.
    JSONObject result = new JSONObject();
    
    result.put(JSON_KEY_LABEL,            this.label);
    // The localizer must not be null, because it is called on every invocation.
    result.put(JSON_KEY_TITLE,            localizer.localize(this.title));
    result.put(JSON_KEY_IS_MULTI_SERIES,  this.multiSeriesType);
    
    return result;
  }

  /**
   * A simple string representation of the chart type.
   * @return the chart type label.
   */
  @Override
  public String toString()
  {
    // Returns only the label, so the result can be passed back to getByLabel to find the same
    // type.
    return label;
  }

}

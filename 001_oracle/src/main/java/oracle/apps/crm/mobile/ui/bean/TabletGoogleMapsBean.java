/*
 * Handles tablet map page events on top of GoogleMapsBean, keeping page state in EL scopes and
 * calling the page's JavaScript through the container. The view switches between "Map" and
 * "FullMap" via pageFlowScope.viewType. Tapping a pin (mapCardTab) toggles the showMapCard flag
 * using the inherited row-key fields, then setCardPosition passes the pin's row index to the
 * page's reposition function. Film strip page changes and card selections keep
 * viewScope.selectedRow in step and call the setMapCardPosition script. getDirectionURLTab opens a
 * directions URL built from the map center and the pin coordinates.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.util.logging.Level;

import javax.el.MethodExpression;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.FilmStripPageChangeEvent;
import oracle.adfmf.amx.event.MapInputEvent;
import oracle.adfmf.amx.event.SelectionEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.util.ADFMobileLogger;

public class TabletGoogleMapsBean extends GoogleMapsBean {
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(TabletGoogleMapsBean.class);

	public TabletGoogleMapsBean() {
		super();
	}

    /**
     * "Map" becomes "FullMap" and any other non-empty value becomes "Map", so "FullMap" flips back
     * to "Map"; a null or empty viewType is left unchanged.
     */
    public void toggleMaps(ActionEvent actionEvent) {
        String viewType =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.viewType}");
        if (viewType != null && viewType.length()>0) {
            if ("Map".equals(viewType)) {
                viewType = "FullMap";
            } else
                viewType = "Map";
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.viewType}",
                                          viewType);
        }
    }

    /**
     * The detail fetch binding runs before the view toggles, so the detail data is requested
     * before the page switches layout.
     */
    public void gotoDetail(ActionEvent event) {
        MethodExpression exp = null;
        exp =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchObjectDetail.execute}",
                                                       null,
                                                       new Class[] { });

        exp.invoke(AdfmfJavaUtilities.getELContext(), null);
        toggleMaps(event);
    }

    /**
     * Fetches detail only while the view is "Map"; in "FullMap" or with no viewType, nothing runs.
     */
    public void showDetail() {
        String viewType =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.viewType}");
        if (viewType != null && "Map".equals(viewType)) {
            MethodExpression exp = null;
            exp =
                    AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchObjectDetail.execute}",
                                                           null,
                                                           new Class[] { });

            exp.invoke(AdfmfJavaUtilities.getELContext(), null);
        }
    }

    /**
     * The data-control name builds the iterator expression; for example, "Account" reads
     * "#{bindings.AccountIterator}".
     */
    public void mapCardTab(String dcObjectName) {
        try {
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                  dcObjectName +
                                                                  "Iterator}");
            BasicIterator iterator = ib.getIterator();
            // The iterator's current key is only logged; it is replaced by selectedRow before the
            // comparison below.
            newRowKey = (String)iterator.getCurrentRowKey();
            String selectedRow =
                (String)AdfmfJavaUtilities.getELValue("#{viewScope.selectedRow}");

            if (logger.isLoggable(Level.INFO)) {
                logger.info("====================================");
                logger.info("newRowkey :: " + newRowKey);
                logger.info("oldRowKey :: " + oldRowKey);
                logger.info("selected Row Key " + selectedRow);
                logger.info("====================================");
            }
            // The selected row decides the toggle: a null selection never equals oldRowKey, so it
            // always sets the card to 'Y'.
            newRowKey = selectedRow;
          // Tapping the same pin again toggles the card
          if (newRowKey != null && newRowKey.equals(oldRowKey)) {
              showMapCard = (showMapCard == 'Y')?'N':'Y';
            } else
                showMapCard = 'Y';
            // Kept for the next tap. Starting from a different old key, taps on rows "7", "7", "8"
            // give 'Y', 'N', 'Y'.
            oldRowKey = newRowKey;

            // The char is stored boxed as a Character, which pageChangeListener casts back when it
            // reads this value.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showMapCard}",
                                          showMapCard);
            AdfmfJavaUtilities.setELValue("#{viewScope.tappedOnPin}", "true");
            AdfmfJavaUtilities.setELValue("#{viewScope.renderGetDirection}",
                                          "false");
            // Runs last, after the card flag and page flags are set.
            setCardPosition();
        } catch (Exception e) {
            
        }

    }

    /**
     * The inherited handler runs first. A click only moves "Map" to "FullMap" and never back;
     * other event types change nothing here.
     */
    public void mapInputHandlerTab(MapInputEvent mapInputEvent) {
        super.mapInputHandler(mapInputEvent);
        String mapInputType = mapInputEvent.getType();
        if (mapInputType != null && "click".equals(mapInputType)) {
            String viewType =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.viewType}");
            if ("Map".equals(viewType)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.viewType}",
                                              "FullMap");
            }
        }

    }


    /**
     * Looks up the row index of pageFlowScope.rowKey, not selectedRow, in the iterator named from
     * viewScope.objectName. It stores that index in mapCardIndex and passes it to the reposition
     * script; an empty or null objectName does nothing.
     */
    public void setCardPosition() {
        String objectName =
            (String)AdfmfJavaUtilities.getELValue("#{viewScope.objectName}");
        try {
            if (objectName != null && objectName.length()>0) {
                AmxIteratorBinding ib =
                    (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                      objectName +
                                                                      "Iterator}");
                BasicIterator iterator = ib.getIterator();
                String rowKey =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
                int index = iterator.getIndexFromKey(rowKey);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.mapCardIndex}",
                                              index);

                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "reposition",
                                                                          new Object[] {
                                                                          index });
            }
        } catch (Exception e) {

            e.getMessage();
        }
    }

    /**
     * Acts only while showMapCard is 'Y'. The scope value is cast to Character as mapCardTab
     * stores it, and any exception ends the method in the outer catch.
     */
    public void pageChangeListener(FilmStripPageChangeEvent pageChangeEvent)  {
        try {
            char showCards =
                (Character)AdfmfJavaUtilities.getELValue("#{pageFlowScope.showMapCard}");
            if (showCards == 'Y') {
                int index = pageChangeEvent.getDisplayedPageIndex();
                String objectName =
                    (String)AdfmfJavaUtilities.getELValue("#{viewScope.objectName}");
                try {
                    AmxIteratorBinding ib =
                        (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." + objectName + "Iterator}");
                    BasicIterator iterator = ib.getIterator();
                    Object[]  keys = iterator.getKeys();
                    // The displayed page index is used as a position in the iterator's keys; for
                    // example, page 2 reads the third key.
                    String key = (String)keys[index];
                    String selectedRow =
                        (String)AdfmfJavaUtilities.getELValue("#{viewScope.selectedRow}");
                    // Case-insensitive. On a different row the method records it as selected and
                    // tells the script "true"; on the same row it sends "false".
                    if (!key.equalsIgnoreCase(selectedRow)) {
                        AdfmfJavaUtilities.setELValue("#{viewScope.selectedRow}",
                                                      key);
                        
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "setMapCardPosition",
                                                                                  new Object[] {
                                                                                  "true" });
                    } else {
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "setMapCardPosition",
                                                                                  new Object[] {
                                                                                  "false" });
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Compares the first element of the event's old row key with the selected pin's row, ignoring
     * case, and resets the card position only when they match.
     */
    public void selectedCard(SelectionEvent selectionEvent) {
        Object[] oldKey = (Object[])selectionEvent.getOldRowKey();
        String key = (String)oldKey[0];
        String selectedRow =
            (String)AdfmfJavaUtilities.getELValue("#{viewScope.selectedRow}");
        if (selectedRow.equalsIgnoreCase(key)) {
            setMapCardPosition();
        }
    }

    /**
     * Always passes "true", the same value pageChangeListener sends when the row changes.
     */
    public void setMapCardPosition() {

        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "setMapCardPosition",
                                                                  new Object[] { "true" });
    }

    /**
     * Needs a non-empty map center and pin position. When the device os reads "IOS" in any case,
     * it uses the maps: scheme; otherwise it builds a Google Maps web address. Either URL goes to
     * the page's openWindow function.
     */
    public void getDirectionURLTab(ActionEvent actionEvent) {

        String directionURL = "";
        String mapCenterLat =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.mapCenterLat}");
        String mapCenterLong =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.mapCenterLong}");
        String latitude =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pinLatitude}");
        String longitude =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pinLongitude}");
        String isIOS =
            (String)AdfmfJavaUtilities.getELValue("#{deviceScope.device.os}");
        if (!mapCenterLat.isEmpty() && !mapCenterLong.isEmpty() && !latitude.isEmpty() && longitude != null && !longitude.isEmpty()) {
            if (("IOS".equalsIgnoreCase(isIOS))) {
                // Example: center 37.1,-122.0 and pin 37.2,-122.1 give saddr=37.1,-122.0 and
                // daddr=37.2,-122.1, each as latitude,longitude.
                directionURL =
                        "maps:?saddr=" + mapCenterLat + "," + mapCenterLong + "&daddr=" + latitude + "," + longitude;
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "openWindow",
                                                                          new Object[] {
                                                                          directionURL });
            } else {
                directionURL =
                        "http://maps.google.com/maps?saddr=" + mapCenterLat + "," + mapCenterLong + "&daddr=" + latitude +
                        "," + longitude;
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "openWindow",
                                                                          new Object[] {
                                                                          directionURL });

            }
        }
    }

}

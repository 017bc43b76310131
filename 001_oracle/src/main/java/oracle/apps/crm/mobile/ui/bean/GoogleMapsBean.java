/*
 * Drives the map of a list page. handleMapObjectMarkers records which binding's rows are the pins
 * and publishes how many of them have a City. resetMapCard and mapInputHandler hide the card of a
 * tapped pin. The bean reaches the page only through EL values in pageFlowScope and viewScope: a
 * map click that arrives while viewScope.tappedOnPin is "true" leaves the card open, and the flag
 * is cleared after every map event. countRowsWith is static and also used by the other map bean to
 * count rows with coordinates.
 */
package oracle.apps.crm.mobile.ui.bean;

import oracle.adfmf.amx.event.MapInputEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.util.ADFMobileLogger;

/**
 * Map view of the nearby lists: which master list the pins come from, and the map card shown
 * for a tapped pin (pageFlowScope.showMapCard, 'Y' or 'N').
 */
public class GoogleMapsBean {
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(GoogleMapsBean.class);

    // row key of the pin tapped last and of the pin tapped now
    protected String oldRowKey;
    protected String newRowKey;
    /**
     * Within this class only resetMapCard writes this field, always with 'N', and it is pushed to
     * pageFlowScope as a char.
     */
    protected char showMapCard = 'N';

    public GoogleMapsBean() {
        super();
    }

    /**
     * Hides the map card and forgets the tapped pin.
     */
    public void resetMapCard() {
        showMapCard = 'N';
        oldRowKey = null;
        newRowKey = null;
        // These three EL values are what the page reads for the card: card hidden, no pending pin
        // tap, no selected row.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showMapCard}", showMapCard);
        AdfmfJavaUtilities.setELValue("#{viewScope.tappedOnPin}", "false");
        AdfmfJavaUtilities.setELValue("#{viewScope.selectedRow}", null);
    }

    /**
     * Makes the rows of the master list bindingKey (its iterator "bindingKeyIterator") the pins of
     * the map and stores in pageFlowScope.mapMarkerCount the count of those the map can place, the
     * rows with an address (a City).
     */
    public void handleMapObjectMarkers(String bindingKey) {
        // With no binding name, both viewScope.objectName and the marker count keep their earlier
        // values.
        if (bindingKey == null || bindingKey.length() == 0) {
            return;
        }
        AdfmfJavaUtilities.setELValue("#{viewScope.objectName}", bindingKey);
        int markerCount = 0;
        try {
            // The iterator binding is found by naming convention, for example "accounts" maps to
            // #{bindings.accountsIterator}. A missing binding, or one of another type, is logged
            // and the count stays 0.
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." + bindingKey + "Iterator}");
            if (ib != null && ib.getIterator() != null) {
                markerCount = countRowsWith(ib.getIterator(), "City");
            }
        } catch (Exception e) {
            logger.warning("GoogleMapsBean.handleMapObjectMarkers: no iterator for " + bindingKey);
        }
        // Written even after a failure, so the page sees 0 rather than a count left over from an
        // earlier list.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.mapMarkerCount}", markerCount);
    }

    /**
     * The count of the iterator's rows that have a value (not null or empty) in each of the
     * attributes; the iterator's current row is kept.
     */
    public static int countRowsWith(BasicIterator rows, String... attributes) {
        int count = 0;
        // The current index is saved and restored because walking the rows moves the iterator the
        // page is bound to.
        int current = rows.getCurrentIndex();
        rows.first();
        // Steps getTotalRowCount times from the first row. For example, three rows whose City is
        // "Austin", "" and null count as 1. With no attributes given, every row counts.
        for (int i = rows.getTotalRowCount(); i > 0; i--, rows.next()) {
            boolean placed = true;
            for (String attribute : attributes) {
                Object value = rows.getAttributeValue(attribute);
                placed = placed && value != null && value.toString().length() > 0;
            }
            count += placed ? 1 : 0;
        }
        rows.setCurrentIndex(current);
        return count;
    }

    /**
     * A tap on the map itself (not on a pin) hides the map card.
     */
    public void mapInputHandler(MapInputEvent mapInputEvent) {
        String tappedOnPin = (String)AdfmfJavaUtilities.getELValue("#{viewScope.tappedOnPin}");
        // Only a "click" event can hide the card, and only when no pin tap was flagged; other
        // event types just clear the flag.
        if ("click".equals(mapInputEvent.getType()) && !"true".equals(tappedOnPin)) {
            resetMapCard();
        }
        AdfmfJavaUtilities.setELValue("#{viewScope.tappedOnPin}", "false");
    }
}

/*
 * Decides how to offer contact actions for a person from four view-scope values: phone, email,
 * mobile and map URL. It clears the item1 to item4 slots, then packs the names of the non-empty
 * contacts into the front of an array. With no contacts it stops. With one it opens that contact's
 * popup directly through a container JavaScript call. With two to four it publishes the count and
 * slot names and opens the action-wheel popup.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class PersonActionWheelUtil {
    public PersonActionWheelUtil() {
        super();
    }

    public void initializeActionWheelPopup(ActionEvent actionEvent) {
        // The order here must match actionItemButtons index by index, because a non-empty value at
        // position i maps to the button name at i.
        String[] actionItems =
        { (String)AdfmfJavaUtilities.getELValue("#{viewScope.personPhoneNumber}"),
          (String)AdfmfJavaUtilities.getELValue("#{viewScope.personEmailId}"),
          (String)AdfmfJavaUtilities.getELValue("#{viewScope.personMobileNumber}"),
          (String)AdfmfJavaUtilities.getELValue("#{viewScope.personAddressMapUrl}") };
        int actionItemsLength = actionItems.length;

        String[] actionItemButtons =
        { "personPhoneNumber", "personEmailId", "personMobileNumber", "personAddressMapUrl" };

        String actionWheelPopupButton = "showActionWheelPopup";
        String[] items = new String[actionItemsLength];
        // Clearing all four slots first keeps names left over from an earlier person out of the
        // slots that are not refilled below.
        for (int i = 0; i < actionItemsLength; i++) {
            //default the item values empty
            items[i] = "";
            AdfmfJavaUtilities.setELValue("#{viewScope.item" + (i + 1) + "}", items[i]);
        }

        boolean[] isActionItemEmpty = new boolean[actionItemsLength];
        int actionItemCount = 0;
        for (int i = 0; i < actionItemsLength; i++) {
            if ((actionItems[i] != null) && actionItems[i].length() > 0) {
                // Compacts the array. For example, with only the phone and map present, items[0]
                // is "personPhoneNumber", items[1] is "personAddressMapUrl", the count is 2, and
                // items[2] and items[3] stay "".
                items[actionItemCount++] = actionItemButtons[i];
                isActionItemEmpty[i] = false;
            } else {
                isActionItemEmpty[i] = true;
            }
        }
        // process the actions based on count
        if (actionItemCount == 0) {
            // no actions, simply return
            return;
        } else if (actionItemCount == 1) {
            // only 1 valid action, when found; invoke the action
            for (int i = 0; i < actionItemsLength; i++) {
                // The first non-empty index is the only one, so its button name is the popup
                // opened.
                if (!isActionItemEmpty[i]) {
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "popupUtilsShowPopup",
                                                                              new Object[] { actionItemButtons[i] });
                    break;
                }
            }
            return;
        } else if (actionItemCount >= 2 && actionItemCount <= 4) {
            // two to four actions, show the action wheel
            AdfmfJavaUtilities.setELValue("#{viewScope.actionItemCount}", actionItemCount);
            // Only the first actionItemCount slots are filled, and the rest keep the "" written
            // earlier. With four inputs the count never exceeds 4, so every count of two or more
            // takes this branch.
            for (int i = 0; i < actionItemCount; i++) {
                AdfmfJavaUtilities.setELValue("#{viewScope.item" + (i + 1) + "}", items[i]);
            }

            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "popupUtilsShowPopup",
                                                                      new Object[] { actionWheelPopupButton });
        }
    }

}

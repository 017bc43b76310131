/*
 * Subclass of Items that adds no members, only calling super().
 */
package oracle.apps.crm.mobile.ui.bean;

import oracle.apps.mobile.persistence.offline.Items;

public class ItemsDataControl extends Items {
  public ItemsDataControl() {
    super();
  }
}

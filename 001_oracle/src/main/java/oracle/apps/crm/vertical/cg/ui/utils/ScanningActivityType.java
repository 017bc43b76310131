/*
 * Lists five kinds of scanning activity as enum constants.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

	public enum ScanningActivityType
	{
		INVENTORY_TRANSFER, 
		INVENTORY_AUDIT, 
		ORDER_CAPTURE,
	    ORDER_EDIT,
        MY_INVENTORY
	}

/*
 * Runnable for a background thread that loads and processes all order records through an
 * AppointmentDataControl built on the order master list; it logs the thread name at severe level
 * when it starts.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c;

import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;

public class CacheOrderStatus implements Runnable{

    @Override
    public void run() {
        final String LOG_METHOD = "run()";
        CommonLoggingUtils.logSevere(CacheOrderStatus.class, LOG_METHOD,
                                  Thread.currentThread().getName()+ "************* is currently running  *************");
        AppointmentDataControl apptDataControl = new AppointmentDataControl("__ORACO__OrderDSD_cMaster", "List");
        apptDataControl.fetchAndProcessAllOrderRecords();
        
    }
}

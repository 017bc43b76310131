/*
 * Feature lifecycle hooks for the analytics report viewer. Activation only logs. On deactivation,
 * if application scope flags that the feature was left by a tap, the current feature id is saved
 * as prevNavFeature and the flag is cleared.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.util.logging.Level;

import oracle.adfmf.feature.LifeCycleListener;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.util.ADFMobileLogger;

public class AnalyticsReportViewerLifecycleListener implements LifeCycleListener
{
        private static ADFMobileLogger logger =
              ADFMobileLogger.createLogger(AnalyticsReportViewerLifecycleListener.class);
        
        public AnalyticsReportViewerLifecycleListener()
        {
        }
    
        public void activate()
        {
            if (logger.isLoggable(Level.SEVERE))
            {
              logger.severe("In activate callback...");
            }
        }
    
        public void deactivate()
        {
            if (logger.isLoggable(Level.SEVERE))
            {
              logger.severe("In deactivate callback...");
            }
            Object tappedVal = AdfmfJavaUtilities.getELValue("#{applicationScope.tapFeature}");
            if(tappedVal!=null)
            {
                String tapVal = tappedVal.toString();
                // The flag is compared as text, so either a Boolean true or the string true
                // matches.
                if("true".equals(tapVal))
                {                   
                    String prevNavFeature = FeatureContext.getCurrentFeatureId();
                    AdfmfJavaUtilities.setELValue("#{applicationScope.prevNavFeature}",prevNavFeature);
                    // Resetting the flag to false means a later deactivation without a new tap
                    // leaves prevNavFeature unchanged.
                    AdfmfJavaUtilities.setELValue("#{applicationScope.tapFeature}", "false");
                }              
            }
        }
   
}

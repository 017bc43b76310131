/*
 * Builds the URLs that open a report's BI analysis, dashboard or mobile app, and keeps the
 * connection details those URLs need. The session id and three server endpoints are fetched lazily
 * and cached per instance. Each comes from a named connection, and Utility.isSSOEnabled picks its
 * SSO variant. The resolve methods read the report's type, its paths and a parameter string built
 * from the data control's context parent object. Each then stores the URL on the report, returns
 * it, or does both.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.net.URLEncoder;

import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

/**
 * This class contains connection related information for BIAnalytics integration.
 *
 */

public class BIConnectionSupport  {
    
    /**
     * Cached BI session id. Null means it has not been fetched yet, so the next getBISessionId
     * call asks the SOAP client for one.
     */
    private String biSessionId = null;
    private String biAnalyticsEndPoint = null;
    private String biMobileAppEndPoint = null;
    private String biWebServiceEndpoint = null;    
    /**
     * Supplies the context parent object used to build report URL parameters. It is read for
     * analysis and dashboard reports but not for mobile apps.
     */
    private AnalyticsReports dataControl=null;
    
   
    public BIConnectionSupport(AnalyticsReports dataControl) {
        this.dataControl = dataControl;
    }

    /**
     * Contacts the server only on the first call, or on the first call after setBiSessionId(null).
     * Later calls return the cached id.
     */
    public String getBISessionId() throws Exception {
        if (biSessionId == null) {
            biSessionId =
                    AnalyticsSoapServiceClient.getBIEESessionId(
                        Utility.getSupportedConnectionName(Utility.isSSOEnabled() ? "BIPresentationServerSSO" : "BIPresentationServer"));
        }
        return biSessionId;
    }
    
    public void setBiSessionId(String biSessionId) {
        this.biSessionId = biSessionId;
    }

    /**
     * Like the other endpoint getters, creates an adapter only while the endpoint is uncached and
     * keeps the result for the life of this object. A lookup that throws leaves the field null, so
     * the next call tries again.
     */
    public String getBIWebServiceEndpoint() throws Exception {
        if (biWebServiceEndpoint == null) {
            RestServiceAdapter biRestServiceAdapter =
                    RestServiceAdapterFactory.newFactory().createRestServiceAdapter();
            biWebServiceEndpoint =
                    biRestServiceAdapter.getConnectionEndPoint(
                        Utility.getSupportedConnectionName(Utility.isSSOEnabled() ? "BIPresentationServerSSO" : "BIPresentationServer"));
        }
        
        return biWebServiceEndpoint;
    }

    public String getBIAnalyticsEndpoint() throws Exception {
        if (biAnalyticsEndPoint == null) {
            RestServiceAdapter biRestServiceAdapter =
                    RestServiceAdapterFactory.newFactory().createRestServiceAdapter();
            biAnalyticsEndPoint = biRestServiceAdapter.getConnectionEndPoint(Utility.getSupportedConnectionName(Utility.isSSOEnabled() ? "BIAnalyticsSSO" : "BIAnalytics"));
        }
        return biAnalyticsEndPoint;
    }

    public String getBIMobileAppEndpoint() throws Exception {
        if (biMobileAppEndPoint == null) {
            RestServiceAdapter biRestServiceAdapter =
                    RestServiceAdapterFactory.newFactory().createRestServiceAdapter();
            biMobileAppEndPoint =
                    biRestServiceAdapter.getConnectionEndPoint(
                        Utility.getSupportedConnectionName(Utility.isSSOEnabled() ? "BIMobileAppDesignerSSO" : "BIMobileAppDesigner"));
        }
        return biMobileAppEndPoint;
    }

    /**
     * Builds a relative URL for analyses and dashboards, while the mobile-app URL is prefixed with
     * its connection endpoint. It stores the URL on the report and returns it. The analysis URL
     * carries the session id as NQID and the dashboard URL does not. In demo mode an analysis gets
     * a fixed string and no session is fetched. An unknown report type yields, and stores, the
     * empty string.
     */
    public String resolveReportURI_Tablet(AnalyticsReport report) throws Exception {
        String reportURI="";
        if (report.getReportType() == AnalyticsReport.ANALYSIS) { // analysis
            if (Utility.isDemoMode())
                reportURI = "https://<<server_name>>/sales/<<report_path>>";
            else {
                // For example, the path "/shared/Sales/Pipeline" encodes as
                // "%2Fshared%2FSales%2FPipeline", giving
                // "/saw.dll?Go&Path=%2Fshared%2FSales%2FPipeline&Options=r&Action=Navigate"
                // followed by the parameters and the NQID.
                reportURI =
                        "/saw.dll?Go&Path=" + URLEncoder.encode(report.getReportPath(), "UTF-8") +
                        "&Options=r&Action=Navigate" +
                        report.getParamStringForURL(dataControl.getContextParentObjectPO()) +
                        "&NQID=" + getBISessionId();
            }
        } else if (report.getReportType() == AnalyticsReport.DASHBOARD) { // dashboard
            reportURI =
                    "/saw.dll?SyndicatePages&Syndicate=adf&PortalPath=" +
                    URLEncoder.encode(report.getDashboardPathForURL(), "UTF-8") + "&Page=" +
                    URLEncoder.encode(report.getDashboardPageForURL(), "UTF-8") +
                    "&Done=close&Action=Navigate" +
                    report.getParamStringForURL(dataControl.getContextParentObjectPO());
        } else if (report.getReportType() == AnalyticsReport.MAD) { // mobile app
            reportURI = getBIMobileAppEndpoint();
            reportURI +=
                    "/viewer.jsp?_xma=" + URLEncoder.encode(report.getMobileAppPathForURL(), "UTF-8");
        }
        report.setReportUrl(reportURI);
        return reportURI;
    }


    public void resolveReportURI(AnalyticsReport report) throws Exception {
        String reportURI = "";

        // Without a report path nothing is built, and the report's URL is left unchanged, whatever
        // the report type.
        if (report.getReportPath() == null)
            return;
        if (report.getReportType() == AnalyticsReport.ANALYSIS) { // analysis
            if (Utility.isDemoMode())
                reportURI = "https://<<server_name>>/sales/<<report_path>>";
            else {
                String reportParams = report.getParamStringForURL(dataControl.getContextParentObjectPO());
                reportURI =
                        getBIAnalyticsEndpoint() + "/saw.dll?Go&Path=" + URLEncoder.encode(report.getReportPath(), "UTF-8") +
                        "&Options=r";
                // With an empty parameter string the URL ends in Action=Prompt; otherwise
                // Action=Navigate is followed by the parameters.
                if("".equals(reportParams))
                    reportURI = reportURI + "&Action=Prompt";
                else
                    reportURI =
                            reportURI + "&Action=Navigate" + report.getParamStringForURL(dataControl.getContextParentObjectPO());
            }
        } else if (report.getReportType() == AnalyticsReport.DASHBOARD) { // dashboard
            // Unlike the tablet variant, these URLs are absolute, prefixed with the BI Analytics
            // endpoint, and carry no NQID.
            reportURI =
                    getBIAnalyticsEndpoint() + "/saw.dll?SyndicatePages&Syndicate=adf&PortalPath=" +
                    URLEncoder.encode(report.getDashboardPathForURL(), "UTF-8") + "&Page=" +
                    URLEncoder.encode(report.getDashboardPageForURL(), "UTF-8") +
                    "&Done=close&Action=Navigate" +
                    report.getParamStringForURL(dataControl.getContextParentObjectPO());
        } else if (report.getReportType() == AnalyticsReport.MAD) { // mobile app
            reportURI = getBIMobileAppEndpoint();

            reportURI +=
                    "/viewer.jsp?_xma=" + URLEncoder.encode(report.getMobileAppPathForURL(), "UTF-8");
        }
        report.setReportUrl(reportURI);
    }

    /**
     * Returns a relative URL that requests single-stream HTML with the session id as NQID for
     * analyses and dashboards, and only the viewer path for a mobile app. The result is not stored
     * on the report, and an unknown type returns null.
     */
    public String resolveReportSnapshotRelativeURI(AnalyticsReport report) throws Exception {
        String reportSnapshotURI = null;

        if (report.getReportType() == AnalyticsReport.ANALYSIS) { // analysis
            reportSnapshotURI =
                    "/saw.dll?Go&Path=" + URLEncoder.encode(report.getReportPath(), "UTF-8") +
                    "&Action=Navigate&Format=singleStreamHtml&optimized=true"+
                    report.getParamStringForURL(dataControl.getContextParentObjectPO()) + "&NQID=" +
                    getBISessionId();

        } else if (report.getReportType() == AnalyticsReport.DASHBOARD) { // dashboard
            reportSnapshotURI =
                    "/saw.dll?Dashboard&PortalPath=" + URLEncoder.encode(report.getDashboardPathForURL(), "UTF-8") + "&Page=" +
                    URLEncoder.encode(report.getDashboardPageForURL(), "UTF-8") +
                    "&Action=Navigate&Format=singleStreamHtml&optimized=true" +
                    report.getParamStringForURL(dataControl.getContextParentObjectPO()) + "&NQID=" + getBISessionId();
        } else if (report.getReportType() == AnalyticsReport.MAD) { // mobile app
            reportSnapshotURI = "/viewer.jsp?_xma=" + URLEncoder.encode(report.getMobileAppPathForURL(), "UTF-8");
        }

        return reportSnapshotURI;
    }

}

/*
 * Holds the display data for one pairing of a tile report and a detail report. Each side has a
 * name, UI name, path, file path, type, web URI and rendered HTML string, and the pair also has a
 * sequence id and a row key. The constructor fills only the two UI names and the two HTML strings,
 * so every other field stays null until its setter is called. getKey returns a string built at
 * construction from a class-wide counter, so each instance gets the next number in creation order.
 */
package oracle.apps.crm.vertical.cg.ui.analytics;

public class BIAnalyticsReport {
    /**
     * Shared by every instance and incremented once per construction. It starts at 0, so the first
     * object built gets the key "KEY_1", the second "KEY_2", and so on.
     */
    private static int objectCount = 0;

    private String sequenceId;
    private String tileReportName;
    private String tileReportUIName;
    private String tileReportPath;
    private String tileReportFilePath;
    private String tileReportType;
    private String tileReportWebUri;
    private String detailReportName;
    private String detailReportUIName;
    private String detailReportPath;
    private String detailReportFilePath;
    private String detailReportType;
    private String tileHTMLString;
    private String detailHTMLString;
    private String detailReportWebUri;
    /**
     * The field initializer runs before the constructor body, so the key is fixed as soon as the
     * object exists. No setter writes it, so it never changes afterwards.
     */
    private String rowKey = "KEY_" + (++objectCount);

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public void setTileReportName(String tileReportName) {
        this.tileReportName = tileReportName;
    }

    public String getTileReportName() {
        return tileReportName;
    }

    public void setTileReportUIName(String tileReportUIName) {
        this.tileReportUIName = tileReportUIName;
    }

    public String getTileReportUIName() {
        return tileReportUIName;
    }

    public void setTileReportPath(String tileReportPath) {
        this.tileReportPath = tileReportPath;
    }

    public String getTileReportPath() {
        return tileReportPath;
    }

    public void setTileReportFilePath(String tileReportFilePath) {
        this.tileReportFilePath = tileReportFilePath;
    }

    public String getTileReportFilePath() {
        return tileReportFilePath;
    }

    public void setTileReportType(String tileReportType) {
        this.tileReportType = tileReportType;
    }

    public String getTileReportType() {
        return tileReportType;
    }

    public void setDetailReportName(String detailReportName) {
        this.detailReportName = detailReportName;
    }

    public String getDetailReportName() {
        return detailReportName;
    }

    public void setDetailReportUIName(String detailReportUIName) {
        this.detailReportUIName = detailReportUIName;
    }

    public String getDetailReportUIName() {
        return detailReportUIName;
    }

    public void setDetailReportPath(String detailReportPath) {
        this.detailReportPath = detailReportPath;
    }

    public String getDetailReportPath() {
        return detailReportPath;
    }

    public void setDetailReportFilePath(String detailReportFilePath) {
        this.detailReportFilePath = detailReportFilePath;
    }

    public String getDetailReportFilePath() {
        return detailReportFilePath;
    }

    public void setDetailReportType(String detailReportType) {
        this.detailReportType = detailReportType;
    }

    public String getDetailReportType() {
        return detailReportType;
    }

    public void setTileHTMLString(String tileHTMLString) {
        this.tileHTMLString = tileHTMLString;
    }

    public String getTileHTMLString() {
        return tileHTMLString;
    }

    public void setDetailHTMLString(String detailHTMLString) {
        this.detailHTMLString = detailHTMLString;
    }

    public String getDetailHTMLString() {
        return detailHTMLString;
    }

    public void setTileReportWebUri(String tileReportWebUri) {
        this.tileReportWebUri = tileReportWebUri;
    }

    public String getTileReportWebUri() {
        return tileReportWebUri;
    }

    public void setDetailReportWebUri(String detailReportWebUri) {
        this.detailReportWebUri = detailReportWebUri;
    }

    public String getDetailReportWebUri() {
        return detailReportWebUri;
    }

    /**
     * Takes the values a tile and its detail need to be shown. Names, paths, types and URIs for
     * both sides, and the sequence id, must be set afterwards through the setters where needed.
     */
    public BIAnalyticsReport(String pTileReportUIName, String pTileHTMLString, String pDetailReportUIName,
            String pDetailHTMLString) {
        super();
        tileReportUIName = pTileReportUIName;
        tileHTMLString = pTileHTMLString;
        detailReportUIName = pDetailReportUIName;
        detailHTMLString = pDetailHTMLString;
    }

    /**
     * Returns the per-instance key assigned at construction, for example "KEY_3" for the third
     * object built in this process.
     */
    public String getKey() {
        return rowKey;
    }
}

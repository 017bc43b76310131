/*
 * Parses the analytics reports configuration XML with SAX and appends matching analyticsReport
 * entries to the caller's list. A report matches when its parentName equals the requested parent
 * object, its type is not OTHER, and its roles are empty or share at least one entry with the
 * user's roles. The handler keeps the report and the attribute mapping being built as state
 * between startElement and endElement. A mapping is attached to its enclosing report when the
 * mapping closes, and the report is kept or dropped when it closes.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This would read the mapping config for Analytics Reports
 * and build the Analytics Reports that match the given parent object and user roles
 */
public class AnalyticsConfigurationXmlParser {

    private static final String SOAP_ERROR_TAG     = "sawsoape:Error";
    private static final String SOAP_MESSAGE_TAG = "sawsoape:Message";

    /**
     * Maps config operator codes to ReportParamOperators, with aliases: "eq" and "in" both give
     * EQUALS, and "neq", "not_eq" and "not_in" give NOT_EQUALS. Codes missing from the map fall
     * back to EQUALS in startElement.
     */
    private static final Map<String, ReportParamOperators> OPERATOR_MAP;

    static {
        OPERATOR_MAP = new HashMap<String, ReportParamOperators>();
        OPERATOR_MAP.put("eq", ReportParamOperators.EQUALS);
        OPERATOR_MAP.put("in", ReportParamOperators.EQUALS);
        OPERATOR_MAP.put("neq", ReportParamOperators.NOT_EQUALS);
        OPERATOR_MAP.put("not_in", ReportParamOperators.NOT_EQUALS);
        OPERATOR_MAP.put("not_eq", ReportParamOperators.NOT_EQUALS);
        OPERATOR_MAP.put("lt", ReportParamOperators.LESS_THAN);
        OPERATOR_MAP.put("gt", ReportParamOperators.GREATER_THAN);
        OPERATOR_MAP.put("le", ReportParamOperators.LESS_THAN_OR_EQUAL);
        OPERATOR_MAP.put("leq", ReportParamOperators.LESS_THAN_OR_EQUAL);
        OPERATOR_MAP.put("ge", ReportParamOperators.GREATER_THAN_OR_EQUAL);
        OPERATOR_MAP.put("geq", ReportParamOperators.GREATER_THAN_OR_EQUAL);
        OPERATOR_MAP.put("bwith", ReportParamOperators.BEGINS_WITH);
        OPERATOR_MAP.put("ewith", ReportParamOperators.ENDS_WITH);
        OPERATOR_MAP.put("cany", ReportParamOperators.CONTAINS_ANY);
        OPERATOR_MAP.put("call", ReportParamOperators.CONTAINS_ALL);
        OPERATOR_MAP.put("like", ReportParamOperators.LIKE);
        OPERATOR_MAP.put("top", ReportParamOperators.TOP);
        OPERATOR_MAP.put("bottom", ReportParamOperators.BOTTOM);
        OPERATOR_MAP.put("bet", ReportParamOperators.BETWEEN);
        OPERATOR_MAP.put("null", ReportParamOperators.IS_NULL);
        OPERATOR_MAP.put("is_null", ReportParamOperators.IS_NULL);
        OPERATOR_MAP.put("nnull", ReportParamOperators.IS_NOT_NULL);

    }

    /**
     * Handed to every AnalyticsReport the handler creates.
     */
    private String dateTimeDisplayFormat;


    public AnalyticsConfigurationXmlParser(String dateTimeDisplayFormat) {
        this.dateTimeDisplayFormat = dateTimeDisplayFormat;
    }

    /**
     * Appends to reportsList without clearing it, so two calls with the same list collect both
     * results. The string is parsed from its UTF-8 bytes, and parse errors propagate to the
     * caller.
     */
    public void parseAnalyticsConfigurationData(String xmlContent, String parentObjectName, List<String> userRoles,
                                                List<AnalyticsReport> reportsList) throws Exception {

        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // Do not resolve external entities
        try {
            // An implementation that does not support a feature throws here; the throw is caught,
            // and parsing goes on with the factory defaults.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // parser does not support these features
        }
        SAXAnalyticsConfigHandler handler =
            new SAXAnalyticsConfigHandler(reportsList, parentObjectName, userRoles, this.dateTimeDisplayFormat);
        SAXParser parser = parserFactory.newSAXParser();
        parser.parse(new ByteArrayInputStream(xmlContent.getBytes(StandardCharsets.UTF_8)), handler);
    }

    /**
     * This Class extends DefaultHandler class to parse the Analytics Configuration data
     * And populate the Analytics Report Objects for Entity Object named as
     * member variable of the class.
     */
    private static class SAXAnalyticsConfigHandler extends DefaultHandler {

        private StringBuilder currentElementContent;
        /**
         * Holds parentObjectName once the current report's parentName matches it, and ""
         * otherwise. It gates the mapping elements and the final keep-or-drop decision.
         */
        private String currentRowParentObject = "";
        private int currentRowInfoCount;
        private AnalyticsReport currentRow;
        /**
         * The mapping under construction between an attributeMapping start and end. It is null
         * outside one, so stray mapping child elements are ignored.
         */
        private AnalyticsReportParamMapping currentParamMapping;
        private List<AnalyticsReport> rows;
        private Stack<String> elementStack;
        private String parentObjectName;
        private String dateTimeDisplayFormat;
        private List<String> userRoles;


        /**
         * A null parent name becomes "", which equals the reset value of currentRowParentObject,
         * so every report then passes the parent check. A null roles list becomes empty, so only
         * reports without roles can match.
         */
        public SAXAnalyticsConfigHandler(List<AnalyticsReport> rows, String parentObjectName, List<String> userRoles,
                                         String dateTimeDisplayFormat) {
            this.rows = rows;
            elementStack = new Stack<String>();
            this.parentObjectName = parentObjectName != null ? parentObjectName : "";
            this.userRoles = userRoles != null ? userRoles : new ArrayList<String>();
            this.dateTimeDisplayFormat = dateTimeDisplayFormat;
        }

        /**
         * This method gets called when beginning of each tag is encountered
         * @param uri
         * @param localName
         * @param qName
         * @param attributes
         * @throws SAXException
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            elementStack.push(qName);

            // Each report start resets the per-report state. name, path, type and roles write to
            // currentRow, so they are expected inside an analyticsReport. They are tested before
            // any mapping element, so those names always count as report fields.
            if ("analyticsReport".equals(qName)) {
                currentRow = new AnalyticsReport(this.dateTimeDisplayFormat);
                currentRowParentObject = "";
                currentRow.setFavouriteFlag(false);
                currentRow.setReportInformationLoaded(false);
                currentRowInfoCount = 0;
            } else if ("name".equals(qName)) {
                currentRow.setReportName(attributes.getValue("value"));
            } else if ("path".equals(qName)) {
                currentRow.setReportPath(attributes.getValue("value"));
            } else if ("type".equals(qName)) {
                // Any other value leaves the report type as AnalyticsReport set it.
                if ("ANALYSIS".equals(attributes.getValue("value"))) {
                    currentRow.setReportType(AnalyticsReport.ANALYSIS);
                } else if ("DASHBOARD".equals(attributes.getValue("value"))) {
                    currentRow.setReportType(AnalyticsReport.DASHBOARD);
                } else if ("MAD".equals(attributes.getValue("value"))) {
                    currentRow.setReportType(AnalyticsReport.MAD);
                }
            } else if ("roles".equals(qName)) {
                String roles = attributes.getValue("value");
                if (null != roles && !"".equals(roles)) {
                    // Splits on commas and trims the whitespace around each, so "Sales Rep ,
                    // Manager" gives ["Sales Rep", "Manager"].
                    currentRow.setRoles(Arrays.asList(roles.split("\\s*,\\s*")));
                }
            } else if ("parentName".equals(qName) &&
                       parentObjectName.equals(attributes.getValue("value"))) {
                currentRowParentObject = attributes.getValue("value");
            } else if (parentObjectName.equals(currentRowParentObject)) { //Only process if Parent Objects are matching
                if ("attributeMapping".equals(qName)) {
                    currentParamMapping = new AnalyticsReportParamMapping();
                } else if (currentParamMapping != null) { //check if the current mapping is null or not otherwise there would be Runtime Exception
                    if ("analyticsColumn".equals(qName)) {
                        currentParamMapping.setAnalyticsColumn(attributes.getValue("value"));
                    } else if ("operator".equals(qName)) {
                        ReportParamOperators operator = OPERATOR_MAP.get(attributes.getValue("value"));
                        if (operator != null) {
                            currentParamMapping.setOperator(operator);
                        } else {
                            currentParamMapping.setOperator(ReportParamOperators.EQUALS);
                        }
                    } else if ("paramType".equals(qName)) {
                        currentParamMapping.setParamType(attributes.getValue("value"));
                    } else if ("paramValue".equals(qName)) {

                        // Entries are added in order, and each one overwrites the value type, so
                        // the last entry decides it. For example, "@PartyId,ACTIVE" adds "PartyId"
                        // then "ACTIVE" and ends with type 300. A missing value adds nothing, and
                        // the split does not trim spaces.
                        String attributeList = attributes.getValue("value");
                        List<String> attribList = attributeList != null ?
                            Arrays.asList(attributeList.split(",")) : new ArrayList<String>();

                        //If value starts with @, then the actual attribute is substring of this value,
                        //else it is just fixed value.

                        for (String attrib : attribList) {
                            if (attrib.startsWith("@")) {
                                currentParamMapping.setParamValueType(100);
                                currentParamMapping.getAttributes().add(attrib.substring("@".length()));
                            } else {
                                currentParamMapping.setParamValueType(300);
                                currentParamMapping.getAttributes().add(attrib);
                            }
                        }
                    }
                }
            }
        }

        /**
         * This method gets callled when end of current tag is encountered
         * @param uri
         * @param localName
         * @param qName
         */
        @Override
        public void endElement(String uri, String localName, String qName) {
            // Example of the role test: user roles [A, B] and report roles [B, C] intersect in
            // {B}, so the report is kept.
            if ("analyticsReport".equals(qName)) {
                if (null != currentRow) {
                    if (currentRowInfoCount >= 4) {
                        currentRow.setReportInformationLoaded(true);
                    }
                    if (currentRow.getReportType() != AnalyticsReport.OTHER &&
                        parentObjectName.equals(currentRowParentObject)) {
                        List<String> roles = currentRow.getRoles();
                        if (null == roles || roles.size() == 0) {
                            rows.add(currentRow);
                        } else {
                            //row is valid if any of the roles match
                            HashSet<String> set1 = new HashSet<String>(userRoles);
                            HashSet<String> set2 = new HashSet<String>(roles);
                            set1.retainAll(set2);
                            if (set1.size() > 0) {
                                rows.add(currentRow);
                            }
                        }
                    }

                }
                // Cleared after every report, whether kept or not, so the next report starts
                // fresh.
                currentRow = null;
            } else if ("attributeMapping".equals(qName)) {
                // Attaches the mapping only when it closes inside a live report; afterwards the
                // slot is reset for the next mapping.
                if (null != currentRow && null != currentParamMapping) {
                    currentRow.getReportParams().add(currentParamMapping);
                }
                currentParamMapping = null;
            }
        }
    }

}

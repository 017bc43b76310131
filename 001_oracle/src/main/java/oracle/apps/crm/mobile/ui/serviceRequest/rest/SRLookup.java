/*
 * One lookup entry made of a type, a code and a display meaning, filled through setters and read
 * through getters; SRLookupList indexes these entries by code.
 */
package oracle.apps.crm.mobile.ui.serviceRequest.rest;

public class SRLookup {

    private String LookupType;
    private String LookupCode;
    private String Meaning;

    public SRLookup() {
        super();
    }

    public void setLookupType(String LookupType) {
        this.LookupType = LookupType;
    }

    public String getLookupType() {
        return LookupType;
    }

    public void setLookupCode(String LookupCode) {
        this.LookupCode = LookupCode;
    }

    public String getLookupCode() {
        return LookupCode;
    }

    public void setMeaning(String Meaning) {
        this.Meaning = Meaning;
    }

    public String getMeaning() {
        return Meaning;
    }

    @Override
    public String toString() {

        // Each null field prints as an empty string, so a fresh object gives the three labels with
        // nothing after them, and the text always starts with a newline.
        StringBuffer sb = new StringBuffer("\n* SRLookup\n");

        sb.append("lookup type: " + (getLookupType()!=null?getLookupType():"")).append("\n");
        sb.append("lookup code: " + (getLookupCode()!=null?getLookupCode():"")).append("\n");
        sb.append("meaning: " + (getMeaning()!=null?getMeaning():"")).append("\n");

        return sb.toString();
    }
}

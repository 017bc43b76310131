/*
 * Models a link between a source and a target, with their keys, a cardinality and flags, and
 * writes it as one XML element that has attributes and no children. writeXML chooses the element
 * name AttachmentsLink or Link from the attachments flag. It adds an is-internal attribute only
 * for internal links, so for other links the attribute is left out rather than written as false.
 * Strings and booleans are converted with the MetaDataXmlUtilities helpers, and the cardinality
 * with linkCardinalityToXmlString.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;

import static com.oracle.determinations.hub.model.MetaDataXmlUtilities.booleanToString;
import static com.oracle.determinations.hub.model.MetaDataXmlUtilities.linkCardinalityToXmlString;
import static com.oracle.determinations.hub.model.MetaDataXmlUtilities.stringToXmlString;

public class MetaDataLink implements XMLObject {
    private MetaDataLinkCardinality cardinality;
    private String name;
    private boolean isDirect;
    private boolean isInternal;
    private String source;
    private String target;
    private String sourceKey;
    private String targetKey;
    private boolean canBeOutput;
    private boolean isAttachmentsLink;
    private String description;

    /**
     * Only the attachments flag and the description are set explicitly, to their default values.
     * Every other property keeps its Java default: null strings, false flags and a null
     * cardinality. Callers therefore set these before writeXML.
     */
    public MetaDataLink() {
        isAttachmentsLink = false;
        description = null;
    }

    public MetaDataLinkCardinality getCardinality() {
        return this.cardinality;
    }

    public void setCardinality(MetaDataLinkCardinality cardinality) {
        this.cardinality = cardinality;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return this.target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getSourceKey() {
        return this.sourceKey;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public String getTargetKey() {
        return this.targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public boolean getIsDirect() {
        return this.isDirect;
    }

    public void setIsDirect(boolean isDirect) {
        this.isDirect = isDirect;
    }

    public boolean getIsInternal() {
        return this.isInternal;
    }

    public void setIsInternal(boolean isInternal) {
        this.isInternal = isInternal;
    }

    public boolean getCanBeOutput() {
        return this.canBeOutput;
    }

    public void setCanBeOutput(boolean canBeOutput) {
        this.canBeOutput = canBeOutput;
    }

    /**
     * isAttachmentsLink has no getter; only writeXML reads it, to choose the element name.
     */
    public void setIsAttachmentsLink(boolean isAttachmentsLink) {
        this.isAttachmentsLink = isAttachmentsLink;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
	public void writeXML(XMLWriter writer) throws IOException {

        // The two arrays are built together in each branch and must stay parallel, because
        // openElement pairs them by index.
        String[] fieldNames = null;
        String[] values = null;

        // The internal branch writes ten attributes and places is-internal just before
        // description. The other branch writes the same attributes minus is-internal, nine in all.
        if (this.isInternal) {
            fieldNames = new String[]{"name", "is-direct", "source", "target", "source-key", "target-key", "cardinality", "can-be-output", "is-internal", "description"};
            values = new String[]{
                    stringToXmlString(this.name),
                    booleanToString(this.isDirect),
                    stringToXmlString(this.source),
                    stringToXmlString(this.target),
                    stringToXmlString(this.sourceKey),
                    stringToXmlString(this.targetKey),
                    linkCardinalityToXmlString(this.cardinality),
                    booleanToString(this.canBeOutput),
                    booleanToString(this.isInternal),
                    (this.description == null) ? null : stringToXmlString(this.description)
            };
        } else {
            fieldNames = new String[]{"name", "is-direct", "source", "target", "source-key", "target-key", "cardinality", "can-be-output", "description"};
            values = new String[]{
                    stringToXmlString(this.name),
                    booleanToString(this.isDirect),
                    stringToXmlString(this.source),
                    stringToXmlString(this.target),
                    stringToXmlString(this.sourceKey),
                    stringToXmlString(this.targetKey),
                    linkCardinalityToXmlString(this.cardinality),
                    booleanToString(this.canBeOutput),
                    (this.description == null) ? null : stringToXmlString(this.description)
            };
        }
        // Opens and then closes the element at once, so the link has only attributes. The opening
        // and closing names come from the same flag and therefore always match.
        writer.openElement((this.isAttachmentsLink) ? "AttachmentsLink" : "Link", fieldNames, values);
        writer.closeElement((this.isAttachmentsLink) ? "AttachmentsLink" : "Link");
    }
}

// Stand-in for the I/O SDK's file schema override: how to read a delimited file, as JAXB XML.
package com.pb.spectrum.iosdk.datasource.stream.override;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class OverrideFileSchema {

    private String type;
    private String encoding;
    private String fieldSeparator;
    private String customFieldSeparator;
    private String lineSeparator;
    private String customLineSeparator;
    private String textQualifier;
    private String customTextQualifier;
    private boolean hasHeader;
    private boolean enforceColumnCount;
    private boolean moreColumnsThanDefinedAsMalformed;
    private List<OverrideFileSchemaField> fields = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getFieldSeparator() {
        return fieldSeparator;
    }

    public void setFieldSeparator(String fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    public String getCustomFieldSeparator() {
        return customFieldSeparator;
    }

    public void setCustomFieldSeparator(String customFieldSeparator) {
        this.customFieldSeparator = customFieldSeparator;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public String getCustomLineSeparator() {
        return customLineSeparator;
    }

    public void setCustomLineSeparator(String customLineSeparator) {
        this.customLineSeparator = customLineSeparator;
    }

    public String getTextQualifier() {
        return textQualifier;
    }

    public void setTextQualifier(String textQualifier) {
        this.textQualifier = textQualifier;
    }

    public String getCustomTextQualifier() {
        return customTextQualifier;
    }

    public void setCustomTextQualifier(String customTextQualifier) {
        this.customTextQualifier = customTextQualifier;
    }

    public boolean isHasHeader() {
        return hasHeader;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public boolean isEnforceColumnCount() {
        return enforceColumnCount;
    }

    public void setEnforceColumnCount(boolean enforceColumnCount) {
        this.enforceColumnCount = enforceColumnCount;
    }

    public boolean isMoreColumnsThanDefinedAsMalformed() {
        return moreColumnsThanDefinedAsMalformed;
    }

    public void setMoreColumnsThanDefinedAsMalformed(boolean moreColumnsThanDefinedAsMalformed) {
        this.moreColumnsThanDefinedAsMalformed = moreColumnsThanDefinedAsMalformed;
    }

    public List<OverrideFileSchemaField> getFields() {
        return fields;
    }

    public void setFields(List<OverrideFileSchemaField> fields) {
        this.fields = fields;
    }
}

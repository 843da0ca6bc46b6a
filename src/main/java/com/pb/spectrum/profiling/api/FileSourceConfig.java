package com.pb.spectrum.profiling.api;

import java.util.Map;

public class FileSourceConfig extends SourceConfig {

    // table name -> file options (fileURL, recordType, encoding, delimiter, recordSeparator, textQualifier, firstRowAsHeader)
    private Map<String, Map<String, String>> fileNameToOptions;

    public Map<String, Map<String, String>> getFileNameToOptions() {
        return fileNameToOptions;
    }

    public void setFileNameToOptions(Map<String, Map<String, String>> fileNameToOptions) {
        this.fileNameToOptions = fileNameToOptions;
    }
}

// Stand-in for the I/O SDK's field: a column name and its type.
package com.pb.spectrum.iosdk.datasource;

import java.io.Serializable;

public class Field implements Serializable {

    private String name;
    private String type;

    public Field() {
    }

    public Field(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

package com.pb.spectrum.profiling.persistence;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.iosdk.datasource.Field;

import java.io.Serializable;
import java.util.List;

@NodeEntity
public class ProfileTableJobEntity implements Serializable {

    /**
     * autoGenerate leaves the id to the persistence layer, so callers need not set it before
     * inserting.
     */
    @Id(autoGenerate = true)
    @Property(name = "ProfileJobId")
    private String profileJobId;

    /**
     * Starts null rather than empty, so readers must handle a null list.
     */
    @Property(name = "Columns")
    private List<Field> columns = null;

    public String getProfileJobId() {
        return profileJobId;
    }

    public void setProfileJobId(String profileJobId) {
        this.profileJobId = profileJobId;
    }

    public List<Field> getColumns() {
        return columns;
    }

    public void setColumns(List<Field> columns) {
        this.columns = columns;
    }
}

// Stand-in for the profiling SDK's service mapping: a service name and its output fields.
package com.pb.spectrum.productsdk.profiling.rule.iometadata;

import java.io.Serializable;
import java.util.List;

public class Mapping implements Serializable {

    private String servicename;
    private List<ServiceOutputField> serviceoutputfields;

    public String getServicename() {
        return servicename;
    }

    public void setServicename(String servicename) {
        this.servicename = servicename;
    }

    public List<ServiceOutputField> getServiceoutputfields() {
        return serviceoutputfields;
    }

    public void setServiceoutputfields(List<ServiceOutputField> serviceoutputfields) {
        this.serviceoutputfields = serviceoutputfields;
    }
}

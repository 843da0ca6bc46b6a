// Stand-in for the platform's event listener.
package com.pb.spectrum.api.event;

import java.io.Serializable;

public interface ProductEventListener {

    void handleEvent(Serializable event) throws Exception;
}

// Stand-in for the platform's remoting node kinds.
package com.pb.spectrum.api.remoting;

public enum NodeFilter {
    Configuration, Runtime
}

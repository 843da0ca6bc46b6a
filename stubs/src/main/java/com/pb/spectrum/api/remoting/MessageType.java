// Stand-in for the platform's remoting message kinds.
package com.pb.spectrum.api.remoting;

public enum MessageType {
    PointToPoint, PublishSubscribe
}

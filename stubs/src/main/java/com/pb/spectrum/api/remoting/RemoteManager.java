// Stand-in for the platform's remoting annotation: names the bean a manager interface is exposed as.
package com.pb.spectrum.api.remoting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemoteManager {

    String beanName();

    NodeFilter nodeType();

    MessageType destinationType();

    boolean async() default false;
}

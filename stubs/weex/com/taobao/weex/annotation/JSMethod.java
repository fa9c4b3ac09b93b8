// Stand-in for the Weex engine (not served by any registry): marks a method that JS may call.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /** Name JS calls the method by; empty means the Java name. */
    String alias() default "";

    boolean uiThread() default true;
}

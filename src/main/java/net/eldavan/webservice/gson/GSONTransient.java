/*
 * Marker annotation for fields, kept at runtime so code can find it by reflection while the
 * program runs.
 */
package net.eldavan.webservice.gson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })

public @interface GSONTransient {

}

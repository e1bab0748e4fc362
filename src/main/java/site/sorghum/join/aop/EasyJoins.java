/*
 * Container the compiler uses to hold repeated EasyJoin annotations on one field, read back
 * through value().
 */
package site.sorghum.join.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 多个@EasyJoin的容器，按mode选择其一
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EasyJoins {
    EasyJoin[] value();
}

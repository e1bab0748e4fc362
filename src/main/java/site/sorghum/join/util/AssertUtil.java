/*
 * Guard that turns a null argument into a JoinAnnoException with the given message.
 */
package site.sorghum.join.util;

import site.sorghum.join.exception.JoinAnnoException;

public class AssertUtil {

    public static void notNull(Object obj, String message) {
        if (obj == null) {
            throw new JoinAnnoException(message);
        }
    }
}

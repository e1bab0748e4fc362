/*
 * Delegates the simple-value check to Hutool's ClassUtil.isSimpleValueType, adding no rules of its
 * own.
 */
package site.sorghum.join.util;

import cn.hutool.core.util.ClassUtil;

public class BaseTypeUtil {

    /**
     * 是否为单值类型(基本类型及其包装类、字符串、数字、日期等)，数组、集合与Bean不是
     */
    public static boolean isBaseDataType(Class<?> clazz) {
        return ClassUtil.isSimpleValueType(clazz);
    }
}

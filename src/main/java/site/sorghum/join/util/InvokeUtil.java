/*
 * Reflective field access that first looks for a public accessor named by the bean convention for
 * the field.
 */
package site.sorghum.join.util;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 优先通过getter/setter读写字段，没有时直接读写字段
 */
public class InvokeUtil {

    public static Object invokeGetter(Object obj, Field field) {
        // The lookup uses the runtime class, so an inherited public getter counts; with none, the
        // field is read directly.
        Method getter = ReflectUtil.getPublicMethod(obj.getClass(), StrUtil.genGetter(field.getName()));
        return getter == null ? ReflectUtil.getFieldValue(obj, field) : ReflectUtil.invoke(obj, getter);
    }

    public static void invokeSetter(Object obj, Field field, Object value) {
        // The setter must take exactly the field's declared type; any other overload is ignored
        // and the field is written directly.
        Method setter = ReflectUtil.getPublicMethod(obj.getClass(), StrUtil.genSetter(field.getName()), field.getType());
        if (setter == null) {
            ReflectUtil.setFieldValue(obj, field, value);
        } else {
            ReflectUtil.invoke(obj, setter, value);
        }
    }
}

/*
 * Collects the settings for one join: the source value key, the target table and its unique key,
 * the columns to load, an extra where clause or raw SQL, the target class, and flags for
 * flattening and continued joins. Fluent setters return the same instance so calls can be chained,
 * and the lambda overloads turn method references into property or column names through reflection
 * and MyBatis-Plus annotations. targetClass fills tableName, sourceName and uniqueKey only where
 * they are still blank, so values set earlier are kept. easyJoin2JoinParam builds an instance from
 * an EasyJoin annotation, and getJoinResMap finds, or creates, the Map field marked with
 * @JoinResMap on a target object.
 */
package site.sorghum.join.entity;

import cn.hutool.core.annotation.AnnotationUtil;
import cn.hutool.core.lang.func.Func1;
import cn.hutool.core.lang.func.LambdaUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import site.sorghum.join.aop.EasyJoin;
import site.sorghum.join.aop.JoinResMap;
import site.sorghum.join.exception.JoinAnnoException;
import site.sorghum.join.util.AssertUtil;
import site.sorghum.join.util.InvokeUtil;

/**
 * 关联参数域
 */
public class JoinParam<S, R> {
    String sourceName;
    String valueKey;
    String tableName;
    String uniqueKey;
    String[] field;
    String extraWhere;
    String sql;
    Class<R> targetClass;
    /**
     * Defaults apply only through the no-arg constructor; the all-args constructor can leave these
     * flags null.
     */
    Boolean flat = false;
    Boolean continueJoin = false;
    Integer continueJoinMode = 0;


    /**
     * Stores the plain property name taken from the getter reference, with no annotation lookup,
     * unlike uniqueKey and field, which resolve column names through getSqlFieldName.
     */
    public JoinParam<S, R> valueKey(Func1<S, ?> valueKey) {
        this.valueKey = LambdaUtil.getFieldName(valueKey);
        return this;
    }

    public JoinParam<S, R> valueKey(String valueKey) {
        this.valueKey = valueKey;
        return this;
    }

    public JoinParam<S, R> tableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public JoinParam<S, R> sourceName(String sourceName) {
        this.sourceName = sourceName;
        return this;
    }

    public JoinParam<S, R> tableName(Class<?> tableClass) {
        String simpleName = StrUtil.toUnderlineCase(tableClass.getSimpleName());
        TableName annotation = tableClass.getAnnotation(TableName.class);
        if (annotation != null && StrUtil.isNotBlank(annotation.value())) {
            simpleName = annotation.value();
        }
        this.tableName = simpleName;
        return this;
    }

    public JoinParam<S, R> uniqueKey(Func1<R, ?> uniqueKey) {
        this.uniqueKey = getSqlFieldName(uniqueKey);
        return this;
    }

    public JoinParam<S, R> uniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
        return this;
    }

    public JoinParam<S, R> field(String... field) {
        this.field = field;
        return this;
    }

    /**
     * Resolves each reference in order to its column name; passing no references stores an empty
     * array.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public final JoinParam<S, R> field(Func1<R, ?>... field) {
        String[] tempField = new String[field.length];
        for (int i = 0; i < field.length; i++) {
            tempField[i] = getSqlFieldName(field[i]);
        }
        this.field = tempField;
        return this;
    }

    public JoinParam<S, R> extraWhere(String extraWhere) {
        this.extraWhere = extraWhere;
        return this;
    }

    public JoinParam<S, R> sql(String sql) {
        this.sql = sql;
        return this;
    }

    public JoinParam<S, R> targetClass(Class<R> targetClass) {
        this.targetClass = targetClass;
        if (StrUtil.isBlank(tableName)) {
            this.tableName(targetClass);
        }
        if (StrUtil.isBlank(sourceName)) {
            this.sourceName(StrUtil.lowerFirst(targetClass.getSimpleName()));
        }
        if (StrUtil.isBlank(uniqueKey)) {
            this.uniqueKey("id");
        }
        return this;
    }

    private static String getSqlFieldName(Func1<?, ?> func) {
        String returnValue = null;
        String fieldName = LambdaUtil.getFieldName(func);
        Class<?> realClass = LambdaUtil.getRealClass(func);
        Field valueField = null;
        // Climbs from the lambda's class through its superclasses until a class yields the field.
        // If the top of the hierarchy is passed, valueField stays null and the assertion below
        // fails.
        for (; realClass != null; realClass = realClass.getSuperclass()) {
            valueField = ReflectUtil.getField(realClass, fieldName);
            if (valueField != null) {
                break;
            }
        }
        AssertUtil.notNull(valueField, "未找到字段" + fieldName);
        TableField fieldAnnotation = valueField.getAnnotation(TableField.class);
        TableId idAnnotation = valueField.getAnnotation(TableId.class);
        if (idAnnotation == null && fieldAnnotation == null) {
            returnValue = StrUtil.toUnderlineCase(fieldName);
        }
        if (idAnnotation != null) {
            returnValue = Optional.of(idAnnotation.value()).filter(CharSequenceUtil::isNotBlank).orElse(StrUtil.toUnderlineCase(valueField.getName()));
        }
        if (fieldAnnotation != null) {
            returnValue = Optional.of(fieldAnnotation.value()).filter(CharSequenceUtil::isNotBlank).orElse(StrUtil.toUnderlineCase(valueField.getName()));
        }
        return returnValue;
    }

    /**
     * Returns the raw JoinParam type, so any calls chained after this one lose the S and R type
     * parameters.
     */
    public JoinParam flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    /**
     * Stores the flag only; what a continued join does is decided by the code that reads
     * getContinueJoin.
     */
    public JoinParam continueJoin(boolean continueJoin) {
        this.continueJoin = continueJoin;
        return this;
    }

    public JoinParam continueJoinMode(Integer continueJoinMode) {
        this.continueJoinMode = continueJoinMode;
        return this;
    }

    /**
     * Applies the annotation's string settings before targetClass, so targetClass fills only those
     * the annotation left blank. valueKey comes from the caller, not from the annotation. The
     * flags are set last and are not affected by targetClass.
     */
    public static JoinParam easyJoin2JoinParam(EasyJoin easyJoin, String valueKey) {
        return new JoinParam().sourceName(easyJoin.sourceName())
                .valueKey(valueKey)
                .tableName(easyJoin.tableName())
                .uniqueKey(easyJoin.uniqueKey())
                .field(easyJoin.field())
                .extraWhere(easyJoin.extraWhere())
                .sql(easyJoin.sql())
                .targetClass(easyJoin.targetClass())
                .flat(easyJoin.flat())
                .continueJoin(easyJoin.continueJoin())
                .continueJoinMode(easyJoin.continueJoinMode());
    }

    /**
     * 获取字段注入容器
     *
     * @param obj 目标对象
     * @return 字段注入容器
     */
    public static Map<Object, Object> getJoinResMap(Object obj) {
        // Resolves the result map a join writes into. Only fields with @JoinResMap count, and with
        // no such field it throws. The current value is read through InvokeUtil. When that value
        // is null, a new instance of the field's declared type is created and written back, so
        // later calls get the same map.
        boolean inject = false;
        Class<?> clazz = obj.getClass();
        Field[] fields = ReflectUtil.getFields(clazz, field -> AnnotationUtil.hasAnnotation(field, JoinResMap.class));
        if (fields.length == 0) {
            throw new JoinAnnoException("EasyJoin target's joinResMap is not exist, please add @JoinResMap annotation");
        }
        // 如果有多个字段容器，只使用第一个
        Field joinResMapField = fields[0];
        // Allows reflective access when the field is not public.
        joinResMapField.setAccessible(true);
        Object value = InvokeUtil.invokeGetter(obj, joinResMapField);
        if (value == null) {
            try {
                // 字段容器为空时初始化一个使其不为null
                value = joinResMapField.getType().getConstructor().newInstance();
                inject = true;
            } catch (Exception ex) {
                throw new JoinAnnoException("EasyJoin target's joinResMap's type can not find a instance").withCause(ex);
            }
        }
        // Writes back only a newly created instance and never reassigns a map that already exists.
        if (inject) {
            InvokeUtil.invokeSetter(obj, joinResMapField, value);
        }
        // Runs after any write-back, so a created object that is not a Map is still stored on the
        // target before the exception below.
        if (value instanceof Map) {
            return (Map<Object, Object>) value;
        }
        throw new JoinAnnoException("EasyJoin target's joinResMap is not a Map, please check @TransitionMap annotation");
    }

    public JoinParam() {
    }

    /**
     * Assigns every value exactly as given, with no defaulting from targetClass and no fallback
     * for null flags.
     */
    public JoinParam(String sourceName, String valueKey, String tableName, String uniqueKey, String[] field, String extraWhere, String sql, Class<R> targetClass, Boolean flat, Boolean continueJoin, Integer continueJoinMode) {
        this.sourceName = sourceName;
        this.valueKey = valueKey;
        this.tableName = tableName;
        this.uniqueKey = uniqueKey;
        this.field = field;
        this.extraWhere = extraWhere;
        this.sql = sql;
        this.targetClass = targetClass;
        this.flat = flat;
        this.continueJoin = continueJoin;
        this.continueJoinMode = continueJoinMode;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    public String getValueKey() {
        return this.valueKey;
    }

    public String getTableName() {
        return this.tableName;
    }

    public String getUniqueKey() {
        return this.uniqueKey;
    }

    public String[] getField() {
        return this.field;
    }

    public String getExtraWhere() {
        return this.extraWhere;
    }

    public String getSql() {
        return this.sql;
    }

    public Class<R> getTargetClass() {
        return this.targetClass;
    }

    public Boolean getFlat() {
        return this.flat;
    }

    public Boolean getContinueJoin() {
        return this.continueJoin;
    }

    public Integer getContinueJoinMode() {
        return this.continueJoinMode;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setValueKey(String valueKey) {
        this.valueKey = valueKey;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public void setField(String[] field) {
        this.field = field;
    }

    public void setExtraWhere(String extraWhere) {
        this.extraWhere = extraWhere;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * Unlike the fluent targetClass, this setter does not fill tableName, sourceName or uniqueKey.
     */
    public void setTargetClass(Class<R> targetClass) {
        this.targetClass = targetClass;
    }

    public void setFlat(Boolean flat) {
        this.flat = flat;
    }

    public void setContinueJoin(Boolean continueJoin) {
        this.continueJoin = continueJoin;
    }

    public void setContinueJoinMode(Integer continueJoinMode) {
        this.continueJoinMode = continueJoinMode;
    }

    /**
     * Compares all eleven fields, treats two nulls as equal, and compares the column array by
     * content through Arrays.deepEquals.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof JoinParam)) {
            return false;
        } else {
            final JoinParam<?, ?> other = (JoinParam<?, ?>) o;
            // Asking the other object's canEqual keeps equality symmetric when a subclass
            // overrides canEqual to narrow it.
            if (!other.canEqual(this)) {
                return false;
            } else {
                final Object this$flat = this.getFlat();
                final Object other$flat = other.getFlat();
                if (this$flat == null ? other$flat != null : !this$flat.equals(other$flat)) {
                    return false;
                }
                final Object this$continueJoin = this.getContinueJoin();
                final Object other$continueJoin = other.getContinueJoin();
                if (this$continueJoin == null ? other$continueJoin != null : !this$continueJoin.equals(other$continueJoin)) {
                    return false;
                }
                final Object this$continueJoinMode = this.getContinueJoinMode();
                final Object other$continueJoinMode = other.getContinueJoinMode();
                if (this$continueJoinMode == null ? other$continueJoinMode != null : !this$continueJoinMode.equals(other$continueJoinMode)) {
                    return false;
                }
                final Object this$sourceName = this.getSourceName();
                final Object other$sourceName = other.getSourceName();
                if (this$sourceName == null ? other$sourceName != null : !this$sourceName.equals(other$sourceName)) {
                    return false;
                }
                final Object this$valueKey = this.getValueKey();
                final Object other$valueKey = other.getValueKey();
                if (this$valueKey == null ? other$valueKey != null : !this$valueKey.equals(other$valueKey)) {
                    return false;
                }
                final Object this$tableName = this.getTableName();
                final Object other$tableName = other.getTableName();
                if (this$tableName == null ? other$tableName != null : !this$tableName.equals(other$tableName)) {
                    return false;
                }
                final Object this$uniqueKey = this.getUniqueKey();
                final Object other$uniqueKey = other.getUniqueKey();
                if (this$uniqueKey == null ? other$uniqueKey != null : !this$uniqueKey.equals(other$uniqueKey)) {
                    return false;
                }
                if (!Arrays.deepEquals(this.getField(), other.getField())) {
                    return false;
                } else {
                    final Object this$extraWhere = this.getExtraWhere();
                    final Object other$extraWhere = other.getExtraWhere();
                    if (this$extraWhere == null ? other$extraWhere != null : !this$extraWhere.equals(other$extraWhere)) {
                        return false;
                    } else {
                        final Object this$sql = this.getSql();
                        final Object other$sql = other.getSql();
                        if (this$sql == null ? other$sql != null : !this$sql.equals(other$sql)) {
                            return false;
                        } else {
                            final Object this$targetClass = this.getTargetClass();
                            final Object other$targetClass = other.getTargetClass();
                            return this$targetClass == null ? other$targetClass == null : this$targetClass.equals(other$targetClass);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts any JoinParam; subclasses that add state can override this to refuse plain
     * instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof JoinParam;
    }

    /**
     * Hashes the same fields as equals, in the same order, so equal objects get equal hashes. Each
     * null field adds 43, and the column array is hashed by content to match deepEquals.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $flat = this.getFlat();
        result = result * PRIME + ($flat == null ? 43 : $flat.hashCode());
        final Object $continueJoin = this.getContinueJoin();
        result = result * PRIME + ($continueJoin == null ? 43 : $continueJoin.hashCode());
        final Object $continueJoinMode = this.getContinueJoinMode();
        result = result * PRIME + ($continueJoinMode == null ? 43 : $continueJoinMode.hashCode());
        final Object $sourceName = this.getSourceName();
        result = result * PRIME + ($sourceName == null ? 43 : $sourceName.hashCode());
        final Object $valueKey = this.getValueKey();
        result = result * PRIME + ($valueKey == null ? 43 : $valueKey.hashCode());
        final Object $tableName = this.getTableName();
        result = result * PRIME + ($tableName == null ? 43 : $tableName.hashCode());
        final Object $uniqueKey = this.getUniqueKey();
        result = result * PRIME + ($uniqueKey == null ? 43 : $uniqueKey.hashCode());
        result = result * PRIME + Arrays.deepHashCode(this.getField());
        final Object $extraWhere = this.getExtraWhere();
        result = result * PRIME + ($extraWhere == null ? 43 : $extraWhere.hashCode());
        final Object $sql = this.getSql();
        result = result * PRIME + ($sql == null ? 43 : $sql.hashCode());
        final Object $targetClass = this.getTargetClass();
        result = result * PRIME + ($targetClass == null ? 43 : $targetClass.hashCode());
        return result;
    }

    /**
     * Prints the column array's elements through deepToString rather than the array's identity.
     */
    public String toString() {
        return "JoinParam(sourceName=" + this.getSourceName() + ", valueKey=" + this.getValueKey() + ", tableName=" + this.getTableName() + ", uniqueKey=" + this.getUniqueKey() + ", field=" + Arrays.deepToString(this.getField()) + ", extraWhere=" + this.getExtraWhere() + ", sql=" + this.getSql() + ", targetClass=" + this.getTargetClass() + ", flat=" + this.getFlat() + ", continueJoin=" + this.getContinueJoin() + ", continueJoinMode=" + this.getContinueJoinMode() + ")";
    }
}

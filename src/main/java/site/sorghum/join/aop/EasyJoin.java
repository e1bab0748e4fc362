/*
 * Runtime annotation for a field whose value is a join key: its attributes choose the table or
 * custom SQL, the column matched, the columns read, the result type and shape, and repeating it on
 * one field groups the copies into EasyJoins.
 */
package site.sorghum.join.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

/**
 * 关联查询注解，标注在关联键字段上
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(EasyJoins.class)
public @interface EasyJoin {

    /**
     * 注入@JoinResMap容器时使用的名称，为空时取targetClass的类名(首字母小写)
     */
    String sourceName() default "";

    /**
     * 关联表名，为空时取targetClass对应的表名
     */
    String tableName() default "";

    /**
     * 关联表的唯一键列名，为空时为id
     */
    String uniqueKey() default "";

    /**
     * 查询的列，为空时查询全部
     */
    String[] field() default {};

    /**
     * Extra condition for the lookup; the tests drop 'ink' items with product <> 'ink'.
     */
    String extraWhere() default "";

    /**
     * 自定义sql，以#{uniqueKey}代表关联键的值
     */
    String sql() default "";

    /**
     * 结果类型，默认以Map返回
     */
    Class<?> targetClass() default Map.class;

    boolean flat() default false;

    boolean continueJoin() default false;

    int continueJoinMode() default 0;

    /**
     * Picks which of several repeated annotations on one field runs for the mode passed to a join.
     */
    int mode() default 0;

    boolean isList() default false;
}

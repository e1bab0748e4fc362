/*
 * Walks an object's fields by reflection and runs a join for every field annotated with EasyJoin
 * or EasyJoins, writing results into the objects in place. Single objects go through
 * autoJoinAfter. Collections go through batchAutoJoinAfter, which reads the fields of the first
 * element and joins every element together. Collection-typed fields are flattened and handled as
 * one batch. Base-type fields trigger the operator call, and other fields are recursed into. The
 * mode picks one annotation among repeated ones, falling back to the first.
 */
package site.sorghum.join.operator.impl;

import cn.hutool.core.annotation.AnnotationUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ReflectUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import site.sorghum.join.aop.EasyJoin;
import site.sorghum.join.aop.EasyJoins;
import site.sorghum.join.entity.JoinParam;
import site.sorghum.join.operator.JoinOperator;
import site.sorghum.join.operator.JoinService;
import site.sorghum.join.util.BaseTypeUtil;

@Service
public class JoinServiceImpl implements JoinService {


    JoinOperator joinOperator;

    @Autowired
    public void setJoinOperator(JoinOperator joinOperator) {
        this.joinOperator = joinOperator;
    }

    @Override
    public <T> List<T> join(List<?> paramList, int mode) {
        // Returns the same collection it was given, filled in place, under an unchecked cast.
        return (List<T>) batchAutoJoinAfter(paramList, mode);
    }

    @Override
    public <T> T join(Object param, int mode) {
        return (T) autoJoinAfter(param, mode);
    }

    @Override
    public <T> List<T> join(List<?> paramList) {
        // Mode 0 is the default: it picks the annotation whose mode is 0, or else the first one.
        return join(paramList, 0);
    }

    @Override
    public <T> T join(Object param) {
        return join(param, 0);
    }

    private Object autoJoinAfter(Object result, int mode) {
        // Null yields null; a collection is handed to the batch path, so List arguments through
        // this overload still batch.
        if (result == null) return null;
        if (result instanceof Collection) {
            Collection<?> list = (Collection<?>) result;
            batchAutoJoinAfter(list, mode);
            return result;
        }

        Field[] fields = ReflectUtil.getFields(result.getClass());

        for (Field field : fields) {
            // Only fields carrying EasyJoin or the container EasyJoins are visited; all others are
            // left alone.
            if (!(AnnotationUtil.hasAnnotation(field, EasyJoins.class) || AnnotationUtil.hasAnnotation(field, EasyJoin.class))) {
                continue;
            }
            Class<?> type = field.getType();

            Object fieldValue = ReflectUtil.getFieldValue(result, field);
            // A collection field is joined as one batch; a null field value returns straight back
            // from batchAutoJoinAfter.
            if (ClassUtil.isAssignable(Collection.class, type)) {
                //Collection类型，通过batch批量加入字典处理
                Collection<?> list = (Collection<?>) fieldValue;
                batchAutoJoinAfter(list, mode);
            } else if (BaseTypeUtil.isBaseDataType(type)) {
                //基础数据类型,非数组类型
                EasyJoins easyJoins = AnnotationUtil.getAnnotation(field, EasyJoins.class);
                EasyJoin[] annotations;
                // EasyJoins holds several entries; a lone EasyJoin is wrapped in a one-element
                // array so both cases are chosen the same way.
                if (easyJoins != null) {
                    annotations = easyJoins.value();
                } else {
                    annotations = new EasyJoin[]{AnnotationUtil.getAnnotation(field, EasyJoin.class)};
                }
                EasyJoin annotation = null;
                for (EasyJoin j:annotations) {
                    if (j.mode() == mode) {
                        annotation = j;
                        break;
                    }
                }
                // When no entry matches the mode, the first is used: with entries for modes 0 and
                // 1, mode 2 picks the mode 0 entry.
                if (annotation == null) annotation = annotations[0];

                // isList decides between injecting all rows or only the first; the field name goes
                // into building the JoinParam.
                if (annotation.isList()) {
                    joinOperator.joinList(JoinParam.easyJoin2JoinParam(annotation, field.getName()), result);
                } else {
                    joinOperator.joinOne(JoinParam.easyJoin2JoinParam(annotation, field.getName()), result);
                }
            } else if (ClassUtil.isAssignable(Object.class, type)) {
                // Any remaining field is treated as a nested object and joined recursively with
                // the same mode; null values return at once.
                autoJoinAfter(fieldValue, mode);
            }

        }
        return result;
    }

    private Object batchAutoJoinAfter(Collection<?> results, int mode) {
        // Null or empty input is returned as is.
        if (results == null || results.size() == 0) return results;
        // Only the first element's class is inspected, so its annotated fields are applied to
        // every element.
        Object next = results.iterator().next();
        JoinParam.getJoinResMap(next);

        // Copied into a List because the operator takes one; the elements are the same objects, so
        // joins fill the caller's collection.
        List<Object> resultList = new ArrayList<>(results);

        Field[] fields = ReflectUtil.getFields(next.getClass());

        for (Field field : fields) {
            if (!(AnnotationUtil.hasAnnotation(field, EasyJoins.class) || AnnotationUtil.hasAnnotation(field, EasyJoin.class))) {
                continue;
            }
            Class<?> type = field.getType();

            // Each element's collection field is read, null collections are dropped and the rest
            // flattened, so all nested items share one batch query.
            if (ClassUtil.isAssignable(Collection.class, type)) {
                //Collection类型，通过batch批量加入字典处理
                batchAutoJoinAfter(resultList.stream().map(r -> (Collection<?>)ReflectUtil.getFieldValue(r, field)).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList()), mode);
            } else if (BaseTypeUtil.isBaseDataType(type)) {
                // 基础数据类型,非数组类型
                EasyJoins easyJoins = AnnotationUtil.getAnnotation(field, EasyJoins.class);
                EasyJoin[] annotations;
                if (easyJoins != null) {
                    annotations = easyJoins.value();
                } else {
                    annotations = new EasyJoin[]{AnnotationUtil.getAnnotation(field, EasyJoin.class)};
                }
                EasyJoin annotation = null;
                for (EasyJoin j:annotations) {
                    if (j.mode() == mode) {
                        annotation = j;
                        break;
                    }
                }
                if (annotation == null) annotation = annotations[0];
                // One operator call covers the whole list, so each annotated field costs one query
                // for all elements.
                if (annotation.isList()) {
                    joinOperator.batchJoinList(JoinParam.easyJoin2JoinParam(annotation, field.getName()), resultList);
                } else {
                    joinOperator.batchJoinOne(JoinParam.easyJoin2JoinParam(annotation, field.getName()), resultList);
                }
            } else if (ClassUtil.isAssignable(Object.class, type)) {
                // Nested objects are joined one by one here, not batched.
                resultList.forEach(r -> autoJoinAfter(ReflectUtil.getFieldValue(r, field), mode));
            }
        }
        // The original collection is returned, not the copy.
        return results;
    }

}

/*
 * Contract for attaching related query results to one entity or to a batch of entities, either as
 * a single row or as a row list.
 */
package site.sorghum.join.operator;

import java.util.List;

import site.sorghum.join.entity.JoinParam;

public interface JoinOperator {

    <T,R> T joinOne(JoinParam<T,R> joinParam, T entity);

    <T,R> T joinList(JoinParam<T,R> joinParam, T entity);

    <T,R> List<T> batchJoinOne(JoinParam<T,R> joinParam, List<T> entityList);

    <T,R> List<T> batchJoinList(JoinParam<T,R> joinParam, List<T> entityList);
}

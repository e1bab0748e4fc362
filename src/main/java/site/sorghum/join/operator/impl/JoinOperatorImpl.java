/*
 * Loads the rows related to an entity with SQL built from a JoinParam and writes them into that
 * entity's join result map. The single-entity methods bind the value of the entity's valueKey
 * field. The batch methods collect the distinct values of all entities into one IN query. They
 * then group the rows by uniqueKey and hand each group to the entities whose value matches. Every
 * query goes through one synchronized method backed by a timed cache. Injection can start a
 * further join through JoinService for results that are not maps.
 */
package site.sorghum.join.operator.impl;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.date.StopWatch;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.noear.wood.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.sorghum.join.entity.JoinParam;
import site.sorghum.join.exception.JoinAnnoException;
import site.sorghum.join.operator.JoinOperator;
import site.sorghum.join.operator.JoinService;

@Component
public class JoinOperatorImpl implements JoinOperator {

    private static final Logger log = LoggerFactory.getLogger(JoinOperatorImpl.class);

    /**
     * Injected through the setter below; every query in getList runs on it.
     */
    DbContext dbContext;

    @Autowired
    public void setDbContext(DbContext dbContext) {
        this.dbContext = dbContext;
    }

    /**
     * Shared by every call to getList; entries expire 30000 ms after being put and hold query
     * results serialized as JSON text.
     */
    TimedCache<String, String> timedCache = CacheUtil.newTimedCache(30000);

    /**
     * Runs the list query and keeps only the first row, or returns null when nothing matched; it
     * shares getList's cache.
     */
    private <R> R getOne(String sql, Class<R> clazz, Object... param) {
        List<R> query = getList(sql, clazz, param);

        if (query.size() > 0)
            return query.get(0);
        return null;
    }

    /**
     * Synchronized, so cache lookups and database queries from all threads on this bean run one at
     * a time. The key joins the result class name, the SQL and the JSON of the bind parameters, so
     * the same SQL read as another class is cached separately.
     */
    private synchronized <R> List<R> getList(String sql, Class<R> clazz, Object... param) {
        String key = clazz.getName() + sql + JSONObject.toJSONString(param);

        try {
            if (timedCache.containsKey(key)) {
                // A hit is parsed from JSON into fresh instances of clazz, so callers never share
                // result objects with the cache or with each other.
                return JSONArray.parseArray(timedCache.get(key), clazz);
            }
            log.debug("EasyJoin查询, sql: {} , param: {}", sql, param);
            List<R> query;
            // Map targets are read with getMapList, each row a column-to-value map; any other
            // class is mapped to clazz by the database layer.
            if (Map.class.isAssignableFrom(clazz)) {
                query = (List) dbContext.sql(sql, param).getMapList();
            } else {
                query = dbContext.sql(sql, param).getList(clazz);
            }
            //将查询结果以JSON形式缓存，相同sql与参数在缓存有效期内直接读取缓存
            timedCache.put(key, JSONObject.toJSONString(query));
            return query;
        } catch (SQLException e) {
            // The checked SQLException is logged and rethrown as JoinAnnoException carrying the
            // message and the SQL.
            log.error("EasyJoin查询失败, 异常：{} sql: {}", e.getMessage(), sql);
            throw new JoinAnnoException("EasyJoin查询失败, 异常：" + e.getMessage() + "sql: " + sql);
        }
    }


    /**
     * 注解转sql
     *
     * @param joinParam 注解模型
     */
    private String ano2sql(JoinParam joinParam, int batchSize) {
        // A caller-supplied SQL takes the place of the generated one; its #{uniqueKey} marker
        // becomes the bind placeholder.
        if (StrUtil.isNotBlank(joinParam.getSql())) {
            if (batchSize > 1) {
                // In a batch, each '= #{uniqueKey}' with any spacing is rewritten; for batchSize 3
                // it becomes 'in (?,?,? )', one placeholder per distinct value.
                String regex = "=\\s*#\\{uniqueKey\\}";
                String repeatAndJoin = "in (" + StrUtil.repeatAndJoin("?", batchSize, ",") + " )";
                joinParam.setSql(joinParam.getSql().replaceAll(regex, repeatAndJoin));
                return joinParam.getSql();
            }
            return joinParam.getSql().replace("#{uniqueKey}", "?");
        }
        StringBuilder sql = new StringBuilder("select ");
        // A null or empty field list selects all columns.
        if (joinParam.getField() == null || joinParam.getField().length == 0) {
            sql.append("*");
        } else {
            String[] field = joinParam.getField();
            // The unique key is skipped here and appended last, so it appears exactly once and is
            // always selected; batchJoin groups rows by it. Fields {id, name} with uniqueKey id
            // give 'select name,id'.
            for (String s : field) {
                if (s.equals(joinParam.getUniqueKey()))
                    continue;
                sql.append(s).append(",");
            }
            sql.append(joinParam.getUniqueKey());
        }
        StringBuilder inSql = new StringBuilder();
        // For batchSize 2 this builds ' in (?,?) ', with deleteCharAt dropping the trailing comma;
        // a batch of one uses ' = ? ' instead.
        if (batchSize > 1) {
            inSql.append(" in (");
            for (int i = 0; i < batchSize; i++) {
                inSql.append("?").append(",");
            }
            inSql.deleteCharAt(inSql.length() - 1);
            inSql.append(") ");
        } else {
            inSql.append(" = ? ");
        }

        // For table t, uniqueKey id and batchSize 2 this yields 'select name,id from t where id in
        // (?,?) '.
        sql.append(" from ")
                .append(joinParam.getTableName())
                .append(" where ")
                .append(joinParam.getUniqueKey())
                .append(inSql);

        // extraWhere is appended verbatim after ' and ', so it narrows the key condition rather
        // than replacing it.
        if (StrUtil.isNotBlank(joinParam.getExtraWhere())) {
            sql.append(" and ").append(joinParam.getExtraWhere());
        }
        return sql.toString();
    }

    /**
     * joinTable查询后获取到的结果
     *
     * @param joinParam 注解模型
     */
    private <T, R> R childQueryOne(JoinParam<T, R> joinParam, T entity) {
        String valueKey = joinParam.getValueKey();
        // The entity field named by valueKey, read reflectively, is the single bind value compared
        // against uniqueKey.
        Object param = ReflectUtil.getFieldValue(entity, valueKey);

        String sql = ano2sql(joinParam, 1);
        return getOne(sql, joinParam.getTargetClass(), param);
    }

    /**
     * joinTable查询后获取到的结果列表
     *
     * @param joinParam 注解模型
     */
    private <T, R> List<R> childQueryList(JoinParam<T, R> joinParam, T entity) {
        String valueKey = joinParam.getValueKey();
        Object param = ReflectUtil.getFieldValue(entity, valueKey);

        String sql = ano2sql(joinParam, 1);
        return getList(sql, joinParam.getTargetClass(), param);
    }

    /**
     * joinTable批量查询后获取到的结果列表
     *
     * @param joinParam 注解模型
     */
    private <T, R> List<R> childQueryList(JoinParam<T, R> joinParam, List<T> entityList) {
        String valueKey = joinParam.getValueKey();
        // Because of distinct(), entities sharing a value share a placeholder: values 1, 1, 2
        // produce 'in (?,?)' bound to 1 and 2. A batch whose values are all equal falls back to
        // the '= ?' form.
        Object[] params = entityList.stream().map(e -> ReflectUtil.getFieldValue(e, valueKey))
                .distinct()
                .toArray();

        String sql = ano2sql(joinParam, params.length);
        return getList(sql, joinParam.getTargetClass(), params);
    }

    /**
     * 字典注入
     */
    private void variableInject(Object entity, Map<String, Object> variableMap, JoinParam joinParam) {
        // Results go into the entity's join result map from JoinParam, under the source name
        // unless flattening.
        Map<Object, Object> resMap = JoinParam.getJoinResMap(entity);
        // Flat mode merges the entries of each Map value straight into the result map, so a Map
        // row's columns become top-level keys. Any value that is not a Map throws, and so does a
        // null from no match.
        if (joinParam.getFlat()) {
            //值为Map，扁平化注入
            for (Object value : variableMap.values()) {
                if (value instanceof Map) {
                    Map mapValue = (Map) value;
                    resMap.putAll(mapValue);
                } else {
                    throw new JoinAnnoException("EasyJoin扁平化注入失败，扁平化注入的@EasyJoin无需填写targetClass参数。");
                }
            }
        } else {
            //注入结果集
            variableMap.forEach((k,  v) -> {
                // Results that are not maps (beans or lists) are joined again through the
                // JoinService bean with continueJoinMode, so annotated fields inside them get
                // filled too.
                if (!(v instanceof Map) && joinParam.getContinueJoin()) {
                    //如果不是Map，且开启继续联动查询，则对结果继续联动查询
                    SpringUtil.getBean(JoinService.class).join(v, joinParam.getContinueJoinMode());
                }
            });
            // Stored under the source name, e.g. {sourceName: row} from joinOne or {sourceName:
            // rows} from joinList.
            resMap.putAll(variableMap);
        }
    }

    @Override
    public <T, R> T joinOne(JoinParam<T, R> joinParam, T entity) {
        // StopWatch times the query and the injection separately and logs both at debug level.
        StopWatch stopWatch = new StopWatch();
        stopWatch.start("【joinOne】开始数据库查询字典值");
        // When nothing matched, the null row is still injected under the source name.
        R queryOne = childQueryOne(joinParam, entity);
        stopWatch.stop();
        stopWatch.start("【joinOne】开始注入字典值");
        String sourceName = joinParam.getSourceName();
        variableInject(entity, MapUtil.of(sourceName, (Object) queryOne), joinParam);
        stopWatch.stop();
        log.debug(stopWatch.prettyPrint(TimeUnit.MILLISECONDS));
        return entity;
    }

    @Override
    public <T, R> T joinList(JoinParam<T, R> joinParam, T entity) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start("【joinList】开始数据库查询字典值");
        List<R> queryList = childQueryList(joinParam, entity);
        stopWatch.stop();
        stopWatch.start("【joinList】开始注入字典值");
        String sourceName = joinParam.getSourceName();
        variableInject(entity, MapUtil.of(sourceName, (Object) queryList), joinParam);
        stopWatch.stop();
        log.debug(stopWatch.prettyPrint(TimeUnit.MILLISECONDS));
        return entity;
    }

    @Override
    public <T, R> List<T> batchJoinOne(JoinParam<T, R> joinParam, List<T> entityList) {
        // Each matching entity receives the first row of its group, mirroring joinOne's single-row
        // result.
        return batchJoin(joinParam, entityList, (e) -> e.size() > 0 ? e.get(0) : null);
    }

    @Override
    public <T, R> List<T> batchJoinList(JoinParam<T, R> joinParam, List<T> entityList) {
        // Each matching entity receives the whole group of rows sharing its value.
        return batchJoin(joinParam, entityList, (e) -> e);
    }

    private <T, R> List<T> batchJoin(JoinParam<T, R> joinParam, List<T> entityList, Function<List<R>, Object> function) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start("【batchJoin】开始数据库查询字典值");
        //查询结果
        List<R> queryList = childQueryList(joinParam, entityList);
        // Groups rows by unique key. A Map row is read by the column name as written, and a bean
        // row by the camel-cased field name, so user_id becomes userId.
        Map<Object, List<R>> listMap = queryList
                .stream()
                .collect(Collectors.groupingBy((e) -> {
                    if (e instanceof Map) {
                        Map map = (Map) e;
                        return map.get(joinParam.getUniqueKey());
                    } else
                        return ReflectUtil.getFieldValue(e, StrUtil.toCamelCase(joinParam.getUniqueKey()));
                }));
        stopWatch.stop();

        stopWatch.start("【batchJoin】开始注入字典值");
        String sourceName = joinParam.getSourceName();
        // Keys are compared as strings, so a Long 5 from a row matches an Integer 5 on an entity.
        // Entities with no matching row are left untouched. Each group scans the whole entity
        // list.
        listMap.forEach((k, vList) -> {
            entityList.stream()
                    .filter((e) -> k.toString().equals(String.valueOf(ReflectUtil.getFieldValue(e, joinParam.getValueKey()))))
                    .forEach((e) -> variableInject(e, MapUtil.of(sourceName, function.apply(vList)), joinParam));
        });
        stopWatch.stop();
        log.debug(stopWatch.prettyPrint(TimeUnit.MILLISECONDS));
        return entityList;
    }

}

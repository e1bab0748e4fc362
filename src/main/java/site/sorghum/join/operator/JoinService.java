package site.sorghum.join.operator;

import java.util.List;

public interface JoinService {

    <T> List<T> join(List<?> paramList);

    <T> T join(Object param);

    /**
     * 联动查询biz层(多模式容忍)
     *
     * @param paramList 需要联动查询的参数
     * @param mode      容忍模式
     * @param <T>       放回结果范型
     * @return 返回结果
     */
    <T> List<T> join(List<?> paramList, int mode);

    <T> T join(Object param, int mode);
}

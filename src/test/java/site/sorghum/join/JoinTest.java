/*
 * Integration tests that boot the Example Spring context on in-memory H2, create and fill three
 * tables once, then run JoinService and JoinOperator over annotated fixture classes and check what
 * each join writes into the @JoinResMap field. The context, both services and the data are shared
 * by every test, and only the cache test alters a row (user 3's name). Several fixtures start with
 * a null map that the assertions read straight from the field afterwards, so a join creates the
 * map when it is missing.
 */
package site.sorghum.join;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.noear.wood.DbContext;
import org.noear.wood.annotation.Column;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import site.sorghum.join.aop.EasyJoin;
import site.sorghum.join.aop.JoinResMap;
import site.sorghum.join.entity.JoinParam;
import site.sorghum.join.example.Example;
import site.sorghum.join.exception.JoinAnnoException;
import site.sorghum.join.operator.JoinOperator;
import site.sorghum.join.operator.JoinService;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The query cache lives as long as the context, so each test reads its own keys where rows differ.
 */
class JoinTest {

    /**
     * Assigned once in start and closed in stop; no test replaces them.
     */
    static AnnotationConfigApplicationContext context;
    static JoinService joinService;
    static JoinOperator joinOperator;

    /**
     * Order 100 has items pen and ink, so the extra condition leaves only pen under "items";
     * userId 1 joins Alice under "user". Only userId has a getter, which the operator test reaches
     * through Order::getUserId.
     */
    public static class Order {
        @EasyJoin(tableName = "t_item", uniqueKey = "order_id", sourceName = "items", isList = true, field = "product", extraWhere = "product <> 'ink'")
        Long id;
        @EasyJoin(tableName = "t_user", sourceName = "user")
        Long userId;
        @JoinResMap
        HashMap<String, Object> joinResMap;

        Order(Long id, Long userId) {
            this.id = id;
            this.userId = userId;
        }

        public Long getUserId() {
            return userId;
        }
    }

    /**
     * userName maps to column name for both MyBatis-Plus and Wood. deptId carries two joins: mode
     * 0 stores the whole dept row under "dept", mode 1 only its title under "deptTitle". getLabel
     * has no backing field, and the errors test expects it to be rejected as a unique key.
     */
    @TableName("t_user")
    public static class User {
        @TableId
        Long id;
        @TableField("name")
        @Column("name")
        String userName;
        @EasyJoin(tableName = "t_dept", sourceName = "dept")
        @EasyJoin(tableName = "t_dept", sourceName = "deptTitle", field = "title", mode = 1)
        @TableField
        Long deptId;
        @JoinResMap
        HashMap<String, Object> joinResMap;

        public Long getId() {
            return id;
        }

        public String getUserName() {
            return userName;
        }

        public Long getDeptId() {
            return deptId;
        }

        public String getLabel() {
            return "user " + id;
        }
    }

    @TableName
    public static class TDept {
        Long id;
        String title;
    }

    /**
     * The mode-0 join runs its own SQL with #{uniqueKey} replaced by deptId; mode 2 instead reads
     * every t_user row whose dept_id equals deptId as a list of User beans.
     */
    public static class Staff {
        @EasyJoin(sql = "select id, title from t_dept where id = #{uniqueKey}", sourceName = "dept")
        @EasyJoin(tableName = "t_user", uniqueKey = "dept_id", sourceName = "users", isList = true, targetClass = User.class, mode = 2)
        Long deptId;
        @JoinResMap
        HashMap<String, Object> joinResMap;

        Staff(Long deptId) {
            this.deptId = deptId;
        }
    }

    public static class Holder {
        @EasyJoin
        Order order;
        @EasyJoin
        Collection<Order> orders;
        @JoinResMap
        HashMap<String, Object> res;

        Holder(Order order, Collection<Order> orders) {
            this.order = order;
            this.orders = orders;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Example's component scan over site.sorghum.join supplies JoinService and JoinOperator,
        // and its DbContext bean is the H2 database used below.
        context = new AnnotationConfigApplicationContext(Example.class);
        DbContext db = context.getBean(DbContext.class);
        db.exe("create table t_user (id bigint primary key, name varchar(50), dept_id bigint)");
        // Alice 1 is in dept 10, Bob 2 and Dan 4 in dept 20, Carol 3 in dept 30; the names and
        // titles asserted below all trace back to these rows.
        db.exe("insert into t_user values (1, 'Alice', 10), (2, 'Bob', 20), (3, 'Carol', 30), (4, 'Dan', 20)");
        db.exe("create table t_dept (id bigint primary key, title varchar(50))");
        db.exe("insert into t_dept values (10, 'Sales'), (20, 'Tech'), (30, 'Ops')");
        db.exe("create table t_item (id bigint primary key, order_id bigint, product varchar(50))");
        // Order 100 has pen and ink, 101 paper, 102 book; no other order id has items.
        db.exe("insert into t_item values (1, 100, 'pen'), (2, 100, 'ink'), (3, 101, 'paper'), (4, 102, 'book')");
        joinService = context.getBean(JoinService.class);
        joinOperator = context.getBean(JoinOperator.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Reads one column from the map joined under sourceName; it throws NullPointerException when
     * that entry is missing and ClassCastException when it holds a bean or list.
     */
    static Object get(Object entity, String sourceName, String column) {
        return ((Map<?, ?>) JoinParam.getJoinResMap(entity).get(sourceName)).get(column);
    }

    /**
     * Assumes "items" was joined as a list of maps; the cast is unchecked.
     */
    static List<Object> products(Order order) {
        return ((List<Map<?, ?>>) order.joinResMap.get("items")).stream().map(m -> m.get("product")).collect(Collectors.toList());
    }

    /**
     * Leaves id null, so only userId gives a key; the first list test shows a null key adds no
     * entry for its join.
     */
    static Order order(Long userId) {
        return new Order(null, userId);
    }

    @Test
    void joinsOneEntity() {
        Order order = joinService.join(new Order(100L, 1L));
        assertEquals("Alice", get(order, "user", "name"));
        assertEquals(Arrays.asList("pen"), products(order));
        assertEquals(2, ((List<Map<?, ?>>) order.joinResMap.get("items")).get(0).size());
    }

    @Test
    void joinsListWithOneQueryPerField() {
        // The first order has no userId, so "user" is absent while order 101 still gets paper; the
        // second gets book from order 102 and Bob as user 2.
        List<Order> orders = joinService.join(Arrays.asList(new Order(101L, null), new Order(102L, 2L)));
        assertFalse(orders.get(0).joinResMap.containsKey("user"));
        assertEquals(Arrays.asList("paper"), products(orders.get(0)));
        assertEquals("Bob", get(orders.get(1), "user", "name"));
        assertEquals(Arrays.asList("book"), products(orders.get(1)));

        // Mode 2 selects the User list join on dept_id: dept 10 matches only Alice, dept 20
        // matches Bob and Dan, hence size 2.
        List<Staff> staff = joinService.join(Arrays.asList(new Staff(10L), new Staff(20L)), 2);
        assertEquals("Alice", ((List<User>) staff.get(0).joinResMap.get("users")).get(0).userName);
        assertEquals(2, ((List<User>) staff.get(1).joinResMap.get("users")).size());
    }

    @Test
    void joinsThroughOperatorWithHandBuiltParam() {
        // The same join built by hand: valueKey reads Order.userId through its getter, uniqueKey
        // matches User.id, field limits the read to name and dept_id, and targetClass maps the row
        // onto a User. With no source name set, the bean lands under "user", the target class name
        // lower-cased.
        Order order = joinOperator.joinOne(new JoinParam<Order, User>().valueKey(Order::getUserId).uniqueKey(User::getId)
                .field(User::getUserName, User::getDeptId).targetClass(User.class), order(1L));
        User user = (User) order.joinResMap.get("user");
        assertEquals("Alice", user.userName);
        assertEquals(10L, user.deptId);

        // No uniqueKey is set, yet the row read is t_dept 10, Alice's dept, so the list holds
        // Sales.
        joinOperator.joinList(new JoinParam<User, TDept>().valueKey(User::getDeptId).targetClass(TDept.class), user);
        List<TDept> depts = (List<TDept>) user.joinResMap.get("tDept");
        assertEquals("Sales", depts.get(0).title);
    }

    @Test
    void ownSqlForOneEntityAndForList() {
        // The custom SQL runs with key 30 for one entity and with keys 10 and 20 for the list,
        // giving Ops, Sales and Tech.
        assertEquals("Ops", get(joinService.join(new Staff(30L)), "dept", "title"));
        List<Staff> staff = joinService.join(Arrays.asList(new Staff(10L), new Staff(20L)));
        assertEquals("Sales", get(staff.get(0), "dept", "title"));
        assertEquals("Tech", get(staff.get(1), "dept", "title"));
    }

    @Test
    void flatPutsColumnsIntoTheMapButNotBeans() {
        // flat puts the joined columns straight into the holder's map, so "title" sits at the top
        // level instead of under a source name; with a bean targetClass, flat is refused with
        // JoinAnnoException.
        Object flat = joinService.join(new Object() {
            @EasyJoin(tableName = "t_dept", flat = true)
            Long deptId = 30L;
            @JoinResMap
            HashMap<String, Object> res;
        });
        assertEquals("Ops", JoinParam.getJoinResMap(flat).get("title"));
        assertThrows(JoinAnnoException.class, () -> joinService.join(new Object() {
            @EasyJoin(tableName = "t_user", flat = true, targetClass = User.class)
            Long userId = 4L;
            @JoinResMap
            HashMap<String, Object> res;
        }));
    }

    @Test
    void continueJoinJoinsTheJoinedBeanWithItsMode() {
        // User 4 is joined as a User bean, and continueJoin then joins that bean itself with mode
        // 1, which picks deptTitle on dept 20, giving Tech. For user 99 no row exists and "owner"
        // reads as null.
        Object owner = joinService.join(new Object() {
            @EasyJoin(tableName = "t_user", sourceName = "owner", targetClass = User.class, continueJoin = true, continueJoinMode = 1)
            Long userId = 4L;
            @JoinResMap
            HashMap<String, Object> res;
        });
        User user = (User) JoinParam.getJoinResMap(owner).get("owner");
        assertEquals("Dan", user.userName);
        assertEquals("Tech", get(user, "deptTitle", "title"));

        Object none = joinService.join(new Object() {
            @EasyJoin(tableName = "t_user", sourceName = "owner", targetClass = User.class, continueJoin = true)
            Long userId = 99L;
            @JoinResMap
            HashMap<String, Object> res;
        });
        assertNull(JoinParam.getJoinResMap(none).get("owner"));
    }

    @Test
    void modeChoosesAmongSeveralEasyJoins() {
        User first = new User();
        first.deptId = 20L;
        // Mode 1 matches the deptTitle annotation, so only that one runs for deptId 20.
        joinService.join(first, 1);
        assertEquals("Tech", get(first, "deptTitle", "title"));
        assertFalse(first.joinResMap.containsKey("dept"));

        User other = new User();
        other.deptId = 20L;
        // Mode 7 matches no annotation's mode, and the mode-0 "dept" join is the one that runs.
        joinService.join(other, 7);
        assertEquals("Tech", get(other, "dept", "title"));
        assertFalse(other.joinResMap.containsKey("deptTitle"));
    }

    @Test
    void joinsNestedObjectAndCollectionFields() {
        Order nested = order(2L);
        List<Order> list = Arrays.asList(order(1L), order(2L));
        // The outer object has no @JoinResMap field and still does not fail, since its @EasyJoin
        // fields hold beans to be joined in place rather than keys.
        joinService.join(new Object() {
            @EasyJoin
            Order order = nested;
            @EasyJoin
            List<Order> orders = list;
        });
        assertEquals("Bob", get(nested, "user", "name"));
        assertEquals("Alice", get(list.get(0), "user", "name"));
        assertEquals("Bob", get(list.get(1), "user", "name"));

        Order second = order(1L);
        Order inSet = order(2L);
        // The first Holder has null fields, which are skipped; the second holds a bean and a Set,
        // so collections other than List are walked too.
        joinService.join(Arrays.asList(new Holder(null, null), new Holder(second, Collections.singleton(inSet))));
        assertEquals("Alice", get(second, "user", "name"));
        assertEquals("Bob", get(inSet, "user", "name"));
        Order alone = order(4L);
        joinService.join(new Holder(null, Collections.singleton(alone)));
        assertEquals("Dan", get(alone, "user", "name"));
        Order inJoinedSet = order(4L);
        // A Set passed straight to join is joined like a list.
        joinService.join(Collections.singleton(inJoinedSet));
        assertEquals("Dan", get(inJoinedSet, "user", "name"));
    }

    @Test
    void sameQueryWithin30SecondsIsAnsweredFromCache() throws Exception {
        // User 3 reads Carol, then the row changes; the same single-key query below still returns
        // Carol from cache.
        assertEquals("Carol", get(joinService.join(order(3L)), "user", "name"));
        context.getBean(DbContext.class).exe("update t_user set name = 'Changed' where id = 3");
        assertEquals("Carol", get(joinService.join(order(3L)), "user", "name"));
        // Keys 1 and 23 form one query run twice; both runs return Alice.
        for (int i = 0; i < 2; i++) {
            assertEquals("Alice", get(joinService.join(Arrays.asList(order(1L), order(23L))).get(0), "user", "name"));
        }
        // Keys 12 and 3 form a new query that reaches the database and sees the changed name, so
        // cached results belong to whole queries, not to single ids.
        assertEquals("Changed", get(joinService.join(Arrays.asList(order(12L), order(3L))).get(1), "user", "name"));
        assertEquals("Bob", get(joinService.join(order(2L)), "user", "name"));
        // Key 2 was just read as a map through the annotation, yet the operator with targetClass
        // User still returns a User bean.
        Order bean = joinOperator.joinOne(new JoinParam<Order, User>().valueKey(Order::getUserId).targetClass(User.class), order(2L));
        assertEquals("Bob", ((User) bean.joinResMap.get("user")).userName);
    }

    @Test
    void errors() {
        // No @JoinResMap field exists to store the result, so the join fails.
        assertThrows(JoinAnnoException.class, () -> joinService.join(new Object() {
            @EasyJoin(tableName = "t_user")
            Long userId = 1L;
        }));
        // A @JoinResMap field that is not a map is rejected too.
        assertThrows(JoinAnnoException.class, () -> joinService.join(new Object() {
            @EasyJoin(tableName = "t_user")
            Long userId = 1L;
            @JoinResMap
            String res;
        }));
        // A public setter matching the field's type is used to store the map, which the "set" flag
        // written inside it proves.
        Object withSetter = joinService.join(new Object() {
            @EasyJoin(tableName = "t_user", sourceName = "user")
            Long userId = 1L;
            @JoinResMap
            HashMap<String, Object> res;

            public void setRes(HashMap<String, Object> res) {
                res.put("set", true);
                this.res = res;
            }
        });
        assertEquals(true, JoinParam.getJoinResMap(withSetter).get("set"));
        assertEquals("Alice", get(withSetter, "user", "name"));
        // A query on a missing table surfaces as JoinAnnoException.
        assertThrows(JoinAnnoException.class, () -> joinService.join(new Object() {
            @EasyJoin(tableName = "no_such_table")
            Long id = 1L;
            @JoinResMap
            HashMap<String, Object> res;
        }));
        // getLabel has no backing field, so JoinParam rejects it as a unique key at once.
        assertThrows(JoinAnnoException.class, () -> new JoinParam<Order, User>().uniqueKey(User::getLabel));
    }
}

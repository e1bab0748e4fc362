/*
 * Spring configuration that scans site.sorghum.join for the library's beans, imports Hutool's
 * SpringUtil and defines the DbContext they query, backed by an in-memory H2 database in MySQL
 * mode. main acts as a client: it creates and fills two tables, then joins one Order and a list of
 * Orders and prints each.
 */
package site.sorghum.join.example;

import cn.hutool.extra.spring.SpringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.noear.wood.DbContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import site.sorghum.join.aop.EasyJoin;
import site.sorghum.join.aop.JoinResMap;
import site.sorghum.join.operator.JoinService;

/**
 * 示例：扮演使用本库的Spring应用，H2内存库(MySQL模式)代替应用的数据库
 */
@Configuration
@ComponentScan("site.sorghum.join")
@Import(SpringUtil.class)
public class Example {

    @Bean
    public DbContext dbContext() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so tables created by one statement are still there for the next; DATABASE_TO_LOWER
        // stores unquoted names in lower case.
        dataSource.setURL("jdbc:h2:mem:easyjoin;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
        return new DbContext(dataSource);
    }

    public static class Order {
        /**
         * Order 100 gets pen and ink and 101 gets paper; the user join reads only id and name.
         */
        @EasyJoin(tableName = "order_item", uniqueKey = "order_id", sourceName = "items", isList = true)
        Long id;
        @EasyJoin(tableName = "sys_user", sourceName = "user", field = {"id", "name"})
        Long userId;
        @JoinResMap
        HashMap<String, Object> joinResMap;

        public Order(Long id, Long userId) {
            this.id = id;
            this.userId = userId;
        }

        @Override
        public String toString() {
            return "Order(id=" + id + ", userId=" + userId + ", joinResMap=" + joinResMap + ")";
        }
    }

    public static void main(String[] args) throws Exception {
        // Closing the context when main ends shuts the beans down; the tables live only in this
        // process's memory.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class)) {
            DbContext db = context.getBean(DbContext.class);
            db.exe("create table sys_user (id bigint primary key, name varchar(50))");
            db.exe("insert into sys_user values (1, 'Alice'), (2, 'Bob')");
            db.exe("create table order_item (id bigint primary key, order_id bigint, product varchar(50))");
            db.exe("insert into order_item values (1, 100, 'pen'), (2, 100, 'ink'), (3, 101, 'paper')");

            JoinService joinService = context.getBean(JoinService.class);
            System.out.println("one entity: " + joinService.join(new Order(100L, 1L)));
            List<Order> orders = joinService.join(Arrays.asList(new Order(100L, 1L), new Order(101L, 2L)));
            orders.forEach(order -> System.out.println("list entity: " + order));
        }
    }
}

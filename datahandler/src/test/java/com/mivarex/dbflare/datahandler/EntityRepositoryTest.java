/*
 * Runs EntityRepository against the persistence unit named test, using Item rows. Before each test
 * the table is emptied and refilled with ids 1, 2 and 3 named a, b and c. Each test opens a fresh
 * EntityManager and transaction through begin(), calls the repository, then commits or rolls back
 * and checks stored state through names(). The transaction field holds the transaction begun last,
 * which commit() and the After method act on, and every repository from begin() gets the counter
 * generator so totals can be asserted.
 */
package com.mivarex.dbflare.datahandler;

import static com.mivarex.dbflare.datahandler.IEntityRepository.QUERY_STRING_TYPE.JPQL_QUERY;
import static com.mivarex.dbflare.datahandler.IEntityRepository.QUERY_STRING_TYPE.NAMED_QUERY;
import static com.mivarex.dbflare.datahandler.IEntityRepository.QUERY_STRING_TYPE.NATIVE_QUERY;
import static com.mivarex.dbflare.datahandler.IEntityRepository.QUERY_STRING_TYPE.STORED_PROCEDURE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mivarex.dbflare.datahandler.models.IMetadataResult;
import com.mivarex.dbflare.datahandler.models.IResultInfo;
import com.mivarex.dbflare.datahandler.models.IResultParser;
import com.mivarex.dbflare.datahandler.models.ITotalCountGenerator;
import com.mivarex.dbflare.datahandler.models.ResultInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Persistence;
import javax.persistence.TemporalType;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class EntityRepositoryTest {
    private static EntityManagerFactory factory;

    /**
     * Named queries map to their name plus Count, so Item.byName becomes Item.byNameCount; native
     * SQL is wrapped as select count(*) from (query) c; any other text gets select i turned into
     * select count(i) and its order by tail cut, so select i from Item i order by i.id becomes
     * select count(i) from Item i.
     */
    private final ITotalCountGenerator counter = (type, query) -> type == NAMED_QUERY ? query + "Count"
            : type == NATIVE_QUERY ? "select count(*) from (" + query + ") c"
            : query.replaceFirst("select i ", "select count(i) ").replaceFirst(" order by .*", "");
    private EntityTransaction transaction;

    @BeforeClass
    public static void openFactory() {
        factory = Persistence.createEntityManagerFactory("test");
    }

    @AfterClass
    public static void closeFactory() {
        factory.close();
    }

    @Before
    public void seed() throws Exception {
        // The bulk delete runs in its own committed transaction so ids 1 to 3 can be created again
        // without clashing with rows from the previous test.
        EntityManager entityManager = factory.createEntityManager();
        entityManager.getTransaction().begin();
        entityManager.createQuery("delete from Item").executeUpdate();
        entityManager.getTransaction().commit();
        begin().create(Arrays.asList(item(1, "a"), item(2, "b"), item(3, "c")));
        commit();
    }

    @After
    public void rollBackWhatIsLeftOpen() {
        // A test that throws before committing leaves its transaction active; rolling it back here
        // ends it.
        if (transaction.isActive()) {
            transaction.rollback();
        }
    }

    @Test
    public void createPersistsEachEntityAndReturnsTheCount() throws Exception {
        assertEquals(2, begin().create(Arrays.asList(item(4, "d"), item(5, "e"))));
        commit();
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), names());
    }

    @Test
    public void updateMergesTheEntityThatTheQueryFinds() throws Exception {
        begin().update(item(2, "B"), "select i from Item i\nwhere i.id = :id", params("id", 2L));
        commit();
        assertEquals(Arrays.asList("a", "B", "c"), names());
    }

    @Test
    public void updateByKeyMergesTheEntitiesWhoseKeyIsFound() throws Exception {
        // Ids 1 and 3 exist and are merged; id 9 has no row, so it is neither inserted nor
        // counted, giving 2.
        assertEquals(2, begin().update(Arrays.asList(item(1, "A"), item(9, "x"), item(3, "C")), "id"));
        commit();
        assertEquals(Arrays.asList("A", "b", "C"), names());
    }

    @Test
    public void updateFailsWhenTheQueryFindsNothingOrTheKeyIsNull() {
        // begin() overwrites the transaction field, so each failed call's transaction is rolled
        // back by hand before the next begin(), or only the last would be reachable.
        assertThrows(NoResultException.class,
                () -> begin().update(item(9, "x"), "select i from Item i where i.id = :id", params("id", 9L)));
        transaction.rollback();

        Exception exception = assertThrows(Exception.class,
                () -> begin().update(Arrays.asList(new Item(null, "x", null)), "id"));
        // A null key value is rejected with this exact message, and neither failure changes a row.
        assertEquals("Field name (_key) is null or invalid", exception.getMessage());
        transaction.rollback();
        assertEquals(Arrays.asList("a", "b", "c"), names());
    }

    @Test
    public void deleteRemovesAndReturnsWhatTheQueryFinds() throws Exception {
        List<Item> deleted = begin().delete("select i from Item i where i.id > :id", params("id", 2L));
        commit();
        assertEquals("c", deleted.get(0).name);

        // The Integer key 1 binds ?1 and Item.class picks the typed overload; only id 1 lies below
        // 2.
        deleted = begin().delete("select i from Item i where i.id < ?1", params(1, 2L), Item.class);
        commit();
        assertEquals("a", deleted.get(0).name);
        assertEquals(Collections.singletonList("b"), names());
    }

    @Test
    public void extractMetadataDescribesEachColumn() throws Exception {
        // The repository gets its connection through a proxy that keeps each statement it opens.
        List<Statement> statements = new ArrayList<>();
        // Only the EntityManager with its begun transaction is taken from this repository; the one
        // under test wraps a proxy of it.
        EntityManager entityManager = begin().entityManager;
        Connection connection = entityManager.unwrap(Connection.class);
        // Passes each Connection call through and records any Statement it returns, so closing can
        // be checked afterwards.
        InvocationHandler tracking = (proxy, method, args) -> {
            Object result = method.invoke(connection, args);
            if (result instanceof Statement) {
                statements.add((Statement) result);
            }
            return result;
        };
        Connection trackedConnection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Connection.class}, tracking);
        // Every unwrap call, whatever class it names, gets the tracked connection; all other calls
        // reach the real EntityManager.
        EntityManager handingOutTracked = (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EntityManager.class}, (proxy, method, args) -> method.getName().equals("unwrap")
                        ? trackedConnection : method.invoke(entityManager, args));
        List<IMetadataResult> columns = new EntityRepository(handingOutTracked).extractMetadata(
                "select id, name as label from item");
        // The statement the repository opened must already be closed when extractMetadata returns.
        assertTrue(statements.get(0).isClosed());
        commit();

        assertEquals(2, columns.size());
        IMetadataResult id = columns.get(0);
        assertEquals(1, id.getPosition());
        assertEquals(Types.BIGINT, id.getColumnType());
        assertEquals("BIGINT", id.getColumnTypeName());
        assertEquals(20, id.getColumnDisplaySize());
        assertEquals("TEST", id.getCatalogName());
        IMetadataResult label = columns.get(1);
        assertEquals(2, label.getPosition());
        assertEquals("NAME", label.getColumnName());
        assertEquals("LABEL", label.getColumnLabel());
        assertEquals(Types.VARCHAR, label.getColumnType());
    }

    @Test
    public void getSingleRunsJpqlNativeAndNamedQueries() throws Exception {
        IResultInfo info = new ResultInfo();
        // Starting at -1 lets the check below show that the call wrote a time.
        info.setDbExecutionTime(-1);
        Item item = (Item) begin().getSingle("select i from Item i where i.id = :id", params("id", 2L), JPQL_QUERY, info);
        commit();
        assertEquals("b", item.name);
        assertEquals(1, info.getTotal());
        assertTrue(info.getDbExecutionTime() >= 0);

        // The counter turns Item.byName into Item.byNameCount; no row is named z, so the result is
        // null and the total 0.
        assertNull(begin().getSingle("Item.byName", params("name", "z"), NAMED_QUERY, info));
        commit();
        assertEquals(0, info.getTotal());

        // A native query selecting one column returns that value itself; the total comes from the
        // wrapped count query.
        assertEquals("c", begin().getSingle("select name from item where id = ?1", params(1, 3L), NATIVE_QUERY, info));
        commit();
        assertEquals(1, info.getTotal());
    }

    @Test
    public void getListReturnsEveryMatchWithItsTotal() throws Exception {
        IResultInfo info = new ResultInfo();
        List<Item> items = begin().getList("select i from Item i where i.id > :id", params("id", 1L), JPQL_QUERY, info);
        commit();
        assertEquals(2, items.size());
        assertEquals(2, info.getTotal());

        // The cast makes the count query return a decimal rather than a long, which must still
        // give a total of 3.
        ITotalCountGenerator decimalCount = (type, query) -> "select cast(count(*) as decimal(20)) from (" + query + ") c";
        begin().setTotalCountGenerator(decimalCount).getList("select name from item", null, NATIVE_QUERY, info);
        commit();
        assertEquals(3, info.getTotal());
    }

    @Test
    public void getListGivesAnEmptyListForNoMatchOrAStoredProcedureType() throws Exception {
        assertEquals(Collections.emptyList(),
                begin().getList("Item.byName", params("name", "z"), NAMED_QUERY, new ResultInfo()));
        commit();
        // The STORED_PROCEDURE type yields an empty list even though a row named a exists.
        assertEquals(Collections.emptyList(),
                begin().getList("Item.byName", params("name", "a"), STORED_PROCEDURE, new ResultInfo()));
        commit();
    }

    @Test
    public void getListPagesAndStillCountsAllMatches() throws Exception {
        IResultInfo info = new ResultInfo();
        // Skip 1 and page size 1 over ids 1, 2, 3 leave only b, while the count query, stripped of
        // its order by, still counts 3.
        List<Item> page = begin().getList("select i from Item i order by i.id", null, JPQL_QUERY, info, paging(1, 1));
        commit();
        assertEquals(1, page.size());
        assertEquals("b", page.get(0).name);
        assertEquals(3, info.getTotal());
    }

    @Test
    public void nativeQueryHandsTheRawRowsToTheParser() throws Exception {
        // The parser receives the raw result list, each row an Object[] of the selected columns in
        // select order.
        IResultParser parser = new IResultParser() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T parse(List list) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Object row : list) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", ((Object[]) row)[0]);
                    map.put("name", ((Object[]) row)[1]);
                    rows.add(map);
                }
                return (T) rows;
            }
        };
        List<Map<String, Object>> rows = begin().nativeQuery("select id, name from item where id >= ?1 order by id",
                params(1, 2L), parser);
        commit();
        assertEquals(2, rows.size());
        assertEquals("b", rows.get(0).get("name"));
        assertEquals(3L, rows.get(1).get("id"));
    }

    @Test
    public void parametersBindByNameOrPositionAndDatesAsTimestamps() throws Exception {
        Date three = new DateTime(2026, 1, 1, 3, 0).toDate();
        // Rows were created at hours 1, 2 and 3; after 1:30 and up to 3:00 keeps rows 2 and 3,
        // with a Joda DateTime bound as the lower limit.
        List<Item> items = begin().getList("select i from Item i where i.created > :from and i.created <= :to",
                params("from", new DateTime(2026, 1, 1, 1, 30), "to", three), JPQL_QUERY, new ResultInfo());
        commit();
        assertEquals(2, items.size());

        TemporalTypeParameter before = new TemporalTypeParameter(new DateTime(2026, 1, 1, 2, 30).toDate(), TemporalType.TIMESTAMP);
        // Keys 1 (Integer) and 2L (Long) both bind positions; before 2:30 keeps rows 1 and 2, and
        // name <> b leaves a.
        items = begin().getList("select i from Item i where i.created < ?1 and i.name <> ?2",
                params(1, before, 2L, "b"), JPQL_QUERY, new ResultInfo());
        commit();
        assertEquals(1, items.size());
        assertEquals("a", items.get(0).name);
    }

    @Test
    public void totalIsZeroWithoutGeneratorOrWhenTheCountQueryFails() throws Exception {
        // Item has no field named nothing, so this count query cannot run.
        ITotalCountGenerator failing = (type, query) -> "select nothing from Item i";
        for (ITotalCountGenerator generator : Arrays.asList(null, failing)) {
            IResultInfo info = new ResultInfo();
            // -1 shows the total is reset to 0 rather than left untouched, while the list itself
            // still holds all 3 rows.
            info.setTotal(-1);
            EntityRepository repository = begin();
            assertSame(repository, repository.setTotalCountGenerator(generator));
            assertEquals(3, repository.getList("select i from Item i", null, JPQL_QUERY, info).size());
            // A failed query can mark a JPA transaction rollback-only, so it is rolled back rather
            // than committed.
            transaction.rollback();
            assertEquals(0, info.getTotal());
        }
    }

    private static IPagingParameter paging(int skip, int pageSize) {
        return new IPagingParameter() {
            private int skipRows = skip;
            private int rows = pageSize;

            public int getPageSize() {
                return rows;
            }

            public void setPageSize(int pageSize) {
                rows = pageSize;
            }

            public int getSkip() {
                return skipRows;
            }

            public void setSkip(int skip) {
                skipRows = skip;
            }
        };
    }

    /** Opens an EntityManager and begins its transaction, as a caller does before each call. */
    private EntityRepository begin() {
        // The field is overwritten here, so any transaction still open from an earlier call is no
        // longer reachable by commit() or the After method.
        EntityManager entityManager = factory.createEntityManager();
        transaction = entityManager.getTransaction();
        transaction.begin();
        return new EntityRepository(entityManager).setTotalCountGenerator(counter);
    }

    private void commit() {
        transaction.commit();
    }

    private static Item item(int id, String name) {
        // The created hour equals the id, so time order matches id order; the date tests rely on
        // this.
        return new Item((long) id, name, new DateTime(2026, 1, 1, id, 0).toDate());
    }

    /**
     * Arguments pair as key, value: string keys bind names, number keys positions, and
     * LinkedHashMap keeps their order; an odd count throws at the last key.
     */
    private static Map<Object, Object> params(Object... keysAndValues) {
        Map<Object, Object> parameters = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return parameters;
    }

    private static List<?> names() {
        // Reads names in id order through a new EntityManager, outside the test's open
        // transaction.
        return factory.createEntityManager().createQuery("select i.name from Item i order by i.id").getResultList();
    }
}

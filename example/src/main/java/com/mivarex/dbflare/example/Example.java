/*
 * Runs EntityRepository end to end on the example persistence unit: creates three books, lists
 * them with a total, reads a page, updates one by key, deletes one by query and prints a table's
 * column metadata. Each step calls begin() for a new EntityManager, transaction and repository,
 * then commit(), which commits and prints the step's result.
 */
package com.mivarex.dbflare.example;

import static com.mivarex.dbflare.datahandler.IEntityRepository.QUERY_STRING_TYPE.JPQL_QUERY;

import com.mivarex.dbflare.datahandler.EntityRepository;
import com.mivarex.dbflare.datahandler.IPagingParameter;
import com.mivarex.dbflare.datahandler.models.IMetadataResult;
import com.mivarex.dbflare.datahandler.models.ResultInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

/**
 * A caller's use of EntityRepository: one EntityManager and one transaction for each call.
 */
public class Example {
    private static final EntityManagerFactory factory = Persistence.createEntityManagerFactory("example");
    /**
     * Set by each begin() and committed by the next commit(), so the two calls must alternate.
     */
    private static EntityTransaction transaction;

    public static void main(String[] args) throws Exception {
        long created = begin().create(Arrays.asList(new Book(1L, "Dune"), new Book(2L, "Emma"), new Book(3L, "Ulysses")));
        commit("created " + created + " rows");

        // One ResultInfo is reused; each getList call replaces its total.
        ResultInfo info = new ResultInfo();
        List<Book> books = begin().getList("select b from Book b order by b.id", null, JPQL_QUERY, info);
        commit("list " + books + ", total " + info.getTotal());

        // Skip 1 and page size 2 over ids 1 to 3 return books 2 and 3, while the total still
        // counts all 3.
        books = begin().getList("select b from Book b order by b.id", null, JPQL_QUERY, info, new Page(1, 2));
        commit("page (skip 1, size 2) " + books + ", total " + info.getTotal());

        List<Book> revised = Collections.singletonList(new Book(2L, "Emma, revised"));
        // Book 2 is found through its id field and takes the new title; the returned count of
        // merged rows is 1.
        long updated = begin().update(revised, "id");
        commit("updated " + updated + " of " + revised);

        // Deletes book 3 and returns the removed entities, so the printed list shows what was
        // deleted.
        books = begin().delete("select b from Book b where b.id = :id", Collections.singletonMap("id", 3L));
        commit("deleted " + books);

        // Plain SQL against the book table; each returned entry describes one selected column.
        List<IMetadataResult> columns = begin().extractMetadata("select id, title from book");
        commit("columns of the book table:");
        for (IMetadataResult column : columns) {
            System.out.println("  " + column.getPosition() + " " + column.getColumnName() + " "
                    + column.getColumnTypeName() + "(" + column.getColumnDisplaySize() + ")");
        }
        factory.close();
    }

    private static EntityRepository begin() {
        EntityManager entityManager = factory.createEntityManager();
        transaction = entityManager.getTransaction();
        transaction.begin();
        // The count query drops the ordering: "select b from Book b order by b.id" counts as "select count(b) from Book b".
        return new EntityRepository(entityManager).setTotalCountGenerator(
                (type, query) -> query.replaceFirst("select b ", "select count(b) ").replaceFirst(" order by .*", ""));
    }

    private static void commit(String result) {
        transaction.commit();
        System.out.println(result);
    }

    private static class Page implements IPagingParameter {
        private int skip;
        private int pageSize;

        Page(int skip, int pageSize) {
            this.skip = skip;
            this.pageSize = pageSize;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getSkip() {
            return skip;
        }

        public void setSkip(int skip) {
            this.skip = skip;
        }
    }
}

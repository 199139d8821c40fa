/*
 * Reads and writes JPA entities and runs native SQL, all through the one EntityManager given to
 * the constructor. The reads (getSingle and both getList forms) first run a count query to fill
 * the total in the caller's IResultInfo. That count query is built by the optional generator in
 * getResultInfo. They then create the main query, bind parameters through feedParameters, run it
 * and record the elapsed time. The writes persist, merge or remove entities, flush once at the
 * end, and wrap most failures in a plain Exception that carries only the original message. Many
 * methods close the manager in finally, so on one instance the order of calls matters: once it is
 * closed, further queries on it fail.
 */
package com.mivarex.dbflare.datahandler;

import com.mivarex.dbflare.datahandler.models.IMetadataResult;
import com.mivarex.dbflare.datahandler.models.IResultInfo;
import com.mivarex.dbflare.datahandler.models.IResultParser;
import com.mivarex.dbflare.datahandler.models.ITotalCountGenerator;
import com.mivarex.dbflare.datahandler.models.MetadataResult;
import com.mivarex.dbflare.datahandler.models.ResultInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityRepository implements IEntityRepository {

    private static final Logger logger = LoggerFactory.getLogger(EntityRepository.class);
    /**
     * Shared by every method, including the count queries. The find-query update, both deletes,
     * extractMetadata, getSingle and both list reads close it in finally. create, the field-based
     * update and nativeQuery leave it open, so the caller must close it after those.
     */
    EntityManager entityManager;
    /**
     * Optional. getResultInfo asks it for count query text built from the caller's query string,
     * before newlines are replaced.
     */
    ITotalCountGenerator totalCountGenerator;

    /**
     * Returns the elapsed wall-clock milliseconds since startTime. The count query is included
     * when it runs first.
     */
    private long lapToLogExecution(long startTime, String queryString) {
        // Example: a start of 1000 and a current time of 1250 give 250.
        return System.currentTimeMillis() - startTime;
    }

    /**
     * The caller supplies the EntityManager. Most operations close it when they finish, so an
     * instance serves about one call.
     */
    public EntityRepository(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Returns this so it can be chained after the constructor. Without a generator every total
     * reported is 0.
     */
    public EntityRepository setTotalCountGenerator(ITotalCountGenerator totalCountGenerator) {
        this.totalCountGenerator = totalCountGenerator;
        return this;
    }

    @Override
    public <T> long create(List<T> entities) throws Exception {
        // Counts calls to persist, not rows written. If the flush below fails, the exception is
        // thrown and no count is returned.
        long created = 0;
        try {
            for (T item : entities) {
                entityManager.persist(item);
                created++;
            }
            // A single flush after the loop sends all inserts together, so constraint errors
            // surface here rather than at persist. Nothing in this code begins or commits a
            // transaction, so the caller must have one active for the flush.
            entityManager.flush();
        } catch (Exception exception) {
            // Every failure, persistence exceptions included, leaves as a plain Exception that
            // keeps only the message text.
            throw new Exception(exception.getMessage());
        }
        return created;
    }

    @Override
    public <T> void update(T entity, String findQuery, Map<?, Object> parameters) throws Exception {
        T found = null;

        try {
            // Newlines are turned into spaces so multi-line query text reaches the provider as one
            // line.
            Query query = entityManager.createQuery(findQuery.replace("\n", " "));

            feedParameters(query, parameters);

            // getSingleResult throws NoResultException when nothing matches and
            // NonUniqueResultException when several rows do. The entity is therefore merged only
            // when the find query matches exactly one row.
            found = (T) query.getSingleResult();
            if (found != null) {
                // The passed entity is merged, not the found one, so its state overwrites the
                // stored row. The found row only proves that the row exists.
                entityManager.merge(entity);
                entityManager.flush();
            }
        } catch (NoResultException nre) {
            // Rethrown as a new NoResultException so callers can still tell a missing row apart
            // from other failures, which become a plain Exception below.
            throw new NoResultException();
        } catch (Exception exception) {
            throw new Exception(exception.getMessage());
        } finally {
            if (entityManager != null && entityManager.isOpen()) {
                entityManager.close();
            }
        }
    }

    @Override
    public <T> long update(List<T> entities, String fieldName) throws Exception {
        long updated = 0;

        Field field;
        try {
            if (entities != null && entities.isEmpty() == false) {
                for (T item : entities) {
                    if (item != null) {
                        // getDeclaredField looks only at fields declared on the runtime class
                        // itself. A key field inherited from a superclass throws
                        // NoSuchFieldException, which is wrapped below.
                        field = item.getClass().getDeclaredField(fieldName);
                        field.setAccessible(true);

                        Object fieldValue = field.get(item);

                        // The field value is used as the primary key for find. A null key throws,
                        // which stops the loop and skips the flush.
                        if (fieldValue == null) {
                            throw new Exception("Field name (_key) is null or invalid");
                        }

                        // Entities with no stored row are skipped and not counted. Example: three
                        // items where one key is absent from the database return 2.
                        T existing = (T) entityManager.find(item.getClass(), fieldValue);
                        if (existing != null) {
                            entityManager.merge(item);
                            updated++;
                        }
                    }
                }

                // One flush covers all merges. A null or empty list skips the flush and returns 0.
                entityManager.flush();
            }
        } catch (Exception exception) {
            throw new Exception(exception.getMessage());
        }

        return updated;
    }

    @Override
    public <T> List<T> delete(String findQuery, Map<?, Object> parameters) throws Exception {
        try {
            Query query = entityManager.createQuery(findQuery.replace("\n", " "));

            feedParameters(query, parameters);

            // findQuery must select whole entities, since remove accepts only entity instances.
            List<T> removed = (List<T>) query.getResultList();
            if (removed != null && removed.isEmpty() == false) {
                for (T item : removed) {
                    entityManager.remove(item);
                }

                entityManager.flush();
            }

            // Returns the removed entities, which the close in finally detaches. No match returns
            // the provider's empty list.
            return removed;
        } catch (Exception exception) {
            throw new Exception(exception.getMessage());
        } finally {
            if (entityManager != null && entityManager.isOpen()) {
                entityManager.close();
            }
        }
    }

    @Override
    public <T> List<T> delete(String findQuery, Map<?, Object> parameters, Type typeOf) throws Exception {
        // typeOf is not read, so this overload behaves exactly like the two-argument delete.
        return delete(findQuery, parameters);
    }

    @Override
    public List<IMetadataResult> extractMetadata(String nativeSqlQuery)
            throws SQLException {
        Statement stmt = null;
        try {
            // Unwrap the JDBC connection from the JPA EntityManager
            Connection connection = entityManager.unwrap(Connection.class);
            connection.setAutoCommit(false);

            stmt = connection.createStatement();
            // Only column metadata is read, never row values, so one fetched row is enough to
            // obtain the ResultSetMetaData.
            stmt.setFetchSize(1);
            stmt.setMaxRows(1); // prevent this from getting a full rowset from the database

            ResultSet resultSet = stmt.executeQuery(nativeSqlQuery);

            List<IMetadataResult> metadataResults = new ArrayList<IMetadataResult>();
            MetadataResult metadataResult;
            ResultSetMetaData md = resultSet.getMetaData();
            // JDBC columns are numbered from 1, so the loop runs from 1 up to the column count
            // inclusive. Example: SELECT id, name AS n gives two results at positions 1 and 2, the
            // second labelled n.
            for (int i = 1; i <= md.getColumnCount(); i++) {
                metadataResult = new MetadataResult();

                metadataResult.setPosition(i);

                metadataResult.setCatalogName(md.getCatalogName(i));
                metadataResult.setColumnName(md.getColumnName(i));
                metadataResult.setColumnLabel(md.getColumnLabel(i));

                // The column type is a java.sql.Types code. The type name is the database's own
                // name for that type.
                metadataResult.setColumnType(md.getColumnType(i));
                metadataResult.setColumnTypeName(md.getColumnTypeName(i));
                metadataResult.setColumnDisplaySize(md.getColumnDisplaySize(i));

                metadataResults.add(metadataResult);
            }

            return metadataResults;
        } finally {
            if (stmt != null) {
                stmt.close(); // closes its result set too
            }
            if (entityManager != null && entityManager.isOpen()) {
                entityManager.close();
            }
        }
    }

    @Override
    public Object getSingle(String queryString, Map<?, Object> parameters, QUERY_STRING_TYPE queryStringType, IResultInfo resultInfo) {
        long startTime = System.currentTimeMillis();

        try {
            Query query = null;
            if (queryStringType == QUERY_STRING_TYPE.JPQL_QUERY) {
                // The total comes from a separate count query, run first on the same manager. It
                // does not depend on the single result returned below.
                resultInfo.setTotal(getResultInfo(queryStringType, queryString, parameters).getTotal());

                query = entityManager.createQuery(queryString.replace("\n", " "));

                feedParameters(query, parameters);

                // With more than one match, getSingleResult throws NonUniqueResultException, which
                // the generic catch rethrows unchanged.
                return query.getSingleResult();
            } else if (queryStringType == QUERY_STRING_TYPE.NATIVE_QUERY) {
                resultInfo.setTotal(getResultInfo(queryStringType, queryString, parameters).getTotal());

                query = entityManager.createNativeQuery(queryString.replace("\n", " "));

                feedParameters(query, parameters);

                return query.getSingleResult();
            } else if (queryStringType == QUERY_STRING_TYPE.NAMED_QUERY) {
                resultInfo.setTotal(getResultInfo(queryStringType, queryString, parameters).getTotal());

                query = entityManager.createNamedQuery(queryString.replace("\n", " "));

                feedParameters(query, parameters);

                return query.getSingleResult();
            }

            // Reached when queryStringType matches none of the three types, null included. No
            // total is set in that case.
            return null;
        } catch (NoResultException noResultException) {

        } catch (Exception exception) {
            // Rethrown unchanged, unlike the write methods, which wrap failures. The finally still
            // records the time and closes the manager.
            throw exception;
        } finally {
            // Recorded in finally, so the time is set even when the query throws.
            resultInfo.setDbExecutionTime(lapToLogExecution(startTime, queryString));

            if (entityManager != null && entityManager.isOpen()) {
                entityManager.close();
            }
        }

        // Reached only after NoResultException is caught, so no match gives null, with the time
        // already recorded.
        return null;
    }

    @Override
    public <T> List<T> getList(String queryString, Map<?, Object> parameters, QUERY_STRING_TYPE queryStringType, IResultInfo resultInfo) {
        return processGetList(queryString, parameters, queryStringType, resultInfo);
    }

    @Override
    public <T> List<T> getList(String queryString, Map<?, Object> parameters, QUERY_STRING_TYPE queryStringType, IResultInfo resultInfo, IPagingParameter pagingParameter) {
        return processGetList(queryString, parameters, queryStringType, resultInfo, pagingParameter);
    }

    /**
     * Without paging, every matching row is loaded. No match or an unsupported query type gives an
     * empty list, never null.
     */
    private <T> List<T> processGetList(String queryString, Map<?, Object> parameters, QUERY_STRING_TYPE queryStringType, IResultInfo resultInfo) {
        long startTime = System.currentTimeMillis();

        Query query;
        // Starts as an empty list and is returned as is when the type matches no branch or when
        // NoResultException is caught.
        List<T> results = new ArrayList<T>();

        try {
            if (queryStringType == QUERY_STRING_TYPE.JPQL_QUERY) {
                resultInfo.setTotal(getResultInfo(queryStringType, queryString, parameters).getTotal());

                query = entityManager.createQuery(queryString.replace("\n", " "));

                feedParameters(query, parameters);

                // The provider's list replaces the empty one. The cast is unchecked, so a wrong T
                // fails only when the caller reads an element.
                results = (List<T>) query.getResultList();
            } else if (queryStringType == QUERY_STRING_TYPE.NATIVE_QUERY) {
                resultInfo.setTotal(getResultInfo(queryStringType, queryString, parameters).getTotal());

                query = entityManager.createNativeQuery(queryString.replace("\n", " "));

                feedParameters(query, parameters);

                results = (List<T>) query.getResultList();
            } else if (queryStringType == QUERY_STRING_TYPE.NAMED_QUERY) {
                resultInfo.setTotal(getResultInfo(queryStringType, queryString, parameters).getTotal());

                query = entityManager.createNamedQuery(queryString.replace("\n", " "));

                feedParameters(query, parameters);

                results = (List<T>) query.getResultList();
            }
        } catch (NoResultException noResultException) {

        } catch (Exception exception) {
            throw exception;
        } finally {
            resultInfo.setDbExecutionTime(lapToLogExecution(startTime, queryString));

            if (entityManager != null && entityManager.isOpen()) {
                entityManager.close();
            }
        }

        return results;
    }

    /**
     * Same as the unpaged form, but paged. The total still counts all matches, not just the page.
     * Example: skip 20 and pageSize 10 return rows 21 to 30.
     */
    private <T> List<T> processGetList(String queryString, Map<?, Object> parameters, QUERY_STRING_TYPE queryStringType, IResultInfo resultInfo, IPagingParameter pagingParameter) {
        long startTime = System.currentTimeMillis();

        Query query;
        List<T> results = new ArrayList<T>();

        try {
            if (queryStringType == QUERY_STRING_TYPE.JPQL_QUERY) {
                resultInfo.setTotal(getResultInfo(queryStringType, queryString, parameters).getTotal());

                query = entityManager.createQuery(queryString.replace("\n", " "));

                // Paging must be set before execution; setFirstResult is a zero-based offset.
                query.setFirstResult(pagingParameter.getSkip());
                query.setMaxResults(pagingParameter.getPageSize());

                feedParameters(query, parameters);

                results = (List<T>) query.getResultList();
            } else if (queryStringType == QUERY_STRING_TYPE.NATIVE_QUERY) {
                resultInfo.setTotal(getResultInfo(queryStringType, queryString, parameters).getTotal());

                query = entityManager.createNativeQuery(queryString.replace("\n", " "));

                // A skip past the last match gives an empty page while the total is unchanged.
                // Example: with 25 matches, skip 30 returns an empty list and a total of 25.
                query.setFirstResult(pagingParameter.getSkip());
                query.setMaxResults(pagingParameter.getPageSize());

                feedParameters(query, parameters);

                results = (List<T>) query.getResultList();
            } else if (queryStringType == QUERY_STRING_TYPE.NAMED_QUERY) {
                resultInfo.setTotal(getResultInfo(queryStringType, queryString, parameters).getTotal());

                query = entityManager.createNamedQuery(queryString.replace("\n", " "));

                query.setFirstResult(pagingParameter.getSkip());
                query.setMaxResults(pagingParameter.getPageSize());

                feedParameters(query, parameters);

                results = (List<T>) query.getResultList();
            }
        } catch (NoResultException noResultException) {

        } catch (Exception exception) {
            throw exception;
        } finally {
            resultInfo.setDbExecutionTime(lapToLogExecution(startTime, queryString));

            if (entityManager != null && entityManager.isOpen()) {
                entityManager.close();
            }
        }

        return results;
    }

    @Override
    public List<Map<String, Object>> nativeQuery(String queryString, Map<?, Object> parameters, IResultParser resultParser) throws Exception {
        try {
            // Unlike the read methods, no count query is run and no execution time is recorded.
            // The manager also stays open afterwards.
            Query query = entityManager.createNativeQuery(queryString.replace("\n", " "));

            feedParameters(query, parameters);

            // The raw provider rows go to the parser unchanged. Each row is an Object[] when
            // several columns are selected, or a single value for one column.
            return resultParser.parse(query.getResultList());
        } catch (Exception exception) {
            throw new Exception(exception.getMessage());
        }
    }

    /**
     * Binds named parameters for String keys and positional ones for Integer or Long keys. Long
     * keys are cut to int. Keys of any other type are skipped. A null key or value throws
     * NullPointerException. Class checks are exact, so a Date subclass such as java.sql.Timestamp
     * is bound through the generic setParameter with no TemporalType.
     */
    private void feedParameters(Query query, Map<?, Object> parameters) {
        //feed parameters
        if (query != null && parameters != null) {
            for (Map.Entry<?, Object> entry : parameters.entrySet()) {
                // String keys bind by name, matching :name placeholders. Integer and Long keys
                // bind ?1 style positions in the second branch.
                if (entry.getKey().getClass() == String.class) {
                    // TemporalTypeParameter carries both the value and its TemporalType. This lets
                    // a caller bind DATE or TIME precision instead of the TIMESTAMP used by the
                    // date branches.
                    if (entry.getValue().getClass() == TemporalTypeParameter.class) {
                        TemporalTypeParameter temporalTypeParameter = (TemporalTypeParameter) entry.getValue();
                        query.setParameter((String) entry.getKey(), temporalTypeParameter.getTemporalTypeValue(), temporalTypeParameter.getTemporalType());
                    } else if (entry.getValue().getClass() == DateTime.class) {
                        // Joda DateTime is converted to java.util.Date and bound as a full
                        // timestamp.
                        query.setParameter((String) entry.getKey(), ((DateTime) entry.getValue()).toDate(), TemporalType.TIMESTAMP);
                    } else if (entry.getValue().getClass() == Date.class) {
                        query.setParameter((String) entry.getKey(), (Date) entry.getValue(), TemporalType.TIMESTAMP);
                    } else {
                        query.setParameter((String) entry.getKey(), entry.getValue());
                    }
                } else if (entry.getKey().getClass() == Integer.class || entry.getKey().getClass() == Long.class) {
                    if (entry.getValue().getClass() == TemporalTypeParameter.class) {
                        TemporalTypeParameter temporalTypeParameter = (TemporalTypeParameter) entry.getValue();
                        query.setParameter(((Number) entry.getKey()).intValue(), temporalTypeParameter.getTemporalTypeValue(), temporalTypeParameter.getTemporalType());
                    } else if (entry.getValue().getClass() == DateTime.class) {
                        query.setParameter(((Number) entry.getKey()).intValue(), ((DateTime) entry.getValue()).toDate(), TemporalType.TIMESTAMP);
                    } else if (entry.getValue().getClass() == Date.class) {
                        query.setParameter(((Number) entry.getKey()).intValue(), (Date) entry.getValue(), TemporalType.TIMESTAMP);
                    } else {
                        // Any other value, such as a number or a string, is bound as is. Example:
                        // key 1 with value 42 binds 42 to ?1.
                        query.setParameter(((Number) entry.getKey()).intValue(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Builds a count query for the same query text and parameters. Any failure leaves the total at
     * 0: a missing generator, a failed count query, or a result that is not a number.
     */
    private IResultInfo getResultInfo(QUERY_STRING_TYPE queryStringType, String queryString, Map<?, Object> parameters) {
        // A fresh ResultInfo is made on each call. Callers copy only its total into their own
        // IResultInfo.
        IResultInfo resultInfo = new ResultInfo();

        try {
            // Setting 0 here does not end the method. The switch below then calls the null
            // generator, and the resulting exception lands in the catch, which sets 0 again.
            if (totalCountGenerator == null) {
                resultInfo.setTotal(0);
            }

            Query countQuery = null;
            switch (queryStringType) {
                case JPQL_QUERY:
                    // The count text is built from the raw query string, before the newline
                    // replacement that the main queries get.
                    countQuery = entityManager.createQuery(totalCountGenerator.generateTotalCountQuery(queryStringType, queryString));
                    feedParameters(countQuery, parameters);
                    // A JPQL COUNT returns Long, so the cast works directly. Any other result type
                    // throws ClassCastException, and the catch keeps the total at 0.
                    resultInfo.setTotal((Long) countQuery.getSingleResult());

                    return resultInfo;
                case NATIVE_QUERY:
                    countQuery = entityManager.createNativeQuery(totalCountGenerator.generateTotalCountQuery(queryStringType, queryString));
                    feedParameters(countQuery, parameters);
                    // Native count results vary by driver (Long, Integer, BigInteger or
                    // BigDecimal), so any Number is accepted and converted with longValue.
                    resultInfo.setTotal(((Number) countQuery.getSingleResult()).longValue());

                    return resultInfo;
                case NAMED_QUERY:
                    // Here the generator's output goes to createNamedQuery, so it must be the name
                    // of a declared named query, not query text.
                    countQuery = entityManager.createNamedQuery(totalCountGenerator.generateTotalCountQuery(queryStringType, queryString));
                    feedParameters(countQuery, parameters);
                    resultInfo.setTotal(((Number) countQuery.getSingleResult()).longValue());

                    return resultInfo;
                default:
                    // Any other enum value leaves the total at 0.
                    resultInfo.setTotal(0);
                    break;

            }
        } catch (Exception exception) {
            // Any failure, in the generator or in the count query, gives a total of 0, and the
            // read that asked for it still runs its main query.
            resultInfo.setTotal(0);
        }

        return resultInfo;
    }
}

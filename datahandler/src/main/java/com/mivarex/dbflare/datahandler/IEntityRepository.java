/*
 * Declares a data-access contract. Entity lists are passed in to create or update records, and a
 * find query with a parameter map selects the records to update or delete. A query string tagged
 * with QUERY_STRING_TYPE, together with an IResultInfo, reads one result or a list, which can be
 * paged through IPagingParameter.
 */
package com.mivarex.dbflare.datahandler;

import com.mivarex.dbflare.datahandler.models.IMetadataResult;
import com.mivarex.dbflare.datahandler.models.IResultInfo;
import com.mivarex.dbflare.datahandler.models.IResultParser;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IEntityRepository {
    /**
     * Tells the read methods how to treat queryString: as JPQL, native SQL, a named query or a
     * stored procedure.
     */
    public enum QUERY_STRING_TYPE {
        JPQL_QUERY, NATIVE_QUERY, NAMED_QUERY, NAMED_STORED_PROCEDURE, STORED_PROCEDURE
    }

    /**
     * No method declared here takes this as a parameter.
     */
    public enum QUERY_RESULT_TYPE {
        SINGLE, MULTIPLE
    }

    public <T> long create(List<T> entities) throws Exception;

    public <T> void update(T entity, String findQuery, Map<?, Object> parameters) throws Exception;

    /**
     * Entities contains elements with a key field defined for each element. We find the
     * object in the table and update the record
     *
     * @param entities
     * @param fieldName name of the key field
     */
    public <T> long update(List<T> entities, String fieldName) throws Exception;

    public <T> List<T> delete(String findQuery, Map<?, Object> parameters) throws Exception;

    /**
     * Adds a reflection Type so the caller can name the element type of the returned list, which
     * erased generics cannot carry.
     */
    public <T> List<T> delete(String findQuery, Map<?, Object> parameters, Type typeOf) throws Exception;

    /**
     * Unlike the other methods, this one declares only SQLException.
     */
    public List<IMetadataResult> extractMetadata(String nativeSqlQuery)
            throws SQLException;

    public Object getSingle(String queryString, Map<?, Object> parameters,
                            QUERY_STRING_TYPE queryStringType,
                            IResultInfo resultInfo) throws Exception;

    public <T> List<T> getList(String queryString, Map<?, Object> parameters,
                               QUERY_STRING_TYPE queryStringType,
                               IResultInfo resultInfo) throws Exception;

    <T> List<T> getList(String queryString, Map<?, Object> parameters,
                        QUERY_STRING_TYPE queryStringType, IResultInfo resultInfo,
                        IPagingParameter pagingParameter) throws Exception;

    /**
     * Takes an IResultParser instead of a query type and IResultInfo, and returns each row as a
     * String-keyed map.
     */
    List<Map<String, Object>> nativeQuery(String queryString, Map<?, Object> parameters,
                                          IResultParser resultParser) throws Exception;
}

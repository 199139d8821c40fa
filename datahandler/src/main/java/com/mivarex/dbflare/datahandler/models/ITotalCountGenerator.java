package com.mivarex.dbflare.datahandler.models;

import com.mivarex.dbflare.datahandler.IEntityRepository;

/**
 * Interface for generating total count queries.
 * Implementations of this interface should provide
 * functionality to generate total count queries
 * based on the given query string.
 */
public interface ITotalCountGenerator {
    /**
     * Generates a total count query based on the given query string.
     *
     * @param queryStringType The query string type.
     * @param query           The query string to generate the total count query from.
     * @return The generated total count query.
     */
    String generateTotalCountQuery(IEntityRepository.QUERY_STRING_TYPE queryStringType, String query);
}

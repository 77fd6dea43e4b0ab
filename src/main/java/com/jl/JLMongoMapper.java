/*
 * Declares the MongoDB data-access operations a mapper offers for one entity type E. These cover
 * inserts, id-based saves, property updates, removal, counting, single and list reads, paged reads
 * and an aggregation builder, all driven by Spring Data Query objects.
 */
package com.jl;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public interface JLMongoMapper<E> {

    MongoTemplate mongoTemplate();

    E save(E entity);

    List<E> save(List<E> entitys);

    E saveOrUpdate(E entity);

    List<E> saveOrUpdate(List<E> entitys);

    long update(Query query, E entity);

    long remove(E entity);

    long remove(Query query);

    long count(Query query);

    E getAndUpdate(Query query, E entity);

    E getAndRemove(Query query);

    E getById(Object id);

    E getOne(Query query);

    List<E> list(Query query);

    Page<E> page(Query query, int page, int size);

    Page<E> page(Query query, Pageable pageable);

    /**
     * Starts a fluent aggregation whose first stage matches criteria.
     */
    JLMongoMapperImpl.AggregateWhere<E> aggregate(Criteria criteria);
}

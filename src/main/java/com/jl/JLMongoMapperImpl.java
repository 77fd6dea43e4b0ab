/*
 * Implements the mapper on MongoTemplate, which it fetches through getBean on every call, and
 * targets entityClass; both come from JLInvocationHandler. update and getAndUpdate build a $set
 * from an entity's non-null, non-empty properties, and both page methods count first and then
 * fetch one page. aggregate starts a fluent chain: AggregateWhere collects pipeline stages that
 * begin with a $match, select hands that same stage list to AggregateOps, and AggregateOps runs it
 * as a list, a single result, a count or a page.
 */
package com.jl;

import com.jl.springbean.JLInvocationHandler;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.LimitOperation;
import org.springframework.data.mongodb.core.aggregation.SkipOperation;
import org.springframework.data.mongodb.core.aggregation.SortOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.repository.support.PageableExecutionUtils;
import org.springframework.util.CollectionUtils;

public class JLMongoMapperImpl<E> extends JLInvocationHandler<E> implements JLMongoMapper<E> {

    public JLMongoMapperImpl(Class interfaceType) {
        super(interfaceType);
    }

    @Override
    public MongoTemplate mongoTemplate() {
        return getBean(MongoTemplate.class);
    }

    @Override
    public E save(E entity) {
        // insert only adds a new document; an id already present raises a duplicate-key error
        // rather than replacing it, unlike saveOrUpdate.
        return mongoTemplate().insert(entity);
    }

    @Override
    public List<E> save(List<E> entitys) {
        // The collection insertAll returns is copied into an ArrayList to fit the List return
        // type.
        Collection<E> es = mongoTemplate().insertAll(entitys);
        return new ArrayList<>(es);
    }

    @Override
    public E saveOrUpdate(E entity) {
        // save replaces the document with the same id, or inserts it when no such id exists.
        return mongoTemplate().save(entity);
    }

    @Override
    public List<E> saveOrUpdate(List<E> entitys) {
        List<E> list = new ArrayList<>(entitys.size());
        // Each entity is saved in its own call, so a failure part-way leaves the earlier ones
        // written and the rest not.
        entitys.forEach(e -> list.add(saveOrUpdate(e)));
        return list;
    }

    @Override
    public long update(Query query, E entity) {
        Update update = new Update();
        // Each tuple gives a property name (V1) and its value in entity (V2). Nulls and empty
        // strings are skipped, so they never overwrite stored fields; for example, name="" and
        // age=3 yields only $set age:3.
        List<JLTuple.Tuple3<String, Object, Class<?>>> tuple3s = JLReflect.PropertyReflect.getProperty(entity);
        for (JLTuple.Tuple3<String, Object, Class<?>> tuple3 : tuple3s) {
            if (tuple3.getV2() == null ||
                    (tuple3.getV2() instanceof String && "".equals(tuple3.getV2())))
                continue;
            update.set(tuple3.getV1(), tuple3.getV2());
        }
        // upsert inserts a new document from query and update when nothing matches, and an
        // inserted document is not counted in the modified count returned.
        UpdateResult upsert = mongoTemplate().upsert(query, update, entityClass);
        return upsert.getModifiedCount();
    }

    @Override
    public long remove(E entity) {
        // The document to delete is matched by the entity's id.
        DeleteResult remove = mongoTemplate().remove(entity);
        return remove.getDeletedCount();
    }

    @Override
    public long remove(Query query) {
        DeleteResult remove = mongoTemplate().remove(query, entityClass);
        return remove.getDeletedCount();
    }

    @Override
    public long count(Query query) {
        return mongoTemplate().count(query, entityClass);
    }

    @Override
    public E getAndUpdate(Query query, E entity) {
        Update update = new Update();
        // Same $set rule as update: null and empty-string properties are left out.
        List<JLTuple.Tuple3<String, Object, Class<?>>> tuple3s = JLReflect.PropertyReflect.getProperty(entity);
        for (JLTuple.Tuple3<String, Object, Class<?>> tuple3 : tuple3s) {
            if (tuple3.getV2() == null || (tuple3.getV2() instanceof String && "".equals(tuple3.getV2())))
                continue;
            update.set(tuple3.getV1(), tuple3.getV2());
        }
        // findAndModify changes the first match and, with default options, returns it as it was
        // before the change, or null when nothing matches.
        return mongoTemplate().findAndModify(query, update, entityClass);
    }

    @Override
    public E getAndRemove(Query query) {
        return mongoTemplate().findAndRemove(query, entityClass);
    }

    @Override
    public E getById(Object id) {
        return mongoTemplate().findById(id, entityClass);
    }

    @Override
    public E getOne(Query query) {
        return mongoTemplate().findOne(query, entityClass);
    }

    @Override
    public List<E> list(Query query) {
        return mongoTemplate().find(query, entityClass);
    }

    @Override
    public Page<E> page(Query query, int page, int size) {
        // Page numbers are zero-based: page 2 with size 10 covers results 21 to 30.
        Pageable pageable = PageRequest.of(page, size);
        return page(query, pageable);
    }

    @Override
    public Page<E> page(Query query, Pageable pageable) {
        // Counting runs first, on the query without paging; query.with then adds the page's skip,
        // limit and sort to the caller's own Query object.
        long count = count(query);
        query.with(pageable);
        List<E> list = mongoTemplate().find(query, entityClass);
        // The total is already known, so the supplier only returns count.
        return PageableExecutionUtils.getPage(list, pageable, () -> count);
    }

    @Override
    public AggregateWhere<E> aggregate(Criteria criteria) {
        return new AggregateWhere<>(criteria, mongoTemplate(), entityClass);
    }


    public static class AggregateWhere<E> {

        private MongoTemplate mongoTemplate;

        private Class<E> t;

        /**
         * Pipeline stages in run order; this same list object is later handed to AggregateOps.
         */
        private List<AggregationOperation> aggregationOperations = new ArrayList<>();

        public AggregateWhere(Criteria criteria, MongoTemplate mongoTemplate, Class<E> t) {
            aggregationOperations.add(Aggregation.match(criteria));
            this.mongoTemplate = mongoTemplate;
            this.t = t;
        }

        public AggregateWhere<E> asc(JLLambda.JLFunction<E, ?> jlFunction) {
            // Each call appends a separate $sort stage rather than adding a key to an earlier one;
            // JLLambda.getProperty supplies the field name.
            SortOperation asc = Aggregation.sort(Sort.by(Sort.Order.asc(JLLambda.getProperty(jlFunction))));
            aggregationOperations.add(asc);
            return this;
        }

        public AggregateWhere<E> desc(JLLambda.JLFunction<E, ?> jlFunction) {
            SortOperation desc = Aggregation.sort(Sort.by(Sort.Order.desc(JLLambda.getProperty(jlFunction))));
            aggregationOperations.add(desc);
            return this;
        }

        public AggregateWhere<E> group(JLLambda.JLFunction<E, ?> groupFunction, JLLambda.JLFunction<E, ?> countFunction) {
            // Groups on the group function's field and stores the per-group document count under
            // the count function's field. Every other property of the class is taken from the last
            // document of each group, in the order set by any earlier $sort. For example, grouping
            // on city with the count into total turns three documents of one city into one with
            // total 3.
            String countProperty = JLLambda.getProperty(countFunction);
            GroupOperation group = Aggregation.group(JLLambda.getProperty(groupFunction))
                    .count().as(JLLambda.getProperty(countFunction));
            Class<E> showClass = JLLambda.getClass(groupFunction);
            List<JLTuple.Tuple3<String, Object, Class<?>>> showClassProperty = JLReflect.PropertyReflect.getProperty(showClass);
            List<String> show = new ArrayList<>();
            for (int i = 0; i < showClassProperty.size(); i++) {
                JLTuple.Tuple3<String, Object, Class<?>> tuple3 = showClassProperty.get(i);
                String showProperty = tuple3.getV1();
                if (!showProperty.equals(countProperty))
                    group = group.last(showProperty).as(showProperty);
                // Every property, the count field included, goes into the $project list, so the
                // output keeps the class's full set of fields.
                show.add(showProperty);
            }
            aggregationOperations.add(group);
            aggregationOperations.add(Aggregation.project(show.toArray(new String[show.size()])));
            return this;
        }

        public AggregateWhere<E> group(JLLambda.JLFunction<E, ?> groupFunction) {
            String property = JLLambda.getProperty(groupFunction);
            // The grouping field is also copied back under its own name with last, because $group
            // otherwise keeps it only as _id; the loop skips it so it isn't added twice.
            GroupOperation group = Aggregation.group(property).last(property).as(property);
            Class<E> showClass = JLLambda.getClass(groupFunction);
            List<JLTuple.Tuple3<String, Object, Class<?>>> showClassProperty = JLReflect.PropertyReflect.getProperty(showClass);
            List<String> show = new ArrayList<>();
            for (int i = 0; i < showClassProperty.size(); i++) {
                JLTuple.Tuple3<String, Object, Class<?>> tuple3 = showClassProperty.get(i);
                String showProperty = tuple3.getV1();
                if (!showProperty.equals(property))
                    group = group.last(showProperty).as(showProperty);
                show.add(showProperty);
            }
            aggregationOperations.add(group);
            aggregationOperations.add(Aggregation.project(show.toArray(new String[show.size()])));
            return this;
        }

        public AggregateOps<E> select() {
            // The stage list is passed by reference, so stages added to the builder after select
            // also reach the returned AggregateOps.
            return new AggregateOps<>(aggregationOperations, mongoTemplate, t);
        }

    }

    public static class AggregateOps<E> {

        /**
         * Output field of the $count stage, from which count and page read the total.
         */
        private String numStr = "page_count_str";

        private List<AggregationOperation> aggregationOperations;

        private MongoTemplate mongoTemplate;

        private Class<E> t;

        public AggregateOps(List<AggregationOperation> aggregationOperations, MongoTemplate mongoTemplate, Class<E> t) {
            this.aggregationOperations = aggregationOperations;
            this.mongoTemplate = mongoTemplate;
            this.t = t;
        }

        private Aggregation getAggregation(List<AggregationOperation> aggregationOperations) {
            return Aggregation.newAggregation(aggregationOperations);
        }

        public E getOne() {
            // t serves as both the input collection type and the result type. The first result is
            // returned only when JLEmpty.check accepts the list, otherwise null.
            List<E> list = mongoTemplate.aggregate(getAggregation(aggregationOperations), t, t).getMappedResults();
            return JLEmpty.check(list) ? list.get(0) : null;
        }

        public List<E> list() {
            return mongoTemplate.aggregate(getAggregation(aggregationOperations), t, t).getMappedResults();
        }

        public long count() {
            // The list is copied so the appended $count stays out of the shared stage list and
            // later calls still run the original pipeline.
            List<AggregationOperation> countAggregationOperations = new ArrayList<>(aggregationOperations);
            countAggregationOperations.add(Aggregation.count().as(numStr));
            Aggregation aggregation = getAggregation(countAggregationOperations);
            List<Map> countList = mongoTemplate.aggregate(aggregation, t, Map.class).getMappedResults();
            // $count emits no document when nothing reaches it, so an empty result means 0. The
            // value is parsed through toString so any numeric type the map holds converts.
            return !CollectionUtils.isEmpty(countList) ? Long.parseLong(countList.get(0).get(numStr).toString()) : 0;
        }

        public Page<E> page(int page, int size) {
            List<AggregationOperation> countAggregationOperations = new ArrayList<>();
            countAggregationOperations.addAll(aggregationOperations);
            countAggregationOperations.add(Aggregation.count().as(numStr));
            Aggregation countAggregation = getAggregation(countAggregationOperations);
            // The total runs as its own pipeline on a copy, before the paged one.
            List<Map> countList = mongoTemplate.aggregate(countAggregation, t, Map.class).getMappedResults();
            long count = !CollectionUtils.isEmpty(countList) ? Long.parseLong(countList.get(0).get(numStr).toString()) : 0;
            // Zero-based: page 3 with size 20 skips 60 results and keeps the next 20. Skip and
            // limit follow all earlier stages, so they page the grouped and sorted output.
            SkipOperation skip = Aggregation.skip(page * size);
            LimitOperation limit = Aggregation.limit(size);
            List<AggregationOperation> pageAggregationOperations = new ArrayList<>(aggregationOperations);
            pageAggregationOperations.add(skip);
            pageAggregationOperations.add(limit);
            Aggregation aggregation = getAggregation(pageAggregationOperations);
            List<E> list = mongoTemplate.aggregate(aggregation, t, t).getMappedResults();
            return PageableExecutionUtils.getPage(list, PageRequest.of(page, size), () -> count);
        }
    }
}

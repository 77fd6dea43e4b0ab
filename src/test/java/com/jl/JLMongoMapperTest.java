/*
 * Tests the UserMapper proxy end to end against an in-memory Mongo server bound once before all
 * tests. A plain annotation context supplies a MongoClient on that port, a MongoTemplate on
 * database test and the mapper factory bean. The tests cover inserts, upserts, partial updates,
 * removals, find-and-modify reads, paging, and the aggregate builder with grouping, counting and
 * repeated reads. State is shared statically, so each test relies on seed resetting the collection
 * to the same three users first.
 */
package com.jl;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

class JLMongoMapperTest {

    private static MongoServer server;

    /**
     * Read by Config.mongoClient, so it must be set before the context is created.
     */
    private static InetSocketAddress address;

    private static AnnotationConfigApplicationContext context;

    private static UserMapper mapper;

    /**
     * Registered with the context directly, so only these three beans exist and no Boot
     * autoconfiguration runs.
     */
    static class Config {

        @Bean
        MongoClient mongoClient() {
            return MongoClients.create("mongodb://127.0.0.1:" + address.getPort());
        }

        @Bean
        MongoTemplate mongoTemplate(MongoClient mongoClient) {
            return new MongoTemplate(mongoClient, "test");
        }

        @Bean
        JLMongoMapperImpl<User> userMapper() {
            return new JLMongoMapperImpl<>(UserMapper.class);
        }
    }

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        address = server.bind();
        // Order matters: address must be bound first because creating the context builds the
        // MongoClient from it.
        context = new AnnotationConfigApplicationContext(Config.class);
        mapper = context.getBean(UserMapper.class);
    }

    @AfterAll
    static void stop() {
        // Closing the context first releases the client before the server it talks to goes away.
        context.close();
        server.shutdown();
    }

    @BeforeEach
    void seed() {
        // An empty Query matches every document, clearing what earlier tests left; the seed is ann
        // 30 Oslo, bob 20 Rome, cid 40 Oslo.
        mapper.remove(new Query());
        mapper.save(List.of(new User(null, "ann", 30, "Oslo"), new User(null, "bob", 20, "Rome"),
                new User(null, "cid", 40, "Oslo")));
    }

    private static Query named(String name) {
        return query(where("name").is(name));
    }

    private static List<String> names(List<User> users) {
        return users.stream().map(User::getName).collect(Collectors.toList());
    }

    @Test
    void mapperBeanUsesTheContextsMongoTemplate() {
        // Same instance shows the mapper picks its template from the context rather than building
        // its own.
        assertSame(context.getBean(MongoTemplate.class), mapper.mongoTemplate());
    }

    @Test
    void saveInsertsFillsIdsAndCounts() {
        User dan = mapper.save(new User(null, "dan", 50, "Rome"));
        List<User> more = mapper.save(List.of(new User(null, "eve", 60, "Oslo")));
        assertNotNull(dan.getId());
        assertNotNull(more.get(0).getId());
        // Three seeded plus dan and eve gives 5; Oslo holds ann, cid and eve, so 3.
        assertEquals(5, mapper.count(new Query()));
        assertEquals(3, mapper.count(query(where("city").is("Oslo"))));
    }

    @Test
    void saveOfAnExistingIdThrowsUnwrapped() {
        // The fetched user already has an id, so saving inserts a duplicate and the proxy must
        // surface DuplicateKeyException rather than InvocationTargetException.
        assertThrows(DuplicateKeyException.class, () -> mapper.save(mapper.getOne(named("ann"))));
    }

    @Test
    void saveOrUpdateInsertsOrReplacesById() {
        String id = mapper.getOne(named("ann")).getId();
        // Replacing the whole document by id drops the city, so it reads back null; the count of 4
        // is three seeded plus gus.
        mapper.saveOrUpdate(new User(id, "ann", 31, null));
        mapper.saveOrUpdate(List.of(new User(null, "gus", 5, "Oslo")));
        User ann = mapper.getById(id);
        assertEquals(31, ann.getAge());
        assertNull(ann.getCity());
        assertEquals(4, mapper.count(new Query()));
    }

    @Test
    void updateSetsOnlyFilledFieldsAndInsertsWhenNoneMatches() {
        // Null name and empty city are left alone, so only age changes and Oslo stays; 1 is the
        // matched count, while the zed query matches nothing, returns 0 and inserts.
        assertEquals(1, mapper.update(named("ann"), new User(null, null, 31, "")));
        User ann = mapper.getOne(named("ann"));
        assertEquals(31, ann.getAge());
        assertEquals("Oslo", ann.getCity());
        assertEquals(0, mapper.update(named("zed"), new User(null, null, 9, "Bern")));
        assertEquals("Bern", mapper.getOne(named("zed")).getCity());
    }

    @Test
    void removeGivesTheDeletedCount() {
        // Removing by entity deletes ann, leaving two for the empty query.
        assertEquals(1, mapper.remove(mapper.getOne(named("ann"))));
        assertEquals(2, mapper.remove(new Query()));
    }

    @Test
    void getAndUpdateAndGetAndRemoveReturnTheDocumentAsItWas() {
        // The returned user still shows age 30 from before the update while the stored one has 31.
        assertEquals(30, mapper.getAndUpdate(named("ann"), new User(null, null, 31, null)).getAge());
        assertEquals(31, mapper.getOne(named("ann")).getAge());
        assertEquals("bob", mapper.getAndRemove(named("bob")).getName());
        assertNull(mapper.getOne(named("bob")));
    }

    @Test
    void readsByIdOneAndList() {
        String id = mapper.getOne(named("ann")).getId();
        assertEquals("ann", mapper.getById(id).getName());
        assertEquals(List.of("ann", "cid"), names(mapper.list(query(where("city").is("Oslo")))));
    }

    @Test
    void pageGivesItsDocumentsAndTheTotal() {
        // Sorted by age the order is bob 20, ann 30, cid 40; page 1 of size 2 keeps only cid and
        // the total ignores paging.
        Page<User> page = mapper.page(new Query().with(Sort.by("age")), 1, 2);
        assertEquals(List.of("cid"), names(page.getContent()));
        assertEquals(3, page.getTotalElements());
        page = mapper.page(new Query(), PageRequest.of(0, 2, Sort.by("age")));
        assertEquals(List.of("bob", "ann"), names(page.getContent()));
        assertEquals(3, page.getTotalElements());
    }

    @Test
    void aggregateMatchesAndSorts() {
        Criteria oslo = where("city").is("Oslo");
        // Oslo matches ann 30 and cid 40, so descending age gives cid then ann.
        assertEquals(List.of("cid", "ann"), names(mapper.aggregate(oslo).desc(User::getAge).select().list()));
        assertEquals("ann", mapper.aggregate(oslo).asc(User::getAge).select().getOne().getName());
        // No Bern user exists, so getOne gives null rather than throwing.
        assertNull(mapper.aggregate(where("city").is("Bern")).select().getOne());
    }

    @Test
    void groupGivesOneDocumentPerGroupWithItsSize() {
        List<User> cities = mapper.aggregate(new Criteria()).group(User::getCity).asc(User::getCity).select().list();
        assertEquals(List.of("Oslo", "Rome"), cities.stream().map(User::getCity).collect(Collectors.toList()));
        List<User> counted = mapper.aggregate(new Criteria()).group(User::getCity, User::getAge).asc(User::getCity).select().list();
        // Ascending city puts Oslo first; each group's age holds its size, Oslo 2 from ann and
        // cid, Rome 1 from bob.
        assertEquals(List.of(2, 1), counted.stream().map(User::getAge).collect(Collectors.toList()));
    }

    @Test
    void aggregateCountsAndPages() {
        assertEquals(2, mapper.aggregate(where("city").is("Oslo")).select().count());
        Page<User> page = mapper.aggregate(new Criteria()).asc(User::getAge).select().page(1, 2);
        assertEquals(List.of("cid"), names(page.getContent()));
        assertEquals(3, page.getTotalElements());
    }

    @Test
    void aggregateOpsCanBeReadAgainAfterCountAndPage() {
        // The same ops object is read again after count and page to show neither alters the
        // pipeline for later reads.
        JLMongoMapperImpl.AggregateOps<User> ops = mapper.aggregate(new Criteria()).asc(User::getAge).select();
        assertEquals(3, ops.count());
        assertEquals(List.of("bob", "ann", "cid"), names(ops.list()));
        assertEquals(List.of("bob", "ann"), names(ops.page(0, 2).getContent()));
        assertEquals(List.of("cid"), names(ops.page(1, 2).getContent()));
        assertEquals(3, ops.count());
        assertEquals(3, ops.list().size());
    }
}

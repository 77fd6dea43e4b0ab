/*
 * Runs a Spring Boot application against an in-memory Mongo server and saves three users through
 * the UserMapper bean. It then prints the full list, a first page of two and a per-city grouping.
 * The server is bound before the context starts so its port can go into the Mongo URI. It is shut
 * down in finally, after try-with-resources has closed the context.
 */
package com.jl;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.Page;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Example back end: mongo-java-server, in memory on a free port of 127.0.0.1, stands in for MongoDB.
 */
@SpringBootApplication
public class JLMapperExample {

    /**
     * Registered as a factory bean, so the context exposes the UserMapper proxy that main fetches
     * by interface type.
     */
    @Bean
    JLMongoMapperImpl<User> userMapper() {
        return new JLMongoMapperImpl<>(UserMapper.class);
    }

    public static void main(String[] args) {
        MongoServer server = new MongoServer(new MemoryBackend());
        // bind picks a free port, read here to build the URI passed as a command-line property.
        int port = server.bind().getPort();
        try (ConfigurableApplicationContext context = SpringApplication.run(JLMapperExample.class,
                "--spring.data.mongodb.uri=mongodb://127.0.0.1:" + port + "/example", "--logging.level.root=warn")) {
            UserMapper userMapper = context.getBean(UserMapper.class);
            userMapper.save(List.of(new User(null, "ann", 30, "Oslo"), new User(null, "bob", 20, "Rome"),
                    new User(null, "cid", 40, "Oslo")));
            for (User user : userMapper.list(new Query()))
                System.out.println("list: " + user.getName() + ", " + user.getAge() + ", " + user.getCity());
            // Page 0 of size 2 holds two of the three users while the total still counts all
            // three.
            Page<User> page = userMapper.page(new Query(), 0, 2);
            System.out.println("page 0 of size 2: " + page.getContent().size() + " users, total " + page.getTotalElements());
            // Naming age as the second grouped property puts each city's group size into age, so
            // Oslo shows 2 and Rome 1.
            for (User user : userMapper.aggregate(new Criteria()).group(User::getCity, User::getAge).select().list())
                System.out.println("group: " + user.getCity() + " has " + user.getAge() + " users");
        } finally {
            server.shutdown();
        }
    }
}

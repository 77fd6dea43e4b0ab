/*
 * Test entity with a Mongo id and three nullable properties; the boxed Integer age lets null mean
 * unset, as partial updates need.
 */
package com.jl;

import org.springframework.data.annotation.Id;

public class User {

    /**
     * Maps to Mongo's _id; null before saving and filled in on insert.
     */
    @Id
    private String id;

    private String name;

    private Integer age;

    private String city;

    public User() {
    }

    public User(String id, String name, Integer age, String city) {
        this.id = id;
        this.name = name;
        this.age = age;
        this.city = city;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getAge() {
        return age;
    }

    public String getCity() {
        return city;
    }
}

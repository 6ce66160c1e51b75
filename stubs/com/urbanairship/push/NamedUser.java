package com.urbanairship.push;

/** Stand-in for Urban Airship's {@code NamedUser}: keeps the id push is targeted at. */
public class NamedUser {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

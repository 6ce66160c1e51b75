package app.search.model;

import java.io.Serializable;

/**
 * A name with its value, e.g. a message recipient's name and phone number.
 */
public class SearchTermPair implements Serializable {
    public String name;
    public String value;
}

/*
 * Pairs one Customer value with a list of tag names, both set only in the constructor and returned
 * by reference.
 */
package app.customers.model;

import java.util.List;

public class TagGroup
  {
    private Customer type;
    private List<String> tags;

    public TagGroup( Customer type, List<String> tags )
      {
        this.type = type;
        this.tags = tags;
      }

    public Customer getType()
      {
        return type;
      }

    public List<String> getTags()
      {
        return tags;
      }
  }

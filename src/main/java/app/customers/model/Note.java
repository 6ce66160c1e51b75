/*
 * Serializable value object holding one note's label text, readable through getLabel.
 */
package app.customers.model;

import java.io.Serializable;

public class Note implements Serializable
  {
    private String label;

    public Note( String label, int id )
      {
        this.label = label;
      }

    public String getLabel()
      {
        return label;
      }
  }

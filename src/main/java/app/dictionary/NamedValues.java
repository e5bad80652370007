/*
 * Pairs a name with an array of string values, stored as given.
 */
package app.dictionary;

public class NamedValues {
  public String name;
  public String[] values;

  public NamedValues (String name, String[] values) {
    this.name = name;
    this.values = values;
  }
}

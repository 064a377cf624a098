package com.cytelix.util;

/** A name-value pair (as might be found in an html or xml file)
 */
public class AttrPair {

  private String name;
  private String value;

  public String getName() {
    return this.name;
  }

  public String getValue() {
    return this.value;
  }

  public AttrPair(String attrName, String attrValue) {
    this.name = attrName;
    this.value = attrValue;
  }

  public String toString() {
    return this.name + "=\"" + this.value + "\"";
  }
}

package com.cytelix.util;

import com.cytelix.xmlserver.SaveHandler;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/** Generates INSERT, UPDATE and DELETE statements for one table from the
    field values collected for a record. Every value stands in the statement
    as '?' and is bound by bindValues().
 */
public class SQLGenerator {

  private String tblName = null;
  private String pkField = null;
  private int state = SaveHandler.MODIFY_RECORD;
  private Vector names = new Vector();
  private Vector values = new Vector();

  public void setTable(String tblName) {
    this.tblName = tblName;
  }

  public String getTableName() {
    return tblName;
  }

  public void setPKField(String pkField) {
    this.pkField = pkField;
  }

  public String getPKField() {
    return pkField;
  }

  /** Sets the operation, one of SaveHandler's MODIFY_RECORD, INSERT_RECORD, DELETE_RECORD. */
  public void setState(int state) {
    this.state = state;
  }

  public int getState() {
    return state;
  }

  /** Sets the value of a field; a field set again keeps its place. */
  public void setField(String name, String value) {
    int i = names.indexOf(name);
    if (i < 0) {
      names.add(name);
      values.add(value);
    } else
      values.set(i, value);
  }

  /** Returns the value of a field, or null if it is not set. */
  public String getFieldValue(String name) {
    int i = names.indexOf(name);
    return (i < 0) ? null : (String) values.elementAt(i);
  }

  /** Forgets the field values; table, primary key and state stay. */
  public void clear() {
    names.clear();
    values.clear();
  }

  /** "INSERT INTO table (f1,f2) VALUES (?,?)" */
  public String insertStatement() {
    StringBuffer flds = new StringBuffer();
    StringBuffer marks = new StringBuffer();
    for (int i = 0; i < names.size(); i++) {
      if (i > 0) {
        flds.append(',');
        marks.append(',');
      }
      flds.append(names.elementAt(i));
      marks.append('?');
    }
    return "INSERT INTO " + tblName + " (" + flds + ") VALUES (" + marks + ")";
  }

  /** "UPDATE table SET f1=?,f2=?", to be followed by a WHERE clause. */
  public String updateStatement() {
    StringBuffer ret = new StringBuffer("UPDATE ").append(tblName).append(" SET ");
    for (int i = 0; i < names.size(); i++) {
      if (i > 0)
        ret.append(',');
      ret.append(names.elementAt(i)).append("=?");
    }
    return ret.toString();
  }

  /** "DELETE FROM table", to be followed by a WHERE clause. */
  public String deleteStatement() {
    return "DELETE FROM " + tblName;
  }

  /** Binds the field values of an insert or update statement in order.
      Returns the index of the next parameter.
   */
  public int bindValues(PreparedStatement stmt) throws SQLException {
    int i;
    for (i = 0; i < values.size(); i++)
      stmt.setString(i + 1, (String) values.elementAt(i));
    return i + 1;
  }
}

<?xml version="1.0"?>
<!-- The customers as a form: each input is named by its field's XPath attribute -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/XmlData">
    <html>
      <head><title>Customers</title></head>
      <body>
        <h1>Customers</h1>
        <form method="post" action="">
          <input type="hidden" name="xml-query-string" value="{xml-query-string}"/>
          <xsl:apply-templates select="RowSet/Row"/>
          <select name="dom-update-mode">
            <option value="">Save</option>
            <option value="A">Insert</option>
            <option value="D">Delete</option>
          </select>
          <input type="submit" value="OK"/>
        </form>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="Row">
    <table>
      <xsl:for-each select="*[name() != 'SubSet']/*">
        <tr>
          <td><xsl:value-of select="name()"/></td>
          <td><input type="text" name="{@XPath}" value="{.}"/></td>
        </tr>
      </xsl:for-each>
    </table>
    <ul>
      <xsl:for-each select="SubSet/Row/ORDERS">
        <li><xsl:value-of select="ITEM"/> (<xsl:value-of select="QUANTITY"/>)</li>
      </xsl:for-each>
    </ul>
  </xsl:template>
</xsl:stylesheet>

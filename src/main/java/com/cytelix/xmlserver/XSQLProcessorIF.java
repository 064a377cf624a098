package com.cytelix.xmlserver;

import java.io.InputStream;
import java.io.PrintWriter;

/**
 * Processor that fetches a data source as XML and saves XML into the database.
 */
public interface XSQLProcessorIF
{
    public void setXSLT(String xslTempl);
    public void setEncoding(String encoding);
    public DOMDocumentIF xmlQuery(DataSourceIF dataSrc) throws XSQLException;
    public void xmlQuery(DataSourceIF dataSrc, PrintWriter writer) throws XSQLException;
    public void setSaveHandler(SaveHandler saveHandler);
    public void xmlSave(InputStream input, AppUserIF user) throws XSQLException;
    public void xmlSave(DOMDocumentIF dom, AppUserIF user) throws XSQLException;
}

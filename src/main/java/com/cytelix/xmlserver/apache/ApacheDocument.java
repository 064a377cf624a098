package com.cytelix.xmlserver.apache;

import com.cytelix.xmlserver.DOMDocumentIF;
import com.cytelix.xmlserver.DOMDocumentProxy;
import com.cytelix.xmlserver.GeneralException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.transform.TransformerException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Apache implmentation of DOMDocumentIF */
public class ApacheDocument extends DOMDocumentProxy implements DOMDocumentIF
{
    private OutputFormat format = new OutputFormat();

    /** package private constructor */
    ApacheDocument( Document source )
    {
        super(source!=null?source:new org.apache.xerces.dom.DocumentImpl());
        format.setIndenting( false );
    }

    public ApacheDocument()
    {
        this( null );
    }

    public void setEncoding( String encoding )
    {
        format.setEncoding( encoding );
    }

    public void setVersion( String version )
    {
        format.setVersion( version );
    }

    public void print( PrintWriter writer )
        throws IOException
    {
        XMLSerializer serializer = new XMLSerializer( writer, format );
        serializer.serialize( doc );
    }

    public NodeList selectNodes( String pattern )
    {
        try {
            // Does a somewhat unorthodox xpath approach (it's the only way it seems possible based on the api)
            Element root = getDocumentElement();
            if( root == null ) {
                return null;
            }
            
            // evaluate with root being the current node, converted to a nodelist
            return XPathAPI.eval( root, pattern ).nodelist();
        } catch( TransformerException tre ) {
            throw new GeneralException( tre, tre.getMessage() );
        }
    }
}

package com.cytelix.xmlserver.apache;

import com.cytelix.util.Profiler;
import com.cytelix.xmlserver.CacheIF;
import com.cytelix.xmlserver.DOMDocumentIF;
import com.cytelix.xmlserver.DOMDocumentProxy;
import com.cytelix.xmlserver.Logger;
import com.cytelix.xmlserver.XDBApplication;
import com.cytelix.xmlserver.XMLFactoryIF;
import com.cytelix.xmlserver.XSQLException;

import java.io.InputStream;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.Document;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/** Apache implmentation of XMLFactoryIF */
public class ApacheXMLFactory implements XMLFactoryIF
{
    public ApacheXMLFactory()
    {
    }

    public DOMDocumentIF createDocument()
    {
        return new ApacheDocument();
    }

    public Parser createSAXParser()
    {
        return new SAXParser();
    }

    public Parser createSAXParser( int validationMode )
    {
        SAXParser saxParser = new SAXParser();

        // Set validation with DTD
        try {
            switch (validationMode) {
                case 1:
                    saxParser.setFeature( "http://xml.org/sax/features/validation", true );
                    saxParser.setFeature( "http://apache.org/xml/features/validation/dynamic", false );
                    break;
                case 2:
                    saxParser.setFeature( "http://xml.org/sax/features/validation", false );
                    saxParser.setFeature( "http://apache.org/xml/features/validation/dynamic", true );
                    break;
            } 
        } catch (SAXException e) {
            Logger.log( "Error setting feature: ", e );
        }

        return saxParser;
    }

    public DOMDocumentIF parseDOM( String xmlURI )
        throws XSQLException
    {
        // parse the XML
        DOMParser parser = new DOMParser();
        try {
            parser.parse( xmlURI );
            return new ApacheDocument( parser.getDocument() );
        } catch( Exception e ) {
            String msg = XDBApplication.getMsg( "10" ) + xmlURI;
            throw new XSQLException( e, msg );
        }
    }

    public void xsltTransform( String xsltURL, Document xml, String encoding, HttpServletRequest req, HttpServletResponse res )
        throws XSQLException
    {
        // unwrap - if passed DOMDocumentProxy in
        if( xml instanceof DOMDocumentProxy )
        {
            xml = (Document)((DOMDocumentProxy)xml).getSource();
        }

        try {

            CacheIF cache = XDBApplication.getCache();

            Templates templates = null;
            Profiler profiler = null;

            String fullURL = XDBApplication.translateURL(req, xsltURL);

            // modification time of XSL
            long lastModif = XDBApplication.lastModified(xsltURL);

            if( Logger.enable( 5 ) )
            {
                // start time measurement
                profiler = new Profiler( "XSL transformation using " + fullURL );
                Logger.log( "Using cache " + cache );
            }

            // try to get the compiled stylesheet first
            templates = (Templates) cache.get( fullURL, lastModif );

            // get templates - otherwise compile and put them to cache
            if( templates == null )
            {
                if( Logger.enable( 5 ) )
                    Logger.log( "Compiling stylesheet " + fullURL );

                TransformerFactory tFactory = TransformerFactory.newInstance();

                // StreamSource needs both InputStream and SystemID to resolve Includes and Imports
                URL xslUrl = new URL(fullURL);
                String systemID = fullURL.substring(0, fullURL.lastIndexOf("/") + 1);
                try (InputStream xslStream = xslUrl.openStream()) {
                    Source src = new StreamSource(xslStream, systemID);

                    // compile the stylesheet
                    templates = tFactory.newTemplates(src);
                }

                // put it to cache ....
                cache.put(fullURL, templates, lastModif);

            } else {
                if( Logger.enable( 5 ) )
                    Logger.log( "Fetching stylesheet (transformer) " + fullURL + " from cache" );
            }

            // a transformer is not thread-safe, so each request gets its own from the templates
            Transformer transformer = templates.newTransformer();
            // clear all parameters and re-set only req and res to reduce overhead
            transformer.clearParameters();
            transformer.setParameter( "req", req );
            transformer.setParameter( "res", res );

            // create the transformation and write result to PrintWriter
            // (always use PrintWriter to support various character encoding)
            transformer.transform( new DOMSource( xml ), new StreamResult( res.getWriter() ));

            if( Logger.enable( 5 ) )
            {
                // finish time measurement
                profiler.measure();
            }
        } catch( Exception e ) {
            String msg = XDBApplication.getMsg( "3" );
            throw new XSQLException( e, msg );
        }
    }
}

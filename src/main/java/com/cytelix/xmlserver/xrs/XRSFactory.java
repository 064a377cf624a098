package com.cytelix.xmlserver.xrs;

import com.cytelix.xmlserver.FormHandlerIF;
import com.cytelix.xmlserver.ProcessorFactoryIF;
import com.cytelix.xmlserver.XSQLProcessorIF;

/**
 * Default processor factory: a new xrs processor and form handler for each call.
 */
public class XRSFactory implements ProcessorFactoryIF {

    public XSQLProcessorIF getProcessor(String processorName) {
        return new XRSProcessor();
    }

    public FormHandlerIF getFormHandler(String processorName) {
        return new XRSForm();
    }
}

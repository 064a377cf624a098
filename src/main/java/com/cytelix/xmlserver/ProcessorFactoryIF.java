package com.cytelix.xmlserver;

/**
 * Module that hands out processors and form handlers by name.
 */
public interface ProcessorFactoryIF
{
    public XSQLProcessorIF getProcessor(String processorName);
    public FormHandlerIF getFormHandler(String processorName);
}

package com.cytelix.xmlserver.xrs;

import com.cytelix.util.SQLGenerator;
import com.cytelix.util.Util;
import com.cytelix.xmlserver.Logger;
import com.cytelix.xmlserver.SaveAdapterAC;
import com.cytelix.xmlserver.SaveHandler;
import com.cytelix.xmlserver.XSQLException;
import com.cytelix.xmlserver.XSQLProcessorAC;

import java.util.Hashtable;
import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

public final class XRSHandler extends SaveAdapterAC implements XRSTags {

    private static final int root_level      = 0;
    private static final int xmldata_level   = 1;
    private static final int rowset_level    = 2;
    private static final int row_level       = 3;
    private static final int table_level     = 4;
    private static final int field_level     = 5;

    /**
        <pre>
        Название таблицы, с которой сейчас работает обработчик.
        </pre>
    **/
    private String               curTblName;

    /**
        <pre>
        Название поля, с которым работает обработчик.
        </pre>
    **/
    private String               curFldName;

    /**
        <pre>
        Генерирует запросы для одной таблицы.
        </pre>
    **/
    private SQLGenerator         gen;

    /**
        <pre>
        Соответствие между названиями таблиц и их обработчиками.
        </pre>
    **/
    private Hashtable            tables;

    /**
        <pre>
        Уровень погружения в XML файл.
        </pre>
    **/
    private int                  level;

    /**
        <pre>
        Уровень погружения в наборы записей.
        </pre>
    **/
    private int                  nest_level;

    /**
        <pre>
        Флаг для случая, когда встречаем таблицу без набора записей.
        </pre>
    **/
    private boolean              rowOmitted;

    /**
        <pre>
        Текущее состояние генератора запросов (для изменений - вставки, удаления).
        </pre>
    **/
    private int                  generator_state;

    /**
        <pre>
        Контекст, в котором произошла последняя смена состояния генератора.
        </pre>
    **/
    private String               stateCtx;

    /**
        <pre>
        Текущий контекст для SQL-запросов.
        </pre>
    **/
    private String               ctx;

    /**
        <pre>
        История контекстов.
        </pre>
    **/
    private Stack                ctxHistory    = new Stack();

    private StringBuffer fieldData = new StringBuffer();

    /**
        <pre>
        Сохраняет текущий контекст в истории и добавляет к нему новый уровень.
        Выставляет состояние генератора по атрибутам deleted/inserted.
        </pre>
    **/
    private void setContext(String new_ctx, AttributeList attrs) {
        ctxHistory.push(ctx);

        if (new_ctx == null || new_ctx.length() == 0)
            new_ctx = Integer.toString(nest_level);

        ctx = ctx + "/" + new_ctx;

        String delStr = attrs.getValue("deleted");

        if (delStr != null && delStr.length() > 0) {
            generator_state = SaveHandler.DELETE_RECORD;
            stateCtx        = ctx;
        }
        else {
            String insStr = attrs.getValue("inserted");
            if (insStr != null && insStr.length() > 0) {
                generator_state = SaveHandler.INSERT_RECORD;
                stateCtx        = ctx;
            }
        }
    }

    /**
        <pre>
            Восстанавливает предыдущий контекст и сбрасывает состояние генератора,
            если оно было выставлено в текущем контексте.
        </pre>
    **/
    private void resetContext() {
    
        if ((generator_state == SaveHandler.DELETE_RECORD ||
            generator_state == SaveHandler.INSERT_RECORD) &&
            ctx.equals(stateCtx))

            generator_state = SaveHandler.MODIFY_RECORD;

        ctx = (String)ctxHistory.pop();
   }

    public XRSHandler(SaveHandler saveHandler) {
        super(saveHandler);

    }

    /**
        <pre>
        Создает таблицу генераторов запросов.
        Создает контекст.
        </pre>
    **/
    @Override
    public void startDocument()
    throws SAXException {

        tables        = new Hashtable();
        level         = root_level;
        nest_level    = 0;

        saverInitialize();

        ctx = "";
        ctxHistory.clear();
        generator_state = SaveHandler.MODIFY_RECORD;
        stateCtx = "";

        rowOmitted = false;

    }

    /**
        <pre>
        Завершает работу сохранителя.
        </pre>
    **/
    @Override
    public void endDocument()
    throws SAXException {

      saverCleanup();

    }

    /**
        <pre>
        Переходит на следующий уровень разбора и настраивает генератор для таблицы.
        </pre>
    **/
    @Override
    public void startElement(String name, AttributeList attributes)
    throws SAXException {

        if (level == table_level) {
            level = field_level;
            curFldName = name;
            fieldData.setLength(0);
        }
        else if (level == row_level) {
            if (name.equals(SUBSET_TAG)) {
                nest_level++;
                setContext(attributes.getValue(NAME_ATTR), attributes);
                level = rowset_level;
            }
            else {
                level = table_level;
                curTblName = name;
                saverSetContext(attributes.getValue("id"));
                setContext(curTblName, attributes);

                gen = (SQLGenerator)tables.get(curTblName);

                if (gen == null) {                    
                    gen = new SQLGenerator();
                    tables.put(curTblName, gen);
                }

                String pkField = attributes.getValue(PKFIELD_ATTR); 

                if (!Util.nullString(pkField)) {
                    gen.setPKField(pkField);
                }

                gen.setTable(curTblName);

                gen.setState(generator_state);

            }
        }
        else if (level == rowset_level) {
            level = row_level;

            if (name.equals(ROW_TAG))
                setContext(ROW_TAG, attributes);
            else {
                rowOmitted = true;
                startElement(name, attributes);
            }

        }
        else if (level == xmldata_level && name.equals(ROWSET_TAG)) {
            level = rowset_level;
            setContext(attributes.getValue(NAME_ATTR), attributes);
        }
        else if (level == root_level && name.equals(XMLDATA_TAG)) {
            level = xmldata_level;
        }
        else {
            saxError(name, true);
        }

    }

    /**
        <pre>
        Передает готовые запросы сохранителю и фиксирует изменения на уровнях записи,
        набора записей и документа.
        </pre>
    **/
    @Override
    public void endElement(String name)
    throws SAXException {

        if (level == field_level) {
            this.gen.setField(curFldName, fieldData.toString());
            level = table_level;
        }
        else if (level == table_level) {
            level = row_level;

            SQLGenerator gen =(SQLGenerator)tables.get(curTblName);

            if (Logger.enable(5)) {
                Logger.log("Calling sqlReady() with context " + ctx);
            }

            boolean stop = !saverSQLReady(gen, ctx);                

            resetContext();

            if (stop) {
                saverCleanup();
                XSQLException se = saver.getXSQLException();
                if (se != null)
                    throw new SAXException(se);
                else
                    throw new SAXException(new XSQLException());
            }

            gen.clear();

            if (rowOmitted) endElement(name);
        }
        else if (level == row_level && (name.equals(ROW_TAG) || rowOmitted)) {

            if (nest_level == 0) saverCommit(SaveHandler.ROW_COMMIT);

            level = rowset_level;

            if (!rowOmitted)
                resetContext();
            else {
                rowOmitted = false;
            }

        }
        else if (level == rowset_level && name.equals(ROWSET_TAG)) {
            saverCommit(SaveHandler.ROWSET_COMMIT);

            resetContext();
            level = xmldata_level;
        }
        else if (level == rowset_level && name.equals(SUBSET_TAG)) {
            resetContext();

            nest_level--;
            level = row_level;
        }
        else if (level == xmldata_level && name.equals(XMLDATA_TAG)) {
            saverCommit(SaveHandler.DOCUMENT_COMMIT);

            level = root_level;
        }
        else {
            saxError(name, false);
        }

    }

    /**
        <pre>
        Накапливает значение текущего поля, не более 1048576 символов.
        </pre>
    **/
    @Override
    public void characters(char[] ch, int start, int length)
    throws SAXException {

        if (level == field_level) {

            if (length > XSQLProcessorAC.MAX_CDATA) {
                Logger.log("CDATA section too long: " + length
                           + " . Maximum allowed is " + XSQLProcessorAC.MAX_CDATA, null);
                length = XSQLProcessorAC.MAX_CDATA;
            }

            if (fieldData.length() + length > XSQLProcessorAC.MAX_CDATA) {
                Logger.log("CDATA section too long: " + (fieldData.length() + length)
                           + " . Maximum allowed is " + XSQLProcessorAC.MAX_CDATA, null);
                // the part that still fits is kept, so the value is cut at the limit
                fieldData.append(ch, start, XSQLProcessorAC.MAX_CDATA - fieldData.length());
            }
            else {
                fieldData.append(ch, start, length);
            }                

        }
    }

 
}

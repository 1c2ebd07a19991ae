/*
 * Exports all work calendars to XML and imports them back. serializeToXML builds a DOM whose
 * WorkCalendarSyncronization root holds one node per calendar. The two syncronizeWith methods read
 * such a document: a file is first parsed into a DOM, then each WorkCalendar child goes to
 * WorkCalendar.synchonize. One DocumentBuilder, set up in the constructor, serves both directions,
 * and every failure surfaces as a DoceException.
 */
package org.rentario.client;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.rentario.DoceException;
import org.rentario.dir.WorkCalendar;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Класс для синхронизации производственных календарей на основе XML файлов
 */
public class CalendarSynchronizer  {

    private DocumentBuilderFactory df=null;
    /**
     * Set once by the constructor; serializeToXML creates documents with it and
     * syncronizeWith(File) parses with it.
     */
    private DocumentBuilder docBuilder=null;
    /**
     * Конструктор
     * @throws DoceException
     */
    public CalendarSynchronizer() throws DoceException {
        try {
            df = DocumentBuilderFactory.newInstance();
            df.setNamespaceAware(true);
            // внешние сущности и DTD при разборе не загружаются
            df.setFeature("http://xml.org/sax/features/external-general-entities", false);
            df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            df.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            df.setExpandEntityReferences(false);
            docBuilder = df.newDocumentBuilder();
        } catch (Exception e) {
            // An unsupported feature makes setFeature throw, which aborts construction, so an
            // instance never exists without a builder.
            throw new DoceException("",e);
        }
    }

    /**
     * Сериализация календарей в поток вывода в XML
     * @param out
     * @throws DoceException
     */
    public void serializeToXML(OutputStream out) throws DoceException {
        try {
            Calendar calendar=Calendar.getInstance();
            // Calendar months start at 0, so month 11 is December. The cutoff passed to toNode is
            // therefore December 31 of the previous year, with the current time of day.
            calendar.set(calendar.get(Calendar.YEAR)-1,11,31);
            Document dom=docBuilder.newDocument();
            Element root=dom.createElement("WorkCalendarSyncronization");
            dom.appendChild(root);
            for (WorkCalendar wc : WorkCalendar.listAll()) root.appendChild(wc.toNode(dom,calendar.getTime()));
            TransformerFactory tf = TransformerFactory.newInstance();
            tf.newTransformer().transform(new DOMSource(dom), new StreamResult(out));
        } catch (Exception e) {throw new DoceException("",e); }
    }

    /**
     * Синхронизация производственных календарей на основе XML файла
     * @param file
     * @throws DoceException
     */
    public void syncronizeWith(File file) throws DoceException {
        try {
            syncronizeWith(docBuilder.parse(file));
        } catch (SAXException e) {
            throw new DoceException("Can't synchronize with file",e);
        } catch (IOException e) {
            throw new DoceException("Can't synchronize with file",e);
        }
    }

    /**
     * Синхронизация производственных календарей на основе DOM
     * @param dom
     * @throws DoceException
     */
    public void syncronizeWith(Document dom) throws DoceException {
        try {
            Element root=dom.getDocumentElement();
            // The DoceException thrown here is caught below and rethrown wrapped, with the message
            // Can't synchronize with file.
            if (!"WorkCalendarSyncronization".equals(root.getNodeName()))
                throw new DoceException("Incorrect file");
            NodeList nodes = root.getChildNodes();
            for (int i=0;i<nodes.getLength();i++) {
                // Only direct children are checked, and text nodes and other elements are skipped.
                // A prefixed WorkCalendar element would not match, because getNodeName returns the
                // qualified name.
                if ("WorkCalendar".equals(nodes.item(i).getNodeName()))
                    WorkCalendar.synchonize(nodes.item(i),null);
            }
        }catch (Exception e) {throw new DoceException("Can't synchronize with file",e); }
    }
}

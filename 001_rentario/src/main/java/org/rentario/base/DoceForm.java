/*
 * Holds a form template as a DOM document whose fields are the child nodes of a VivForm root
 * element. Fields are read by index or by walking a cursor with getFirstField and then
 * getNextField. The editing methods work by index, convert DoceFormField objects to elements and
 * set isUpdated. A newly created empty form counts as updated from the start.
 */
package org.rentario.base;

import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.rentario.DoceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DoceForm implements Serializable {
  private static final long serialVersionUID = 836485514612250212L;
  private Document form = null;
  private Node root = null;
  private boolean isUpdated = false;
  public DoceForm(Document doc) {
    form = doc;
    NodeList nl = form.getElementsByTagName("VivForm");
    // root is the first VivForm element anywhere in the document; if there is none it is null and
    // getFirstField returns null.
    root = nl.item(0);
  }

  public DoceForm() throws ParserConfigurationException {
    DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = df.newDocumentBuilder();
    form = docBuilder.newDocument();
    root = form.appendChild(form.createElement("VivForm"));
    isUpdated = true;
  }

  public boolean isUpdated() {
    return isUpdated;
  }


  public Document getDocument() {
    return form;
  }

  public boolean isOrder(){
    boolean ret = false;
    DoceFormField fld = getFirstField();
    while (fld != null) {

      // isOrder is true when any field has type 5; setting fld to null ends the loop at the first
      // such field.
      if (fld.getType() == 5) {
        ret = true;
        fld = null;
      } else {
        fld = getNextField();
      }

    }
    return ret;
  }

  /**
   Позволяет считать поочередно все поля шаблона.
   **/
  private Node cNode = null;
  public DoceFormField getFirstField(){
    if (form == null || root == null) return null;
    cNode = root.getFirstChild();
    if (cNode == null) return null;
    else return new DoceFormField(cNode);
  }
  public DoceFormField getNextField(){
    if (form == null) return null;
    // If getFirstField was never called, getNextField starts from the first field.
    if (cNode == null) return getFirstField();
    cNode = cNode.getNextSibling();
    if (cNode == null) return null;
    else return new DoceFormField(cNode);
  }
  
  public void appendField(DoceFormField field) {
    root.appendChild(field.toElement(form));
    isUpdated = true;
  }

  public DoceFormField createField() {
    Element elt = form.createElement("field");
    elt.setAttribute("name", "fieldName");
    elt.setAttribute("type", Integer.toString(0));
    return new DoceFormField(elt);
  }
  public DoceFormField getField(int index) throws DoceException {
    if (index < 0) throw new DoceException("Неверный индекс поля в форме");
    // Indexes count every child node of root, so whitespace text nodes in a parsed document also
    // take index positions.
    NodeList nl = root.getChildNodes();
    if (index >= nl.getLength()) throw new DoceException("Неверный индекс поля в форме");
    return new DoceFormField(nl.item(index));
  }

  public int getFieldsCount() {
    NodeList nl = root.getChildNodes();
    return nl.getLength();
  }
  public void insertField(int index, DoceFormField field) throws DoceException {
    if (index < 0) throw new DoceException("Неверный индекс поля в форме");
    NodeList nl = root.getChildNodes();
    // An index at or past the end appends the field; e.g. with 3 children, index 7 adds it as the
    // fourth.
    if (index < nl.getLength()) {
      Node node = nl.item(index);
      root.insertBefore(field.toElement(form), node);
    } else {
      root.appendChild(field.toElement(form));
    }
    isUpdated = true;
  }

  public void replaceField(int index, DoceFormField field) throws DoceException {
    if (index < 0) throw new DoceException("Неверный индекс поля в форме");
    NodeList nl = root.getChildNodes();
    if (index >= nl.getLength())  throw new DoceException("Неверный индекс поля в форме");
      root.replaceChild(field.toElement(form), nl.item(index));
    isUpdated = true;
  }

  public void removeField(int index) throws DoceException {
    if (index < 0) throw new DoceException("Неверный индекс поля в форме");
    NodeList nl = root.getChildNodes();
    if (index >= nl.getLength()) throw new DoceException("Неверный индекс поля в форме");
    root.removeChild(nl.item(index));
    isUpdated = true;
  }

  public void readFromNode(Node n) {
    NodeList nl = n.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      // importNode makes a deep copy owned by this document, which is needed before nodes from
      // another document can be appended; the copies go after the existing fields.
      root.appendChild(form.importNode(nl.item(i), true));
    }
    isUpdated = true;
  }
}

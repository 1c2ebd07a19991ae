package org.rentario.base;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One field of a DoceForm: an element &lt;field name="..." type="..."/&gt; with the optional
 * attributes label, partStyle, emptyNotAllowed and allowUserEnter ("true" or "1").
 */
public class DoceFormField {
	private final Element element;

	public DoceFormField(Node node) {
		element = (Element) node;
	}

	public String getName() {
		return element.getAttribute("name");
	}

	/** The type code, 0 when it is absent or not a number. */
	public int getType() {
		try {
			return Integer.parseInt(element.getAttribute("type").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getTypeName() {
		switch (getType()) {
		case 2:
		case 3:
		case 11:
			return "дата";
		case 5:
			return "распорядительная часть";
		case 7:
			return "согласующие";
		case 8:
		case 9:
			return "контакты";
		default:
			return "текст";
		}
	}

	/** The label, or the name when the field has none. */
	public String getLabel() {
		return element.hasAttribute("label") ? element.getAttribute("label") : getName();
	}

	public String getPartStyle() {
		return element.getAttribute("partStyle");
	}

	public boolean isEmptyNotAllowed() {
		return flag("emptyNotAllowed");
	}

	public boolean isAllowUserEnter() {
		return flag("allowUserEnter");
	}

	private boolean flag(String name) {
		String v = element.getAttribute(name);
		return "true".equalsIgnoreCase(v) || "1".equals(v);
	}

	/** A copy of the field owned by the given document. */
	Element toElement(Document doc) {
		return (Element) doc.importNode(element, true);
	}
}

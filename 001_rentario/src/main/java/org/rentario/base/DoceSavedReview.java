/*
 * Holds a saved review request: subject, control and start dates, run type, recipients,
 * controlling employee, importance, confidentiality and a routine id. It converts these to and
 * from a ReviewItem XML element. The Node constructor reads the child elements by name and loads
 * directory entries through Directory.load with the application connection and current user. toXML
 * writes back only the fields that are set, and dates travel as epoch milliseconds.
 */
package org.rentario.base;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DoceSavedReview implements Serializable {
	private static final long serialVersionUID = 1L;
	private String subject = null;
	private Date subjectTo = null;
	/**
	 * Used when the XML has no RunType element.
	 */
	private RunTypes runType = RunTypes.TODO;
	private Vector<DirName> to = null;
	private Employee ctrl = null;
	private Date startAt = null;
	private String importance = null;
	private boolean isConfidential = false; 
	private String routinId = null;
	
	public DoceSavedReview() {
		super();
	}
	
	/**
	 * Child elements with unknown names are ignored, and fields with no element keep their
	 * defaults. Bad numbers or run type names throw unchecked exceptions, while failures in
	 * Directory.load are wrapped in DoceException.
	 */
	public DoceSavedReview(Node root) throws DoceException
	{
		NodeList nl = root.getChildNodes();
		for(int i=0; i<nl.getLength(); i++){
			Node item = nl.item(i);
			if("Subject".equals(item.getNodeName())){
				subject = item.getTextContent();
			}else if("RoutinId".equals(item.getNodeName())){
				routinId = item.getTextContent();
			}else if("RunType".equals(item.getNodeName())){
				runType = RunTypes.valueOf(item.getTextContent());
			}else if("CtrlDate".equals(item.getNodeName())){
				subjectTo = new Date(Long.parseLong(item.getTextContent()));
			}else if("StartDate".equals(item.getNodeName())){
				startAt = new Date(Long.parseLong(item.getTextContent()));
			}else if("Importance".equals(item.getNodeName())){
				importance = item.getTextContent();
			}else if("isConfidential".equals(item.getNodeName())){
				// Only the exact text "yes" counts as true.
				isConfidential = "yes".equals(item.getTextContent());
			}else if("Runners".equals(item.getNodeName())){
				to = new Vector<DirName>();
				NodeList namesList = item.getChildNodes();
				for(int j=0; j<namesList.getLength(); j++){
					try {
						to.add(Directory.load(namesList.item(j), Rentario.getConnection(), Rentario.getCurrentUser()));
					} catch (Exception e) {
						throw new DoceException("", e);
					}
				}
			} 
			else if("Control".equals(item.getNodeName())){
				// Only the first child of Control is read. A result that is not an Employee leaves
				// ctrl null.
				item = item.getFirstChild();
				if(item != null)
					try {
						DirName cnt = Directory.load(item, Rentario.getConnection(), Rentario.getCurrentUser());
						if(cnt instanceof Employee)
							ctrl = (Employee)cnt;
					} catch (Exception e) {
						throw new DoceException("", e);
					}
			}
		}
	}
								
	public Element toXML(Document doc) throws DoceException
	{
		Element item;
		Element root = doc.createElement("ReviewItem");
		if(subject!=null){
			item = doc.createElement("Subject");
			item.setTextContent(subject);
			root.appendChild(item);
		}
		if(routinId!=null){
			item = doc.createElement("RoutinId");
			item.setTextContent(routinId);
			root.appendChild(item);
		}
		if(subjectTo!=null){
			item = doc.createElement("CtrlDate");
			item.setTextContent(Long.toString(subjectTo.getTime()));
			root.appendChild(item);
		}
		if(runType != null && (RunTypes.READ.equals(runType) || RunTypes.REVIEW.equals(runType) || RunTypes.TODO.equals(runType))){
			item = doc.createElement("RunType");
			item.setTextContent(runType.toString());
			root.appendChild(item);
		}
		if(startAt!=null){
			item = doc.createElement("StartDate");
			item.setTextContent(Long.toString(startAt.getTime()));
			root.appendChild(item);
		}
		if(importance!=null){
			item = doc.createElement("Importance");
			item.setTextContent(importance);
			root.appendChild(item);
		}
		item = doc.createElement("isConfidential");
		item.setTextContent(isConfidential ? "yes" : "no");
		root.appendChild(item);
		if(to!=null){
			item = doc.createElement("Runners");
			for(DirName dn: to)
				item.appendChild(dn.toNode(doc));
			root.appendChild(item);
		}
		if(ctrl!=null){
			item = doc.createElement("Control");
			item.appendChild(ctrl.toNode(doc));
			root.appendChild(item);
		}
		return root;
	}
	
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public Date getSubjectTo() {
		return subjectTo;
	}
	public void setSubjectTo(Date subjectTo) {
		this.subjectTo = subjectTo;
	}
	/**
	 * Writes the same field as setStartAt.
	 */
	public void setSubjectFrom(Date subjectFrom) {
		this.startAt = subjectFrom;
	}
	public RunTypes getRunType() {
		return runType;
	}
	public void setRunType(RunTypes runType) {
		this.runType = runType;
	}
	public Vector<DirName> getTo() {
		return to;
	}
	/**
	 * Copies only the DirName elements into a new vector and drops the rest. A null argument
	 * throws NullPointerException in the loop.
	 */
	public<E> void setTo(Vector<E> to) {
		this.to = new Vector<DirName>();
		for(Object obj: to)
			if(obj instanceof DirName)
				this.to.add((DirName)obj);
	}
	public Date getSubjectFrom() {
		return this.startAt;
	}
	public void setStartAt(Date startAt){this.startAt = startAt;}
	/**
	 * Null clears the controller, and a value that is not an Employee leaves the current one
	 * unchanged.
	 */
	public<E> void setCtrlBy(E emp){
		if(emp==null){
			this.ctrl = null;
		}else if(emp instanceof Employee){
			this.ctrl = (Employee)emp;
		}
	}
	public Employee getCtrlBy() {
		return this.ctrl;
	}
	public String getImportance() {
		return importance;
	}
	public void setImportance(String importance) {
		this.importance = importance;
	}
	public boolean isConfidential() {
		return isConfidential;
	}
	public void setConfidential(boolean isConfidential) {
		this.isConfidential = isConfidential;
	}
	public void setRoutinID(String id){routinId=id;}
	public String getRoutinID(){return routinId;}
	
	
}

/*
 * Keeps a Lucene full-text index, held in the MySQL table "ft-index" through JdbcDirectory, in
 * step with pending admin requests. process opens one writer and one reader over the last commit,
 * hands each request to processRequest, and commits once at the end. processRequest finds existing
 * entries by their UUID term and, depending on the request's FTAction, adds or drops a folder,
 * deletes the entry or rebuilds it, and may queue follow-up requests for contained items.
 * createDocument builds an entry from a task or content item and uses getContainers to read folder
 * links from the database. Because the reader is never reopened, writes made in one pass are not
 * seen by searches later in the same pass.
 */
package org.rentario.lifecycle;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.jdbc.JdbcDirectory;
import org.apache.lucene.store.jdbc.dialect.MySQLInnoDBDialect;
import org.apache.lucene.util.Version;
import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.AdminRequest;
import org.rentario.base.DoceContent;
import org.rentario.base.Rentario;
import org.rentario.base.Storage;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.OrgStructure;
import org.rentario.ecm.DoceAttachment;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.DoceTask;
import org.rentario.ecm.ECM;
import org.rentario.ft.DoceRetryLateException;
import org.rentario.ft.TikaDocumentParser;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContainerContentTable;
import org.rentario.jdbc.tables.ContentTable;

public class FullTextIndexer extends AbstractProcessThread {
	@Override
	public String getThreadTitle() {
		return "Rentario FullTextIndexer";
	}

	@Override
	public void process() throws Exception {
		// Set before the empty-queue return, so every pass, even one that finds no work, passes
		// the same 60000 ms.
		setInterval(60000);
		{
			/** возьмём ещё не выполненные запросы на индексацию */
			Vector<AdminRequest> reqs = AdminRequest.getRequestsFor(1);
			// With no pending requests, the completion time is still recorded, and the index table
			// is neither opened nor created.
			if (reqs.isEmpty()) {
				setLastComplite(new Date());
				return;
			}
			RussianAnalyzer analyzer = new RussianAnalyzer(Version.LUCENE_44);
			MySQLInnoDBDialect dialect = new MySQLInnoDBDialect();
			// the table "ft-index" is named without its database, which the connection may not have
			Rentario.getConnection().setCatalog(Rentario.getDbName());
			JdbcDirectory dir = new JdbcDirectory(Rentario.getConnection(), dialect, "ft-index");

			IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_44, analyzer);
			// A missing table is created on the first run. Otherwise, a lock left by a run that
			// died before its finally would stop the IndexWriter constructor from obtaining the
			// write lock, so that lock is cleared first.
			if (!dir.tableExists()) dir.create();
			else if (IndexWriter.isLocked(dir)) {
				IndexWriter.unlock(dir);
			}
			IndexWriter indw = new IndexWriter(dir, iwc);
			IndexReader indr = null;
			try {
				indw.commit(); // a new index gets its first (empty) commit, which the reader below needs
				// The reader is a snapshot of that commit and is never reopened. An entry written
				// for one request is therefore not found by a later request in the same batch, and
				// two requests for one UUID both see the state from before the pass.
				indr = DirectoryReader.open(dir);
				IndexSearcher inds = new IndexSearcher(indr);

				// A retry-later error leaves the request uncompleted, so it is read again on a
				// later pass. Any other DoceException is logged and the request is completed, so
				// it is not retried. An IOException is not caught and ends the whole pass.
				for (AdminRequest ar : reqs) try {
					processRequest(ar, inds, indw);
				} catch (DoceRetryLateException re) {
					if (LOGGER.isDebugEnabled()) LOGGER.debug("ожидаю завершения распознания");
				} catch (DoceException e) {
					LOGGER.error(getVThreadTitle(), e);
					ar.complite();
				}
				// One commit makes the whole batch's changes visible at once to readers opened
				// afterwards.
				indw.commit();
			} finally {
				// The nested finally releases the analyzer, reader, lock and directory even when
				// closing the writer throws.
				try {
					indw.close();
				} finally {
					analyzer.close();
					if (indr != null) indr.close();
					IndexWriter.unlock(dir);
					// 4 * 3600000 = 14,400,000 ms, four hours: the age JdbcDirectory is given for
					// purging rows it has marked deleted.
					dir.deleteMarkDeleted(4 * 3600000);
					dir.close();
				}
			}
		}
		setLastComplite(new Date());
	}

	/**
	 * Reads UUID and FTAction from the request data, plus an optional FOLDER. The request is
	 * completed at the end only when nothing threw; otherwise the handlers in process decide what
	 * happens to it.
	 */
	private void processRequest(AdminRequest ar, IndexSearcher inds, IndexWriter indw) throws DoceException, IOException {
		DoceUID uuid = new DoceUID(ar.data.getString("UUID"));
		int action = ar.data.getInteger("FTAction");
		DoceUID folderId = null;
		String sfi = ar.data.getString("FOLDER");
		if (sfi != null) folderId = new DoceUID(sfi);
		
		Term doceTerm = new Term("UUID", uuid.toString());
		TermQuery query = new TermQuery(doceTerm);
		// Two hits are enough to tell none, one and more than one apart, so the warning below
		// reports at most 2 even if more entries exist.
		TopDocs docs = inds.search(query, 2);

		if (docs.scoreDocs.length > 1) {
			LOGGER.warn(new StringBuilder("Index contains ").append(Integer.toString(docs.scoreDocs.length))
				.append(" records for UUID ")
				.append(uuid).toString());
		}

		switch (action) {
			// Adds folderId to an item that is already indexed: the entry is rebuilt, and
			// updateDocument replaces every entry with this UUID by the new one. An item not yet
			// in the index gets no entry here.
			case 1: {
				if (docs.scoreDocs.length > 0) {
					// built anew: a document read back from the index has lost its unstored text,
					// and its fields come back tokenized
					Document doc = createDocument(uuid);
					IndexableField[] fs = doc.getFields("FOLDER");
					boolean present = false;
				for (IndexableField f : fs) {
					if (present = folderId.equals(f.stringValue())) break;
				}
				if (!present) {
					doc.add(new StringField("FOLDER", folderId.toString(), Field.Store.YES));
				}
				indw.updateDocument(doceTerm, doc);
				}
				// For classes whose content is indexed, one request per contained item is queued
				// with the same action and folder. Those requests run on a later pass, so a folder
				// change spreads one level per pass. For example, a container with three items
				// queues three requests.
				DoceClass cc = DoceClass.get(uuid.getClassID());
				if (cc.indexContent()) {
					Vector<DoceContent> dcv = ECM.getContent(ECM.getContainer(uuid),0,0);
					for (int i = 0; i < dcv.size(); i++)
						AdminRequest.createUpdateFullText(dcv.get(i).getUniversalID(),action,folderId);
				}
			} break;
			// Removes folderId from an already indexed item, or removes every FOLDER field when
			// the request names no folder.
			case 2: {
				if (docs.scoreDocs.length > 0) {
					// built anew, as for case 1
					Document doc = createDocument(uuid);
					IndexableField[] fs = doc.getFields("FOLDER");
					boolean present = false;
					if (folderId != null) {
						for (IndexableField f : fs) {
							if (present = folderId.equals(f.stringValue())) break;
						}
						if (present) {
							// fs was taken before removeFields, so it still holds the old values.
							// All FOLDER fields are dropped and each one except folderId is added
							// back; for example, old values F1, F2, F3 with folderId F2 leave F1
							// and F3.
							doc.removeFields("FOLDER");
							for (IndexableField f : fs) {
								if (!folderId.equals(f.stringValue())) {
									doc.add(new StringField("FOLDER", f.stringValue(), Field.Store.YES));
								}
							}
						}
					} else {
						doc.removeFields("FOLDER");
					}
					indw.updateDocument(doceTerm, doc);
				}
				if(DoceClass.get(uuid.getClassID()).indexContent()) {
					Vector<DoceContent> dcv = ECM.getContent(ECM.getContainer(uuid),0,0);
					for (int i = 0; i < dcv.size(); i++)
						AdminRequest.createUpdateFullText(dcv.get(i).getUniversalID(),action,folderId);
				}
			} break;
			// Deletes all entries for the UUID. Nothing is rebuilt and no requests are queued for
			// contained items.
			case 3: {
				if (docs.scoreDocs.length > 0) indw.deleteDocuments(doceTerm);
			} break;
			// Any other action value reindexes the item from scratch, even if it had no entry.
			// folderId is added when the built entry lacks it.
			default: {
				if (docs.scoreDocs.length > 0) indw.deleteDocuments(doceTerm);
				Document doc = createDocument(uuid);
				if (folderId != null) {
					IndexableField[] fs = doc.getFields("FOLDER");
					boolean present = false;
					for (IndexableField f : fs) {
						if (present = folderId.equals(f.stringValue())) break;
					}
					if (!present) {
						doc.add(new StringField("FOLDER", folderId.toString(), Field.Store.YES));
						indw.updateDocument(doceTerm, doc);
					}
				}
				indw.updateDocument(doceTerm, doc);
			}
		}
		// Reached only when every step above succeeded.
		ar.complite();
	}

	/**
	 * Builds a fresh entry from current data. Tasks get their subject as body and the content they
	 * belong to as SHOWDOC, with no FOLDER fields. Other content gets its text, class-specific
	 * metadata and the fields added after the branches. Throws DoceException when the item cannot
	 * be loaded, and rethrows retry-later errors from text extraction.
	 */
	private Document createDocument(DoceUID uuid) throws DoceException, IOException {
		TikaDocumentParser parser = new TikaDocumentParser();
		DoceClass doceClass = DoceClass.get(uuid.getClassID());
		Document doc = null;
		if (doceClass == DoceClass.TASK) {
			DoceTask t = (DoceTask)ECM.getContainer(uuid);
			if (t == null) throw new DoceException(new StringBuilder(getThreadTitle())
				.append(" can not open ")
				.append(uuid).toString());
			doc = new Document();
			// the key that later updates and deletes of the task's entry look for
			doc.add(new StringField("UUID", uuid.toString(), Field.Store.YES));
			if (t.getSubject() != null)
				doc.add(new TextField("body", t.getSubject(), Field.Store.NO));
			doc.add(new StringField("SHOWDOC", t.getByContent().getUniversalID().toString(), Field.Store.YES));
			DirName owner = t.getModifier();
			if (owner != null) {
				doc.add(new StringField("AUTHOR", owner.getDisplayName(), Field.Store.YES));
				doc.add(new StringField("AUTHORID", owner.getUniversalID().toString(), Field.Store.YES));
			}
			doc.add(new LongField("MODIFIED", t.getModified().getTime(), Field.Store.YES));
			owner = t.getCreator();
			if (owner != null) {
				doc.add(new StringField("CREATOR", owner.getDisplayName(), Field.Store.YES));
				doc.add(new StringField("CREATORID", owner.getUniversalID().toString(), Field.Store.YES));
			}
			doc.add(new LongField("CREATED", t.getCreated().getTime(), Field.Store.YES));
		} else {
			DoceContent c = ECM.getContent(uuid);
			if (c == null) throw new DoceException(new StringBuilder(getThreadTitle())
				.append(" не могу открыть ")
				.append(uuid).toString());
			// For a document with a file hash, text already returned by getTextOnly is used before
			// the file is parsed. Parsed text is stored under the file hash through
			// Storage.setFileText.
			if (c instanceof DoceDocument) {
				DoceDocument cdoc = (DoceDocument)c;
				if (cdoc.getHash() != null) {
					File in = cdoc.getFile();
					if (in != null) {
						try {
							doc = new Document();
							doc.add(new StringField("FILENAME", cdoc.getFileName(), Field.Store.YES));
							String parsedText = cdoc.getTextOnly();
							if (parsedText == null)
								parsedText = parser.getAsText(in, cdoc.getHash());
							// Text that is empty after trimming adds no body and is not stored.
							if (parsedText.trim().length() > 0) {
								doc.add(new TextField("body", parsedText, Field.Store.NO));
								Storage.setFileText(cdoc.getHash(), parsedText);
							}
						} catch (DoceRetryLateException re) {
							throw re;
						} catch (DoceException e) {
							LOGGER.warn("документ пропущен", e);
						} finally {
							in.delete();
						}
					}
				}
				// When there is no hash or no file, the body falls back to getTextOnly, which may
				// be null.
				if (doc == null) {
					doc = new Document();
					String text = cdoc.getTextOnly();
					if (text != null) doc.add(new TextField("body", text, Field.Store.NO));
				}
				doc.add(new IntField("DOCTYPE", cdoc.getType(), Field.Store.YES));
				// Register and number are indexed only for documents that are not drafts.
				if (!cdoc.isDraft()) {
					doc.add(new StringField("DOCREG",
						cdoc.getRegister().getUniversalID().toString(),
						Field.Store.YES));
					doc.add(new StringField("DOCNUM",
						cdoc.getRegisterNumber(),
						Field.Store.YES));
				}
				// CONTRAGENT fields are searchable but not stored, and they are added only when
				// the document has a subject. For type 1, each signer is reloaded from Directory
				// and its getOrgUID is taken if it is an OrgStructure; for type 2, the recipients
				// are used as given.
				if (cdoc.getSubject() != null) {
					if (1 == cdoc.getType()) {
						Vector<DirName> cnts = cdoc.getSigners();
						for (DirName cnt : cnts) {
							cnt = Directory.load(cnt.getUniversalID());
							if (cnt instanceof OrgStructure)
								doc.add(new StringField("CONTRAGENT",
									((OrgStructure)cnt).getOrgUID().toString(),
									Field.Store.NO));
						}
						if (cdoc.getExternalNumber() != null)  doc.add(new StringField("DOCEXTNUM", cdoc.getExternalNumber()  , Field.Store.YES));
						if (cdoc.getExternalDate() != null)    doc.add(new LongField("DOCEXTDATE", cdoc.getExternalDate().getTime()  , Field.Store.YES));
					} else if (2 == cdoc.getType()) {
						Vector<DirName> rec = cdoc.getRecipients();
						if (rec != null) for (DirName cnt : rec)
							 if (cnt instanceof OrgStructure)
								 doc.add(new StringField("CONTRAGENT",
										 ((OrgStructure)cnt).getOrgUID().toString(),
										 Field.Store.NO));
							}
				}
				} else if (doceClass == DoceClass.ATTACHED_FILE) {
					DoceAttachment catt = (DoceAttachment)c;
					File in = catt.getFile();
					// An attachment without a file still gets an entry, with no body.
					if (in == null) {
						doc = new Document();
						if (LOGGER.isInfoEnabled())
							LOGGER.info(
								new StringBuilder("File-attachment ")
									.append(c.getUniversalID())
									.append(" has no file").toString());
					} else {
						try {
							doc = new Document();
							String parsedText = catt.getTextOnly();
					if (parsedText == null)
						parsedText = parser.getAsText(in, catt.getHash());
					if (parsedText.trim().length() > 0) {
						doc.add(new TextField("body", parsedText, Field.Store.NO));
						Storage.setFileText(catt.getHash(), parsedText);
					} else if (LOGGER.isInfoEnabled())
						LOGGER.info(
							new StringBuilder("File-attachment ")
								.append(c.getUniversalID())
								.append(" has no text or file-format is not supported").toString());
				} catch (DoceRetryLateException re) {
					throw re;
				} catch (DoceException e) {
					LOGGER.warn("файл пропущен", e);
					// Starting over drops a body already added in case Storage.setFileText failed
					// after it.
					doc = new Document();
					} finally {
						// the copy from getFile is deleted in every outcome, as for a document
						in.delete();
					}
					}
					// FILENAME is added whenever a file name exists, including when the file is
					// missing or could not be parsed.
					if (catt.getFileName() != null) {
						doc.add(new StringField("FILENAME", catt.getFileName(), Field.Store.YES));
					}
				} else {
					// Other content classes are indexed by their getTextOnly text alone, if any.
					doc = new Document();
				String text = c.getTextOnly();
				if (text != null) doc.add(new TextField("body", text, Field.Store.NO));
			}
			
			// UUID is the key that processRequest's term searches, updates and deletes use.
			// SUBJECT gets the display name stored and the subject unstored, so both are
			// searchable but only the display name comes back in hits.
			doc.add(new StringField("UUID", uuid.toString(), Field.Store.YES));
			doc.add(new IntField("TYPE", doceClass.getId(), Field.Store.YES));
			if (c.getDisplayName() != null)
				doc.add(new TextField("SUBJECT", c.getDisplayName(), Field.Store.YES));
			if (c.getSubject() != null)
			doc.add(new TextField("SUBJECT", c.getSubject(), Field.Store.NO));
			// Each direct container becomes a FOLDER. When that container's class indexes content,
			// it is also the SHOWDOC, and its own containers are added as FOLDER too. Example:
			// attachment A sits in document D, D sits in folder F, and D's class indexes content;
			// A then gets FOLDER D, SHOWDOC D and FOLDER F.
			Vector<DoceUID> v = getContainers(c.getUniversalID());
			for (DoceUID co : v) {
				doc.add(new StringField("FOLDER", co.toString(), Field.Store.YES));
				if (DoceClass.get(co.getClassID()).indexContent()) {
					doc.add(new StringField("SHOWDOC", co.toString(), Field.Store.YES));
					for (DoceUID dc : getContainers(co))
						doc.add(new StringField("FOLDER", dc.toString(), Field.Store.YES));
				}
			}
			DirName owner = c.getModifier();
			if (owner != null) {
				// Unlike tasks, names here come from getModifierName and getCreatorName rather
				// than the DirName's display name.
				doc.add(new StringField("AUTHOR", c.getModifierName(), Field.Store.YES));
				doc.add(new StringField("AUTHORID", owner.getUniversalID().toString(), Field.Store.YES));
			}
			doc.add(new LongField("MODIFIED", c.getModified().getTime(), Field.Store.YES));
			owner = c.getCreator();
			if (owner != null) {
				doc.add(new StringField("CREATOR", c.getCreatorName(), Field.Store.YES));
				doc.add(new StringField("CREATORID", owner.getUniversalID().toString(), Field.Store.YES));
			}
			doc.add(new LongField("CREATED", c.getCreated().getTime(), Field.Store.YES));
		}
		return doc;
	}

	/**
	 * Returns the containers linked to uid. The item's row in select is joined through
	 * ContainerContentTable to the container's row in ct, and the container's class id and uid are
	 * read by position, so the two addToResult calls must keep their order. The result is empty
	 * when the item has no live links, and SQL errors come back as DoceException with an empty
	 * message.
	 */
	private Vector<DoceUID> getContainers(DoceUID uid) throws DoceException {
		Vector<DoceUID> ret = new Vector<DoceUID>();
		ContentTable ct = new ContentTable();
		ContentTable select;
		ContainerContentTable cc;
		PreparedStatement st = (select = new ContentTable())
			.addToResult(ContentTable.ITEMS.CLASS_ID, "c", ct)
			.addToResult(ContentTable.ITEMS.UID, "b", ct)
			.joinWith(select, cc = new ContainerContentTable(),
				AbstractTable.JOINS.INNER,
				ContentTable.ITEMS.LID,
				ContainerContentTable.ITEMS.CONTENT_LID)
			.joinWith(cc, ct,
				AbstractTable.JOINS.INNER,
				ContainerContentTable.ITEMS.CONTAINER_LID,
				ContentTable.ITEMS.LID)
			.setWhere(
				Condition.createAnd()
					.addEqual(select, ContentTable.ITEMS.CLASS_ID, uid.getClassID())
					.addEqual(select, ContentTable.ITEMS.UID, uid.getBytes())
					// a link flagged removed (ECM.removeContent) holds it no more
					.addEqual(cc, ContainerContentTable.ITEMS.RENDING_REMOVE, 0)
			).prepareSelect();
		try {
			try {
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					ret.add(new DoceUID(DoceClass.get(rs.getInt(1)), rs.getBytes(2)));
				}
				rs.close();
			} finally {
				// The statement is closed even when the query fails.
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
		return ret;
		
	}

	@Override
	public long getSleepOnStart() {
		return 60000;
	}
}

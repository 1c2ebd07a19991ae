package org.rentario.ft;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.jdbc.JdbcDirectory;
import org.apache.lucene.store.jdbc.dialect.MySQLInnoDBDialect;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rentario.base.AdminRequest;
import org.rentario.base.Rentario;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.ecm.DoceAttachment;
import org.rentario.lifecycle.EcmSystem;
import org.rentario.lifecycle.FullTextIndexer;
import org.rentario.portlets.DocumentBean;
import org.rentario.utils.TestDatabase;

/**
 * FullTextIndexer on a database made by the install code: a saved document with an attachment,
 * indexed by one run of the job as the system user does it, found by a word of the attachment's
 * text in the document's folder.
 */
public class FullTextIndexerTest {
	private static final String DB = "rt_ft_index";
	private static Properties p;
	private static Connection c;
	private static Employee admin;

	@BeforeClass
	public static void makeDatabase() throws Exception {
		p = TestDatabase.create(DB);
		// no default database, as the web app's data source gives it
		c = TestDatabase.connect();
		Rentario.startSession(p, new EcmSystem(), c);
		admin = Directory.getUserByLogin("admin", c, null);
	}

	@AfterClass
	public static void close() throws Exception {
		Rentario.stopSession();
		c.close();
	}

	/** A saved memo with the file as its attachment; the universal ids of the memo and the attachment. */
	private static String[] saveWithAttachment(File file, String name) throws Exception {
		Rentario.startSession("admin", p, admin, c);
		DocumentBean bean = new DocumentBean();
		bean.compose(bean.getTemplates().get("").get("Служебная записка").toString(), null, null);
		bean.save();
		DoceAttachment a = new DoceAttachment(bean.getDocument(), true);
		a.setDisplayName(name);
		a.setFile(file, name);
		a.save();
		return new String[] { bean.getDocument().getUniversalID().toString(), a.getUniversalID().toString() };
	}

	/** One pass of the job, as its thread runs it. */
	private static void runIndexer() throws Exception {
		Rentario.startSession(p, new EcmSystem(), c);
		new FullTextIndexer().process();
	}

	/** Entries with the word in their text and the folder (any folder for null). */
	private static int find(String word, String folder) throws Exception {
		c.setCatalog(DB);
		JdbcDirectory dir = new JdbcDirectory(c, new MySQLInnoDBDialect(), "ft-index");
		DirectoryReader r = DirectoryReader.open(dir);
		try {
			BooleanQuery q = new BooleanQuery();
			q.add(new TermQuery(new Term("body", word)), Occur.MUST);
			if (folder != null) q.add(new TermQuery(new Term("FOLDER", folder)), Occur.MUST);
			TopDocs hits = new IndexSearcher(r).search(q, 10);
			return hits.totalHits;
		} finally {
			r.close();
		}
	}

	@Test
	public void attachmentTextIsFoundInItsDocumentUntilRemoved() throws Exception {
		File pdf = TikaDocumentParserTest.pdf("Lease of the lighthouse");
		String[] ids = saveWithAttachment(pdf, "lease.pdf");
		runIndexer();
		assertEquals(1, find("lighthouse", ids[0]));
		assertEquals(0, AdminRequest.getRequestsFor(AdminRequest.REQUEST_UPDATE_FULL_TEXT).size());

		Rentario.startSession("admin", p, admin, c);
		DocumentBean bean = new DocumentBean();
		bean.open(ids[0]);
		bean.removeAttachment(ids[1]);
		runIndexer();
		assertEquals(0, find("lighthouse", ids[0]));
		// out of the document only: the file keeps its entry and text
		assertEquals(1, find("lighthouse", null));
	}

	/** An image waits in the hot folder of a recognition server that has not answered yet. */
	@Test
	public void pendingRecognitionLeavesTheRequestForALaterRun() throws Exception {
		File hot = Files.createTempDirectory("rt_ft").toFile();
		Properties abby = new Properties();
		abby.setProperty("abbyfolder.input", hot.getPath());
		abby.setProperty("abbyfolder.output", hot.getPath());
		File settings = new File("rentario-abbyfolder.xml");
		FileOutputStream out = new FileOutputStream(settings);
		abby.storeToXML(out, null);
		out.close();
		File png = File.createTempFile("rt_ft", ".png");
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		TikaDocumentParser.config = null;
		try {
			String[] ids = saveWithAttachment(png, "scan.png");
			runIndexer();
			assertEquals(1, AdminRequest.getRequestsFor(AdminRequest.REQUEST_UPDATE_FULL_TEXT).size());
			assertEquals(ids[1], AdminRequest.getRequestsFor(AdminRequest.REQUEST_UPDATE_FULL_TEXT).get(0).data.getString("UUID"));
		} finally {
			settings.delete();
			for (File f : hot.listFiles()) f.delete();
			hot.delete();
			TikaDocumentParser.config = null;
			TikaDocumentParser.abbyfolderProperties = null;
			TikaDocumentParser.imgParserAvailable = false;
		}
	}
}

/*
 * Extracts text from files through Apache Tika and, for PDFs, also runs each embedded image
 * through an image parser. The constructor chooses one Tika configuration per JVM under a static
 * lock, based on which property file exists in the working directory and the preferred parser. It
 * also initialises TesseractParser or AbbyFolderParser from those files. getAsText(InputStream)
 * copies the stream to a temporary file and delegates to getAsText(File). That method passes a
 * Base64 content id through Tika metadata and throws DoceRetryLateException while the parser
 * reports recognition as pending.
 */
package org.rentario.ft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.metadata.Metadata;
import org.rentario.DoceException;

public class TikaDocumentParser {
	/**
	 * Metadata keys shared with the parsers. The content id carries the Base64 hash. files2remove
	 * holds a File.pathSeparator-joined list of files to delete. A value of "yes" under
	 * wait4recognition means recognition is not finished.
	 */
	protected static final String RENTARIO_CONTENT_ID = "rentario-content-id";
	protected static final String RENTARIO_FILES_TO_REMOVE = "rentario-files2remove";
	protected static final String RENTARIO_RECOGNITION_NOT_COMPLITED = "rentario-wait4recognition";
	
	/**
	 * Values for preferedImageParser; passing 0 lets either property file select its Tika
	 * configuration.
	 */
	public final static int TESSERACT = 1;
	public final static int ABBYFOLDER = 2;
	
	Logger logger = Logger.getLogger(getClass());
	
	/**
	 * All static state is shared by every instance and is guarded by lock, so the configuration is
	 * loaded by the first constructor to run.
	 */
	static Object lock = new Object();
	static TikaConfig config = null;

	static Properties tesseractProperties = null;
	static Properties abbyfolderProperties = null;

	static boolean imgParserAvailable = false;
	
	public TikaDocumentParser() throws DoceException {
		this(0);
	}
	
	/**
	 * When both property files exist and the preference is 0, the abbyfolder configuration is
	 * loaded second and replaces the tesseract one. If the preference matches neither file, the
	 * properties still load and the parser is still initialised, but config stays null and the
	 * default Tika configuration is used.
	 */
	public TikaDocumentParser(int preferedImageParser) throws DoceException {
		synchronized (lock) {
			if(config==null) {
				try {
					File lpf;
					if((lpf = new File("rentario-tesseract.xml")).exists()) {
						tesseractProperties = new Properties();
						tesseractProperties.loadFromXML(new FileInputStream(lpf));
						if(preferedImageParser==0 || preferedImageParser==TESSERACT) {
							InputStream is = getClass().getClassLoader().getResourceAsStream("org/rentario/ft/tika-tesseract.xml");
							try {
								config = new TikaConfig(is);
							} finally {
								is.close();
							}
						}
					}
					if((lpf = new File("rentario-abbyfolder.xml")).exists()) {
						abbyfolderProperties = new Properties();
						abbyfolderProperties.loadFromXML(new FileInputStream(lpf));
						if(preferedImageParser==0 || preferedImageParser==ABBYFOLDER) {
							InputStream is = getClass().getClassLoader().getResourceAsStream("org/rentario/ft/tika-abbyfolder.xml");
							try {
								config = new TikaConfig(is);
							} finally {
								is.close();
							}
						}
					}
				} catch (Exception e) {
					logger.warn("Проблема при загрузке конфигурации " + getClass().getCanonicalName(), e);
					config = null;
				}
			}
			// These init calls sit outside the config==null check, so they run on every
			// construction with the properties loaded the first time.
			if(tesseractProperties!=null) {
				TesseractParser.init(tesseractProperties);
				imgParserAvailable = true;
			}
			if(abbyfolderProperties!=null) {
				AbbyFolderParser.init(abbyfolderProperties);
				imgParserAvailable = true;
			}
			if(config==null) 
				config = TikaConfig.getDefaultConfig();
		}
	}
	
	/**
	 * Spools the stream byte by byte into a temporary file, which is deleted in the finally block
	 * even if parsing throws. The objId bytes become the fileHash argument of the File overload,
	 * and IOExceptions are wrapped in DoceException.
	 */
	public String getAsText(InputStream input, byte[] objId) throws DoceException {
		BufferedInputStream bufIn = new BufferedInputStream(input);
		String text = null;
		try {
			File tmpf = File.createTempFile("rentario", "tdp");
			try {
				BufferedOutputStream bufOut = new BufferedOutputStream(new FileOutputStream(tmpf));
				try {
					int b;
					while((b = bufIn.read())>=0) bufOut.write(b);
					bufOut.flush();
				} finally {
					bufOut.close();
				}
				bufIn.close();
				text = getAsText(tmpf, objId);
			} finally {
				tmpf.delete();
			}
		} catch (IOException e) {
			throw new DoceException("Ошибка распознавания текста", e);
		}
		return text;
	}
	
	public String getAsText(File file, byte[] fileHash) throws DoceException {
		// The file hash is Base64-encoded and used as the content id, so each part of this file is
		// recognised under that id.
		String objId = Base64.encodeBase64String(fileHash);
		Metadata metadata = new Metadata();
		metadata.add(RENTARIO_CONTENT_ID, objId);
		String text = null;
		boolean recNotComplited = true;
		
		try {
			Tika tika = new Tika(config);
			text = tika.parseToString(new BufferedInputStream(new FileInputStream(file)), metadata);
			// Only the exact string "yes" counts as pending; a missing entry means recognition is
			// complete.
			recNotComplited = "yes".equals(metadata.get(RENTARIO_RECOGNITION_NOT_COMPLITED));
			if(!recNotComplited) {
				if(logger.isDebugEnabled()) logger.debug("завершено извлечение текста из " + metadata.get("Content-Type"));
				
				// Helper files are deleted only once recognition completes; while it is pending
				// they are kept on disk.
				String fileNames = metadata.get(RENTARIO_FILES_TO_REMOVE);
				if(fileNames != null) {
					for(String fn: fileNames.split(File.pathSeparator)) {
						if(fn.length()>0) {
							new File(fn).delete();
						}
					}
				}
			}
			if(text == null) text = "";
			else text=text.trim();
			// Text from images inside a PDF is appended; a pending image throws
			// DoceRetryLateException, which the catch below turns into a retry for the whole file.
			if("application/pdf".equals(metadata.get("Content-Type"))) {
				text+=parseImagesInPdf(file, objId);
			}
		} catch(DoceRetryLateException rle) {
			recNotComplited = true;
		} catch (Exception e) {
			throw new DoceException("Ошибка распознавания текста", e);
		}
		if(recNotComplited) throw new DoceRetryLateException();
		return text;
	}
	
	@SuppressWarnings("unchecked")
	private String parseImagesInPdf(File pdffile, String objId) throws IOException, DoceException {
		if(!imgParserAvailable) return "";
		StringBuffer text = new StringBuffer();
		boolean recNotComplited = false;
		StringBuffer files2delete = new StringBuffer();
		PDDocument doc = PDDocument.load(pdffile);
		try {
			PDDocumentCatalog docc = doc.getDocumentCatalog();
			List<PDPage> pages = docc.getAllPages();
			int pageNum = 0;
			if(pages!=null) for(PDPage page: pages) {
				PDResources rss = page.getResources();
				Map<Object, PDXObject> xobjs = rss.getXObjects();
				Vector<Object> xobjKeys = new Vector<Object>();
				// keys are collected in reverse order
				if(xobjs!=null) for(Object key: xobjs.keySet()) xobjKeys.insertElementAt(key, 0);
				for(Object key: xobjKeys) {
					PDXObject xobj = xobjs.get(key);
					if(xobj instanceof PDXObjectImage) {
						++pageNum;
						File tmpf = File.createTempFile("rentario", "pdfp");
						try {
							((PDXObjectImage)xobj).write2file(tmpf);
							Metadata metadata = new Metadata();
							metadata.add(RENTARIO_CONTENT_ID, objId.concat("-p").concat(Integer.toString(pageNum)));

							Tika tika = new Tika(config);
							text.append("\n ");
							text.append(tika.parseToString(new BufferedInputStream(new FileInputStream(tmpf)), metadata));
							text.append("\n ");
							recNotComplited = recNotComplited || "yes".equals(metadata.get(RENTARIO_RECOGNITION_NOT_COMPLITED));
							if(metadata.get(RENTARIO_FILES_TO_REMOVE)!=null) files2delete.append(File.pathSeparator).append(metadata.get(RENTARIO_FILES_TO_REMOVE));
						} catch (Exception e) {
							logger.warn("ошибка в распознании части PDF файла", e);
						} finally {
							tmpf.delete();
						}
					} else {
						if(logger.isDebugEnabled()) logger.debug(key+" не PDXObjectImage");
					}
				}
			}
		} finally {
			doc.close();
		}
		// The throw happens before cleanup, so the helper files of every image are kept until a
		// later call completes.
		if(recNotComplited) throw new DoceRetryLateException();
		// files2delete starts with a separator, so the first split entry is empty and the length
		// check skips it.
		for(String fn: files2delete.toString().split(File.pathSeparator)) {
			if(fn.length()>0) {
				new File(fn).delete();
			}
		}
		return text.toString();
	}
}

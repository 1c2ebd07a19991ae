package org.rentario.ft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.io.IOUtils;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Recognises the text of an image with the tesseract program (Debian package tesseract-ocr),
 * which reads the image from its standard input and writes the text to its standard output.
 * Recognition ends within parse, so nothing is left pending and no file is left to remove.
 * Settings (rentario-tesseract.xml): tesseract.program - the program, "tesseract" by default;
 * tesseract.language - its -l value, e.g. "rus+eng", "eng" by default.
 */
public class TesseractParser extends AbstractParser {
	private static final long serialVersionUID = 1L;

	static final Set<MediaType> TYPES = new HashSet<MediaType>(Arrays.asList(
		MediaType.image("png"), MediaType.image("jpeg"), MediaType.image("tiff"), MediaType.image("gif")));

	static String program = "tesseract";
	static String language = "eng";

	public static void init(Properties props) {
		program = props.getProperty("tesseract.program", "tesseract");
		language = props.getProperty("tesseract.language", "eng");
	}

	@Override
	public Set<MediaType> getSupportedTypes(ParseContext context) {
		return TYPES;
	}

	@Override
	public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
			throws IOException, SAXException, TikaException {
		Process p = new ProcessBuilder(program, "stdin", "stdout", "-l", language)
			.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		OutputStream image = p.getOutputStream();
		try {
			IOUtils.copy(stream, image);
		} finally {
			image.close();
		}
		String text = IOUtils.toString(p.getInputStream(), "UTF-8");
		try {
			if (p.waitFor() != 0) throw new TikaException(program + ": код завершения " + p.exitValue());
		} catch (InterruptedException e) {
			p.destroy();
			throw new TikaException(program + " прерван", e);
		}
		XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata);
		xhtml.startDocument();
		xhtml.element("p", text);
		xhtml.endDocument();
	}
}

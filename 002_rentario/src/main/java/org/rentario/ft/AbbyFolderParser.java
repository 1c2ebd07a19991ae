package org.rentario.ft;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * Recognises the text of an image through the hot folder of an ABBYY FineReader recognition
 * server. The image goes into the input folder named after rentario-content-id; until the server
 * has put the text file of that name into the output folder, the parse reports
 * rentario-wait4recognition "yes", so the caller tries again later. Then the text is returned and
 * both files are listed in rentario-files2remove.
 * Settings (rentario-abbyfolder.xml): abbyfolder.input - the hot folder, "abbyfolder/in" by
 * default; abbyfolder.output - the folder of results, "abbyfolder/out" by default;
 * abbyfolder.charset - the charset of the result files, "UTF-8" by default.
 */
public class AbbyFolderParser extends AbstractParser {
	private static final long serialVersionUID = 1L;

	static File input = new File("abbyfolder/in");
	static File output = new File("abbyfolder/out");
	static String charset = "UTF-8";

	public static void init(Properties props) {
		input = new File(props.getProperty("abbyfolder.input", "abbyfolder/in"));
		output = new File(props.getProperty("abbyfolder.output", "abbyfolder/out"));
		charset = props.getProperty("abbyfolder.charset", "UTF-8");
	}

	@Override
	public Set<MediaType> getSupportedTypes(ParseContext context) {
		return TesseractParser.TYPES;
	}

	@Override
	public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
			throws IOException, SAXException, TikaException {
		// the Base64 id made safe for a file name
		String name = metadata.get(TikaDocumentParser.RENTARIO_CONTENT_ID).replace('/', '_').replace('+', '-');
		File image = new File(input, name + "." + MediaType.parse(metadata.get(Metadata.CONTENT_TYPE)).getSubtype());
		File result = new File(output, name + ".txt");
		if (!result.exists()) {
			if (!image.exists()) {
				// written under a hidden name first, so the server never takes a part of it
				File part = new File(input, "." + name);
				OutputStream out = new FileOutputStream(part);
				try {
					IOUtils.copy(stream, out);
				} finally {
					out.close();
				}
				if (!part.renameTo(image)) throw new IOException("не удалось передать " + image);
			}
			metadata.set(TikaDocumentParser.RENTARIO_RECOGNITION_NOT_COMPLITED, "yes");
			return;
		}
		InputStream in = new FileInputStream(result);
		String text;
		try {
			text = IOUtils.toString(in, charset);
		} finally {
			in.close();
		}
		metadata.set(TikaDocumentParser.RENTARIO_FILES_TO_REMOVE, image.getPath() + File.pathSeparator + result.getPath());
		XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata);
		xhtml.startDocument();
		xhtml.element("p", text);
		xhtml.endDocument();
	}
}

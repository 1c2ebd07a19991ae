/*
 * Checks that TikaDocumentParser gets the text of a PDF built on the spot with PDFBox. The static
 * pdf helper is also used by FullTextIndexerTest to make an attachment whose text it indexes.
 */
package org.rentario.ft;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;

public class TikaDocumentParserTest {
	/** The text of a PDF comes out through Tika's own parsers (tika-parsers at run time). */
	@Test
	public void extractsTextOfPdf() throws Exception {
		File pdf = pdf("Rental agreement signed");
		try {
			assertTrue(new TikaDocumentParser().getAsText(pdf, new byte[] {1, 2, 3}).contains("Rental agreement signed"));
		} finally {
			// Deleted in finally, so a failed assertion still removes the temporary file.
			pdf.delete();
		}
	}

	/** A temporary one-page PDF with the text. */
	static File pdf(String text) throws Exception {
		File pdf = File.createTempFile("rentario-test", ".pdf");
		PDDocument doc = new PDDocument();
		PDPage page = new PDPage();
		doc.addPage(page);
		PDPageContentStream cs = new PDPageContentStream(doc, page);
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, 12);
		// 50 points from the left and 700 up from the bottom of the default page, which lies
		// inside its visible area.
		cs.moveTextPositionByAmount(50, 700);
		cs.drawString(text);
		cs.endText();
		// The content stream is closed before doc.save, so the drawn text is part of the saved
		// page.
		cs.close();
		doc.save(pdf.getPath());
		doc.close();
		return pdf;
	}
}

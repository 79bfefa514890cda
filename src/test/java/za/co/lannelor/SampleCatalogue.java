/*
 * Builds every file a catalogue folder needs, then the catalogue.json that names them, so each
 * book file exists before the index that points at it. write drives the whole run. epub packs
 * XHTML pages into a zip with container, package and NCX entries. pdf builds a three-page document
 * with PDFBox and adds annotations through link. jacket paints the one cover every product shares,
 * and product formats one JSON object per book. ContentViewActivityTest also calls epub directly
 * to build its own books.
 */
package za.co.lannelor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

/**
 * Writes a catalogue folder for the platform stand-in (standin.PlatformServer): a fixed-layout and a
 * reflowable ePub, a PDF with an outline and two links, an mp3, a priced book, jacket images, two
 * collections and one user.
 */
public class SampleCatalogue
{
	/**
	 * Written into the single user of catalogue.json; tests sign in with USER and PASSWORD and
	 * compare a highlight's creator with USER_ID.
	 */
	public static final String USER = "reader";
	public static final String PASSWORD = "secret";
	public static final int USER_ID = 7;

	/**
	 * Returns the same dir it was given, so a caller can pass the result straight to
	 * PlatformServer.start. An existing folder is reused: mkdirs then just returns false, and
	 * every file below is overwritten.
	 */
	public static File write(File dir) throws Exception
	{
		dir.mkdirs();
		epub(new File(dir, "fixed-book.epub"), true, "Page one opens the book", "Page two tells of rivers", "Page three closes it");
		epub(new File(dir, "reflow-book.epub"), false, "The first chapter speaks of patience", "The second chapter speaks of mercy");
		epub(new File(dir, "paid-book.epub"), false, "A priced chapter");
		pdf(new File(dir, "pdf-book.pdf"));
		// The audio book is 2048 zero bytes: a file with the right name, not encoded sound.
		Files.write(new File(dir, "audio-book.mp3").toPath(), new byte[2048]);
		jacket(new File(dir, "jacket.png"));
		// Five products with ids 1 to 5, joined by commas inside the products array. Only the last
		// has a non-zero price and android_paid true. The collections below refer to products by
		// these productId strings.
		String products = product(1, "fixed-book", "Fixed Book", "fixed-book.epub", "0.00", false) + ","
				+ product(2, "reflow-book", "Reflowable Book", "reflow-book.epub", "0.00", false) + ","
				+ product(3, "pdf-book", "PDF Book", "pdf-book.pdf", "0.00", false) + ","
				+ product(4, "audio-book", "Audio Book", "audio-book.mp3", "0.00", false) + ","
				+ product(5, "paid-book", "Priced Book", "paid-book.epub", "1.99", true);
		// The books collection (id 10) names three products and audio (id 11) names one; the
		// priced book is in neither. The user starts with an empty entitled list.
		String json = "{\"products\":[" + products + "],"
				+ "\"collections\":[{\"id\":10,\"name\":\"books\",\"title\":\"Books\",\"products\":[\"fixed-book\",\"reflow-book\",\"pdf-book\"]},"
				+ "{\"id\":11,\"name\":\"audio\",\"title\":\"Audio\",\"products\":[\"audio-book\"]}],"
				+ "\"users\":[{\"id\":" + USER_ID + ",\"username\":\"" + USER + "\",\"password\":\"" + PASSWORD
				+ "\",\"email\":\"reader@example.org\",\"entitled\":[]}]}";
		// Written last, once every file it names exists.
		Files.write(new File(dir, "catalogue.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	/**
	 * Builds the JSON by hand with no escaping, so every string argument must be free of double
	 * quotes and backslashes. price fills both price fields as a string, while paid goes in as a
	 * bare boolean: product 5 gives "price":"1.99" and "android_paid":true. Every product shares
	 * jacket.png and the same author line.
	 */
	private static String product(int id, String name, String title, String file, String price, boolean paid)
	{
		return "{\"id\":" + id + ",\"productId\":\"" + name + "\",\"title\":\"" + title + "\",\"file\":\"" + file
				+ "\",\"jacket\":\"jacket.png\",\"properties\":{\"price\":\"" + price + "\",\"google_price\":\"" + price
				+ "\",\"android_paid\":" + paid + ",\"authors\":\"A. Writer\",\"product_desc\":\"About " + title
				+ "\",\"search_enabled\":true}}";
	}

	/** An ePub with one spine page (or chapter) for each text, a table of contents naming them. */
	public static void epub(File file, boolean fixedLayout, String... texts) throws Exception
	{
		// The manifest starts with the NCX item that the spine's toc attribute names; page items
		// are appended in the loop.
		StringBuilder manifest = new StringBuilder("<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>");
		StringBuilder spine = new StringBuilder();
		StringBuilder navPoints = new StringBuilder();
		// The three builders fill up during the loop, so content.opf and toc.ncx can only be
		// written after it. The zip, and with it the file, is finished when the try block closes
		// the stream.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
		{
			// The ePub container format wants mimetype as the first entry, stored uncompressed.
			// ZipOutputStream needs a STORED entry's size and CRC-32 before putNextEntry, or it
			// throws a ZipException.
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mimetype);
			// container.xml points readers at OEBPS/content.opf, which is why every other entry
			// sits under OEBPS.
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			// Page numbers run from 1 while texts is 0-based, hence texts[i - 1]: three texts give
			// page1.xhtml to page3.xhtml with playOrder 1 to 3. Each text goes in as raw markup,
			// so a caller can embed tags such as a link. With no texts the spine and navMap stay
			// empty.
			for (int i = 1; i <= texts.length; i++)
			{
				put(zip, "OEBPS/page" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Page "
						+ i + "</title></head><body><h1>Chapter " + i + "</h1><p>" + texts[i - 1] + "</p></body></html>");
				manifest.append("<item id=\"page" + i + "\" href=\"page" + i + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"page" + i + "\"/>");
				navPoints.append("<navPoint id=\"n" + i + "\" playOrder=\"" + i + "\"><navLabel><text>Chapter " + i
						+ "</text></navLabel><content src=\"page" + i + ".xhtml\"/></navPoint>");
			}
			// Identifier and title are both the file name. Only a fixed-layout book gets the
			// rendition:layout meta set to pre-paginated.
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">" + file.getName() + "</dc:identifier><dc:title>"
					+ file.getName() + "</dc:title>" + (fixedLayout ? "<meta property=\"rendition:layout\">pre-paginated</meta>" : "") + "</metadata>"
					+ "<manifest>" + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
			// Each navPoint labels its page Chapter i, the label a table of contents shows.
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
					+ "<head/><docTitle><text>" + file.getName() + "</text></docTitle><navMap>" + navPoints + "</navMap></ncx>");
		}
	}

	/**
	 * Entries use the default DEFLATED method. putNextEntry also closes the previous entry, so no
	 * closeEntry call is needed between files.
	 */
	private static void put(ZipOutputStream zip, String name, String text) throws Exception
	{
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Three pages, an outline to pages 1 and 3, a web link and an embedded pop-up link on page 1. */
	public static void pdf(File file) throws Exception
	{
		// Pages, outline and links all belong to this document and are written out by save;
		// try-with-resources closes it afterwards.
		try (PDDocument document = new PDDocument())
		{
			PDDocumentOutline outline = new PDDocumentOutline();
			for (int i = 1; i <= 3; i++)
			{
				// A4 is measured in PDF points with the origin at the bottom left, so text at (72,
				// 700) sits one inch in from the left and near the top.
				PDPage page = new PDPage(PDRectangle.A4);
				document.addPage(page);
				// Each page's content stream is closed before the next page is made.
				try (PDPageContentStream content = new PDPageContentStream(document, page))
				{
					content.beginText();
					content.setFont(PDType1Font.HELVETICA, 24);
					content.newLineAtOffset(72, 700);
					content.showText("PDF page " + i);
					content.endText();
				}
				// Page 2 gets no outline item, so the outline holds Part 1 and Part 3 only.
				if (i != 2)
				{
					PDOutlineItem item = new PDOutlineItem();
					item.setTitle("Part " + i);
					PDPageFitDestination destination = new PDPageFitDestination();
					destination.setPage(page);
					item.setDestination(destination);
					outline.addLast(item);
				}
			}
			// Attached after the loop, once both items have been added.
			document.getDocumentCatalog().setDocumentOutline(outline);
			// Both links go on the first page at the same x, at y 600 and 400. Each rectangle is
			// 50 tall, so the two do not overlap.
			link(document.getPage(0), "http://127.0.0.1:18080/about", 72, 600);
			link(document.getPage(0), "embed://localhost/video/clip.mp4[mode:popover, size:320x240]", 72, 400);
			document.save(file);
		}
	}

	/**
	 * Puts a 200 by 50 clickable rectangle, with its lower-left corner at (x, y), on the page's
	 * annotations. Its URI action carries uri as given, whatever its scheme.
	 */
	public static void link(PDPage page, String uri, float x, float y) throws Exception
	{
		PDAnnotationLink link = new PDAnnotationLink();
		link.setRectangle(new PDRectangle(x, y, 200, 50));
		PDActionURI action = new PDActionURI();
		action.setURI(uri);
		link.setAction(action);
		page.getAnnotations().add(link);
	}

	/**
	 * Paints a 60 by 90 image in one solid colour and saves it as PNG; the graphics context is
	 * disposed before writing.
	 */
	private static void jacket(File file) throws Exception
	{
		BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(0x2E7D32));
		graphics.fillRect(0, 0, 60, 90);
		graphics.dispose();
		ImageIO.write(image, "png", file);
	}
}

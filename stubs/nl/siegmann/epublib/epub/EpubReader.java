// Replacement for the subset of epublib's EpubReader that this app calls: reads an ePub zip or its unzipped folder.
package nl.siegmann.epublib.epub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Guide;
import nl.siegmann.epublib.domain.GuideReference;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.domain.TableOfContents;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class EpubReader {

	/**
	 * True when the OPF declares rendition:layout pre-paginated. The path is the .epub or its
	 * unzipped folder.
	 */
	public boolean isFixedLayout(String epubPath, String encoding) throws IOException {
		Source source = new Source(epubPath);
		try {
			for (Element meta : elements(source.parse(source.getOpfPath()), "meta")) {
				if ("rendition:layout".equals(meta.getAttribute("property"))
						&& "pre-paginated".equals(meta.getTextContent().trim())) {
					return true;
				}
			}
			return false;
		} finally {
			source.close();
		}
	}

	/**
	 * True when META-INF/encryption.xml lists any file.
	 */
	public boolean isEncrypted(String epubPath, String encoding) throws IOException {
		return !getEncryptedFilesListFixedLayout(epubPath, encoding).isEmpty();
	}

	/**
	 * The paths (from the container root) that META-INF/encryption.xml lists; empty without it.
	 */
	public List<String> getEncryptedFilesListFixedLayout(String epubPath, String encoding) throws IOException {
		Source source = new Source(epubPath);
		try {
			return source.getEncryptedFiles();
		} finally {
			source.close();
		}
	}

	/**
	 * Reads the unzipped folder (or .epub). Resources of the lazy types are read from their files
	 * when asked for. Spine files stay as stored; only the NCX is decrypted here, when encrypted.
	 */
	public Book readEpubLazyFixedLayout(String path, String encoding, List<MediaType> lazyTypes,
			Cipher cipher, boolean encrypted) throws IOException {
		return read(path, encoding, lazyTypes, encrypted ? cipher : null);
	}

	/**
	 * Reads a .epub zip into memory; the cipher, when given, decrypts an encrypted NCX.
	 */
	public Book readEpub(String epubPath, String encoding, Cipher cipher) throws IOException {
		return read(epubPath, encoding, Collections.<MediaType>emptyList(), cipher);
	}

	/**
	 * Only the manifest, cover, spine, guide and NCX are read from the OPF; epublib's reader also
	 * fills the book's metadata, such as titles, authors and identifiers, which this stub never
	 * reads.
	 */
	private Book read(String path, String encoding, List<MediaType> lazyTypes, Cipher cipher) throws IOException {
		Source source = new Source(path);
		try {
			String opfPath = source.getOpfPath();
			Document opf = source.parse(opfPath);
			Map<String, Resource> byId = new HashMap<String, Resource>();
			Map<String, Resource> byPath = new HashMap<String, Resource>();
			Resource coverImage = null;

			for (Element item : elements(opf, "item")) {
				String entry = resolve(opfPath, item.getAttribute("href"));
				boolean lazy = false;
				for (MediaType type : lazyTypes) {
					lazy |= type.getName().equals(item.getAttribute("media-type"));
				}
				Resource resource = source.resource(item.getAttribute("href"), entry, encoding, lazy);
				if (resource != null) {
					byId.put(item.getAttribute("id"), resource);
					byPath.put(entry, resource);
					if (item.getAttribute("properties").contains("cover-image")) {
						coverImage = resource;
					}
				}
			}
			for (Element meta : elements(opf, "meta")) {
				if ("cover".equals(meta.getAttribute("name")) && coverImage == null) {
					coverImage = byId.get(meta.getAttribute("content"));
				}
			}

			Element spineElement = elements(opf, "spine").get(0);
			List<Resource> spineResources = new ArrayList<Resource>();
			// The linear attribute of each itemref is not read, whereas epublib keeps it on a
			// SpineReference for each spine entry.
			for (Element itemref : elements(spineElement, "itemref")) {
				Resource resource = byId.get(itemref.getAttribute("idref"));
				if (resource != null) {
					spineResources.add(resource);
				}
			}
			Resource ncx = byId.get(spineElement.getAttribute("toc"));

			List<GuideReference> guideReferences = new ArrayList<GuideReference>();
			for (Element reference : elements(opf, "reference")) {
				Resource resource = byPath.get(resolve(opfPath, StringUtils.substringBefore(reference.getAttribute("href"), "#")));
				if (resource != null) {
					// The reference's title and #fragment are dropped here, whereas epublib's
					// GuideReference also keeps the title and the fragment id.
					guideReferences.add(new GuideReference(resource, reference.getAttribute("type")));
				}
			}

			List<TOCReference> tocReferences = new ArrayList<TOCReference>();
			if (ncx != null) {
				String ncxPath = resolve(opfPath, ncx.getHref());
				byte[] data = ncx.getData();
				if (cipher != null && source.getEncryptedFiles().contains(ncxPath)) {
					try {
						data = cipher.doFinal(data);
					} catch (Exception exception) {
						throw new IOException(exception);
					}
				}
				List<Element> navMaps = elements(parse(data), "navMap");
				if (!navMaps.isEmpty()) {
					tocReferences = navPoints(navMaps.get(0), ncxPath, byPath);
				}
			}

			return new Book(new Spine(spineResources, ncx, spineElement.getAttribute("page-progression-direction")),
					new TableOfContents(tocReferences), new Guide(guideReferences), coverImage);
		} finally {
			source.close();
		}
	}

	private List<TOCReference> navPoints(Element parent, String ncxPath, Map<String, Resource> byPath) {
		List<TOCReference> result = new ArrayList<TOCReference>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && "navPoint".equals(node.getLocalName())) {
				Element navPoint = (Element) node;
				List<Element> texts = elements(navPoint, "text");
				String src = elements(navPoint, "content").get(0).getAttribute("src");
				result.add(new TOCReference(texts.isEmpty() ? "" : texts.get(0).getTextContent().trim(), src,
						byPath.get(resolve(ncxPath, StringUtils.substringBefore(src, "#"))),
						navPoints(navPoint, ncxPath, byPath)));
			}
		}
		return result;
	}

	/**
	 * The container path of href as written in the file at base (both relative to the container
	 * root).
	 */
	private static String resolve(String base, String href) {
		return URI.create(base).resolve(href).getPath();
	}

	private static List<Element> elements(Node parent, String localName) {
		NodeList nodes = parent instanceof Document ? ((Document) parent).getElementsByTagNameNS("*", localName)
				: ((Element) parent).getElementsByTagNameNS("*", localName);
		List<Element> result = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	private static Document parse(byte[] data) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DTDs named by a DOCTYPE are not fetched
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			return builder.parse(new ByteArrayInputStream(data));
		} catch (IOException exception) {
			throw exception;
		} catch (Exception exception) {
			throw new IOException(exception);
		}
	}

	/**
	 * The files of an ePub, from its zip or from the folder it was unzipped to.
	 */
	private static class Source {

		private File root;
		private ZipFile zip;

		Source(String path) throws IOException {
			root = new File(path);
			if (!root.isDirectory()) {
				zip = new ZipFile(root);
			}
		}

		byte[] read(String entry) throws IOException {
			if (zip == null) {
				File file = new File(root, entry);
				return file.isFile() ? FileUtils.readFileToByteArray(file) : null;
			}
			ZipEntry zipEntry = zip.getEntry(entry);
			return zipEntry == null ? null : IOUtils.toByteArray(zip.getInputStream(zipEntry));
		}

		Document parse(String entry) throws IOException {
			byte[] data = read(entry);
			if (data == null) {
				throw new IOException("Missing " + entry + " in " + root);
			}
			return EpubReader.parse(data);
		}

		String getOpfPath() throws IOException {
			return elements(parse("META-INF/container.xml"), "rootfile").get(0).getAttribute("full-path");
		}

		List<String> getEncryptedFiles() throws IOException {
			List<String> result = new ArrayList<String>();
			byte[] data = read("META-INF/encryption.xml");
			if (data != null) {
				for (Element reference : elements(EpubReader.parse(data), "CipherReference")) {
					result.add(reference.getAttribute("URI"));
				}
			}
			return result;
		}

		/**
		 * Null when the file is missing.
		 */
		Resource resource(String href, String entry, String encoding, boolean lazy) throws IOException {
			File file = zip == null ? new File(root, entry) : null;
			// Lazy loading only works for an unzipped folder; from a zip, every resource is read
			// into memory at once, even one of a lazy type, whereas epublib's lazy reading defers
			// loading from the zip itself.
			if (lazy && file != null) {
				return file.isFile() ? new Resource(href, null, file, encoding) : null;
			}
			byte[] data = read(entry);
			return data == null ? null : new Resource(href, data, file, encoding);
		}

		void close() throws IOException {
			if (zip != null) {
				zip.close();
			}
		}
	}
}

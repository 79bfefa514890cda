// Replacement for epublib's Resource (the subset this app calls): a file of the book, in memory or read from the unzipped folder.
package nl.siegmann.epublib.domain;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.io.FileUtils;

public class Resource {

	private String href;
	private byte[] data;
	private File file;
	private String inputEncoding;

	/**
	 * data may be null when file is given: the file is then read on each getData call (lazy).
	 */
	public Resource(String href, byte[] data, File file, String inputEncoding) {
		this.href = href;
		this.data = data;
		this.file = file;
		this.inputEncoding = inputEncoding;
	}

	/**
	 * The href relative to the OPF, as the manifest gives it.
	 */
	public String getHref() {
		return href;
	}

	public byte[] getData() throws IOException {
		return data != null ? data : FileUtils.readFileToByteArray(file);
	}

	public Reader getReader() throws IOException {
		return new InputStreamReader(new ByteArrayInputStream(getData()), inputEncoding);
	}

	/**
	 * The file:// URL of the extracted file, or null for a book read from its zip.
	 */
	public String getPath() {
		return file == null ? null : "file://" + file.getAbsolutePath();
	}
}

// Stand-in for the content engine's binary storage (files in a directory, headers beside them).
package com.drasatia.storage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Stores binaries under a directory. {@link #create(URI, List)} copies a file to
 * {@code <directory>/<n>/<file-name>} and returns {@code storage:/<n>/<file-name>}; its headers
 * (at least "file-name" and "mime-type", detected from the name or the content when not given) are
 * kept beside it in {@code <directory>/<n>.properties}, so a storage directory survives a restart.
 * Registered on the bus as "/com/drasatia/storage/Storage".
 */
public class Storage {
	/** Scheme of storage URIs. */
	public static final String SCHEME = "storage";
	/** Header with the mime type of the stored data. */
	public static final String MIME_TYPE = "mime-type";
	/** Header with the file name (title) of the stored data. */
	public static final String FILE_NAME = "file-name";

	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	private final Logger mLogger = Logger.getLogger(getClass());
	private File mDirectory;
	private int mLastId = -1;

	/**
	 * A meta datum of a stored binary.
	 */
	public static class Header {
		private final String mKey;
		private final Object mValue;

		/**
		 * @param pKey the key, e.g. "mime-type" or "file-name"
		 * @param pValue the value
		 */
		public Header(final String pKey, final Object pValue) {
			Validate.notEmpty(pKey, "key may not be empty");
			mKey = pKey;
			mValue = pValue;
		}

		/** @return the key. */
		public String getKey() {
			return mKey;
		}

		/** @return the value. */
		public Object getValue() {
			return mValue;
		}

		@Override
		public boolean equals(final Object pOther) {
			return pOther instanceof Header && mKey.equals(((Header) pOther).mKey)
					&& ObjectUtils.equals(mValue, ((Header) pOther).mValue);
		}

		@Override
		public int hashCode() {
			return mKey.hashCode();
		}

		@Override
		public String toString() {
			return mKey + ": " + mValue;
		}
	}

	/**
	 * A stored binary: its headers and its data. The data stream is opened on the first call of
	 * {@link #getData()} and the same stream is returned afterwards; the caller closes it.
	 */
	public static class Resource {
		private final List<Header> mMeta;
		private final File mFile;
		private InputStream mData;

		Resource(final List<Header> pMeta, final File pFile) {
			mMeta = Collections.unmodifiableList(new ArrayList<Header>(pMeta));
			mFile = pFile;
		}

		/** @return the headers, read-only. */
		public List<Header> getMeta() {
			return mMeta;
		}

		/**
		 * @return the data stream (the same one on every call)
		 * @throws IllegalStateException when the stored file can no longer be opened
		 */
		public synchronized InputStream getData() {
			if (mData == null) {
				try {
					mData = new FileInputStream(mFile);
				} catch (FileNotFoundException e) {
					throw new IllegalStateException("Stored data is gone: " + mFile, e);
				}
			}
			return mData;
		}

		/** @return the length of the data in bytes. */
		public long getLength() {
			return mFile.length();
		}
	}

	/** Creates a storage in a temporary directory (made on first use) unless one is set. */
	public Storage() {
	}

	/**
	 * @param pDirectory the directory to store binaries in; created when missing
	 */
	public synchronized void setDirectory(final String pDirectory) {
		Validate.notEmpty(pDirectory, "directory may not be empty");
		mDirectory = new File(pDirectory);
		mLastId = -1;
	}

	/**
	 * @return the storage directory (a new temporary directory when none was set)
	 * @throws IllegalStateException when the directory cannot be created
	 */
	public synchronized File getDirectory() {
		try {
			if (mDirectory == null) {
				mDirectory = Files.createTempDirectory("storage").toFile();
				mLogger.info("storage directory " + mDirectory);
			}
			FileUtils.forceMkdir(mDirectory);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to create storage directory " + mDirectory, e);
		}
		return mDirectory;
	}

	/**
	 * Copies a binary into the storage.
	 *
	 * @param pSource where to read the binary (a file: URI or any URL the JDK can open)
	 * @param pHeaders headers to keep with it, may be null; "file-name" defaults to the last path
	 *            segment of the source, "mime-type" is detected when not given
	 * @return the storage URI, {@code storage:/<n>/<file-name>}
	 * @throws IOException when the source cannot be read or the copy fails
	 */
	public URI create(final URI pSource, final List<Header> pHeaders) throws IOException {
		Validate.notNull(pSource, "source may not be null");
		List<Header> headers = new ArrayList<Header>();
		if (pHeaders != null) {
			for (Header header : pHeaders) {
				if (header != null && header.getValue() != null) {
					headers.add(header);
				}
			}
		}
		String fileName = FilenameUtils.getName(StringUtils.defaultString(stringHeader(headers, FILE_NAME)));
		if (StringUtils.isBlank(fileName)) {
			fileName = FilenameUtils.getName(StringUtils.defaultString(pSource.getPath()));
		}
		if (StringUtils.isBlank(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
			fileName = "data";
		}

		File directory;
		int id;
		synchronized (this) {
			id = nextId();
			directory = new File(getDirectory(), String.valueOf(id));
			FileUtils.forceMkdir(directory);
		}
		File target = new File(directory, fileName);
		try (InputStream in = openSource(pSource)) {
			FileUtils.copyInputStreamToFile(in, target);
		} catch (IOException e) {
			FileUtils.deleteQuietly(directory);
			throw e;
		}

		List<Header> stored = new ArrayList<Header>();
		boolean hasMimeType = false;
		for (Header header : headers) {
			if (FILE_NAME.equals(header.getKey())) {
				continue;
			}
			hasMimeType |= MIME_TYPE.equals(header.getKey());
			stored.add(header);
		}
		stored.add(0, new Header(FILE_NAME, fileName));
		if (!hasMimeType) {
			stored.add(1, new Header(MIME_TYPE, detectMimeType(target, pSource)));
		}
		writeMeta(id, stored);

		URI uri;
		try {
			uri = new URI(SCHEME, null, "/" + id + "/" + fileName, null);
		} catch (URISyntaxException e) {
			throw new IOException("Unable to build storage URI for " + fileName, e);
		}
		mLogger.info(String.format("stored %s as %s (%d bytes)", pSource, uri, target.length()));
		return uri;
	}

	/**
	 * @param pURI a storage URI
	 * @param pContext unused (the engine passes null)
	 * @return the stored binary, or null when nothing is stored under that URI
	 * @throws IOException when the headers cannot be read
	 */
	public Resource get(final URI pURI, final Object pContext) throws IOException {
		File file = toFile(pURI);
		if (file == null || !file.isFile()) {
			return null;
		}
		List<Header> meta = readMeta(file.getParentFile().getName());
		if (meta == null) {
			meta = new ArrayList<Header>();
			meta.add(new Header(FILE_NAME, file.getName()));
			meta.add(new Header(MIME_TYPE, detectMimeType(file, pURI)));
		}
		return new Resource(meta, file);
	}

	/**
	 * Removes a stored binary and its headers; nothing happens when nothing is stored there.
	 *
	 * @param pURI a storage URI
	 * @param pContext unused (the engine passes null)
	 * @throws IOException when the files cannot be removed
	 */
	public void delete(final URI pURI, final Object pContext) throws IOException {
		File file = toFile(pURI);
		if (file == null || !file.exists()) {
			return;
		}
		File directory = file.getParentFile();
		FileUtils.deleteDirectory(directory);
		File meta = new File(directory.getParentFile(), directory.getName() + ".properties");
		if (meta.exists()) {
			Files.delete(meta.toPath());
		}
		mLogger.info("deleted " + pURI);
	}

	private File toFile(final URI pURI) {
		if (pURI == null || !SCHEME.equals(pURI.getScheme()) || pURI.getPath() == null) {
			return null;
		}
		String[] parts = StringUtils.split(pURI.getPath(), '/');
		if (parts.length != 2 || !StringUtils.isNumeric(parts[0]) || ".".equals(parts[1]) || "..".equals(parts[1])) {
			return null;
		}
		return new File(new File(getDirectory(), parts[0]), parts[1]);
	}

	private int nextId() {
		if (mLastId < 0) {
			mLastId = 0;
			String[] names = getDirectory().list();
			if (names != null) {
				for (String name : names) {
					String base = FilenameUtils.getBaseName(name);
					if (StringUtils.isNumeric(base) && base.length() > 0 && base.length() < 10) {
						mLastId = Math.max(mLastId, Integer.parseInt(base));
					}
				}
			}
		}
		return ++mLastId;
	}

	private static String stringHeader(final List<Header> pHeaders, final String pKey) {
		for (Header header : pHeaders) {
			if (pKey.equals(header.getKey())) {
				return String.valueOf(header.getValue());
			}
		}
		return null;
	}

	private static InputStream openSource(final URI pSource) throws IOException {
		if (pSource.getScheme() == null) {
			return new FileInputStream(new File(pSource.getPath()));
		}
		if ("file".equals(pSource.getScheme())) {
			return new FileInputStream(new File(pSource));
		}
		return pSource.toURL().openStream();
	}

	private static String detectMimeType(final File pFile, final URI pSource) throws IOException {
		String mimeType = Files.probeContentType(pFile.toPath());
		if (mimeType == null) {
			mimeType = URLConnection.guessContentTypeFromName(pFile.getName());
		}
		if (mimeType == null && pSource != null && pSource.getPath() != null) {
			mimeType = URLConnection.guessContentTypeFromName(pSource.getPath());
		}
		if (mimeType == null) {
			try (InputStream in = new BufferedInputStream(new FileInputStream(pFile))) {
				mimeType = URLConnection.guessContentTypeFromStream(in);
			}
		}
		return mimeType == null ? DEFAULT_MIME_TYPE : mimeType;
	}

	private void writeMeta(final int pId, final List<Header> pHeaders) throws IOException {
		Properties properties = new Properties();
		for (int i = 0; i < pHeaders.size(); i++) {
			properties.setProperty(i + ".key", pHeaders.get(i).getKey());
			properties.setProperty(i + ".value", String.valueOf(pHeaders.get(i).getValue()));
		}
		File file = new File(getDirectory(), pId + ".properties");
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			properties.store(writer, "headers of stored binary " + pId);
		}
	}

	private List<Header> readMeta(final String pId) throws IOException {
		File file = new File(getDirectory(), pId + ".properties");
		if (!file.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		List<Header> headers = new ArrayList<Header>();
		for (int i = 0; properties.getProperty(i + ".key") != null; i++) {
			headers.add(new Header(properties.getProperty(i + ".key"), properties.getProperty(i + ".value")));
		}
		return headers;
	}
}

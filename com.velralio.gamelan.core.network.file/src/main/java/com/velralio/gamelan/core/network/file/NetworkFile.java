package com.velralio.gamelan.core.network.file;

import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.network.file.internal.Activator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import jcifs.smb.SmbFilenameFilter;

public class NetworkFile {
	private static final String URL_SEPARATOR = "/";
	private static final String SMB_HEAD = "smb://";
	private final String url;
	private final SmbFile innerFile;
	/**
	 * Set only when a user is given to the three-argument constructor; the other constructors
	 * leave it null, so children and listed entries report no authentication.
	 */
	private NtlmPasswordAuthentication auth = null;

	/**
	 * Null when Activator has no logger to give, hence the checks before each log call.
	 */
	private Logger logger = null;

	public NetworkFile(final String path) throws MalformedURLException {
		this(path, null, null);
	}

	public NetworkFile(final String path, final String smbDomainUser, final String smbPassword)
			throws MalformedURLException {
		logger = Activator.getLogger();
		if (path == null || path.length() == 0) {
			throw new MalformedURLException("Path is empty.");
		}
		final String trimedPath = path.replace('\\', '/').replaceFirst("^/+", "");
		url = SMB_HEAD + trimedPath;
		String serverName = null;
		final Matcher m = Pattern.compile("smb://([^:/]*)[:/].*").matcher(url);
		if (m.find()) {
			serverName = m.group(1);
		} else {
			// no share part: everything after the scheme is the server name
			serverName = url.substring(SMB_HEAD.length());
		}

		// Any character other than letters, digits, dot, hyphen or underscore rejects the whole
		// path.
		if (serverName.matches(".*[^a-zA-Z0-9\\.\\-_]+.*")) {
			throw new MalformedURLException("Forbidden Charactor in server name.");
		}

		// This sets a global jcifs property in milliseconds, so it affects every SmbFile in the
		// process.
		Config.setProperty("jcifs.smb.client.responseTimeout", "5000");
		if (smbDomainUser == null || smbDomainUser.length() == 0) {
			innerFile = new SmbFile(url);
		} else {
			String smbDomain = null;
			String smbUser = null;
			final int idx = smbDomainUser.indexOf("\\");
			if (idx == -1) {
				smbDomain = null;
				smbUser = smbDomainUser;
			} else {
				smbDomain = smbDomainUser.substring(0, idx);
				smbUser = smbDomainUser.substring(idx + 1);
			}
			this.auth = new NtlmPasswordAuthentication(smbDomain, smbUser, smbPassword);
			innerFile = new SmbFile(url, this.auth);
		}
	}

	public NetworkFile(final NetworkFile parent, final String childPath) throws MalformedURLException,
	UnknownHostException {
		logger = Activator.getLogger();
		String trimedPath;
		if (parent.getUrl().endsWith(URL_SEPARATOR)) {
			trimedPath = childPath;
		} else {
			trimedPath = URL_SEPARATOR + childPath;
		}

		url = parent.getUrl() + trimedPath;
		// Without parent credentials the child is resolved against the parent SmbFile; otherwise
		// the parent's credentials are passed along explicitly.
		if (parent.getAuthentication() == null) {
			innerFile = new SmbFile(parent.getSmbFile(), url);
		} else {
			innerFile = new SmbFile(url, parent.getAuthentication());
		}
	}

	/**
	 * Used for listing results; the URL is the full form jcifs reports for the entry.
	 */
	private NetworkFile(final SmbFile file) {
		logger = Activator.getLogger();
		innerFile = file;
		url = innerFile.getURL().toExternalForm();
	}

	public String getUrl() {
		return url;
	}

	NtlmPasswordAuthentication getAuthentication() {
		return auth;
	}

	public boolean isDirectory() {
		try {
			return innerFile.isDirectory();
		} catch (final SmbException e) {
			if (logger != null) {
				logger.error("SmbFile.isDirectory() Failed.", e);
			}
			return false;
		}
	}

	public boolean isFile() {
		try {
			return innerFile.isFile();
		} catch (final SmbException e) {
			if (logger != null) {
				logger.error("SmbFile.isFile() Failed.", e);
			}
			return false;
		}
	}

	/**
	 * True only when the entry exists and a connection to it opens; a missing entry is also logged
	 * as an error.
	 */
	public boolean exists() {
		try {
			if (!innerFile.exists()) {
				if (logger != null) {
					logger.error("SmbFile.exists() return false.");
				}
				return false;
			} else {
				innerFile.connect();
				return true;
			}
		} catch (final SmbException e) {
			if (logger != null) {
				logger.error("SmbFile.exists() Failed.", e);
			}
			return false;
		} catch (final IOException e) {
			if (logger != null) {
				logger.error("SmbFile.connect() Failed.", e);
			}
			return false;
		}
	}

	/**
	 * Every failure, including a failed existence check, is logged and reported as false.
	 */
	public boolean hasChild(final String name) {
		SmbFile child = null;
		try {
			child = new SmbFile(innerFile, name);
			return child.exists();
		} catch (final MalformedURLException e) {
			if (logger != null) {
				logger.error("SmbFile constructor Failed.", e);
			}
			return false;
		} catch (final UnknownHostException e) {
			if (logger != null) {
				logger.error("SmbFile constructor Failed.", e);
			}
			return false;
		} catch (final SmbException e) {
			if (logger != null) {
				logger.error("SmbFile constructor Failed.", e);
			}
			return false;
		}
	}

	public NetworkFile[] listFiles() throws IOException {
		return makeFiles(innerFile.listFiles());
	}

	public NetworkFile[] listFiles(final SmbFileFilter filter) throws IOException {

		return makeFiles(innerFile.listFiles(filter));
	}

	private NetworkFile[] makeFiles(final SmbFile[] files) {
		final NetworkFile[] networkFiles = new NetworkFile[files.length];
		for (int i = 0; i < files.length; i++) {
			networkFiles[i] = new NetworkFile(files[i]);
		}

		return networkFiles;
	}

	public String[] list() throws IOException {
		return innerFile.list();
	}

	public String[] list(final SmbFilenameFilter filter) throws IOException {

		return innerFile.list(filter);
	}

	public SmbFile getSmbFile() {
		return innerFile;
	}

	/**
	 * Anything isFile rejects, including entries whose check threw, is treated as a directory: it
	 * is recreated as to/name and each child is copied into it recursively.
	 */
	public void copyToLocal(final File to) throws IOException {
		if (this.isFile()) {
			copy(to);
		} else {
			final File subDir = new File(to, getName());
			if (subDir.isFile()) {
				throw new IOException("There is a file that have a same name.");
			}

			subDir.mkdirs();
			for (final NetworkFile child : listFiles()) {
				child.copyToLocal(subDir);
			}
		}
	}

	/**
	 * If to is a directory the file lands at to/name, failing when a directory already has that
	 * name; otherwise to itself is the destination and gets overwritten.
	 */
	private void copy(final File to) throws IOException {
		File dstFile;
		if (to.isDirectory()) {
			dstFile = new File(to, getName());
			if (dstFile.isDirectory()) {
				throw new IOException();
			}
		} else {
			dstFile = to;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getInputStream();
			out = new FileOutputStream(dstFile);
			final byte[] buf = new byte[2048];
			int len;
			// Copies in 2048-byte chunks until read returns 0 or -1.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			// Both streams are closed even when reading or writing throws.
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	public String getName() {
		return innerFile.getName();
	}

	public InputStream getInputStream() throws IOException {
		return innerFile.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return innerFile.getOutputStream();
	}

}

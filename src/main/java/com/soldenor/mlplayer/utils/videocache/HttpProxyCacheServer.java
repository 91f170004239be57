/*
 * Runs a small HTTP/1.1 server on a system-chosen loopback port. One daemon thread accepts
 * connections, and a cached thread pool handles each one on its own thread. handle reads the
 * request line and any Range header and decodes the origin url from the path. It then picks
 * serveFile for a cached url, downloadAndServe for the first request from byte 0, or
 * serveFromOrigin as a plain pass-through. The pool threads share mDownloading under a lock on
 * itself, so each url has at most one cache download at a time. Downloads land under a temporary
 * suffix and are renamed only when complete, after which trimCache applies the file limit by
 * last-modified time.
 */
package com.soldenor.mlplayer.utils.videocache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local caching proxy for video urls. getProxyUrl gives a loopback url for a video; the first
 * request for it fetches the video from its server once, passing it on to the player while it
 * is written into the cache folder, and later requests, including byte ranges for seeking, are
 * served from the cached file. The cache keeps at most maxCacheFilesCount videos, dropping the
 * least recently used. A range request for a video that is not cached yet goes straight to the
 * server.
 */
public class HttpProxyCacheServer {

	private static final String PROXY_HOST = "127.0.0.1";
	private static final String TEMP_SUFFIX = ".download";
	private static final int BUFFER_SIZE = 8192;
	private static final int TIMEOUT = 15000;

	private final File mCacheRoot;
	private final int mMaxCacheFilesCount;
	private final ServerSocket mServerSocket;
	private final int mPort;
	private final ExecutorService mPool = Executors.newCachedThreadPool();
	/** Urls whose first download is running. */
	private final Set<String> mDownloading = new HashSet<String>();

	private HttpProxyCacheServer(Builder builder) {
		mCacheRoot = builder.mCacheRoot;
		mMaxCacheFilesCount = builder.mMaxCacheFilesCount;
		mCacheRoot.mkdirs();
		try {
			mServerSocket = new ServerSocket(0, 8, InetAddress.getByName(PROXY_HOST));
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the local proxy", e);
		}
		mPort = mServerSocket.getLocalPort();
		Thread acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "HttpProxyCacheServer");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/**
	 * The loopback url through which the player gets the video at url.
	 */
	public String getProxyUrl(String url) {
		try {
			return "http://" + PROXY_HOST + ":" + mPort + "/" + URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void acceptLoop() {
		// Runs until the server socket closes; accept errors on an open socket are printed and the
		// loop goes on.
		while (!mServerSocket.isClosed()) {
			try {
				final Socket socket = mServerSocket.accept();
				mPool.submit(new Runnable() {
					@Override
					public void run() {
						handle(socket);
					}
				});
			} catch (IOException e) {
				if (!mServerSocket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void handle(Socket socket) {
		try {
			// A player that stops sending ends its request after TIMEOUT instead of holding a pool
			// thread.
			socket.setSoTimeout(TIMEOUT);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String requestLine = readLine(in);
			String rangeHeader = null;
			// Headers run to the blank line or the end of stream; only Range is kept, matched
			// without regard to case.
			for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
				if (line.toLowerCase(Locale.US).startsWith("range:")) {
					rangeHeader = line.substring(6).trim();
				}
			}
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			// The path after the leading slash is the encoded origin url. A missing request line
			// or a bare slash gives an empty url, which gets the 400 below.
			String url = parts.length >= 2 && parts[1].length() > 1 ? URLDecoder.decode(parts[1].substring(1), "UTF-8") : "";
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				writeHead(out, "400 Bad Request", null, 0, null);
				return;
			}
			long rangeStart = parseRangeStart(rangeHeader);
			File file = cacheFile(url);
			if (file.exists()) {
				serveFile(file, url, rangeStart, out);
				return;
			}
			boolean download;
			synchronized (mDownloading) {
				// Only a request from byte 0 may fill the cache, and add is false while the url is
				// already downloading. A seek or a second request for the same video therefore
				// goes to the server instead.
				download = rangeStart <= 0 && mDownloading.add(url);
			}
			if (download) {
				try {
					downloadAndServe(url, file, out);
				} finally {
					synchronized (mDownloading) {
						mDownloading.remove(url);
					}
				}
			} else {
				serveFromOrigin(url, rangeHeader, out);
			}
		} catch (IOException e) {
			// The player went away or the server failed: this request ends here.
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches url into the cache, writing the bytes to the player as they come. The download goes
	 * on to the end when the player stops reading, so the video still gets cached.
	 */
	private void downloadAndServe(String url, File file, OutputStream out) throws IOException {
		HttpURLConnection connection = openConnection(url, null);
		// Bytes go to a temp file beside the final one, so a partial video is never found as
		// cached.
		File temp = new File(file.getPath() + TEMP_SUFFIX);
		InputStream in = null;
		OutputStream fileOut = null;
		boolean complete = false;
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// A non-200 answer is passed to the player as a bare status, and nothing is
				// cached.
				writeHead(out, code + " " + connection.getResponseMessage(), null, 0, null);
				return;
			}
			long length = connection.getContentLength();
			String type = connection.getContentType();
			boolean toPlayer = true;
			try {
				writeHead(out, "200 OK", type != null ? type : mimeType(url), length, null);
			} catch (IOException e) {
				// A player that is already gone does not stop the download; the same holds for the
				// write failures below.
				toPlayer = false;
			}
			in = connection.getInputStream();
			fileOut = new FileOutputStream(temp);
			byte[] buffer = new byte[BUFFER_SIZE];
			long total = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				fileOut.write(buffer, 0, n);
				total += n;
				if (toPlayer) {
					try {
						out.write(buffer, 0, n);
					} catch (IOException e) {
						toPlayer = false;
					}
				}
			}
			fileOut.close();
			fileOut = null;
			// With no announced length, any end of stream counts as complete. Otherwise the count
			// must match, so 1000 of 1200 bytes leaves the temp file to be deleted below.
			complete = length < 0 || total == length;
			if (complete && temp.renameTo(file)) {
				trimCache();
			}
			if (toPlayer) {
				out.flush();
			}
		} finally {
			if (fileOut != null) {
				fileOut.close();
			}
			if (in != null) {
				in.close();
			}
			connection.disconnect();
			// After a successful rename the temp file is gone, so this removes only incomplete or
			// unrenamed downloads.
			if (temp.exists()) {
				temp.delete();
			}
		}
	}

	private void serveFromOrigin(String url, String rangeHeader, OutputStream out) throws IOException {
		// The player's Range header goes through unchanged, so the server's status and
		// Content-Range reach the player as sent.
		HttpURLConnection connection = openConnection(url, rangeHeader);
		try {
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			writeHead(out, code + " " + connection.getResponseMessage(), type != null ? type : mimeType(url),
					connection.getContentLength(), connection.getHeaderField("Content-Range"));
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				try {
					copy(in, out);
				} finally {
					in.close();
				}
			}
			out.flush();
		} finally {
			connection.disconnect();
		}
	}

	private void serveFile(File file, String url, long rangeStart, OutputStream out) throws IOException {
		file.setLastModified(System.currentTimeMillis());
		long length = file.length();
		// A start at or past the end of a non-empty file gets 416 with the full size.
		if (rangeStart >= length && length > 0) {
			writeHead(out, "416 Range Not Satisfiable", null, 0, "bytes */" + length);
			return;
		}
		InputStream in = new FileInputStream(file);
		try {
			if (rangeStart > 0) {
				long skipped = 0;
				// skip may move fewer bytes than asked, so it repeats until the start is reached
				// or it stops making progress.
				while (skipped < rangeStart) {
					long s = in.skip(rangeStart - skipped);
					if (s <= 0) {
						break;
					}
					skipped += s;
				}
				// Serves from rangeStart to the end: a 1000-byte file from 400 sends 600 bytes as
				// bytes 400-999/1000.
				writeHead(out, "206 Partial Content", mimeType(url), length - rangeStart,
						"bytes " + rangeStart + "-" + (length - 1) + "/" + length);
			} else {
				writeHead(out, "200 OK", mimeType(url), length, null);
			}
			copy(in, out);
			out.flush();
		} finally {
			in.close();
		}
	}

	private HttpURLConnection openConnection(String url, String rangeHeader) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setInstanceFollowRedirects(true);
		if (rangeHeader != null) {
			connection.setRequestProperty("Range", rangeHeader);
		}
		return connection;
	}

	private static void writeHead(OutputStream out, String status, String contentType, long length,
			String contentRange) throws IOException {
		// Each response announces byte ranges and closes the connection. A negative length leaves
		// out Content-Length, so the body ends when the socket closes.
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(status).append("\r\n");
		head.append("Accept-Ranges: bytes\r\n");
		if (contentType != null) {
			head.append("Content-Type: ").append(contentType).append("\r\n");
		}
		if (length >= 0) {
			head.append("Content-Length: ").append(length).append("\r\n");
		}
		if (contentRange != null) {
			head.append("Content-Range: ").append(contentRange).append("\r\n");
		}
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes("ISO-8859-1"));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Reads byte by byte and takes each byte as one char, which fits ASCII request lines. CR is
	 * dropped, LF ends the line, and null means the stream ended before any byte.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return c == -1 && line.length() == 0 ? null : line.toString();
	}

	/**
	 * The first byte of a "bytes=N-" range, or 0.
	 */
	private static long parseRangeStart(String rangeHeader) {
		// bytes=500- and bytes=500-999 both give 500. A suffix range like bytes=-500 has the dash
		// first and gives 0, as does text that won't parse.
		if (rangeHeader == null || !rangeHeader.startsWith("bytes=")) {
			return 0;
		}
		String spec = rangeHeader.substring(6);
		int dash = spec.indexOf('-');
		try {
			return dash > 0 ? Long.parseLong(spec.substring(0, dash).trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String mimeType(String url) {
		String type = URLConnection.guessContentTypeFromName(new File(urlPath(url)).getName());
		return type != null ? type : "video/mp4";
	}

	private static String urlPath(String url) {
		try {
			return new URL(url).getPath();
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * The cache file of a url: the MD5 of the url, with the url's file extension.
	 */
	private File cacheFile(String url) {
		String name = new File(urlPath(url)).getName();
		int dot = name.lastIndexOf('.');
		// Keeps an extension of up to four characters after the dot: clip.mp4 gives .mp4, and a
		// name without a dot gives none.
		String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
		try {
			// The whole url, query included, is hashed, so the same url always maps to the same
			// 32-hex-digit name.
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return new File(mCacheRoot, hex + extension);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Deletes the least recently used videos beyond maxCacheFilesCount.
	 */
	private void trimCache() {
		File[] files = mCacheRoot.listFiles();
		if (files == null) {
			return;
		}
		List<File> cached = new ArrayList<File>();
		for (File file : files) {
			// Temp files of running downloads are neither counted nor deleted.
			if (file.isFile() && !file.getName().endsWith(TEMP_SUFFIX)) {
				cached.add(file);
			}
		}
		Collections.sort(cached, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Newest first, so everything from index mMaxCacheFilesCount on is least recently
				// used: with a limit of 3 and 5 files, the two oldest go.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		for (int i = mMaxCacheFilesCount; i < cached.size(); i++) {
			cached.get(i).delete();
		}
	}

	public static final class Builder {
		private final File mCacheRoot;
		private int mMaxCacheFilesCount = Integer.MAX_VALUE;

		/**
		 * Videos are cached in "video-cache" under the app's cache folder.
		 */
		public Builder(Context context) {
			File root = context.getExternalCacheDir();
			if (root == null) {
				root = context.getCacheDir();
			}
			mCacheRoot = new File(root, "video-cache");
		}

		public Builder maxCacheFilesCount(int count) {
			mMaxCacheFilesCount = count;
			return this;
		}

		public HttpProxyCacheServer build() {
			return new HttpProxyCacheServer(this);
		}
	}
}

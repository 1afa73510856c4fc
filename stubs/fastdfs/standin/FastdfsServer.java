/*
 * Stand-in for a FastDFS server (tracker + storage), because no FastDFS server is served by any
 * package registry. It speaks the part of the FastDFS wire protocol that fastdfs-client-java 1.27
 * (org.csource.fastdfs) uses for systemService.fastdfs.FrameworkFileServiceImpl, and keeps the files
 * on disk:
 *   tracker: query store (with and without group), query fetch, query update, active test, quit;
 *   storage: upload file / appender file, append, download (offset and length), delete, query file
 *            info, set metadata (overwrite or merge), get metadata, active test, quit.
 * One group ("group1") with one storage node and one store path (M00).
 *
 * Start: java -cp target/classes fastdfs.standin.FastdfsServer [dataDir] [trackerPort] [storagePort]
 * (defaults target/fastdfs, 22122 as in fdfs_client.conf, 23000); tests start it in their JVM with
 * port 0 (a free port) through new FastdfsServer(dir, "127.0.0.1", 0, 0).start().
 */
package fastdfs.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class FastdfsServer implements Closeable {

	// protocol constants (org.csource.fastdfs.ProtoCommon)
	static final byte CMD_RESP = 100;
	static final byte CMD_QUIT = 82;
	static final byte CMD_ACTIVE_TEST = 111;
	static final byte TRACKER_QUERY_STORE_WITHOUT_GROUP_ONE = 101;
	static final byte TRACKER_QUERY_FETCH_ONE = 102;
	static final byte TRACKER_QUERY_UPDATE = 103;
	static final byte TRACKER_QUERY_STORE_WITH_GROUP_ONE = 104;
	static final byte TRACKER_QUERY_FETCH_ALL = 105;
	static final byte STORAGE_UPLOAD_FILE = 11;
	static final byte STORAGE_DELETE_FILE = 12;
	static final byte STORAGE_SET_METADATA = 13;
	static final byte STORAGE_DOWNLOAD_FILE = 14;
	static final byte STORAGE_GET_METADATA = 15;
	static final byte STORAGE_QUERY_FILE_INFO = 22;
	static final byte STORAGE_UPLOAD_APPENDER_FILE = 23;
	static final byte STORAGE_APPEND_FILE = 24;
	static final byte ERR_ENOENT = 2;
	static final byte ERR_EIO = 5;
	static final byte ERR_EINVAL = 22;
	static final int GROUP_LEN = 16;
	static final int IP_LEN = 15;
	static final int EXT_LEN = 6;
	static final long APPENDER_FILE_SIZE = 0x0400000000000000L;
	static final char META_RECORD = '\u0001';
	static final char META_FIELD = '\u0002';

	static final String GROUP = "group1";
	static final Charset UTF8 = Charset.forName("UTF-8");
	/** M00/XX/XX/ + 27 base64 characters (ip, time, size, crc32) + 7 random ones + optional .ext */
	static final Pattern NAME = Pattern.compile("M00/[0-9A-F]{2}/[0-9A-F]{2}/[0-9A-Za-z_\\-]{34}(\\.[0-9A-Za-z]{1,6})?");

	private final File dataDir;
	private final String host;
	private final ServerSocket trackerSocket;
	private final ServerSocket storageSocket;
	private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
	private final Object writeLock = new Object();
	private final SecureRandom random = new SecureRandom();
	private volatile boolean closed;

	public FastdfsServer(File root, String host, int trackerPort, int storagePort) throws IOException {
		this.dataDir = new File(root, "data");
		this.host = host;
		if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
			throw new IOException("cannot create " + dataDir);
		}
		InetAddress bind = InetAddress.getByName(host);
		trackerSocket = new ServerSocket();
		trackerSocket.setReuseAddress(true);
		trackerSocket.bind(new InetSocketAddress(bind, trackerPort));
		storageSocket = new ServerSocket();
		storageSocket.setReuseAddress(true);
		try {
			storageSocket.bind(new InetSocketAddress(bind, storagePort));
		} catch (IOException e) {
			trackerSocket.close();
			throw e;
		}
	}

	public FastdfsServer start() {
		acceptLoop(trackerSocket, true);
		acceptLoop(storageSocket, false);
		return this;
	}

	public int getTrackerPort() {
		return trackerSocket.getLocalPort();
	}

	public int getStoragePort() {
		return storageSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		closed = true;
		trackerSocket.close();
		storageSocket.close();
		synchronized (clients) {
			for (Socket s : clients) {
				try {
					s.close();
				} catch (IOException e) {
					// closing anyway
				}
			}
			clients.clear();
		}
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "target/fastdfs");
		int trackerPort = args.length > 1 ? Integer.parseInt(args[1]) : 22122;
		int storagePort = args.length > 2 ? Integer.parseInt(args[2]) : 23000;
		FastdfsServer server = new FastdfsServer(dir, "127.0.0.1", trackerPort, storagePort).start();
		System.out.println("FastDFS stand-in: tracker 127.0.0.1:" + server.getTrackerPort() + ", storage 127.0.0.1:"
				+ server.getStoragePort() + ", files under " + server.dataDir.getAbsolutePath() + " (Ctrl-C stops it)");
		Thread.currentThread().join();
	}

	private void acceptLoop(final ServerSocket server, final boolean tracker) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!closed) {
					try {
						final Socket s = server.accept();
						clients.add(s);
						Thread worker = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(s, tracker);
							}
						}, "fastdfs-standin-" + (tracker ? "tracker-" : "storage-") + s.getPort());
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						if (!closed) {
							e.printStackTrace();
						}
					}
				}
			}
		}, "fastdfs-standin-" + (tracker ? "tracker" : "storage") + "-accept");
		t.setDaemon(true);
		t.start();
	}

	/** Serves the requests of one connection until the client quits or closes it. */
	private void serve(Socket s, boolean tracker) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = new BufferedOutputStream(s.getOutputStream(), 64 * 1024);
			byte[] header = new byte[10];
			while (true) {
				try {
					in.readFully(header);
				} catch (EOFException e) {
					return;
				}
				long len = buff2long(header, 0);
				byte cmd = header[8];
				if (cmd == CMD_QUIT) {
					return;
				}
				if (len < 0) {
					return;
				}
				if (tracker) {
					tracker(cmd, len, in, out);
				} else {
					storage(cmd, len, in, out);
				}
				out.flush();
			}
		} catch (IOException e) {
			if (!closed) {
				System.err.println("FastDFS stand-in: connection " + s.getRemoteSocketAddress() + " ended: " + e);
			}
		} finally {
			clients.remove(s);
			try {
				s.close();
			} catch (IOException e) {
				// done
			}
		}
	}

	// ---------------------------------------------------------------- tracker

	private void tracker(byte cmd, long len, DataInputStream in, OutputStream out) throws IOException {
		switch (cmd) {
		case CMD_ACTIVE_TEST:
			skip(in, len);
			respond(out, (byte) 0, new byte[0]);
			return;
		case TRACKER_QUERY_STORE_WITHOUT_GROUP_ONE:
		case TRACKER_QUERY_STORE_WITH_GROUP_ONE: {
			byte[] body = readBody(in, len);
			if (cmd == TRACKER_QUERY_STORE_WITH_GROUP_ONE && (body.length != GROUP_LEN || !GROUP.equals(fixed(body, 0, GROUP_LEN)))) {
				respond(out, body.length != GROUP_LEN ? ERR_EINVAL : ERR_ENOENT, new byte[0]);
				return;
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(pad(GROUP, GROUP_LEN));
			b.write(pad(host, IP_LEN));
			b.write(long2buff(getStoragePort()));
			b.write(0); // store path index: M00
			respond(out, (byte) 0, b.toByteArray());
			return;
		}
		case TRACKER_QUERY_FETCH_ONE:
		case TRACKER_QUERY_UPDATE:
		case TRACKER_QUERY_FETCH_ALL: {
			byte[] body = readBody(in, len);
			if (body.length <= GROUP_LEN) {
				respond(out, ERR_EINVAL, new byte[0]);
				return;
			}
			if (!GROUP.equals(fixed(body, 0, GROUP_LEN))) {
				respond(out, ERR_ENOENT, new byte[0]);
				return;
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(pad(GROUP, GROUP_LEN));
			b.write(pad(host, IP_LEN));
			b.write(long2buff(getStoragePort()));
			respond(out, (byte) 0, b.toByteArray());
			return;
		}
		default:
			skip(in, len);
			respond(out, ERR_EINVAL, new byte[0]);
		}
	}

	// ---------------------------------------------------------------- storage

	private void storage(byte cmd, long len, DataInputStream in, OutputStream out) throws IOException {
		switch (cmd) {
		case CMD_ACTIVE_TEST:
			skip(in, len);
			respond(out, (byte) 0, new byte[0]);
			return;
		case STORAGE_UPLOAD_FILE:
		case STORAGE_UPLOAD_APPENDER_FILE:
			upload(cmd == STORAGE_UPLOAD_APPENDER_FILE, len, in, out);
			return;
		case STORAGE_APPEND_FILE:
			append(len, in, out);
			return;
		case STORAGE_DOWNLOAD_FILE:
			download(len, in, out);
			return;
		case STORAGE_DELETE_FILE:
		case STORAGE_QUERY_FILE_INFO:
		case STORAGE_GET_METADATA: {
			byte[] body = readBody(in, len);
			File f = body.length > GROUP_LEN ? file(fixed(body, 0, GROUP_LEN), new String(body, GROUP_LEN, body.length - GROUP_LEN, UTF8)) : null;
			if (f == null) {
				respond(out, ERR_EINVAL, new byte[0]);
			} else if (!f.isFile()) {
				respond(out, ERR_ENOENT, new byte[0]);
			} else if (cmd == STORAGE_DELETE_FILE) {
				synchronized (writeLock) {
					boolean deleted = f.delete();
					metaFile(f).delete();
					respond(out, deleted ? 0 : ERR_EIO, new byte[0]);
				}
			} else if (cmd == STORAGE_QUERY_FILE_INFO) {
				respond(out, (byte) 0, fileInfo(f));
			} else {
				File m = metaFile(f);
				respond(out, (byte) 0, m.isFile() ? Files.readAllBytes(m.toPath()) : new byte[0]);
			}
			return;
		}
		case STORAGE_SET_METADATA:
			setMetadata(len, in, out);
			return;
		default:
			skip(in, len);
			respond(out, ERR_EINVAL, new byte[0]);
		}
	}

	/** body: store path index (1), file size (8), ext name (6), content */
	private void upload(boolean appender, long len, DataInputStream in, OutputStream out) throws IOException {
		if (len < 1 + 8 + EXT_LEN) {
			skip(in, len);
			respond(out, ERR_EINVAL, new byte[0]);
			return;
		}
		int storePath = in.readUnsignedByte();
		long size = in.readLong();
		byte[] ext = new byte[EXT_LEN];
		in.readFully(ext);
		long rest = len - 1 - 8 - EXT_LEN;
		String extName = fixed(ext, 0, EXT_LEN);
		if (storePath != 0 || size != rest || size < 0 || !extName.matches("[0-9A-Za-z]{0,6}")) {
			skip(in, rest);
			respond(out, ERR_EINVAL, new byte[0]);
			return;
		}
		File tmp = File.createTempFile("upload", ".tmp", dataDir);
		CRC32 crc = new CRC32();
		try {
			copy(in, tmp, size, false, crc);
			String name;
			File target;
			synchronized (writeLock) {
				do {
					name = newName(appender ? APPENDER_FILE_SIZE | (random.nextLong() & 0xFFFFFFFFL) : size, (int) crc.getValue(), extName);
					target = file(GROUP, name);
				} while (target.exists());
				target.getParentFile().mkdirs();
				if (!tmp.renameTo(target)) {
					throw new IOException("cannot move upload to " + target);
				}
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(pad(GROUP, GROUP_LEN));
			b.write(name.getBytes(UTF8));
			respond(out, (byte) 0, b.toByteArray());
		} finally {
			tmp.delete();
		}
	}

	/** body: name length (8), append size (8), name, content; only appender files take appends */
	private void append(long len, DataInputStream in, OutputStream out) throws IOException {
		if (len < 16) {
			skip(in, len);
			respond(out, ERR_EINVAL, new byte[0]);
			return;
		}
		long nameLen = in.readLong();
		long size = in.readLong();
		if (nameLen <= 0 || nameLen > 256 || size < 0 || 16 + nameLen + size != len) {
			skip(in, len - 16);
			respond(out, ERR_EINVAL, new byte[0]);
			return;
		}
		byte[] nameBytes = new byte[(int) nameLen];
		in.readFully(nameBytes);
		String name = new String(nameBytes, UTF8);
		File f = file(GROUP, name);
		if (f == null || !isAppender(name)) {
			skip(in, size);
			respond(out, ERR_EINVAL, new byte[0]);
			return;
		}
		synchronized (writeLock) {
			if (!f.isFile()) {
				skip(in, size);
				respond(out, ERR_ENOENT, new byte[0]);
				return;
			}
			copy(in, f, size, true, null);
		}
		respond(out, (byte) 0, new byte[0]);
	}

	/** body: offset (8), byte count (8, 0 = to the end), group (16), name */
	private void download(long len, DataInputStream in, OutputStream out) throws IOException {
		byte[] body = readBody(in, len);
		if (body.length <= 16 + GROUP_LEN) {
			respond(out, ERR_EINVAL, new byte[0]);
			return;
		}
		long offset = buff2long(body, 0);
		long count = buff2long(body, 8);
		File f = file(fixed(body, 16, GROUP_LEN), new String(body, 16 + GROUP_LEN, body.length - 16 - GROUP_LEN, UTF8));
		if (f == null) {
			respond(out, ERR_EINVAL, new byte[0]);
			return;
		}
		RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(f, "r");
		} catch (IOException e) {
			respond(out, ERR_ENOENT, new byte[0]);
			return;
		}
		try {
			long size = raf.length();
			if (offset < 0 || count < 0 || offset > size || offset + count > size) {
				respond(out, ERR_EINVAL, new byte[0]);
				return;
			}
			long n = count == 0 ? size - offset : count;
			out.write(header(n, (byte) 0));
			raf.seek(offset);
			byte[] buf = new byte[64 * 1024];
			while (n > 0) {
				int r = raf.read(buf, 0, (int) Math.min(buf.length, n));
				if (r < 0) {
					throw new IOException("file shrank while sending " + f);
				}
				out.write(buf, 0, r);
				n -= r;
			}
		} finally {
			raf.close();
		}
	}

	/** body: name length (8), metadata length (8), flag 'O' or 'M' (1), group (16), name, metadata */
	private void setMetadata(long len, DataInputStream in, OutputStream out) throws IOException {
		byte[] body = readBody(in, len);
		if (body.length < 17 + GROUP_LEN) {
			respond(out, ERR_EINVAL, new byte[0]);
			return;
		}
		long nameLen = buff2long(body, 0);
		long metaLen = buff2long(body, 8);
		byte flag = body[16];
		if (nameLen <= 0 || metaLen < 0 || 17 + GROUP_LEN + nameLen + metaLen != body.length || (flag != 'O' && flag != 'M')) {
			respond(out, ERR_EINVAL, new byte[0]);
			return;
		}
		int at = 17 + GROUP_LEN;
		File f = file(fixed(body, 17, GROUP_LEN), new String(body, at, (int) nameLen, UTF8));
		String meta = new String(body, at + (int) nameLen, (int) metaLen, UTF8);
		if (f == null) {
			respond(out, ERR_EINVAL, new byte[0]);
			return;
		}
		synchronized (writeLock) {
			if (!f.isFile()) {
				respond(out, ERR_ENOENT, new byte[0]);
				return;
			}
			File m = metaFile(f);
			Map<String, String> pairs = new LinkedHashMap<String, String>();
			if (flag == 'M' && m.isFile()) {
				parseMeta(new String(Files.readAllBytes(m.toPath()), UTF8), pairs);
			}
			parseMeta(meta, pairs);
			if (pairs.isEmpty()) {
				m.delete();
			} else {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> e : pairs.entrySet()) {
					if (sb.length() > 0) {
						sb.append(META_RECORD);
					}
					sb.append(e.getKey()).append(META_FIELD).append(e.getValue());
				}
				Files.write(m.toPath(), sb.toString().getBytes(UTF8));
			}
		}
		respond(out, (byte) 0, new byte[0]);
	}

	private static void parseMeta(String meta, Map<String, String> pairs) {
		if (meta.isEmpty()) {
			return;
		}
		for (String row : meta.split(String.valueOf(META_RECORD))) {
			String[] cols = row.split(String.valueOf(META_FIELD), 2);
			pairs.put(cols[0], cols.length == 2 ? cols[1] : "");
		}
	}

	/** file size (8), creation time (8), crc32 (8), source ip (16) */
	private byte[] fileInfo(File f) throws IOException {
		CRC32 crc = new CRC32();
		byte[] buf = new byte[64 * 1024];
		InputStream is = new FileInputStream(f);
		long size = 0;
		try {
			int r;
			while ((r = is.read(buf)) > 0) {
				crc.update(buf, 0, r);
				size += r;
			}
		} finally {
			is.close();
		}
		byte[] encoded = Base64.getUrlDecoder().decode(f.getName().substring(0, 27));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(long2buff(size));
		b.write(long2buff(buff2int(encoded, 4) & 0xFFFFFFFFL));
		b.write(long2buff(crc.getValue()));
		b.write(pad(host, 16));
		return b.toByteArray();
	}

	/**
	 * A FastDFS-like logical name: base64 of (storage ip, creation time, file size or the appender mark,
	 * crc32) under two hashed folders, plus random characters for uniqueness and the ext name.
	 */
	private String newName(long sizeField, int crc32, String ext) throws IOException {
		byte[] b = new byte[20];
		byte[] ip = InetAddress.getByName(host).getAddress();
		System.arraycopy(ip, 0, b, 0, Math.min(4, ip.length));
		int now = (int) (System.currentTimeMillis() / 1000);
		System.arraycopy(int2buff(now), 0, b, 4, 4);
		System.arraycopy(long2buff(sizeField), 0, b, 8, 8);
		System.arraycopy(int2buff(crc32), 0, b, 16, 4);
		byte[] r = new byte[6];
		random.nextBytes(r);
		String rnd = Base64.getUrlEncoder().withoutPadding().encodeToString(r).substring(0, 7);
		String name = String.format("M00/%02X/%02X/", random.nextInt(256), random.nextInt(256))
				+ Base64.getUrlEncoder().withoutPadding().encodeToString(b) + rnd;
		return ext.isEmpty() ? name : name + "." + ext;
	}

	private static boolean isAppender(String name) {
		byte[] encoded = Base64.getUrlDecoder().decode(name.substring(10, 37));
		return (buff2long(encoded, 8) & APPENDER_FILE_SIZE) != 0;
	}

	/** The file of a logical name, or null for another group or a name this server never hands out. */
	private File file(String group, String name) {
		if (!GROUP.equals(group) || !NAME.matcher(name).matches()) {
			return null;
		}
		return new File(dataDir, name.substring(4));
	}

	private static File metaFile(File f) {
		return new File(f.getPath() + "-m");
	}

	// ---------------------------------------------------------------- wire helpers

	private static void copy(DataInputStream in, File f, long size, boolean append, CRC32 crc) throws IOException {
		OutputStream os = new FileOutputStream(f, append);
		try {
			byte[] buf = new byte[64 * 1024];
			long n = size;
			while (n > 0) {
				int r = in.read(buf, 0, (int) Math.min(buf.length, n));
				if (r < 0) {
					throw new EOFException("client sent " + (size - n) + " of " + size + " bytes");
				}
				os.write(buf, 0, r);
				if (crc != null) {
					crc.update(buf, 0, r);
				}
				n -= r;
			}
		} finally {
			os.close();
		}
	}

	private static byte[] readBody(DataInputStream in, long len) throws IOException {
		if (len > 64 * 1024) {
			throw new IOException("request body of " + len + " bytes is too long for its command");
		}
		byte[] body = new byte[(int) len];
		in.readFully(body);
		return body;
	}

	private static void skip(DataInputStream in, long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				s = 1;
			}
			n -= s;
		}
	}

	private static void respond(OutputStream out, int errno, byte[] body) throws IOException {
		out.write(header(body.length, (byte) errno));
		out.write(body);
	}

	private static byte[] header(long len, byte errno) {
		byte[] h = new byte[10];
		System.arraycopy(long2buff(len), 0, h, 0, 8);
		h[8] = CMD_RESP;
		h[9] = errno;
		return h;
	}

	private static String fixed(byte[] b, int off, int len) {
		int end = off;
		while (end < off + len && b[end] != 0) {
			end++;
		}
		return new String(b, off, end - off, UTF8).trim();
	}

	private static byte[] pad(String s, int len) {
		byte[] out = new byte[len];
		byte[] b = s.getBytes(UTF8);
		System.arraycopy(b, 0, out, 0, Math.min(len, b.length));
		return out;
	}

	private static byte[] long2buff(long n) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (n >>> (56 - 8 * i));
		}
		return b;
	}

	private static byte[] int2buff(int n) {
		return new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
	}

	private static long buff2long(byte[] b, int off) {
		long n = 0;
		for (int i = 0; i < 8; i++) {
			n = (n << 8) | (b[off + i] & 0xFF);
		}
		return n;
	}

	private static int buff2int(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}
}

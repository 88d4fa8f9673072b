package zalmerio.common.messaging.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.server.UID;
import java.util.ArrayList;

import zalmerio.common.messaging.ZalmeRioMessage;

/**
 * Sends the files attached to a message over the object stream that carries the message, right
 * after it: the number of files, then for each file its name, its length and its bytes.
 * Files read on the other side are written to a new folder under the system temporary folder and
 * attached to the message received.
 */
public class MessageFileUtil {

	protected static final int BUFFER_SIZE = 64 * 1024;

	protected static final String TEMP_DIR_NAME = "zalmerio_message_files";

	/**
	 * Writes the message's attached files (those that exist and are files) to the stream.
	 */
	public static void writeFiles(ObjectOutputStream out, ZalmeRioMessage msg) throws IOException {
		File[] files = msg == null ? null : msg.getAttachedFiles();
		ArrayList<File> toSend = new ArrayList<File>();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i] != null && files[i].isFile()) {
					toSend.add(files[i]);
				}
			}
		}
		out.writeInt(toSend.size());
		byte[] buffer = new byte[BUFFER_SIZE];
		for (int i = 0; i < toSend.size(); i++) {
			File f = toSend.get(i);
			long length = f.length();
			out.writeUTF(f.getName());
			out.writeLong(length);
			InputStream in = new FileInputStream(f);
			try {
				long left = length;
				int read;
				while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
					out.write(buffer, 0, read);
					left -= read;
				}
				if (left > 0) {
					throw new IOException("File " + f + " changed while being sent");
				}
			} finally {
				in.close();
			}
		}
		out.flush();
	}

	/**
	 * Reads the files written by writeFiles and attaches them to the message.
	 */
	public static void readFiles(ObjectInputStream in, ZalmeRioMessage msg) throws IOException {
		int count = in.readInt();
		if (count <= 0) {
			return;
		}
		File dir = new File(new File(System.getProperty("java.io.tmpdir"), TEMP_DIR_NAME),
				new UID().toString().replaceAll("[^A-Za-z0-9_\\-]", "_"));
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Failed to create folder " + dir);
		}
		File[] files = new File[count];
		byte[] buffer = new byte[BUFFER_SIZE];
		for (int i = 0; i < count; i++) {
			String name = new File(in.readUTF()).getName();
			long length = in.readLong();
			File f = new File(dir, name);
			if (f.exists()) {
				File sub = new File(dir, new UID().toString().replaceAll("[^A-Za-z0-9_\\-]", "_"));
				if (!sub.mkdirs()) {
					throw new IOException("Failed to create folder " + sub);
				}
				f = new File(sub, name);
			}
			OutputStream out = new FileOutputStream(f);
			try {
				long left = length;
				while (left > 0) {
					int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
					if (read == -1) {
						throw new IOException("Stream ended while reading file " + name);
					}
					out.write(buffer, 0, read);
					left -= read;
				}
			} finally {
				out.close();
			}
			files[i] = f;
		}
		if (msg != null) {
			msg.setAttachedFiles(files);
		}
	}

	/**
	 * Copies the file to the target; an existing target is replaced only when overwrite is set.
	 */
	public static void copy(File source, File target, boolean overwrite) throws IOException {
		if (source == null || !source.isFile()) {
			throw new IOException("Missing file " + source);
		}
		if (target.exists() && !overwrite) {
			throw new IOException("File " + target + " already exists");
		}
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		target.setLastModified(source.lastModified());
	}
}

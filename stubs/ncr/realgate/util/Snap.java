/*
 * Stand-in for Snap of the maker's utility library, which no registry serves. Written from this
 * project's callers alone: each snap goes to a file of its own in the folder at the given path.
 */
package ncr.realgate.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Snap {

	/**
	 * Where one snap went.
	 */
	public static class SnapInfo {

		final File file;

		SnapInfo(File file) {
			this.file = file;
		}

		@Override
		public String toString() {
			return file.getPath();
		}
	}

	final File folder;

	int count;

	public Snap(String path) {
		this.folder = new File(path);
	}

	/**
	 * Writes the stack trace.
	 */
	public SnapInfo write(String label, Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return store(label, sw.toString());
	}

	/**
	 * Writes the bytes as a dump: offset, 16 bytes in hex, the same bytes as ASCII.
	 */
	public SnapInfo write(String label, byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < length; line += 16) {
			StringBuilder hex = new StringBuilder();
			StringBuilder ascii = new StringBuilder();
			for (int i = line; i < line + 16 && i < length; i++) {
				int b = data[offset + i] & 0xFF;
				hex.append(String.format(" %02X", b));
				ascii.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
			}
			sb.append(String.format("%04X %-48s  %s%n", line, hex, ascii));
		}
		return store(label, sb.toString());
	}

	synchronized SnapInfo store(String label, String text) {
		File file = new File(this.folder, label + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "_" + (++count) + ".txt");
		try {
			this.folder.mkdirs();
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.err.println("snap failed: " + file + "\n" + text);
		}
		return new SnapInfo(file);
	}
}

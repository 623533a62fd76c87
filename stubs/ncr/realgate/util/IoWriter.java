/*
 * Stand-in for IoWriter of the maker's utility library, which no registry serves. Written from
 * this project's callers alone: each call appends one line to IOW.txt under the given path.
 */
package ncr.realgate.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IoWriter {

	static final String FILE_NAME = "IOW.txt";

	final File file;

	final String serverName;

	public IoWriter(String path, String serverName) {
		this.file = new File(path, FILE_NAME);
		this.serverName = serverName;
	}

	/**
	 * Appends time, kind, server name, program, code and message (line breaks folded to spaces),
	 * then where each snap went.
	 */
	public synchronized void write(char kind, String program, String code, String message, Snap.SnapInfo... snaps) {
		StringBuilder sb = new StringBuilder(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()));
		sb.append(' ').append(kind).append(' ').append(serverName).append(' ').append(program)
				.append(' ').append(code).append(' ').append(message.replace('\n', ' '));
		for (Snap.SnapInfo snap : snaps) {
			sb.append(" snap:").append(snap);
		}
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			w.write(sb.append(System.lineSeparator()).toString());
		} catch (IOException e) {
			// the error log itself can't be written: standard error is all that is left
			System.err.println(sb);
		}
	}
}

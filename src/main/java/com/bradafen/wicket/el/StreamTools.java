/*
 * Reads a whole stream or Reader into a String, and writes a String out, defaulting to UTF-8.
 * Checked I/O and encoding exceptions become RuntimeException, and the read and write helpers
 * close the Reader or Writer they use, which also closes the wrapped stream.
 */
package com.bradafen.wicket.el;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class StreamTools {
	public static String toString(InputStream inputStream) {
		return toString(inputStream, "UTF-8");
	}

	public static String toString(InputStream inputStream, String charset) {
		Reader reader = null;
		try {
			reader = new InputStreamReader(inputStream, charset);
		} catch (UnsupportedEncodingException e1) {
			throw new RuntimeException(e1);
		}
		return toString(reader);
	}

	public static String toString(Reader reader) {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[128];
		int l = -1;
		try {
			try {
				// Reads 128-char chunks until read returns -1 at end of stream.
				while ((l = reader.read(buf)) > 0) {
					sb.append(buf, 0, l);
				}
			} catch (IOException e) {
				// On a read failure the reader is closed here and again in finally. Close errors
				// are only printed, so the original IOException is what gets rethrown.
				try {
					reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				throw new RuntimeException(e);
			}
		}
		finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public static void writeString(String string, Writer writer) {
		try {
			try {
				writer.write(string);
			} catch (IOException e) {
				try {
					writer.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				throw new RuntimeException(e);
			}
		} finally {
			// Unlike toString, a close failure here is thrown, because close may flush pending
			// output.
			try {
				writer.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void writeString(String string, OutputStream outputStream) {
		writeString(string, outputStream, "UTF-8");
	}

	public static void writeString(String string, OutputStream outputStream, String charset) {
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(outputStream, charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		writeString(string, writer);
	}
}

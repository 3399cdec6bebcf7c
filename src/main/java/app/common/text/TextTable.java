package app.common.text;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Texts read from a UTF-8 resource, one entry a line.
 */
public class TextTable {
	public String[] entries;

	/**
	 * Reads count entries, the first from line firstLine (1-based). "\r" is dropped, and entries
	 * past the end of the resource stay null.
	 */
	public void load(String path, int count, int firstLine) throws IOException {
		entries = new String[count];
		Reader reader = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
		StringBuffer line = new StringBuffer();
		int lineNumber = 1;
		int c;
		do {
			c = reader.read();
			if (c == '\n' || c == -1) {
				if (lineNumber >= firstLine)
					entries[lineNumber - firstLine] = line.toString();
				line.setLength(0);
				lineNumber++;
			} else if (c != '\r')
				line.append((char) c);
		} while (c != -1 && lineNumber - firstLine < count);
		reader.close();
	}
}

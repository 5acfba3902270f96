/*
 * Fills a fixed 48-entry string table from one resource holding two UTF strings: every text joined
 * end to end, then one char per text giving its length.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextLoader {

	public static String[]	textTable	= new String[48];

	/**
	 * 文字列リソースの読み込み。
	 */
	public static void loadTexts(String path)
			throws IOException {
		InputStream		is;

		if ((is = textTable.getClass().getResourceAsStream(path)) == null) {
			throw new IOException(path+": File not found");
		}
		final DataInputStream dis = new DataInputStream(is);
		String seq;
		String lenSeq;

		try {
			seq = dis.readUTF();
			lenSeq = dis.readUTF();
		} finally {
			dis.close();
		}

		final int arraySize;
		// Each char's numeric value is one entry's length, taken in order; lengths 3 then 5 give
		// seq[0,3) and seq[3,8).
		if ((arraySize = lenSeq.length()) != textTable.length) {
			throw new IOException("Wrong string count: "+arraySize);
		}
		int index = 0;
		for (int i = 0; i < textTable.length; i++) {
			final int len = lenSeq.charAt(i);
			textTable[i] = seq.substring(index, index + len);
			index += len;
		}
	}
}

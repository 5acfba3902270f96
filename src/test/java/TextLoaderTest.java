import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class TextLoaderTest {

	@Test
	public void aMissingFileOrAWrongCountThrowsAndAGoodFileGives48Texts() throws Exception {
		Path dir = Files.createTempDirectory("texts");
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(dir.resolve("short.utf")))) {
			out.writeUTF("AB");
			out.writeUTF("\u0001\u0001");
		}
		Phone phone = new Phone("--rms", "memory", "--appclasspath", dir.toString());
		Class<?> loader = phone.midlet.getClass().getClassLoader().loadClass("TextLoader");
		Method load = loader.getMethod("loadTexts", String.class);
		for (String[] bad : new String[][] { { "/missing.utf", "/missing.utf: File not found" },
				{ "/short.utf", "Wrong string count: 2" } }) {
			Throwable thrown = assertThrows(InvocationTargetException.class, () -> load.invoke(null, bad[0])).getCause();
			assertEquals(IOException.class, thrown.getClass());
			assertEquals(bad[1], thrown.getMessage());
		}
		load.invoke(null, "/text.utf");
		String[] texts = (String[]) loader.getField("textTable").get(null);
		assertEquals(48, texts.length);
		for (String text : texts)
			assertNotNull(text);
		assertEquals("#", texts[21]);
	}
}

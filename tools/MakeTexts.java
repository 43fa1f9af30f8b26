import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the language files the game reads with FantasticFour.loadStrings.
 * Run by hand from the project root: java tools/MakeTexts.java
 *
 * Each tools/texts/xx.txt is UTF-8, one line per text index (line N+1 = index N, an empty line
 * an empty string, a backslash a line break on screen). Each becomes src/main/resources/
 * xx_utf.txt: exactly COUNT strings written with DataOutputStream.writeUTF, nothing else.
 */
public class MakeTexts {
	// FantasticFour.textStrings has 217 entries and loadStrings reads exactly that many.
	static final int COUNT = 217;
	static final String[] LANGUAGES = {"en", "fr", "de", "es"};

	public static void main(String[] args) throws IOException {
		Path sourceDir = Paths.get("tools", "texts");
		Path targetDir = Paths.get("src", "main", "resources");
		if (!Files.isDirectory(sourceDir)) {
			System.err.println("no " + sourceDir + ": run this from the project root");
			System.exit(1);
		}

		// Every file is checked before any is written, so a bad source leaves the old files whole.
		List<List<String>> all = new ArrayList<>();
		boolean ok = true;
		for (String lang : LANGUAGES) {
			Path source = sourceDir.resolve(lang + ".txt");
			// readAllLines decodes strictly (bad UTF-8 throws) and accepts \n or \r\n.
			List<String> lines = Files.readAllLines(source, StandardCharsets.UTF_8);
			// A file saved with a UTF-8 byte order mark starts with U+FEFF; dropping it keeps the
			// mark out of string 0 and out of the warning below.
			if (!lines.isEmpty() && lines.get(0).startsWith("\uFEFF")) {
				lines.set(0, lines.get(0).substring(1));
			}
			if (lines.size() != COUNT) {
				System.err.println(source + ": " + lines.size() + " lines, expected " + COUNT);
				// The failure is only recorded, so one run reports the line count of every
				// language.
				ok = false;
			}
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				for (int c = 0; c < line.length(); c++) {
					// Gui's width tables cover 0..255 only; wider characters are measured as 'M'.
					if (line.charAt(c) > 0xFF) {
						// This is only a warning and the text is still written. Index i is
						// zero-based, so it is line i+1 of the file.
						System.err.println("warning: " + source + " index " + i + ": U+"
								+ Integer.toHexString(line.charAt(c)).toUpperCase() + " is above U+00FF");
					}
				}
			}
			all.add(lines);
		}
		if (!ok) {
			System.exit(1);
		}

		Files.createDirectories(targetDir);
		for (int l = 0; l < LANGUAGES.length; l++) {
			Path target = targetDir.resolve(LANGUAGES[l] + "_utf.txt");
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(target.toFile()))) {
				for (String line : all.get(l)) {
					// writeUTF puts a two-byte length before each string, so an empty line takes 2
					// bytes and "Hi" takes 4.
					out.writeUTF(line);
				}
			}
			System.out.println(target + ": " + COUNT + " strings, " + Files.size(target) + " bytes");
		}
	}
}

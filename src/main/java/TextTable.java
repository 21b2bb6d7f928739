import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Name tables: UTF-8 text resources with one name per line, line n holding the name of id n.
 */
public final class TextTable {
    /** The name of id in the table, or null when the table has no such line. */
    static String getText(String table, int id) throws IOException {
        InputStream is = TextTable.class.getResourceAsStream("/" + table);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        // The whole resource is read on every call.
        while ((b = is.read()) != -1) {
            out.write(b);
        }
        is.close();
        String text = new String(out.toByteArray(), "UTF-8");
        int start = 0;
        // Skips id lines. Running out of newlines sets start to the end, so the result is null.
        for (int i = 0; i < id && start < text.length(); i++) {
            start = text.indexOf('\n', start) + 1;
            // indexOf gives -1 when there is no further '\n', so start is 0 here.
            if (start == 0) {
                start = text.length();
            }
        }
        // A line past the end, or the empty line after a final '\n', gives null rather than "".
        if (start >= text.length()) {
            return null;
        }
        int end = text.indexOf('\n', start);
        return text.substring(start, end < 0 ? text.length() : end);
    }
}

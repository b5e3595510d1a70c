/*
 * Reads key=value pairs from the UTF-8 resource /locale.txt when the class loads, through the
 * static instance. localize returns the stored value for a key matched without regard to case, or
 * the key itself when none is stored.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class Strings {

    private final static Strings instance = new Strings();
    /**
     * Has no initializer, so the table filled by the instance constructor is not overwritten after
     * it runs.
     */
    private static Hashtable strings;

    public Strings() {
        strings = new Hashtable();
        InputStreamReader in = null;
        try {
            in = new InputStreamReader(getClass().getResourceAsStream("/locale.txt"), "UTF-8");
            boolean done = false;
            char ch[] = new char[1];
            StringBuffer buff = new StringBuffer();
            while (!done) {
                // The end of the file ends the last line too, with or without a newline.
                if (in.read(ch) == -1) {
                    done = true;
                    ch[0] = '\n';
                }
                if (ch[0] == '\n') {
                    String line = buff.toString().trim();
                    // Lines starting with # are skipped, and a line needs more than two characters
                    // and an equals sign; for a duplicate key, the later value replaces the
                    // earlier one.
                    if (!line.startsWith("#") && line.length() > 2
                            && line.indexOf('=') != -1) {
                        String key = line.substring(0,
                                line.indexOf('=')).trim().toLowerCase();
                        String val = line.substring(line.indexOf('=') + 1).trim();
                        strings.put(key, val);
                    }
                    buff.setLength(0);
                    continue;
                }
                buff.append(ch[0]);
            }
        } catch (IOException e) {
            System.out.println("Error loading resources: " + e);
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }

    public static String localize(String id) {
        Object val = strings.get(id.toLowerCase());
        if (val != null) {
            id = (String) val;
        }
        return id;
    }
}

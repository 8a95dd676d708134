package LocalStringPackage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Written by StringSearch beside the localized sources. Answers each literal with its translation
 * from master.csv at the root of the class path, or with the literal itself when there is none.
 */
public class LocalString {
  static HashMap translations = null;

  public static String get(String text) {
    if (translations == null) {
      translations = new HashMap();
      try {
        InputStream stream = LocalStringPackage.LocalString.class.getResourceAsStream("/master.csv");
        if (stream != null) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
          String aLine;
          while ((aLine = reader.readLine()) != null) {
            String[] fields = split(aLine);
            if (fields[2] != null) {
              translations.put(fields[1], fields[2]);
            }
          }
          reader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    String translation = (String) translations.get(text);
    if (translation == null || translation.length() == 0) {
      return text;
    }
    return translation;
  }

  /**
   * A row is locations, text and translation, each written as """value""" and followed by a comma,
   * with quotes doubled inside; the Java escapes \n, \t and \\ are left in the value.
   */
  static String[] split(String aLine) {
    String[] fields = new String[3];
    StringBuffer field = new StringBuffer();
    boolean quoted = false;
    int count = 0;
    for (int i = 0; i < aLine.length() && count < 3; i++) {
      char c = aLine.charAt(i);
      if (quoted && c == '"' && i + 1 < aLine.length() && aLine.charAt(i + 1) == '"') {
        field.append('"');
        i++;
      } else if (c == '"') {
        quoted = !quoted;
      } else if (c == ',' && !quoted) {
        // Drops the quotes that wrap the value inside the CSV field.
        fields[count++] = unescape(field.substring(1, field.length() - 1));
        field.setLength(0);
      } else {
        field.append(c);
      }
    }
    return fields;
  }

  static String unescape(String text) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\\' && i + 1 < text.length() && "nt\\".indexOf(text.charAt(i + 1)) >= 0) {
        i++;
        c = text.charAt(i) == 'n' ? '\n' : text.charAt(i) == 't' ? '\t' : '\\';
      }
      buffer.append(c);
    }
    return buffer.toString();
  }
}

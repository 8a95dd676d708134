/*
 * Walks the directory tree from the working directory and finds string literals in Java sources.
 * It rewrites each source that has any, wrapping those literals in a call to a LocalString get
 * method. It collects every literal with the file:line places it occurs, sends each to
 * ExciteTranslate.get and writes location, text and translation to master.csv. Last it writes
 * LocalString.java from a bundled template with the package name put in. main must set methodName
 * before searchDir, because execute both inserts it and aborts the run on a line that already
 * holds it.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringSearch {
  /**
   * Directories always pass; files pass only when the whole name is word characters followed by
   * .java.
   */
  static FileFilter fileFilter = new FileFilterImp("^\\w*\\.java$", true);
  /**
   * This is the least number of word characters a literal must keep once quotes, spaces and
   * punctuation are removed. With 3, "ab!" keeps ab, length 2, and is skipped; -length changes it.
   */
  static int length = 3;
  // Double-quoted string literals (with escaped quotes) or single-quoted text
  static Pattern stringPattern = Pattern.compile("(\"(\\\\\"|[^\"])*\")|('.*?')");
  static Pattern nonWordPattern = Pattern.compile("\\s|\\W");
  /**
   * This matches a backslash-escaped quote, which main turns into a doubled quote for the CSV.
   */
  static Pattern quotePattern = Pattern.compile("\\\\\"");
  static Pattern whitespacePattern = Pattern.compile("\\s");
  // Characters that suggest a path or file name
  static Pattern pathPattern = Pattern.compile(":|/|(\\.\\w)");
  /**
   * Each key is a literal with its quotes, and each value is a run of "path:line;" entries. The
   * map is iterated in insertion order.
   */
  static LinkedHashMap stringList = new LinkedHashMap();
  static String methodName, packageName = null;

  public static void main(String[] args) {
    for (int i = 0; i < args.length; i++) {
      // A value that starts with "-" is not taken as the option's argument. A non-numeric -length
      // makes parseInt throw, and nothing here catches it.
      if (args[i].compareTo("-package") == 0 && i + 1 < args.length && args[i + 1].indexOf("-") != 0) {
        packageName = args[i + 1];
      } else if (args[i].compareTo("-length") == 0 && i + 1 < args.length && args[i + 1].indexOf("-") != 0) {
        length = Integer.parseInt(args[i + 1]);
      }
    }
    if (packageName == null) {
      methodName = "LocalString.get";
    } else {
      methodName = packageName + ".LocalString.get";
    }

    // A false result means some file stopped the walk, so no translation or CSV is produced.
    if (!searchDir(new File("."))) {
      return;
    } else {
      System.out.println(
        "Translation start : total line = "
          + stringList.size()
          + " : "
          + new Date().toString());
    }
    try {
      ExciteTranslate excite = new ExciteTranslate();
      PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter("master.csv")));
      int i = 1;
      for (Iterator itr = stringList.entrySet().iterator(); itr.hasNext(); i++) {
        Map.Entry entry = (Map.Entry) itr.next();
        // The surrounding quotes are removed, so "\"Hello\"" becomes Hello.
        String string = ((String) (entry.getKey())).substring(1, ((String) (entry.getKey())).length() - 1);
        // An escaped quote, as in \"hi\", becomes ""hi"", the CSV doubled-quote form.
        string = quotePattern.matcher(string).replaceAll("\"\"");
        String exciteString = excite.get(string);
        // A null means get ran out of retries.
        if (exciteString == null) {
          System.out.println("retry over : line = " + i + " : " + new Date().toString());
          exciteString = "";
        } else if (exciteString.compareToIgnoreCase(string) == 0) {
          System.out.println(
            "can't tlanslate : line = " + i + " : " + string + " : " + new Date().toString());
          exciteString = "";
        }
        writer.println(
          "\"\"\""
            + entry.getValue()
            + "\"\"\",\"\"\""
            + string
            + "\"\"\",\"\"\""
            + exciteString
            + "\"\"\",");
      }
      writer.close();
    } catch (Exception e) {
      System.out.println("Error : write master.csv");
      e.printStackTrace();
      return;
    }
    System.out.println("Translation end : " + new Date().toString());
    try {
      // The template is read from the classpath next to this class and written into the working
      // directory.
      BufferedReader reader =
        new BufferedReader(
          new InputStreamReader(StringSearch.class.getResource("LocalString.java").openStream()));
      PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter("LocalString.java")));
      String aLine;

      while ((aLine = reader.readLine()) != null) {
        // With no package, the package line is dropped and the LocalStringPackage. qualifiers are
        // stripped.
        if (packageName == null) {
          if (aLine.indexOf("package LocalStringPackage;") >= 0) {
            continue;
          } else {
            writer.println(aLine.replaceAll("LocalStringPackage\\.", ""));
          }
        } else {
          writer.println(aLine.replaceAll("LocalStringPackage", packageName));
        }
      }
      reader.close();
      writer.close();
    } catch (Exception e) {
      System.out.println("Error : write LocalString.java");
      e.printStackTrace();
      return;
    }
  }

  static boolean searchDir(File dir) {
    File[] files = dir.listFiles(fileFilter);
    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory()) {
        // A stop found in a sub-directory stops the whole run too.
        if (!searchDir(files[i])) {
          return false;
        }
      } else {
        if (!execute(files[i])) {
          return false;
        }
      }
    }
    return true;
  }

  static boolean execute(File file) {
    try {
      BufferedReader reader = null;
      // This becomes true once any literal on any line is replaced, and it decides whether the
      // .new copy replaces the file or is deleted.
      boolean foundString = false;
      reader = new BufferedReader(new FileReader(file));
      System.out.println("execute : " + file.getPath());
      PrintWriter writer =
        new PrintWriter(new BufferedWriter(new FileWriter(file.getPath() + ".new")));
      String aLine;
      int lineNum = 1;

      while ((aLine = reader.readLine()) != null) {
        // A line that already calls the method suggests the file was converted before, so the
        // whole run stops.
        if (aLine.indexOf(methodName) >= 0) {
          System.out.println(
            "Error : find method string at " + lineNum + " : " + aLine);
          reader.close();
          writer.close();
          // The partial copy goes; the file itself is left as it was.
          new File(file.getPath() + ".new").delete();
          return false;
        }
        Matcher matcher = stringPattern.matcher(aLine);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
          // Single-quoted matches, such as char literals, are only reported and left unchanged.
          if (aLine.charAt(matcher.start()) == '\'') {
            System.out.println(
              "Info : single quart at "
                + lineNum
                + " : "
                + matcher.group());
          } else if (nonWordPattern.matcher(matcher.group()).replaceAll("").length() < length) {
            System.out.println(
              "Info : too short string at "
                + lineNum
                + " : "
                + matcher.group());
          } else {
            String withoutSpace = whitespacePattern.matcher(matcher.group()).replaceAll("");
            // This only applies to literals without whitespace. Such a literal is treated as a
            // resource path when it has a colon, a slash or a dot before a word character, as in
            // "icon.png". It is also treated as one when a file of that name, quotes removed,
            // exists beside the source.
            if (withoutSpace.length() == matcher.group().length() && (pathPattern.matcher(withoutSpace).find() || new File(file.getParent() + File.separator + withoutSpace.replaceAll("\\\"", "")).exists())) {
              System.out.println(
                "Info : path to resource at "
                  + lineNum
                  + " : "
                  + withoutSpace);
            } else {
              foundString = true;
              String registeredFileLine;
              // A new literal gets its first location, and a repeated one has this location
              // appended.
              if ((registeredFileLine = (String) (stringList.get(matcher.group()))) == null) {
                stringList.put(
                  matcher.group(),
                  file.getPath().substring(2) + ":" + lineNum + ";");
              } else {
                registeredFileLine +=
                  file.getPath().substring(2) + ":" + lineNum + ";";
                // Removing the entry before putting it back moves the literal to the end of the
                // iteration order, so master.csv lists it after literals last seen earlier.
                stringList.remove(matcher.group());
                stringList.put(matcher.group(), registeredFileLine);
              }
              // $1 is the double-quoted literal with its quotes, and the escaped parentheses come
              // out literally. So "Hello world" becomes LocalString.get("Hello world") when no
              // package is given.
              matcher.appendReplacement(buffer, methodName + "\\($1\\)");
            }
          }
        }
        // Text after the last match, or the whole line when nothing matched, is copied unchanged.
        matcher.appendTail(buffer);
        writer.println(buffer.toString());
        lineNum++;
      }
      reader.close();
      writer.close();
      if (foundString) {
        // The original is kept as .old. If a .old file already exists, the rename can fail and
        // stop the run.
        if (!file.renameTo(new File(file.getPath() + ".old"))) {
          System.out.println("Error : " + file.getName() + " : rename current2old");
          return false;
        }
        if (!new File(file.getPath() + ".new").renameTo(file)) {
          System.out.println("Error : " + file.getName() + " : rename new2current");
          return false;
        }
      } else {
        if (!new File(file.getPath() + ".new").delete()) {
          System.out.println("Error : " + file.getName() + " : delete new");
          return false;
        }
      }
    } catch (Exception e) {
      System.out.println("Error : " + file.getName());
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Passes or rejects directories all together, and matches files by their full name against the
   * pattern.
   */
  static class FileFilterImp implements FileFilter {
    boolean passDir = false;
    Pattern pattern;

    public FileFilterImp(String patternString, boolean pass) {
      pattern = Pattern.compile(patternString);
      passDir = pass;
    }

    public boolean accept(File file) {
      if (file.isDirectory()) {
        return passDir;
      } else {
        if (pattern.matcher(file.getName()).matches()) {
          return true;
        } else {
          // Rejected files are logged with the leading "./" removed.
          System.out.println("Info : other file : " + file.getPath().substring(2));
          return false;
        }
      }
    }
  }
}

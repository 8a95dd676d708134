/*
 * Tests StringSearch end to end by running it and the localized program in separate JVMs. Before
 * any test, stubs/TranslatePage.java is started as a translation page on a free local port, and
 * its URL reaches StringSearch through the excite.url property; the page process is destroyed
 * after all tests. Each test writes sources into a temporary folder, runs StringSearch there, then
 * checks the rewritten sources, master.csv and the generated LocalString.java, and where it can,
 * compiles and runs the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs StringSearch and the localized program in their own JVMs against the stand-in page. */
public class StringSearchTest {
  static String java = System.getProperty("java.home") + "/bin/java";
  static Process page;
  static String pageUrl;

  @Rule public TemporaryFolder temp = new TemporaryFolder();

  @BeforeClass
  public static void startPage() throws Exception {
    // Port 0 lets the system pick a free port; the socket is closed so the page process can bind
    // that port.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    page = new ProcessBuilder(java, "-Dfile.encoding=UTF-8", "stubs/TranslatePage.java", "" + port)
      .redirectErrorStream(true).start();
    BufferedReader reader = new BufferedReader(new InputStreamReader(page.getInputStream()));
    String aLine;
    // Waits for the line the stand-in prints once it listens.
    while ((aLine = reader.readLine()) != null && !aLine.startsWith("Translation page stand-in")) {
    }
    // The path must match the context the page registers, or StringSearch's requests would get no
    // translation.
    pageUrl = "http://127.0.0.1:" + port + "/world/english/";
  }

  @AfterClass
  public static void stopPage() {
    page.destroy();
  }

  static String run(File dir, String... command) throws Exception {
    // UTF-8 in the child matches the decoding on the next read, so Japanese output compares
    // exactly.
    List args = new ArrayList(List.of(java, "-Dfile.encoding=UTF-8"));
    args.addAll(List.of(command));
    Process process = new ProcessBuilder(args).directory(dir).redirectErrorStream(true).start();
    // All output is read before waiting, so a child that fills its pipe cannot stall; the assert
    // fails if it hasn't exited within 60 seconds.
    String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    return output;
  }

  static String stringSearch(File dir, String... options) throws Exception {
    List args = new ArrayList(List.of("-Dexcite.url=" + pageUrl,
      "-cp", System.getProperty("java.class.path"), "StringSearch"));
    args.addAll(List.of(options));
    return run(dir, (String[]) args.toArray(new String[0]));
  }

  // Compiles the rewritten sources with the generated LocalString.java and runs the program.
  static String runLocalized(File dir, String mainClass, String... sources) throws Exception {
    // LocalString.java is compiled with the sources because the rewritten code calls
    // LocalString.get, and classes land in dir so that class path "." also exposes dir/master.csv
    // as "/master.csv".
    List args = new ArrayList(List.of("-encoding", "UTF-8", "-d", dir.getPath(), dir + "/LocalString.java"));
    for (String source : sources) {
      args.add(dir + "/" + source);
    }
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, (String[]) args.toArray(new String[0])));
    return run(dir, "-cp", ".", mainClass);
  }

  static String write(File dir, String name, String text) throws Exception {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    return text;
  }

  static String read(File dir, String name) throws Exception {
    return Files.readString(new File(dir, name).toPath());
  }

  @Test
  public void localizesAPackage() throws Exception {
    File dir = temp.getRoot();
    String source = write(dir, "app/Main.java", "package app;\n\n"
      + "public class Main {\n"
      + "  public static void main(String[] args) {\n"
      + "    System.out.println(\"Hello world\");\n"
      + "    System.out.println(\"File not found\");\n"
      + "    System.out.println(\"Hello world\");\n"
      + "    System.out.println(\"He said \\\"hi\\\"\");\n"
      + "    System.out.println(\"abc\");\n"
      + "    System.out.println(new java.io.File(\"data/file.txt\").getPath() + 'x');\n"
      + "    System.out.println(\"Quux\");\n"
      + "  }\n"
      + "}\n");
    String output = stringSearch(dir, "-package", "app", "-length", "4");
    // Quux has no entry in the page's word list, so it is reported and stored below with an empty
    // translation.
    assertTrue(output, output.contains("can't tlanslate : line = 4 : Quux"));

    assertEquals(source, read(dir, "app/Main.java.old"));
    String rewritten = read(dir, "app/Main.java");
    assertTrue(rewritten, rewritten.contains("println(app.LocalString.get(\"He said \\\"hi\\\"\"));"));
    assertTrue(rewritten, rewritten.contains("println(\"abc\");"));
    assertTrue(rewritten, rewritten.contains("File(\"data/file.txt\").getPath() + 'x');"));

    String csv = read(dir, "master.csv");
    // The two equal "Hello world" literals share one row listing both locations.
    assertTrue(csv, csv.contains("\"\"\"app/Main.java:5;app/Main.java:7;\"\"\",\"\"\"Hello world\"\"\",\"\"\"こんにちは 世界\"\"\",\n"));
    assertTrue(csv, csv.contains("\"\"\"app/Main.java:8;\"\"\",\"\"\"He said \"\"hi\"\"\"\"\",\"\"\"彼 言った \"\"やあ\"\"\"\"\",\n"));
    assertTrue(csv, csv.contains("\"\"\"app/Main.java:11;\"\"\",\"\"\"Quux\"\"\",\"\"\"\"\"\",\n"));
    // Four rows: Hello world, File not found, He said "hi" and Quux.
    assertEquals(4, csv.split("\n").length);

    assertTrue(read(dir, "LocalString.java").startsWith("package app;\n"));
    // Quux prints as written because LocalString.get returns the literal when its translation is
    // empty.
    assertEquals("こんにちは 世界\nファイル ない 見つかった\nこんにちは 世界\n彼 言った \"やあ\"\nabc\ndata/file.txtx\nQuux\n",
      runLocalized(dir, "app.Main", "app/Main.java"));
  }

  @Test
  public void localizesTheDefaultPackage() throws Exception {
    File dir = temp.getRoot();
    write(dir, "Hello.java", "public class Hello {\n"
      + "  public static void main(String[] args) {\n"
      + "    System.out.print(\"Done\\n\\tHello\\\\\");\n"
      + "  }\n"
      + "}\n");
    stringSearch(dir);
    // The escapes stay as written in the source, so the page and master.csv see backslash
    // sequences.
    assertTrue(read(dir, "Hello.java").contains("print(LocalString.get(\"Done\\n\\tHello\\\\\"));"));
    String localString = read(dir, "LocalString.java");
    assertFalse(localString, localString.contains("package") || localString.contains("LocalStringPackage"));
    // The page maps Done to 完了 and Hello to こんにちは but keeps \n, \t and \\; LocalString.unescape
    // turns them into real characters, so the key matches the string the program passes at run
    // time.
    assertEquals("完了\n\tこんにちは\\", runLocalized(dir, "Hello", "Hello.java"));
  }

  @Test
  public void fileHoldingTheCallStopsTheRun() throws Exception {
    File dir = temp.getRoot();
    write(dir, "app/Old.java", "class Old {\n  String s = LocalString.get(\"Hello world\");\n}\n");
    String output = stringSearch(dir);
    // A file that already calls LocalString.get ends the run before master.csv is written.
    assertTrue(output, output.contains("Error : find method string at 2 :"));
    assertFalse(new File(dir, "master.csv").exists());
  }
}

// Stand-in for the English-to-Japanese translation page that ExciteTranslate posts to; that page
// can't be reached here. Start: java -Dfile.encoding=UTF-8 stubs/TranslatePage.java PORT
// It translates word for word from the short list below; other words stay as they are.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslatePage {
  static Map words = new HashMap();
  // The text comes as written in the source, so an escape such as \n is kept, not read as a word.
  static Pattern wordPattern = Pattern.compile("\\\\.|[A-Za-z]+");

  static {
    String[] list = {
      "hello", "こんにちは", "world", "世界", "file", "ファイル", "not", "ない",
      "found", "見つかった", "error", "エラー", "open", "開く", "save", "保存",
      "close", "閉じる", "start", "開始", "end", "終了", "done", "完了",
      "name", "名前", "user", "ユーザー", "input", "入力", "output", "出力",
      "read", "読む", "write", "書く", "data", "データ", "he", "彼",
      "said", "言った", "hi", "やあ", "please", "どうぞ", "wait", "待つ"};
    for (int i = 0; i < list.length; i += 2) {
      words.put(list[i], list[i + 1]);
    }
  }

  public static void main(String[] args) throws Exception {
    HttpServer server =
      HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/world/english/", TranslatePage::answer);
    server.start();
    System.out.println("Translation page stand-in at http://127.0.0.1:" + args[0] + "/world/english/");
  }

  static void answer(HttpExchange exchange) throws java.io.IOException {
    String text = "";
    String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : form.split("&")) {
      if (pair.startsWith("before=")) {
        text = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
      }
    }
    Matcher matcher = wordPattern.matcher(text);
    StringBuffer translation = new StringBuffer();
    while (matcher.find()) {
      String word = (String) words.get(matcher.group().toLowerCase());
      matcher.appendReplacement(translation, Matcher.quoteReplacement(word == null ? matcher.group() : word));
    }
    matcher.appendTail(translation);
    byte[] page =
      ("<html><body><form><textarea name=\"before\">"
        + escape(text)
        + "</textarea><textarea name=\"after\">"
        + escape(translation.toString())
        + "</textarea></form></body></html>").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
    exchange.sendResponseHeaders(200, page.length);
    OutputStream out = exchange.getResponseBody();
    out.write(page);
    out.close();
  }

  static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}

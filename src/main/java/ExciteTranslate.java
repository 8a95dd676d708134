import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Parse callback that posts text to the translation page and keeps the text of the second textarea
 * as the result.
 */
class ExciteTranslate extends HTMLEditorKit.ParserCallback {
  int textareaCount = 0;
  boolean inTextarea = false;
  String result = null;

  // The translated text is the content of the second textarea on the page
  public void handleText( char[] data, int pos) {
    if (inTextarea && textareaCount == 2) {
      // The text can come in several runs (a comment inside splits it); they are joined.
      result = result == null ? new String(data) : result + new String(data);
    }
  }

  public void handleStartTag( HTML.Tag tag, MutableAttributeSet attribute, int pos) {
    if (tag.equals(HTML.Tag.TEXTAREA)) {
      inTextarea = true;
      textareaCount++;
    }
  }

  public void handleEndTag( HTML.Tag tag, int pos) {
    if (tag.equals(HTML.Tag.TEXTAREA)) {
      inTextarea = false;
    }
  }

  void translate( String text) {
    // The same instance is reused across retries, so state is reset before each request or the
    // textarea count would carry over.
    textareaCount = 0;
    inTextarea = false;
    result = null;

    try {
      URL url = new URL(System.getProperty("excite.url", "http://www.excite.co.jp/world/english/"));
      URLConnection con = url.openConnection();
      con.setDoOutput(true);
      PrintWriter out = new PrintWriter(con.getOutputStream());
      text = "wb_lp=ENJA&before=" + URLEncoder.encode(text, "US-ASCII");
      out.print(text);
      out.close();
      InputStreamReader in = new InputStreamReader(con.getInputStream());
      new ParserDelegator().parse(in, this, true);
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
      // A failed request leaves result null, which makes get wait and try again.
      result = null;
    }
    textareaCount = 0;
    inTextarea = false;
  }

  // Retries with a doubling wait until a result arrives or the wait limit is reached
  public String get(String text) {
    try {
      translate(text);
      int sleepTime = 2000;
      // Waits run 2, 4, 8 … 512 s, which is at most nine retries and about 1022 s of waiting in
      // total.
      while (result == null && sleepTime < 600000) {
        Thread.sleep(sleepTime);
        sleepTime *= 2;
        translate(text);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }
}

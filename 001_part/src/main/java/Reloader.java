/*
 * Reads a query string and page number from applet parameters, writes an HTML page echoing the
 * escaped query to a temporary file, and asks the browser to replace the current page with that
 * file. init drives this path: parameters, then writeTempFile, then showDocument. When launched
 * through main, isApplet is false, so init only prints a message.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;

public class Reloader extends Applet {

  String localUrlBase;
  String localDirBase;

  private String query = "about:blank";
  private int page = 1;

  /**
   * Defaults to true so a browser-created instance takes the applet path; main clears it before
   * calling init.
   */
  private boolean isApplet = true;

  //////////////////////////////////////////////////////////
  //// APPLET STUFF
  //////////////////////////////////////////////////////////
  private void loadAppletParameters() {

    String paramQuery = getParameter("query");
    if (paramQuery != null)
      query = paramQuery;

    String paramPage = getParameter("page");
    // A non-numeric page value makes Integer.valueOf throw NumberFormatException, which propagates
    // out of init.
    if (paramPage != null)
      page = Integer.valueOf(paramPage).intValue();

  }

  public void init() {

    if (isApplet == true) {
      loadAppletParameters();

      localUrlBase = getCodeBase().toString();
      System.out.println("localUrlBase = " + localUrlBase);

      System.out
          .println("query: " + query + " , page: " + page);
      
      // A null result means the file could not be written, so no navigation happens.
      URL htmlURL = writeTempFile(query);
      if (htmlURL != null)
        showDocument(htmlURL, false);
    } else {
      System.out.println("isApplet == false (Application)");
    }
  }

  //////////////////////////////////////////////////////////
  //// APPLICATION STUFF
  //////////////////////////////////////////////////////////
  /**
   * main - entry point when running as an application
   */
  public static void main(String[] args) {

    // Instantiate, mark as an application, then call init() directly.
    Reloader app = new Reloader();
    app.isApplet = false;
    app.init();

  }

  //////////////////////////////////////////////////////////
  //// COMMON STUFF
  //////////////////////////////////////////////////////////

  /**
   * Writes a small HTML page describing the received parameters to a temp
   * file and returns its file:// URL, or null on failure.
   */
  private URL writeTempFile(String query) {

    try {

      // The file lands in the system temp directory with the given prefix and suffix. deleteOnExit
      // removes it when the JVM exits, so it only lasts as long as the JVM.
      File tempFile = File.createTempFile("ati", ".html");
      tempFile.deleteOnExit();
      
      System.out.println("file://" + tempFile.getPath());

      FileWriter tempFileWriter = new FileWriter(tempFile);
      StringBuffer html = new StringBuffer();

      String safeQuery = escapeHtml(query);

      html.append("<html><head><title> ");
      html.append(safeQuery + "</title></head><body>");
      html.append("<h1>Success</h1>");
      html.append("<p>received parameters: " + safeQuery + "</p>");
      html.append("<p>wrote temp file: " + escapeHtml(tempFile.getPath()) + "</p>");
      html.append("<p>replaced self with temp file</p>");
      html.append("</body>\n</html>\n");

      tempFileWriter.write(html.toString().toCharArray());

      tempFileWriter.close();

      try {
        // Going through toURI escapes path characters, giving a valid file: URL.
        return tempFile.toURI().toURL();
      } catch (Exception e) {
        System.out.println("Applet.writeTempFile died creating URL");
        System.out.println(" on new URL(file://" + tempFile.getPath()
            + ")");
      }

    } catch (IOException e) {
      System.out.println("Failed Writing Temp File. " + e.getMessage());
    } catch (Exception e) {
      System.out.println("Unknown Error while Writing Temp File. "
          + e.getMessage());
    }

    return null;
  }

  /**
   * Escapes characters with special meaning in HTML.
   */
  private static String escapeHtml(String text) {
    // A null value is rendered as the text "null", the same as string concatenation prints.
    if (text == null)
      return "null";

    StringBuffer escaped = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Each special character is replaced by its entity, so "a<b" becomes "a&lt;b". Other
      // characters are copied unchanged.
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  private void showDocument(URL documentUrl, boolean useNewFrame) {

    // Outside an applet, or with a null URL, nothing is shown, but "done" is still printed.
    if (isApplet && (documentUrl != null)) {
      System.out.println("Applet.showDoc looking good");

      AppletContext ac = this.getAppletContext();

      // init passes false, so the page holding the applet is replaced rather than a named frame
      // being opened.
      if (useNewFrame)
        ac.showDocument(documentUrl, "Vicaya Search Result");
      else
        ac.showDocument(documentUrl);
    }
    System.out.println("Applet.showDoc done");

  } // ENDOF showDocument

}

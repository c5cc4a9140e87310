/*
 * Tests the applet through a dynamic proxy that serves as both its stub and its context, recording
 * each showDocument call and capturing standard output. start() fills the proxy's answers from the
 * params map, installs it with setStub and then calls init(); shownPage() and shownFile() then
 * read the file behind the one recorded URL. JUnit builds a new instance for each test, so params
 * and shown start empty every time, though a single test can call start() more than once. A
 * class-level setup points java.io.tmpdir at a folder with a space in its name before any test
 * runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Label;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReloaderTest {

  /** Temp files go to a folder whose name a file: URL must encode, as on many desktops. */
  @BeforeClass
  public static void tempFolderWithSpace() throws Exception {
    // The space in the name makes the file's URL carry an encoded character, so the tests check
    // that the written page can still be found from its URL.
    File folder = Files.createTempDirectory("reloader temp").toFile();
    folder.deleteOnExit();
    System.setProperty("java.io.tmpdir", folder.getPath());
  }

  private final Map<String, String> params = new HashMap<>();
  private final List<Object[]> shown = new ArrayList<>();

  /** Starts the applet as its host does: a stub and context answering from params, then init(). */
  private Reloader start() {
    // getAppletContext returns the proxy itself, so one handler answers both roles; any unexpected
    // call throws and fails the test.
    Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getParameter": return params.get(args[0]);
            case "getCodeBase": return new URL("file:/codebase/");
            case "getAppletContext": return proxy;
            // The raw argument array is kept: one argument means the same frame, two means a named
            // target frame.
            case "showDocument": shown.add(args); return null;
            default: throw new UnsupportedOperationException(method.getName());
          }
        });
    Reloader applet = new Reloader();
    // The stub must be set before init(), since parameters and the context are reached through it.
    applet.setStub((AppletStub) host);
    applet.init();
    return applet;
  }

  private static String stdout(Runnable run) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush, and the original stream comes back in finally even when run throws.
    System.setOut(new PrintStream(buffer, true));
    try {
      run.run();
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  /** Checks that one page was shown in the applet's own frame, and returns that page. */
  private String shownPage() throws Exception {
    assertEquals(1, shown.size());
    assertEquals("same-frame showDocument", 1, shown.get(0).length);
    return new String(Files.readAllBytes(shownFile().toPath()));
  }

  private File shownFile() throws Exception {
    // toURI decodes the escaped space so the File names the real folder.
    return new File(((URL) shown.get(0)[0]).toURI());
  }

  @Test
  public void showsPageWithEscapedQuery() throws Exception {
    params.put("query", "a<b & \"c\" 'd'");
    params.put("page", "3");
    String out = stdout(this::start);
    // Standard output echoes the query unescaped, while the page must replace <, &, " and ' with
    // entities.
    assertTrue(out, out.contains("query: a<b & \"c\" 'd' , page: 3"));
    String page = shownPage();
    String escaped = "a&lt;b &amp; &quot;c&quot; &#39;d&#39;";
    assertTrue(page, page.contains("<title> " + escaped + "</title>"));
    assertTrue(page, page.contains("<p>received parameters: " + escaped + "</p>"));
    assertTrue(page, page.contains("wrote temp file: " + shownFile().getPath()));
  }

  @Test
  public void showsTestLabelForEmptyOrMissingQuery() {
    // Both cases run in one test: HashMap accepts the null value, so getParameter answers null
    // just as for an absent key.
    for (String query : new String[] {"", null}) {
      params.put("query", query);
      // Each pass builds a fresh applet, but shown is shared across passes, so the zero-size check
      // covers both runs.
      Reloader applet = start();
      assertEquals(0, shown.size());
      // Instead of showing a page, the applet must hold exactly one component, a Label reading
      // Test: OK.
      assertEquals(1, applet.getComponentCount());
      assertEquals("Test: OK", ((Label) applet.getComponent(0)).getText());
    }
  }

  @Test
  public void mainRunsAsApplication() {
    // trim drops the trailing line separator.
    assertEquals("isApplet == false (Application)",
        stdout(() -> Reloader.main(new String[0])).trim());
  }
}

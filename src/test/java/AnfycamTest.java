/*
 * Runs anfycam inside the AppletViewer stub. Each test writes an applet page and a 40×30 PNG named
 * "2" into a temporary folder, opens the page and calls init by hand. It then checks painted
 * pixels, the fade buffer, or the showDocument and status lines the stub prints to the captured
 * System.out. Fades are driven through the applet's fields and cfade, not by its own timing.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnfycamTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  PrintStream saved = System.out;
  AppletViewer viewer;
  anfycam cam;

  @Before public void capture() {
    System.setOut(new PrintStream(out, true));
  }

  /**
   * Restores stdout and disposes both the warning window and the viewer frame, so later tests do
   * not inherit open windows.
   */
  @After public void release() {
    System.setOut(saved);
    if(cam != null && cam.warningWindow != null) cam.warningWindow.dispose();
    if(viewer != null) viewer.dispose();
  }

  URL page(String param) throws Exception {
    File file = tmp.newFile("index.html");
    FileWriter writer = new FileWriter(file);
    writer.write("<applet code=\"anfycam\" width=\"40\" height=\"30\">" + param + "</applet>");
    writer.close();
    return file.toURI().toURL();
  }

  URL page(int rgb) throws Exception {
    picture(rgb);
    return page("<param name=\"\" value=\"2\">");
  }

  void picture(int rgb) throws Exception {
    BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    // A negative rgb draws a gradient with red 6×x and green 8×y, so any displayed pixel shows
    // which source pixel it came from; any other value fills the picture with one flat colour.
    for(int y = 0; y < 30; y++)
      for(int x = 0; x < 40; x++) image.setRGB(x, y, rgb < 0 ? x * 6 << 16 | y * 8 << 8 : rgb);
    ImageIO.write(image, "png", new File(tmp.getRoot(), "2"));
  }

  void open(URL url) throws Exception {
    viewer = new AppletViewer(url);
    cam = (anfycam) viewer.applet;
  }

  void press() {
    cam.dispatchEvent(new MouseEvent(cam, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
  }

  String lastLine() {
    // The -1 limit keeps the empty string after the final newline, so the second-to-last element
    // is the last printed line.
    String[] lines = out.toString().split("\n", -1);
    return lines[lines.length - 2];
  }

  void reload(int rgb) throws Exception {
    picture(rgb);
    // Marks a transition pending with a deadline that has already passed, so the following cfade
    // calls are expected to fade towards the rewritten file.
    cam.transitionPending = true;
    cam.fadeDeadline = 0;
  }

  int shown(int x, int y) {
    BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    cam.producefixed();
    cam.paint(image.getGraphics());
    return image.getRGB(x, y) & 0xffffff;
  }

  @Test public void startShowsPictureScaledWithOverlay() throws Exception {
    open(page(-1));
    cam.init();
    // Expected colours match source pixel (x/2, y/2): (39,1) gives column 19, row 0, so red 19·6;
    // (1,29) gives row 14, so green 14·8; (3,3) gives source (1,1).
    assertEquals(19 * 6 << 16, shown(39, 1));
    assertEquals(14 * 8 << 8, shown(1, 29));
    assertEquals(6 << 16 | 8 << 8, shown(3, 3));
  }

  @Test public void reloadFadesFromOldPictureToNew() throws Exception {
    open(page(0x336600));
    cam.init();
    reload(0x3366f0);
    cam.cfade();
    assertEquals(0x336600, shown(0, 0));
    for(int i = 1; i < cam.m_nsteps / 2; i++) cam.cfade();
    int blue = cam.outPixels[0] & 0xff;
    assertTrue(blue > 0x40 && blue < 0xb0);
    // Both pictures share red 0x33 and green 0x66, so only blue may change; halfway through, it
    // must lie strictly between the old 0x00 and the new 0xf0.
    assertEquals(0x336600, cam.outPixels[0] & 0xffff00);
    for(int i = cam.m_nsteps / 2; i <= cam.m_nsteps; i++) cam.cfade();
    // The delta of 1 allows for rounding in the last fade step.
    assertEquals(0x3366f0, shown(0, 0), 1);
    assertTrue(cam.transitionPending);
  }

  @Test public void curtainStartsEdgesBeforeCentre() throws Exception {
    open(page(0x336600));
    cam.init();
    cam.useCurtain = true;
    cam.setupFade(cam.m_nsteps);
    reload(0x3366f0);
    for(int i = 0; i < 3; i++) cam.cfade();
    assertTrue((cam.outPixels[0] & 0xff) > 0);
    // Edge pixel 0 has started gaining blue after three steps, while pixel 10, further in, still
    // holds the old colour.
    assertEquals(0x336600, cam.outPixels[10] & 0xffffff);
  }

  @Test public void clickOpensLinkOnlyOnRegisteredHost() throws Exception {
    URL url = page(0x336600);
    open(url);
    cam.init();
    press();
    assertEquals("showDocument: " + new URL(url, "2"), lastLine());
    viewer.dispose();

    // Port 0 lets the system pick a free loopback port; the handler serves files from the
    // temporary folder by request path, so the same page and picture load over HTTP.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = Files.readAllBytes(new File(tmp.getRoot(), exchange.getRequestURI().getPath()).toPath());
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      out.reset();
      open(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/index.html"));
      cam.init();
      assertFalse(cam.hostOk);
      press();
      assertTrue(cam.warningWindow.isShowing());
      assertFalse(out.toString().contains("showDocument"));
    } finally {
      server.stop(0);
    }
  }

  @Test public void hoverShowsTextAndHandCursor() throws Exception {
    open(page(0x336600));
    cam.init();
    cam.dispatchEvent(new MouseEvent(cam, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
    assertEquals("status: 2", lastLine());
    assertEquals(Cursor.HAND_CURSOR, viewer.getCursor().getType());
    cam.dispatchEvent(new MouseEvent(cam, MouseEvent.MOUSE_EXITED, 0, 0, 50, 5, 0, false));
    assertEquals("status: ", lastLine());
    cam.dispatchEvent(new MouseEvent(cam, MouseEvent.MOUSE_MOVED, 0, 0, 6, 5, 0, false));
    assertEquals("status: 2", lastLine());
  }

  @Test public void missingParameterHaltsInit() throws Exception {
    picture(0x336600);
    open(page(""));
    Thread init = new Thread(cam::init);
    init.setDaemon(true);
    init.start();
    // Init with no parameter is expected to block: after a second the thread is still running and
    // no source image has been loaded.
    Thread.sleep(1000);
    assertTrue(init.isAlive());
    assertNull(cam.sourceImage);
    init.stop();
  }
}

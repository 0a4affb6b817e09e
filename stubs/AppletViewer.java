// A plain stand-in for the browser or applet viewer that hosts the applet: it reads one page's applet tag and does what the browser would.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext {
  static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
  static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

  URL page;
  Hashtable params = new Hashtable();
  Applet applet;

  public AppletViewer(URL page) throws Exception {
    this.page = page;
    InputStream in = page.openStream();
    String html = new String(in.readAllBytes(), "UTF-8");
    in.close();
    Hashtable tag = null;
    Matcher m = TAG.matcher(html);
    while(m.find()) {
      Hashtable attrs = attributes(m.group(2));
      if(m.group(1).equalsIgnoreCase("applet")) tag = attrs;
      else if(attrs.get("name") != null && attrs.get("value") != null)
        params.put(((String) attrs.get("name")).toLowerCase(), attrs.get("value"));
    }
    String code = ((String) tag.get("code")).replaceAll("\\.class$", "");
    applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
    applet.setStub(this);
    applet.setPreferredSize(new Dimension(Integer.parseInt((String) tag.get("width")),
                                          Integer.parseInt((String) tag.get("height"))));
    add("Center", applet);
    pack();
  }

  static Hashtable attributes(String text) {
    Hashtable attrs = new Hashtable();
    Matcher m = ATTR.matcher(text);
    while(m.find()) {
      String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
      attrs.put(m.group(1).toLowerCase(), value);
    }
    return attrs;
  }

  public static void main(String[] args) throws Exception {
    URL here = new File("").getAbsoluteFile().toURI().toURL();
    AppletViewer viewer = new AppletViewer(new URL(here, args[0]));
    viewer.applet.init();
    viewer.show();
    viewer.applet.start();
  }

  public boolean handleEvent(Event event) {
    if(event.id == Event.WINDOW_DESTROY) {
      applet.stop();
      applet.destroy();
      System.exit(0);
    }
    return super.handleEvent(event);
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return page; }
  public URL getCodeBase() { return page; }
  public String getParameter(String name) { return (String) params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  /**
   * Resize requests are ignored here, unlike a browser, which may resize the applet.
   */
  public void appletResize(int width, int height) { }

  /**
   * Always null in this stub, whereas a real applet context returns a playable clip.
   */
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public Applet getApplet(String name) { return null; }
  public Enumeration getApplets() { return new Hashtable().elements(); }
  /**
   * Prints the URL instead of opening the page in a browser; showStatus below likewise prints
   * instead of setting a status bar.
   */
  public void showDocument(URL url) { System.out.println("showDocument: " + url); }
  public void showDocument(URL url, String target) { System.out.println("showDocument: " + url + " " + target); }
  public void showStatus(String status) { System.out.println("status: " + status); }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator getStreamKeys() { return null; }
}

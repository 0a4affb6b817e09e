/*
 * Frame holding one centred label, packed to fit; a window-destroy event hides the frame and is
 * consumed rather than passed on.
 */
import java.applet.AppletContext;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

public class Lware extends Frame {
  public Lware(AppletContext context, Label label) {
    add("Center", label);
    pack();
  }

  public boolean handleEvent(Event event) {
    if(event.id == Event.WINDOW_DESTROY) {
      hide();
      return true;
    }
    return super.handleEvent(event);
  }
}

/*
 * Image producer that delivers one fixed int pixel array as a single complete frame to whichever
 * consumer last registered or requested production; it remembers only one consumer at a time.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

public class anfy implements ImageProducer {
  int width;
  int height;
  ColorModel model;
  int[] pixels;
  int offset;
  int scan;
  /**
   * Single slot: addConsumer and startProduction overwrite it, so an earlier consumer is dropped
   * without notice.
   */
  ImageConsumer consumer;

  public anfy(int w, int h, ColorModel cm, int[] pix, int off, int scansize) {
    width = w;
    height = h;
    model = cm;
    pixels = pix;
    offset = off;
    scan = scansize;
  }

  public ImageConsumer getConsumer() {
    return consumer;
  }

  public synchronized void addConsumer(ImageConsumer ic) {
    consumer = ic;
  }

  public synchronized boolean isConsumer(ImageConsumer ic) {
    return ic == consumer;
  }

  public synchronized void removeConsumer(ImageConsumer ic) {
    if(ic == consumer) consumer = null;
  }

  public synchronized void startProduction(ImageConsumer ic) {
    if(ic == null) return;
    consumer = ic;
    ic.setDimensions(width, height);
    ic.setColorModel(model);
    ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES);
    // The whole width×height rectangle goes out in one call, read from pixels[offset + y*scan +
    // x], which is why the hints above promise complete top-down scanlines.
    ic.setPixels(0, 0, width, height, model, pixels, offset, scan);
    ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
  }

  public void requestTopDownLeftRightResend(ImageConsumer ic) {
  }
}

/*
 * Repeatedly fades a grid of pixels from one still image to a freshly re-fetched copy of the same
 * image path, with an optional animated overlay, an optional per-pixel delay pattern for the fade,
 * and a click-through link. init reads parameters, checks the page host against local cases or
 * '+'-separated keys, sizes the grid, loads the first image and builds the pixel producer. The run
 * thread then loops cfade, which advances one fade step into outPixels; producefixed, which pushes
 * those pixels to the image; a draw through the off-screen buffer; and waitsync, which paces
 * frames. The start and end channel arrays act as two alternating buffers: phase decides which one
 * receives each newly loaded frame and which direction the deltas run.
 */
import java.applet.Applet;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class anfycam extends Applet implements Runnable, ImageObserver {
  /**
   * Filled from unscramble in the constructor; no method here reads it.
   */
  final String text;

  Frame frame;
  /**
   * Created in init only when the host check fails; mouseDown shows it instead of following the
   * link.
   */
  Lware warningWindow;

  /**
   * Set true by init for a local page or a matching key; it decides whether clicks open linkUrl or
   * the warning window.
   */
  boolean hostOk = false;
  boolean openInFrame = false;

  URL linkUrl;
  String imagePath;
  String alphaText;

  /**
   * Clamped to 1..255 in init; the fade takes 255 / alphaStep steps, so 8 gives 31 steps.
   */
  int alphaStep;
  int threadPriority;

  String waitText;
  int waitMs;

  String scaleText;
  /**
   * Clamped to 1..8; each grid pixel is drawn as a pixelScale by pixelScale block.
   */
  int pixelScale;

  String hoverText;

  int fixedWidth;
  int fixedHeight;

  int fadeDelayMs;

  /**
   * Grid size is the applet size divided by pixelScale; fixedWidth and fixedHeight are these
   * multiplied back, so any remainder of the applet area is not drawn.
   */
  int gridWidth;
  int gridHeight;
  int pixelCount;

  /**
   * Set by imageUpdate when the overlay delivers a full frame; prepaniframe waits for it and then
   * clears it.
   */
  boolean aniDone;
  boolean aniWaiting;

  boolean hovering;
  boolean transitionPending;
  /**
   * False fades start arrays toward end arrays, true fades end toward start; cfade flips it before
   * each reload so the new frame lands in the buffer being faded toward.
   */
  boolean phase;

  /**
   * Time before which cfade holds a finished fade; reset to now plus fadeDelayMs after each wait.
   */
  long fadeDeadline;
  
  private Graphics screenGraphics;
  private Image frameImage;
  /**
   * Current fade step, reset to 0 by cfade after each reload and incremented by each blend call.
   */
  private int stepIndex;
  /**
   * Number of steps in one fade; also the divisor for the per-step deltas.
   */
  public int m_nsteps;

  /**
   * Channel arrays hold each colour value shifted left 16 bits, so the low 16 bits act as a
   * fraction while stepping.
   */
  int[] startR;
  int[] startG;
  int[] startB;
  int[] endR;
  int[] endG;
  int[] endB;
  /**
   * Per-pixel change per step in the same fixed-point form, recomputed by computeDeltas for each
   * fade direction.
   */
  int[] deltaR;
  int[] deltaG;
  int[] deltaB;
  /**
   * Packed 0xRRGGBB values read by the pixel producer; blends write here and loadStartFrame also
   * uses it as the grab target.
   */
  int[] outPixels;
  /**
   * Grab target for reloaded frames, so outPixels keeps the frame currently on screen.
   */
  int[] targetPixels;
  /**
   * Fully packed source and target colours used in curtain mode for pixels that have not started
   * or have already finished their fade.
   */
  int[] packedStart;
  int[] packedEnd;
  boolean useMemorySource;
  anfy pixelProducer;

  MemoryImageSource memSource;

  Image sourceImage;
  private Image aniImage;
  int aniX;
  int aniY;

  String spareText;
  String spareText2;
  String spareText3;
  String curtainText;
  String loopText;
  String priorityText;
  String extraText;


  int frameCount;
  int loopCount;
  int spareInt;


  long lastTick;

  MediaTracker tracker;

  
  private Image bufferImage;
  private Graphics bufferGraphics;




  boolean useCurtain;
  /**
   * Index of the current delay pattern in computeCurtain; blendFrame advances it after each
   * completed curtain fade.
   */
  public int m_curtain;
  private int maxCurtain;
  /**
   * Per-pixel step offset, zero or negative; a pixel starts fading when the step index reaches the
   * negated offset.
   */
  private int[] curtainOffsets;

  Toolkit toolkit;
  Thread runner;

  /**
   * Releases the overlay and buffer images and the buffer's Graphics, then requests a collection.
   */
  public void destroy() {
    if(aniImage != null) aniImage.flush();
    aniImage = null;
    if(bufferImage != null) bufferImage.flush();
    bufferImage = null;
    if(bufferGraphics != null) bufferGraphics.dispose();
    bufferGraphics = null;
    System.gc();
  }



  /**
   * Curtain-mode blend: each pixel's own position is the shared step plus its offset, so pixels
   * start at different times. Within 0..m_nsteps-1 the colour is interpolated, past the end the
   * packed target is used, and before the start the packed source is kept. When no pixel is
   * mid-fade this call, the pattern index advances and a transition is requested.
   */
  void blendFrame(int from, int to) {
    boolean stepped = false;
    int fromR[] = null;
    int fromG[] = null;
    int fromB[] = null;
    int toR[] = null;
    int toG[] = null;
    int toB[] = null;
    // Selector 0 means the start arrays and 1 means the end arrays; the same convention is used by
    // computeDeltas, computePacked and blendFromPhase.
    if(from == 0) {
      fromR = startR;
      fromG = startG;
      fromB = startB;
    } else
    if(from == 1) {
      fromR = endR;
      fromG = endG;
      fromB = endB;
    }
    if(to == 0) {
      toR = startR;
      toG = startG;
      toB = startB;
    } else
    if(to == 1) {
      toR = endR;
      toG = endG;
      toB = endB;
    }
    int dR[] = deltaR;
    int dG[] = deltaG;
    int dB[] = deltaB;
    int out[] = outPixels;
    int offsets[] = curtainOffsets;
    int step = stepIndex;
    int fromPacked[] = packedStart;
    int toPacked[] = packedEnd;
    for(int p = 0; p < pixelCount; p++) {
      int pos = offsets[p] + step;
      if(pos >= 0 && pos < m_nsteps) {
        stepped = true;
        // Adding and multiplying bind before & and the shifts, so each channel is (from + delta *
        // pos) and only its integer part is kept: red is masked in place at bits 16-23, green is
        // shifted down to bits 8-15, blue to bits 0-7.
        out[p] = (fromR[p] + dR[p] * pos & 0xff0000) | (fromG[p] + dG[p] * pos >> 16 << 8) | (fromB[p] + dB[p] * pos >> 16);
      } else
      if(pos >= m_nsteps) out[p] = toPacked[p];
      else out[p] = fromPacked[p];
    }

    stepIndex++;
    if(!stepped) {
      m_curtain++;
      // With maxCurtain 10 there are eleven pattern indexes; stepping from 10 gives 11, and 11 %
      // 11 returns it to 0.
      if(m_curtain > maxCurtain) m_curtain %= maxCurtain + 1;
      transitionPending = true;
    }
  }

  /**
   * Calls fetchImage and repeats the call once if the first attempt throws NoSuchMethodError.
   */
  Image loadImage(String s) {
    try { return fetchImage(s); }
    catch(NoSuchMethodError e) {}
    return fetchImage(s);
  }

  /**
   * Resolves the path against the document base and first tries to read it as a class resource
   * into a byte array, building the image from those bytes. Failing that, it loads it by URL and
   * waits on a MediaTracker; if nothing loads it shows a status message for about six seconds and
   * returns null. Otherwise it blocks until the image's width is known.
   */
  synchronized Image fetchImage(String s) {
    Image image = null;
    URL url = null;
    try { url = new URL(getDocumentBase(), s); }
    catch(MalformedURLException e) { }
    try {
        InputStream in=getClass().getResourceAsStream(url.toString());
        if(in!=null) {
          byte data[]=null;
          ByteArrayOutputStream byteArrayOutputStream=
            new ByteArrayOutputStream(1024);
          // Reads in 512-byte chunks until read returns -1; an IOException discards all data so
          // the URL path is used instead.
          int available=512;
          byte buffer[]=new byte[available];
          boolean done=false;
          try {
            while(!done) {
                int len=in.read(buffer,0,available);
                if(len==-1) done=true;
                else {
                    byteArrayOutputStream.write(buffer,0,len);
                    byteArrayOutputStream.flush();
                }
            }
            data=byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            in.close();
          } catch(IOException ee) {
            data=null;
          }
          System.gc();
          if(data!=null) {
            image=getToolkit().createImage(data);
            prepareImage(image,this);
          }
        }
    }
    catch(NoSuchMethodError e) {}
    catch(SecurityException e) {}
    // Up to five attempts, alternating the default Toolkit and the applet's getImage; a successful
    // load sets j to 6 to leave the loop.
    if(image == null) for(int j = 0; j < 5;) try {
      if(j % 2 == 0)
        image = Toolkit.getDefaultToolkit().getImage(url);
      else
        image = getImage(url);
      j++;
      MediaTracker mediaTracker = new MediaTracker(this);
      notifyAll();
      Thread.yield();
      try {
        mediaTracker.addImage(image, 0);
        mediaTracker.waitForID(0);
      }
      catch(InterruptedException e) {
        image = null;
      }
      if(mediaTracker.isErrorID(0)) {
        image = null;
      } else {
        j = 6;
      }
    }
    catch(NullPointerException e) {
      System.gc();
    }

    if(image == null) {
      // 25 repeats of 250 ms keep the message visible for about 6.25 seconds before giving up.
      for(int k = 0; k < 25; k++) {
        showStatus(unscramble("") + s + unscramble(""));
        try {
          Thread.sleep(250L);
        }
        catch(InterruptedException e) { }
      }

      return image;
    }
    // A negative width means the dimensions are not loaded yet; polls every 100 ms until they are.
    while(image.getWidth(this) < 0) {
      notifyAll();
      Thread.yield();
      try {
        Thread.sleep(100L);
      }
      catch(InterruptedException e) { }
    }
    return image;
  }

  /**
   * For the overlay image, a FRAMEBITS update marks a completed animation frame for prepaniframe;
   * both branches return true so updates keep arriving.
   */
  public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
    if(image == aniImage) {
      if(flags == FRAMEBITS) aniDone = true;
      return true;
    }
    return true;
  }

  /**
   * Reads and validates every parameter, checks the host, then allocates the grid arrays. The
   * order matters: the arrays must exist before loadStartFrame fills them, and setupFade and
   * createPixelSource need the filled arrays and outPixels.
   */
  public void init() {
    setLayout(null);
    addNotify();
    toolkit = getToolkit();
    String s = null;
    // Without this parameter, or if it lacks the expected prefix, halt loops forever and init
    // never completes.
    s = getParameter(unscramble(""));
    if(s != null) {
        if(s.startsWith(unscramble(""))) ;
        else {
          halt();
        }
    } else {
        halt();
    }
    String protocol;
    try { protocol = getDocumentBase().getProtocol(); }
    catch(SecurityException e) { protocol = unscramble(""); }
    String host;
    try { host = getDocumentBase().getHost(); }
    catch(SecurityException e) { host = ""; }
    // A matching protocol, an empty host or either of the two listed host names passes without
    // needing a key.
    if(protocol.equalsIgnoreCase(unscramble("")) ||
       (host.length() == 0) ||
       host.equalsIgnoreCase(unscramble("")) ||
       host.equals(unscramble(""))) {
      hostOk = true;
    } else {
      // When the host has the decoded prefix, its first four characters are dropped so it can be
      // compared with key hosts stripped the same way.
      if(host.startsWith(unscramble(""))) {
        host = host.substring(4);
      }
      // Each '+'-separated key holds a shifted host name followed by an 8-digit checksum.
      String keys = null;
      keys = getParameter(unscramble(""));
      if((keys != null) && !keys.equals("") &&
        (keys.length() > 10)) {
        // The number of keys is one more than the number of '+' characters; ends records each '+'
        // position plus the string length as the last end.
        int count = 1;
        try {
          for(int i = 0; i < keys.length(); i++) {
            if(keys.charAt(i) == '+') count++;
          }
        }
        catch(StringIndexOutOfBoundsException e) { }
        int ends[] = new int[count];
        if(count == 1) ends[0] = keys.length();
        else {
          int n = 0;
          try {
            for(int i = 0; i < keys.length(); i++) {
              if(keys.charAt(i) == '+') {
                ends[n] = i;
                n++;
              }
            }

          }
          catch(StringIndexOutOfBoundsException e) { }
          ends[n] = keys.length();
        }
        String parts[] = new String[count];
        int begin = 0;
        for(int i = 0; i < count; i++) {
          try { parts[i] = keys.substring(begin, ends[i]); }
          catch(StringIndexOutOfBoundsException e) { }
          begin = ends[i] + 1;
        }

        for(int i = 0; i < count; i++) {
          // The last eight characters of a key are the checksum and the rest is the encoded host.
          int len = parts[i].length() - 8;
          byte body[] = new byte[len];
          byte checksum[] = new byte[8];
          parts[i].getBytes(0, len, body, 0);
          parts[i].getBytes(len, len + 8, checksum, 0);
          // Letters and digits are rotated back within their own range by a shift that starts at
          // len % 7, grows by len % 3 per character and wraps to 1 above 7; '-' and '.' are
          // swapped.
          int shift = len % 7;
          int shiftStep = len % 3;
          for(int k = 0; k < len; k++) {
            byte ch = body[k];
            if(ch >= 48 && ch <= 57) body[k] = rotateByte(ch, shift, 48, 57);
            else
            if(ch >= 65 && ch <= 90) body[k] = rotateByte(ch, shift, 65, 90);
            else
            if(ch >= 97 && ch <= 122) body[k] = rotateByte(ch, shift, 97, 122);
            else
            if(ch == 45) body[k] = 46;
            else
            if(ch == 46) body[k] = 45;
            shift += shiftStep;
            if(shift > 7) shift = 1;
          }

          int evenSum = 0;
          int oddSum = 0;
          // The first four checksum bytes are offset by 52 and the last four by 55; after removing
          // the offsets they must equal the zero-padded sums of the decoded bytes at even and odd
          // positions.
          for(int k = 0; k < 4; k++) checksum[k] -= 52;

          for(int k = 4; k < 8; k++) checksum[k] -= 55;

          for(int k = 0; k < len; k += 2) evenSum += body[k];

          for(int k = 1; k < len; k += 2) oddSum += body[k];

          String evenText = String.valueOf(evenSum);
          String oddText = String.valueOf(oddSum);
          // Pads each sum to four digits, so a sum of 734 becomes "0734"; only the first four
          // characters of a longer sum are compared.
          for(; evenText.length() < 4; evenText = new StringBuffer("0").append(evenText).toString());
          for(; oddText.length() < 4; oddText = new StringBuffer("0").append(oddText).toString());
          byte expected[] = new byte[8];
          evenText.getBytes(0, 4, expected, 0);
          oddText.getBytes(0, 4, expected, 4);
          String computed = new String(expected, 0);
          String given = new String(checksum, 0);
          if(computed.equals(given)) {
            String keyHost = new String(body, 0);
            String bareHost = null;
            if(keyHost.startsWith(unscramble(""))) {
              bareHost = keyHost.substring(4);
            } else {
              bareHost = keyHost;
            }
            // A key is accepted only if its checksum matches and its decoded host equals the page
            // host, ignoring case; any one matching key sets hostOk.
            if(host.equalsIgnoreCase(bareHost)) {
              hostOk = true;
            }
          }
        }

      }
    }
    s = getParameter(unscramble(""));
    if((s != null) && !s.equalsIgnoreCase(""))
    {
      try { linkUrl = new URL(getDocumentBase(), s); }
      catch(MalformedURLException e) { linkUrl = null; }
    }
    s = getParameter(unscramble(""));
    if((s != null) && s.equalsIgnoreCase(unscramble(""))) openInFrame = true;
    waitText = getParameter(unscramble(""));
    if(waitText == null) waitText = "0";
    // A missing value defaults to "0"; a non-numeric value throws NumberFormatException here and
    // in the other integer parses.
    waitMs = Integer.valueOf(waitText).intValue();
    Container parent;
    // Walks up the containers to the enclosing Frame, whose cursor is changed while loading and on
    // hover.
    for(parent = getParent(); !(parent instanceof Frame); parent = parent.getParent());
    frame = (Frame) parent;
    frame.setCursor(Frame.WAIT_CURSOR);
    String aniPath = getParameter(unscramble(""));
    if((aniPath != null) && !aniPath.equalsIgnoreCase(""))
    {
      aniImage = loadImage(aniPath);
      if(aniImage != null) {
        String xText = getParameter(unscramble(""));
        if(xText == null) xText = "0";
        aniX = Integer.valueOf(xText).intValue();
        String yText = getParameter(unscramble(""));
        if(yText == null) yText = "0";
        aniY = Integer.valueOf(yText).intValue();
      }
    }
    scaleText = getParameter(unscramble(""));
    if(scaleText == null) scaleText = "0";
    hoverText = getParameter(unscramble(""));
    imagePath = getParameter(unscramble(""));
    alphaText = getParameter(unscramble(""));
    if(alphaText == null) alphaText = "0";
    pixelScale = Integer.valueOf(scaleText).intValue();
    alphaStep = Integer.valueOf(alphaText).intValue();
    s = getParameter(unscramble(""));
    if(s == null) s = "0";
    int seconds = Integer.valueOf(s).intValue();
    fadeDelayMs = seconds * 1000;
    loopText = getParameter(unscramble(""));
    priorityText = getParameter(unscramble(""));
    if(loopText == null) loopText = "0";
    if(priorityText == null) priorityText = "0";
    curtainText = getParameter(unscramble(""));
    if(curtainText == null) useCurtain = false;
    else useCurtain = curtainText.equalsIgnoreCase(unscramble(""));
    loopCount = Integer.valueOf(loopText).intValue();
    threadPriority = Integer.valueOf(priorityText).intValue();
    if(loopCount < 0) loopCount = 0;
    if(threadPriority > 10) threadPriority = 10;
    else if(threadPriority < 1) threadPriority = 1;
    if(pixelScale > 8) pixelScale = 8;
    else if(pixelScale < 1) pixelScale = 1;
    if(alphaStep > 255) alphaStep = 255;
    else if(alphaStep < 1) alphaStep = 1;
    // For example a 400x300 applet with scale 3 gives a 133x100 grid, a 399x300 drawn area and
    // 13300 pixels.
    gridWidth = size().width / pixelScale;
    gridHeight = size().height / pixelScale;
    fixedWidth = gridWidth * pixelScale;
    fixedHeight = gridHeight * pixelScale;
    pixelCount = gridWidth * gridHeight;
    outPixels = new int[pixelCount];
    startR = new int[pixelCount];
    startG = new int[pixelCount];
    startB = new int[pixelCount];
    endR = new int[pixelCount];
    endG = new int[pixelCount];
    endB = new int[pixelCount];
    targetPixels = new int[pixelCount];
    loadStartFrame();
    // Integer division, so alphaStep 100 gives 2 steps and 255 gives 1.
    int steps = 255 / alphaStep;
    setupFade(steps);
    try { createPixelSource(); }
    catch(NoSuchMethodError e) { createPixelSource(); }
    bufferImage = createImage(fixedWidth, fixedHeight);
    bufferGraphics = bufferImage.getGraphics();
    if(!hostOk) {
      Label label = new Label(unscramble(""));
      warningWindow = new Lware(getAppletContext(), label);
      warningWindow.setTitle(unscramble(""));
      warningWindow.hide();
    }
  }

  /**
   * Backs the image with outPixels through a 24-bit RGB colour model, so later changes to that
   * array are shown after producefixed. The animated MemoryImageSource is used unless the decoded
   * system property has the decoded prefix or the runtime lacks the animation methods; then the
   * anfy producer takes over with the same arguments.
   */
  void createPixelSource() {
    memSource = new MemoryImageSource(gridWidth, gridHeight,
                                      new DirectColorModel(24, 0xff0000, 0xff00, 0xff),
                                      outPixels, 0, gridWidth);
    String s = null;
    try { s = System.getProperty(unscramble("")); }
    catch(Exception e) {
      s = unscramble("");
    }
    if(!s.startsWith(unscramble(""))) {
      try {
        memSource.setAnimated(true);
        memSource.setFullBufferUpdates(true);
        frameImage = createImage(memSource);
        memSource.newPixels();
        useMemorySource = true;
      }
      catch(NoSuchMethodError e) {
        useMemorySource = false;
      }
    }
    if(!useMemorySource) {
      memSource = null;
      pixelProducer = new anfy(gridWidth, gridHeight,
                                          new DirectColorModel(24, 0xff0000, 0xff00, 0xff),
                                          outPixels, 0, gridWidth);
      frameImage = createImage(pixelProducer);
    }
  }

  /**
   * Fills curtainOffsets for the current pattern index. Case 0 has no break but falls into
   * default, which breaks. Indexes 8 and 10 match no case and leave the previous offsets in place.
   */
  void computeCurtain() {
    for(int i = 0; i < gridHeight; i++) {
      for(int j = 0; j < gridWidth; j++) {
        int dx = j - gridWidth / 2;
        int dy = i - gridHeight / 2;
        switch(m_curtain) {
        case 0:
          // Column-mirrored delay: a column's distance to the nearer side edge halved, so in a
          // 100-wide grid column 20 and column 80 both wait 10 steps.
          curtainOffsets[i * gridWidth + j] = -((j >= gridWidth / 2 ? gridWidth - j : j) / 2);
        default:
          break;

        case 3:
          curtainOffsets[i * gridWidth + j] = 0;
          break;

        case 9:
          curtainOffsets[i * gridWidth + j] = -(j / 3);
          break;

        case 5:
          curtainOffsets[i * gridWidth + j] = -(j / 10);
          break;

        case 2:
          // Random delay per pixel; truncation keeps each value between -54 and 0.
          curtainOffsets[i * gridWidth + j] = (int) (-Math.random() * 55D);
          break;

        case 7:
          curtainOffsets[i * gridWidth + j] = -((i >= gridHeight / 2 ? gridHeight - i : i) / 2);
          break;

        case 4:
          curtainOffsets[i * gridWidth + j] = -(i / 3);
          break;

        case 6:
          curtainOffsets[i * gridWidth + j] = -((i + j) / 5);
          break;

        case 1:
          // Radial delay of half the distance from the centre, so a pixel 30 cells away starts at
          // step 15.
          curtainOffsets[i * gridWidth + j] = (int) -(Math.sqrt(dx * dx + dy * dy) / 2D);
          break;
        }
      }

    }

  }

  /**
   * Loads the image at imagePath, retrying every 500 ms until the tracker reports no error, then
   * grabs it into outPixels. Its channels go into the end arrays in fixed-point form and are
   * copied to the start arrays, so the first fade runs between identical frames.
   */
  private final synchronized boolean loadStartFrame() {
    sourceImage = getImage(getDocumentBase(), imagePath);
    boolean loaded;
    MediaTracker mediaTracker = new MediaTracker(this);
    try {
      mediaTracker.addImage(sourceImage, 0);
      mediaTracker.waitForID(0);
      loaded = true;
    }
    catch(InterruptedException e) {
      loaded = false;
    }
    if(mediaTracker.isErrorID(0)) loaded = false;
    while(!loaded) {
      try { Thread.sleep(500L); }
      catch(InterruptedException e) { }
      sourceImage.flush();
      try {
        mediaTracker.addImage(sourceImage, 0);
        mediaTracker.waitForID(0);
        loaded = true;
      }
      catch(InterruptedException e) {
          loaded = false;
      }
      if(mediaTracker.isErrorID(0)) loaded = false;
    }
    if(!grabPixels(sourceImage, outPixels)) {
        return false;
    }
    int reds[] = endR;
    int greens[] = endG;
    int blues[] = endB;
    int count = pixelCount;
    for(int p = 0; p < count; p++) {
      int pixel = outPixels[p];
      // Each channel is extracted to 0..255 and shifted left 16, so red 200 is stored as 13107200.
      reds[p] = ((pixel >> 16) & 0xff) << 16;
      greens[p] = ((pixel >> 8) & 0xff) << 16;
      blues[p] = (pixel & 0xff) << 16;
    }

    reds = startR;
    greens = startG;
    blues = startB;
    try {
      System.arraycopy(endR, 0, reds, 0, pixelCount);
      System.arraycopy(endG, 0, greens, 0, pixelCount);
      System.arraycopy(endB, 0, blues, 0, pixelCount);
    }
    catch(ArrayIndexOutOfBoundsException e) {
    }
    catch(ArrayStoreException e) {
    }

    return true;
  }

  /**
   * Flushes and reloads sourceImage, so the same path is fetched again, and grabs it into
   * targetPixels. The channels overwrite the end arrays when phase is false and the start arrays
   * when phase is true, leaving the frame currently shown in the other set. Returns false on
   * interruption or load error, leaving the arrays unchanged.
   */
  private final synchronized boolean loadEndFrame() {
    sourceImage.flush();
    MediaTracker mediaTracker = new MediaTracker(this);
    try {
      mediaTracker.addImage(sourceImage, 0);
      mediaTracker.waitForID(0);
    }
    catch(InterruptedException e) {
      return false;
    }
    if(mediaTracker.isErrorID(0)) {
        return false;
    }
    int pixels[] = targetPixels;
    if(!grabPixels(sourceImage, pixels)) return false;
    System.gc();
    int reds[] = null;
    int greens[] = null;
    int blues[] = null;
    if(!phase) {
      reds = endR;
      greens = endG;
      blues = endB;
    } else {
      reds = startR;
      greens = startG;
      blues = startB;
    }
    int count = pixelCount;
    for(int p = 0; p < count; p++) {
      int pixel = pixels[p];
      reds[p] = ((pixel >> 16) & 0xff) << 16;
      greens[p] = ((pixel >> 8) & 0xff) << 16;
      blues[p] = (pixel & 0xff) << 16;
    }

    return true;
  }

  /**
   * Shows the warning window when the host check failed; otherwise opens linkUrl, in a named
   * target frame when openInFrame is set.
   */
  public final boolean mouseDown(Event event, int x, int y) {
    if(!hostOk) {
      warningWindow.show();
      warningWindow.toFront();
      warningWindow.requestFocus();
    } else if(linkUrl != null) {
      if(openInFrame) getAppletContext().showDocument(linkUrl, getParameter(unscramble("")));
      else getAppletContext().showDocument(linkUrl);
    }
    return true;
  }

  /**
   * Uses the hand cursor only when there is a link; hovering also lets cfade restore the cursor
   * during its waits.
   */
  public final boolean mouseEnter(Event event, int x, int y) {
    if(linkUrl != null) frame.setCursor(Frame.HAND_CURSOR);
    else frame.setCursor(Frame.DEFAULT_CURSOR);
    hovering = true;
    showStatus(hoverText);
    return true;
  }

  public final boolean mouseExit(Event event, int x, int y) {
    hovering = false;
    showStatus("");
    return true;
  }

  public final boolean mouseMove(Event event, int x, int y) {
    showStatus(hoverText);
    return true;
  }

  /**
   * Copies the top-left gridWidth by gridHeight pixels of the image into the given array as
   * default RGB ints, row by row.
   */
  private boolean grabPixels(Image image, int pixels[]) {
    PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, gridWidth, gridHeight,
                                                 pixels, 0, gridWidth);
    try { pixelgrabber.grabPixels(); }
    catch(InterruptedException e) { }
    return true;
  }

  /**
   * Composes into the off-screen buffer and copies it to the screen in one draw; with a scale
   * above 1 the grid image is stretched to the fixed size.
   */
  public final void paint(Graphics g) {
    if(frameImage != null) {
      if(pixelScale == 1) bufferGraphics.drawImage(frameImage, 0, 0, this);
      else {
        prepscaled();
        bufferGraphics.drawImage(frameImage, 0, 0, fixedWidth, fixedHeight, this);
      }
      if(aniImage != null) prepaniframe();
      g.drawImage(bufferImage, 0, 0, this);
    }
  }

  /**
   * When the overlay is animated, waits for imageUpdate to report a new frame and clears the flag
   * so the next call waits again, then draws the overlay onto the buffer.
   */
  public synchronized void prepaniframe() {
    if(aniWaiting) {
      notifyAll();
      while(!aniDone) {
        Thread.yield();
        try { Thread.sleep(8L); }
        catch(InterruptedException e) { }
      }
      aniDone = false;
    }
    bufferGraphics.drawImage(aniImage, aniX, aniY, this);
  }

  /**
   * Requests a scaled rendering and spins until checkImage reports any of FRAMEBITS, ALLBITS,
   * ERROR or ABORT, the 0xf0 bits.
   */
  public synchronized void prepscaled() {
    int i = 0;
    prepareImage(frameImage, fixedWidth, fixedHeight, this);
    notifyAll();
    while((i & 0xf0) == 0) {
      Thread.yield();
      i = checkImage(frameImage, fixedWidth, fixedHeight, this);
    }
  }

  /**
   * Publishes the current outPixels: newPixels for the memory source, or a new production run for
   * the anfy producer.
   */
  public final void producefixed() {
    try {
      if(useMemorySource) { memSource.newPixels(); return; }
      pixelProducer.startProduction(pixelProducer.getConsumer());
      return;
    }
    catch(NoSuchMethodError e) {
      return;
    }
  }

  /**
   * Animation thread: shows the first frame, decides whether the overlay needs per-frame syncing,
   * then runs the fade-draw-wait loop until stop clears runner.
   */
  public void run() {
    runner.setPriority(threadPriority);
    showStatus("");
    lastTick = System.currentTimeMillis();
    fadeDeadline = System.currentTimeMillis() + fadeDelayMs;
    transitionPending = false;
    System.gc();
    try { producefixed(); } catch(NoSuchMethodError nsme) { }

    repaint();

    Graphics g = getGraphics();
    // CheckAniGIF returns true only when a full overlay frame was reported while the memory source
    // is in use.
    if((aniImage != null) && !aniWaiting) aniWaiting = CheckAniGIF();
    if(linkUrl != null) frame.setCursor(Frame.HAND_CURSOR);
    else frame.setCursor(Frame.DEFAULT_CURSOR);
    do {
      if(runner == null) break;
      cfade();
      frameCount++;
      // Requests a collection every loopCount frames; since frameCount is at least 1 here, a
      // loopCount of 0 never triggers it.
      if(frameCount == loopCount) {
        System.gc();
        frameCount = 0;
      }

      try { producefixed(); }
      catch(NoSuchMethodError e) { }
      if(pixelScale == 1) bufferGraphics.drawImage(frameImage, 0, 0, this);
      else {
        prepscaled();
        bufferGraphics.drawImage(frameImage, 0, 0, fixedWidth, fixedHeight, this);
      }
      if(aniImage != null) prepaniframe();

      g.drawImage(bufferImage, 0, 0, this);

      waitsync();
    } while(true);
  }

  /**
   * Subtracts shift and wraps a result below low around to the top of the range: value 48, shift
   * 3, range 48..57 gives 45, then 57 - (3 - 1) = 55.
   */
  byte rotateByte(int value, int shift, int low, int high) {
    int shifted = value - shift;
    if(shifted >= low) return (byte) shifted;
    else {
      shifted = high - ((low - shifted) - 1);
      return (byte) shifted;
    }
  }

  /**
   * Sets each per-pixel delta to the difference divided by m_nsteps with truncation. For red going
   * from 200 to 100 in 31 steps, (6553600 - 13107200) / 31 = -211406, and after 31 steps the
   * masked red is back to 100.
   */
  void computeDeltas(int from, int to) {
    int fromR[] = null;
    int fromG[] = null;
    int fromB[] = null;
    int toR[] = null;
    int toG[] = null;
    int toB[] = null;
    if(from == 0) {
      fromR = startR;
      fromG = startG;
      fromB = startB;
    } else
    if(from == 1) {
      fromR = endR;
      fromG = endG;
      fromB = endB;
    }
    if(to == 0) {
      toR = startR;
      toG = startG;
      toB = startB;
    } else
    if(to == 1) {
      toR = endR;
      toG = endG;
      toB = endB;
    }
    int dR[] = deltaR;
    int dG[] = deltaG;
    int dB[] = deltaB;
    int count = pixelCount;
    for(int p = 0; p < count; p++) {
      dR[p] = (toR[p] - fromR[p]) / m_nsteps;
      dG[p] = (toG[p] - fromG[p]) / m_nsteps;
      dB[p] = (toB[p] - fromB[p]) / m_nsteps;
    }

  }

  /**
   * Sizes the delta arrays, fixes the step count and, in curtain mode, allocates and fills the
   * offset and packed arrays before the first deltas are computed from start toward end.
   */
  void setupFade(int fadeSteps) {
    deltaR = new int[pixelCount];
    deltaG = new int[pixelCount];
    deltaB = new int[pixelCount];
    m_nsteps = fadeSteps;
    if(useCurtain) {
      curtainOffsets = new int[pixelCount];
      packedStart = new int[pixelCount];
      packedEnd = new int[pixelCount];
      computeCurtain();
      computePacked(0, 1);
    }
    computeDeltas(0, 1);
  }

  /**
   * Packs the fixed-point channels into 0xRRGGBB: red already sits at bits 16-23, green is shifted
   * down by 8 and blue by 16.
   */
  void computePacked(int from, int to) {
    int fromR[] = null;
    int fromG[] = null;
    int fromB[] = null;
    int toR[] = null;
    int toG[] = null;
    int toB[] = null;
    if(from == 0) {
      fromR = startR;
      fromG = startG;
      fromB = startB;
    } else
    if(from == 1) {
      fromR = endR;
      fromG = endG;
      fromB = endB;
    }
    if(to == 0) {
      toR = startR;
      toG = startG;
      toB = startB;
    } else
    if(to == 1) {
      toR = endR;
      toG = endG;
      toB = endB;
    }
    int fromPacked[] = packedStart;
    int toPacked[] = packedEnd;
    int count = pixelCount;
    for(int p = 0; p < count; p++) {
      toPacked[p] = toR[p] | (toG[p] >> 8) | (toB[p] >> 16);
      fromPacked[p] = fromR[p] | (fromG[p] >> 8) | (fromB[p] >> 16);
    }

  }

  public void start() {
    if(runner == null) {
      runner = new Thread(this);
      runner.start();
    }
  }

  /**
   * Stops the thread and clears runner; the loop in run also exits when it sees runner as null.
   */
  public void stop() {
    if((runner != null) && runner.isAlive()) runner.stop();
    runner = null;
  }

  /**
   * Non-curtain blend: every pixel moves by the same step. The step runs from 0 through m_nsteps
   * inclusive, and only after the final step is drawn does it request the next transition.
   */
  void blendFromPhase(int from) {
    int fromR[] = null;
    int fromG[] = null;
    int fromB[] = null;
    if(from == 0) {
      fromR = startR;
      fromG = startG;
      fromB = startB;
    } else
    if(from == 1) {
      fromR = endR;
      fromG = endG;
      fromB = endB;
    }
    int dR[] = deltaR;
    int dG[] = deltaG;
    int dB[] = deltaB;
    int out[] = outPixels;
    int step = stepIndex;
    int count = pixelCount;
    for(int p = 0; p < count; p++)
      out[p] = (fromR[p] + dR[p] * step & 0xff0000) | (fromG[p] + dG[p] * step >> 16 << 8) | (fromB[p] + dB[p] * step >> 16);

    stepIndex++;
    if(stepIndex > m_nsteps) transitionPending = true;
  }

  /**
   * Calls paint directly, skipping the default background clear before drawing.
   */
  public final void update(Graphics g) {
    paint(g);
  }

  /**
   * Flushes drawing, pads each frame to at least 10 ms since the previous tick (sleeping at least
   * 1 ms), then adds the waitMs delay.
   */
  public synchronized void waitsync() {
    Thread.yield();
    toolkit.sync();
    long remaining = 10L - (System.currentTimeMillis() - lastTick);
    if(remaining > 0L)
      try { Thread.sleep(remaining); }
      catch(InterruptedException e) { }
    else
      try { Thread.sleep(1L); }
      catch(InterruptedException e) { }
    lastTick = System.currentTimeMillis();
    try { Thread.sleep(waitMs); } catch(InterruptedException e) { }
  }

  /**
   * Defaults before init; m_nsteps 32 is replaced by setupFade, and maxCurtain 10 gives eleven
   * pattern indexes.
   */
  public anfycam() {
    phase = false;
    pixelScale = 1;
    aniDone = false;
    aniWaiting = false;
    text = unscramble("");
    hostOk = false;
    openInFrame = false;
    transitionPending = false;
    hovering = false;
    m_nsteps = 32;
    maxCurtain = 10;
  }

    /**
     * Never returns: repeats the status message every 500 ms, so any caller stops there.
     */
    private final void halt() {
        while(1==1) {
            showStatus(unscramble(""));
            try {
                Thread.sleep(500L);
            } catch(InterruptedException ehh) {
            }
        }
    }

    /**
     * Advances the fade by one step. When a transition is pending it waits
     * for the delay, reloads the image and reverses the fade direction.
     */
    public final void cfade() {
        // A transition waits out the delay while showing a seconds countdown, then reloads the
        // frame and rebuilds deltas, and packed values in curtain mode, for the new direction
        // before stepping from 0.
        if (transitionPending) {
            while (System.currentTimeMillis() < fadeDeadline) {
                showStatus(hoverText + " " + 
                           ((fadeDeadline - System.currentTimeMillis()) / 1000L));
		if (hovering) {
		    if (linkUrl != null)
			frame.setCursor(Frame.HAND_CURSOR);
		    else
			frame.setCursor(Frame.DEFAULT_CURSOR);
		}
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ie) {}
            }
            // The next deadline is counted from the end of this wait, so the delay runs again
            // after the new fade finishes.
            fadeDeadline = System.currentTimeMillis() + fadeDelayMs;
            if (!phase) {
                phase = true;
            }else{
                phase = false;
            }
            // Runs after phase flips, so the new frame goes into the buffer this fade is heading
            // toward.
            loadEndFrame();
            transitionPending = false;
            if (useCurtain) {
                computeCurtain();
                if (!phase) {
                    computePacked(0, 1);
                }else{
                    computePacked(1, 0);
                }
            }
            if (!phase) {
                computeDeltas(0, 1);
            }else{
                computeDeltas(1, 0);
            }
            stepIndex = 0;
        }
        // Curtain mode uses per-pixel offsets; otherwise all pixels share the same step.
        if (!useCurtain) {
            if (!phase) {
                blendFromPhase(0);
            }else{
                blendFromPhase(1);
            }
        }else{
            if (!phase) {
                blendFrame(0, 1);
            }else{
                blendFrame(1, 0);
            }
        }
    }

    /**
     * Checks whether the animated overlay has delivered a complete frame.
     */
    public synchronized boolean CheckAniGIF() {
	// Only the memory-source path polls: three rounds of 100 ms give imageUpdate time to set
	// aniDone; the other path returns false so prepaniframe never waits.
	prepareImage(aniImage, this);
	if(useMemorySource) {
	    for(int i = 0; i < 3; i++) {
		notifyAll();
		Thread.yield();
		try {
		    Thread.sleep(100L);
		} catch(InterruptedException ie) {
		}
	    }
	    return aniDone;
	}
	return false;
    }
    
    // Decodes strings XOR-ed with a repeating five-value key.
    private static String unscramble(String text) {
        final char vec[]=text.toCharArray();
        // c cycles through key values 88, 108, 93, 80 and 82; reaching 5 resets c without
        // consuming a character, so every five characters reuse the same key sequence.
        for(int i=0,c=0,j=vec.length;i<j;){
            char ch;
            int i1=88;
            switch(c++) {
                case 1:  i1=108; break;
                case 2:  i1=93;  break;
                case 3:  i1=80;  break;
                case 4:  i1=82;  break;
                case 5:  c=0; continue;
            }
            ch=(char)(vec[i]^i1);
            vec[i++]=ch;
        }
        return new String(vec);
    }

}

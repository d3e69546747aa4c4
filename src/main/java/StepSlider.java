/*
 * Full-screen canvas for editing an integer within fixed bounds: paint shows the value, a
 * proportional bar and the current step, while keys move the value by the step or double or halve
 * the step. Arrow keys and fire are first mapped onto the number keys, and the value is clamped to
 * min and max after every key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StepSlider extends Canvas
{
  private int min;
  private int max;
  private int step;
  public int value;
  private Font bigFont;
  private Font smallFont;

  public StepSlider(int v, int lo, int hi, int step)
  {
    this.step = step; value = v; min = lo; max = hi;
    bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  public final void paint(Graphics g)
  {
    // Colour and font are saved and restored at the end, so the Graphics is left as found.
    int col = g.getColor();
    Font f = g.getFont();
    int w = getWidth();
    int height = getHeight();
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, w, height);

    String v = Integer.toString(value);
    int textW = bigFont.stringWidth(v);
    int h = bigFont.getHeight();

    // The value text is centred horizontally, 12 pixels from the top.
    int textX = (w - textW) / 2;
    int y = 12;
    g.setColor(0, 0, 0);
    g.setFont(bigFont);
    g.drawString(v, textX, y, Graphics.TOP | Graphics.LEFT);

    y += h + 2;

    g.setColor(0, 174, 174);
    // The bar is one large-font line tall; e.g. value 40 in 0 to 100 on a 102-pixel screen fills
    // 40 pixels.
    g.fillRect(0, y, w, h);
    g.setColor(0, 244, 244);
    // The fill width is proportional to (value-min)/(max-min), inside a 1-pixel border; equal
    // bounds leave it empty.
    g.fillRect(1, y + 1, (value - min) * (w - 2) / Math.max(max - min, 1), h - 2);

    y += h;
    g.setColor(0, 0, 0);
    g.setFont(smallFont);
    g.drawString(SeBook.localize("step") + ": " + Integer.toString(step), 2, y, Graphics.TOP | Graphics.LEFT);

    g.setColor(col);
    g.setFont(f);
  }
  public final void keyPressed(int keyCode) {
    // map game actions onto the number keys
    int i = keyCode;
    switch (getGameAction(keyCode)) { case UP:
      i = KEY_NUM2; break;
    case DOWN:
      i = KEY_NUM8; break;
    case LEFT:
      i = KEY_NUM4; break;
    case RIGHT:
      i = KEY_NUM6; break;
    case FIRE:
      i = KEY_NUM5; break;
    }
    switch (i) {
    // 8 halves the step and 2 doubles it; 4 and 6 move the value by one step.
    case KEY_NUM8:
      step /= 2; break;
    case KEY_NUM4:
      value -= step; break;
    case KEY_NUM6:
      value += step; break;
    case KEY_NUM2:
      step *= 2;
    }
    // Halving a step of 1 gives 0, so the step is kept at least 1.
    if (step < 1) {
      step = 1;
    }
    // E.g. 95 plus a step of 10 with max 100 gives 100.
    if (value < min)
      value = min;
    if (value > max) {
      value = max;
    }
    repaint();
  }

  public final void keyRepeated(int keyCode) {
    // Held keys repeat the same action.
    keyPressed(keyCode);
  }
}

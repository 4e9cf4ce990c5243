package net.brinevio.everlands;

import mojo.Font3;
import mojo.NumberUtils;
import mojo.TextBuilder;
import mojo.Utf8StringBuilder;

/**
 * The damage number that floats up from a hit cell and fades out.
 */
public final class ScorePopup extends Actor {
   // Set by MapScreen and shared with it, so the text is laid out again on every draw.
   static Utf8StringBuilder textBuilder;
   private static final int LIFETIME = 30;
   private final TextBuilder label = Font3.getById(3).getGlyphs();
   private int value;
   private int x;
   private int y;
   private int age;

   public final void show(int value, int x, int y) {
      this.value = value;
      this.x = x;
      this.y = y;
   }

   @Override
   public final void reset() {
      // Only reset restarts the rise and fade; show leaves the age as it was.
      this.age = 0;
   }

   @Override
   public final boolean isAlive() {
      // Alive for 30 steps, ages 0 through 29.
      return this.age < LIFETIME;
   }

   @Override
   public final void step() {
      ++this.age;
   }

   @Override
   public final void draw() {
      textBuilder.clear();
      NumberUtils.appendInt(textBuilder, this.value);
      this.label.layout(textBuilder, 0);
      // Rises 2 px per frame and fades out over the last 8 frames.
      int alpha = MathUtil.interpolateScaled(255, 0, Math.max(0, this.age - (LIFETIME - 8)), 8);
      this.label.setColor(UrlUtil.premultiplyAlpha(alpha << 24 | 0xFF0000, 0));
      // At age 10 the number sits 20 px above the point given to show.
      this.label.drawAligned(this.x, this.y - this.age * 2, 48);
   }
}

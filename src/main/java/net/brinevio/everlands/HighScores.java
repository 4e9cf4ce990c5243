/*
 * Keeps the best completion percentage for each world-map level and shows a weighted point total.
 * load reads the map tile positions. onLevelComplete stores better percentages and reports the new
 * total as a best score. writeSave and readSave move the unlock count and scores through a save
 * stream, and the two text blocks are laid out again whenever their numbers change.
 */
package net.brinevio.everlands;

import mojo.DataReader;
import mojo.Font3;
import mojo.NumberUtils;
import mojo.TextBuilder;
import mojo.Utf8StringBuilder;

public final class HighScores extends GameScreen {
    public static HighScores instance;
    private short[] scores;
    private TextBuilder percentText;
    private TextBuilder pointsText;

    @Override
    public final void load(DataReader ar) {
        this.readBackgroundIds(ar);
        int numLevels = ar.readShort();
        this.tileX = new short[numLevels];
        this.tileY = new short[numLevels];
        this.levelIds = new short[numLevels];
        // Each level record is three shorts: x, y, then the level id.
        for (int lvl = 0; lvl < numLevels; ++lvl) {
            int x = ar.readShort();
            int y = 480 - ar.readShort();
            // Maps a 1920x480 layout onto a 4096x1024 space, and the two flips of y cancel out:
            // raw (960, 240) becomes (2048, 512), and a raw y of 0 stays 0.
            x = x * 4096 / 1920;
            y = 1024 - y * 1024 / 480;
            this.tileX[lvl] = (short)x;
            this.tileY[lvl] = (short)y;
            this.levelIds[lvl] = (short)ar.readShort();
        }
        this.scores = new short[numLevels];
    }

    @Override
    public final void initScreen() {
        super.initScreen();
        this.pointsText = Font3.getById(4).getGlyphs();
        this.pointsText.setColor(-1);
        // pointsText must be assigned before layoutPoints, which writes into it.
        this.layoutPoints(this.computeTotal());
        this.percentText = Font3.getById(2).getGlyphs();
        this.layoutPercent(0);
    }

    private void layoutPoints(int total) {
        Utf8StringBuilder sb = Util.textBuilder;
        sb.clear();
        sb.appendObject(this.localize("Score Points"));
        sb.append('\n');
        NumberUtils.appendInt(sb, total);
        this.pointsText.layout(sb, 16);
    }

    private void layoutPercent(int value) {
        Utf8StringBuilder sb = Util.textBuilder;
        sb.clear();
        NumberUtils.appendInt(sb, value);
        sb.append('%');
        this.percentText.layout(sb, 0);
    }

    @Override
    public final void onKeyDown(int key) {
    }

    public final void onLevelComplete(LevelData lvl) {
        if (lvl != this.selectedLevel) {
            return;
        }
        // unlockedCount only grows, so replaying an earlier level never lowers it.
        this.unlockedCount = Math.max(this.unlockedCount, this.selectedIndex + 1);
        // Integer percentage; a unitsOnBoard of 0 throws ArithmeticException.
        int percent = MapScreen.instance.unitsCounted * 100 / MapScreen.instance.unitsOnBoard;
        // Only a strictly better percentage is stored. For example, 7 of 10 units gives 70, which
        // replaces a stored 60 but not a stored 70.
        if (percent > (this.scores[this.selectedIndex])) {
            this.scores[this.selectedIndex] = (short)percent;
            int total = this.computeTotal();
            this.layoutPoints(total);
            FacebookSession2.updateBestScore(0, total);
        }
    }

    /**
     * Sums score × 10 × level number and stops at the first zero score: scores 60, 80, 0, 90 give
     * 600 + 1600 = 2200.
     */
    private int computeTotal() {
        int total = 0;
        for (int lvl = 0; lvl < this.scores.length; ++lvl) {
            if (this.scores[lvl] == 0) break;
            total += this.scores[lvl] * 10 * (lvl + 1);
        }
        return total;
    }

    public final void writeSave(ByteStream stream) {
        stream.writeByte(this.unlockedCount);
        stream.writeShorts(this.scores);
    }

    public final void readSave(int version, ByteStream stream) {
        // The stored unlock count is clamped to the level count, so an out-of-range byte can't
        // unlock more levels than exist.
        this.unlockedCount = MathUtil.clamp(stream.readByte(), 0, this.scores.length);
        // Versions 1 and lower hold no scores; each unlocked level gets 50 and the other levels
        // keep their values.
        if (version <= 1) {
            for (int lvl = 0; lvl < this.unlockedCount; ++lvl) {
                this.scores[lvl] = 50;
            }
            return;
        }
        int valuesToRead = stream.readShort();
        // Extra stored values are skipped at two bytes each, so 12 stored values for 10 levels
        // reads 10 and skips 4 bytes. With fewer stored values, the remaining levels keep theirs.
        int validValues = Math.min(this.scores.length, valuesToRead);
        stream.readShorts(this.scores, 0, validValues);
        stream.skip((valuesToRead - validValues) * 2);
    }

    public final void reset() {
        this.unlockedCount = 0;
        for (int i = 0; i < this.scores.length; ++i) {
            this.scores[i] = 0;
        }
    }

    @Override
    protected final void showLevelInfo() {
        super.showLevelInfo();
        this.layoutPercent(this.scores[this.selectedIndex]);
    }

    @Override
    public final void draw() {
        super.draw();
        this.pointsText.drawAligned(GameApp.logicalWidth / 2, 8, 20);
    }

    @Override
    protected final void drawInfoPanel() {
        super.drawInfoPanel();
        // The percentage is drawn only with the first text line (textIndex 1) and only for scores
        // above 50, faded with the banner text (textAlpha).
        if (this.textIndex == 1 && this.scores[this.selectedIndex] > 50) {
            this.percentText.setColor(UrlUtil.replicateByte(this.textAlpha));
            this.percentText.drawAligned(GameApp.logicalWidth / 2, this.panelTop, 24);
            return;
        }
    }
}

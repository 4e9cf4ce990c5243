/*
 * Loads one level resource from a DataReader in a fixed field order: localized name and text
 * lists, board placement and size, a map texture id, two rule sets and two tile pools read as
 * nested objects, the starting side, the win percentage, boss ids and the cell bytes.
 * BoardSolver.setLevel and evaluateResult read these fields to build and judge a board.
 */
package net.brinevio.everlands;

import mojo.DataReader;
import mojo.ResourceList;

public final class LevelData extends ResourceList {
   public String name;
   public String[] descriptions;
   public byte variant;
   public short gridOffsetX;
   public short gridOffsetY;
   public short boardWidth;
   public short boardHeight;
   public short mapTextureId;
   public StrategySet primaryRules;
   public StrategySet secondaryRules;
   public TilePool primaryTiles;
   public TilePool secondaryTiles;
   public short firstPlayer;
   public short winThreshold;
   public short[] bossIds;
   public String[] victoryTexts;
   public String[] defeatTexts;
   public String[] introTexts;
   public byte[] tileData;
   /**
    * Not set by load, so it stays true unless changed elsewhere.
    */
   public boolean hintEnabled = true;

   @Override
   public final void load(DataReader reader) {
      this.name = localize(reader.readUtf());
      this.descriptions = localizeAll(reader.readStringArray());
      this.variant = (byte)reader.readByte();
      // Stored grid offsets are halved, so they are doubled on load.
      this.gridOffsetX = (short)(reader.readShort() * 2);
      this.gridOffsetY = (short)(reader.readShort() * 2);
      this.boardWidth = (short)reader.readShort();
      this.boardHeight = (short)reader.readShort();
      this.mapTextureId = (short)reader.readShort();
      this.primaryRules = (StrategySet)reader.readObject();
      this.secondaryRules = (StrategySet)reader.readObject();
      this.primaryTiles = (TilePool)reader.readObject();
      this.secondaryTiles = (TilePool)reader.readObject();
      // Stored as single bytes although held as shorts; firstPlayer sets the starting turn parity
      // and winThreshold is a percent threshold in BoardSolver.evaluateResult.
      this.firstPlayer = (short)reader.readByte();
      this.winThreshold = (short)reader.readByte();
      this.bossIds = reader.readShortArray();
      // This short array is read only to advance the reader and is not kept.
      reader.readShortArray();
      this.victoryTexts = localizeAll(reader.readStringArray());
      this.defeatTexts = localizeAll(reader.readStringArray());
      this.introTexts = localizeAll(reader.readStringArray());
      // One byte per cell in row-major order, decoded by BoardSolver.setLevel for boardWidth by
      // boardHeight cells.
      this.tileData = reader.readBytes();
   }
}

package net.brinevio.everlands;

import mojo.DataReader;
import mojo.ResourceList;

public final class LevelData extends ResourceList {
   public String name;
   public String[] descriptions;
   public byte variant;
   public short tileWidth;
   public short tileHeight;
   public short goldScore;
   public short silverScore;
   public short bronzeScore;
   public StrategySet primaryRules;
   public StrategySet secondaryRules;
   public TilePool primaryTiles;
   public TilePool secondaryTiles;
   public short maxMoves;
   public short maxUndos;
   public short[] powerUpIds;
   public String[] hintTexts;
   public String[] helpTexts;
   public String[] introTexts;
   public byte[] tileData;
   public boolean visible = true;

   /**
    * Field order must match the stored resource exactly; each read advances the reader.
    */
   @Override
   public final void load(DataReader reader) {
      this.name = localize(reader.readUtf());
      this.descriptions = localizeAll(reader.readStringArray());
      this.variant = (byte)reader.readByte();
      // Stored tile dimensions are halved, so they are doubled on load.
      this.tileWidth = (short)(reader.readShort() * 2);
      this.tileHeight = (short)(reader.readShort() * 2);
      this.goldScore = (short)reader.readShort();
      this.silverScore = (short)reader.readShort();
      this.bronzeScore = (short)reader.readShort();
      this.primaryRules = (StrategySet)reader.readObject();
      this.secondaryRules = (StrategySet)reader.readObject();
      this.primaryTiles = (TilePool)reader.readObject();
      this.secondaryTiles = (TilePool)reader.readObject();
      // Stored as single bytes although held as shorts; maxMoves sets the starting turn parity and
      // maxUndos is a percent threshold in BoardSolver.evaluateResult.
      this.maxMoves = (short)reader.readByte();
      this.maxUndos = (short)reader.readByte();
      this.powerUpIds = reader.readShortArray();
      // This array is read and dropped only to keep the following fields aligned.
      reader.readShortArray();
      this.hintTexts = localizeAll(reader.readStringArray());
      this.helpTexts = localizeAll(reader.readStringArray());
      this.introTexts = localizeAll(reader.readStringArray());
      this.tileData = reader.readBytes();
   }
}

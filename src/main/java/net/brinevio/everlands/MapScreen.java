/*
 * Runs one match on a hex board: load(LevelData) hands the level to a BoardSolver, lays out the
 * scrolling map, the bottom bar of placeable nodes and the touch regions, and update() then moves
 * an integer state machine forward once per frame. The press, drag and release handlers move
 * between idle (1), pending map tap (3), map scroll (2), pending bar tap (5) and bar scroll (4). A
 * map tap becomes a tentative placement that savedTile can restore, and the confirm region commits
 * it through finishMove. States 6 to 10 then play the solver's queued moves with travel and hit
 * animations. After that, advanceTurn either starts the next turn or, once evaluateResult is
 * nonzero, goes through a unit count (14) and/or a result message (13). A separate overlayState
 * cycle fades message lines in and out, and draw() paints everything back to front with 16.16
 * fixed-point matrices.
 */
package net.brinevio.everlands;

import android.graphics.Color;
import mojo.AffineMatrix;
import mojo.DataReader;
import mojo.Font3;
import mojo.FixedMath;
import mojo.FontSelector;
import mojo.InterpolatedCurve;
import mojo.Layer;
import mojo.NumberUtils;
import mojo.PooledQuad;
import mojo.ResourceList;
import mojo.SceneManager;
import mojo.Sprite;
import mojo.TextBuilder;
import mojo.Utf8StringBuilder;

public final class MapScreen extends Layer {
   /**
    * Frame counter shared by all instances, incremented once per update() and used for every
    * timing check on this screen.
    */
   static int frameCount;
   static MapScreen instance;
   /**
    * One-slot array that pickLines fills and returns when a level has no texts, so every such
    * caller gets the same array back.
    */
   private static final String[] sharedStrings = new String[1];
   private LevelData level;
   /**
    * Screen phase: 0 pre-turn wait, 1 idle, 2 to 5 touch gestures, 6 to 10 move playback, 11
    * computer move delay, 12 intro message, 13 result message, 14 unit count.
    */
   private int state;
   private int viewWidth;
   private int viewHeight;
   /**
    * Horizontal and vertical map scroll in pixels, kept within 0 and maxScrollX or maxScrollYPos.
    */
   private int scrollX;
   private int scrollYPos;
   private int mapViewWidth;
   private int mapViewHeight;
   private int hudHeight;
   private int fadeOffset;
   private int pulse;
   private int maxScrollX;
   private int maxScrollYPos;
   private int barContentWidth;
   private int barScrollX;
   private int maxBarScrollX;
   /**
    * Holds the board cells, the side to move, the current node pool and the queue of moves that
    * update() plays back.
    */
   private BoardSolver actionStack = new BoardSolver();
   private int mapCols;
   private int mapRows;
   /**
    * Row-major mapCols by mapRows array taken from actionStack.cells, so edits here change the
    * solver's board. Cells whose index is -1 are not playable and are skipped everywhere.
    */
   private GameStateCopy[] tiles;
   /**
    * Screen-independent position of grid cell (0,0) on the map sprite; screen position is this
    * minus the scroll.
    */
   private int mapOriginX;
   private int mapOriginY;
   private int bottomBarHeight;
   private AffineMatrix labelMatrix = new AffineMatrix();
   private final GameStateCopy selectionInfo = new GameStateCopy();
   /**
    * State of the focused tile from before the current tentative placement, copied back onto that
    * tile when the placement is replaced.
    */
   private final GameStateCopy savedTile = new GameStateCopy();
   /**
    * Tile index of the tentative or computer placement, or -1 when there is none.
    */
   private int focusedIndex;
   private Font3 messageFont;
   private String[] messageLines;
   private int messageIndex;
   private int messageColor;
   private TextBuilder messageText;
   private TextBuilder messageSubtitle;
   /**
    * Ten prebuilt labels for the digits 0 to 9, indexed directly by value, so every health, attack
    * and stock count drawn must lie in that range.
    */
   private TextBuilder[] unitLabels;
   /**
    * Message overlay phase; while nonzero, onRelease only advances or closes the message and
    * ignores board taps.
    */
   private int overlayState;
   private int overlayTime;
   private int overlayStartTick;
   private int stateTimer;
   private boolean turnReady;
   private boolean showUndo;
   private boolean showHint;
   private boolean showPause;
   private boolean inFollowUp;
   private int warnStartTick;
   /**
    * Slot frames indexed by owner or turn, so owners must be 0 or 1.
    */
   private Sprite[] frameSprites = new Sprite[2];
   private boolean singlePlayer;
   private int currentPlayer;
   private GameStateCopy pendingTile;
   /**
    * Fling speeds in 16.16 pixels per frame, taken from the last drag and decayed in state 1.
    */
   private int flingX;
   private int barFlingX;
   private int dragStartX;
   private int dragStartY;
   private int lastDragTick;
   /**
    * Distance of the last drag event from its anchor, in 16.16, reused as the fling speed on a
    * quick release.
    */
   private int dragVelX;
   private int dragVelY;
   /**
    * Node pool of the side to move; scenes and counts are parallel arrays, one bar slot each.
    */
   private TilePool nodeGraph;
   private Resources2 unitTable;
   private Utf8StringBuilder scratchBuilder = new Utf8StringBuilder();
   private PooledQuad topBanner;
   private PooledQuad leftIcon;
   private PooledQuad rightIcon;
   private int mapOffsetX;
   private PooledQuad mapSprite;
   /**
    * Touch regions by id: 1 hint banner, 2 pause, 3 confirm, 4 whole map, 5 bottom bar, 6 info
    * panel, 7 full-screen message catcher.
    */
   private final HitRegionList touchPad = new HitRegionList(16);
   private AffineMatrix drawMatrix = new AffineMatrix();
   private AffineMatrix panelMatrix = new AffineMatrix();
   private PooledQuad bottomBar;
   private Scene selectedNode;
   private int menuSlot;
   private TextBuilder titleText;
   private TextBuilder typeNameText;
   private TextBuilder descriptionText;
   private TextBuilder healthLabel;
   private TextBuilder attackLabel;
   private boolean infoVisible;
   private int timerCounter;
   private TextBuilder progressText;
   private int cursorIndex;
   private AffineMatrix glowMatrix = new AffineMatrix();
   /**
    * Live effects for this frame, at most 16, kept packed at the front of the array up to
    * effectCount.
    */
   private final Actor[] effects = new Actor[16];
   private int effectCount;
   private final Handler animationPool = new Handler();
   private final Handler popupPool = new Handler();
   private int outcome;
   private int countColor;
   private int countSpriteId;
   /**
    * Owner whose units are counted in state 14.
    */
   private int countedOwner;
   /**
    * Occupied playable tiles at count start and how many of countedOwner's units have been counted
    * so far; their ratio gives the shown percentage.
    */
   public int unitsOnBoard;
   public int unitsCounted;
   private AffineMatrix messageMatrix = new AffineMatrix();
   private PooledQuad messageBox;
   private boolean showProgress;

   public MapScreen() {
      instance = this;
   }

   @Override
   public final void load(DataReader reader) {
   }

   @Override
   public final void onKeyDown(int key) {
   }

   @Override
   protected final void goBack() {
      Util.playSound(175);
      GameApp.app.pushScene(PauseScreen.instance);
   }

   @Override
   public final void onPress(int x, int y) {
      // Any new touch stops both fling motions at once.
      this.barFlingX = this.flingX = 0;
      // Gestures start only from idle. A press on the map or bar enters a pending-tap state and
      // records the anchor, while other regions are handled entirely on release.
      if (this.state == 1) {
         int region = this.touchPad.findAt(x, y);
         switch (region) {
            case 4:
               this.state = 3;
               this.dragStartY = y;
               this.dragStartX = x;
               this.dragVelX = this.dragVelY = 0;
               break;
            case 5:
               this.state = 5;
               this.dragStartY = y;
               this.dragStartX = x;
               this.dragVelX = this.dragVelY = 0;
         }
      }
   }

   @Override
   public final void onDrag(int x, int y) {
      // In the scroll states the anchor moves with each event, so this delta is incremental. In
      // the pending states it stays at the press point, so the delta is the total movement.
      int deltaX = x - this.dragStartX;
      int deltaY = y - this.dragStartY;
      this.lastDragTick = frameCount;
      // Kept as a 16.16 speed so onRelease can hand it straight to the fling fields.
      this.dragVelX = deltaX << 16;
      this.dragVelY = deltaY << 16;
      switch (this.state) {
         case 2:
            this.dragStartY = y;
            this.dragStartX = x;
            this.scrollX = MathUtil.clamp(this.scrollX - deltaX, 0, this.maxScrollX);
            return;
         case 3:
            // A pending map tap becomes a scroll only when the map is wider than the screen and
            // the finger has moved more than 16 px. The anchor is not reset here, so the next drag
            // event scrolls by the whole distance from the press. Smaller movements still end as a
            // tap.
            if (this.maxScrollX > 0 && Math.abs(deltaX) > 16) {
               this.state = 2;
               return;
            }
            break;
         case 4:
            this.dragStartY = y;
            this.dragStartX = x;
            this.barScrollX = MathUtil.clamp(this.barScrollX - deltaX, 0, this.maxBarScrollX);
            return;
         case 5:
            // The bar case works the same way; when it does not switch, control simply falls out
            // of the switch.
            if (this.maxBarScrollX > 0 && Math.abs(deltaX) > 16) {
               this.state = 4;
            }
         default:
      }
   }

   @Override
   public final void onRelease(int x, int y) {
      int region = this.touchPad.findAt(x, y);
      // While a message is shown, any tap starts its fade-out. Only the confirm button (region 3,
      // shown while showUndo is set) closes it at once.
      if (this.overlayState != 0) {
         if (region == 3 && this.showUndo) {
            Util.playSound(175);
            this.overlayState = 0;
         } else {
            this.overlayState = 4;
         }
      } else {
         // Button regions act only when the press left state at 1, which onPress does for every
         // region except the map (4) and the bar (5).
         if (this.state == 1) {
            GameStateCopy tile;
            switch (region) {
               case 1:
                  // The hint is ignored until warnStartTick, the same moment draw() starts fading
                  // the banner in.
                  if (frameCount > this.warnStartTick) {
                     Util.playSound(175);
                     // Undoing the current tentative placement first means the solver judges the
                     // board without it.
                     if (this.focusedIndex != -1) {
                        this.tiles[this.focusedIndex].copyFrom(this.savedTile);
                     }

                     // The suggested move is applied as an ordinary tentative placement. A later
                     // placement this turn still restores the tile from savedTile.
                     tile = this.actionStack.findBestMove(1);
                     GameStateCopy target = this.tiles[tile.index];
                     this.centerOn(target);
                     this.selectedNode = tile.scene;
                     int nodeIndex = this.nodeGraph.indexOf(this.selectedNode);
                     if (nodeIndex != -1) {
                        // Scrolls the bar so the hinted node's slot is centred. Slot i is centred
                        // at 91 + 143*i, so with index 3 and a 1280 px view the value is 429 + 91
                        // - 640 = -120, clamped to 0.
                        this.barScrollX = MathUtil.clamp(nodeIndex * 143 + 91 - this.viewWidth / 2, 0, this.maxBarScrollX);
                     }

                     // If the suggested tile already holds the suggested node, nothing is placed
                     // and showUndo is left as it is.
                     if (target.scene != tile.scene) {
                        this.showUndo = true;
                        this.focusedIndex = target.index;
                        this.savedTile.copyFrom(target);
                        this.actionStack.setCell(target, tile.scene, tile.owner);
                     }
                  }
                  break;
               case 2:
                  this.goBack();
                  return;
               case 3:
                  // After forceFollowUp the confirm button shows with focusedIndex at -1, and
                  // finishMove(null) then ends the turn without placing anything.
                  if (this.showUndo) {
                     if (this.focusedIndex != -1) {
                        tile = this.tiles[this.focusedIndex];
                     } else {
                        tile = null;
                     }

                     this.finishMove(tile);
                     Util.playSound(187);
                  }
                  break;
               case 6:
                  // Tapping the info panel closes it.
                  this.infoVisible = false;
                  this.touchPad.remove(6);
            }
         }

         // This switch runs after every release that is not taken by the overlay, and always
         // returns the screen to idle.
         switch (this.state) {
            case 2:
               this.state = 1;
               // A fling happens only if the last drag event came less than 2 frames before the
               // release; otherwise the scroll stops where the finger left it.
               if (frameCount - this.lastDragTick < 2) {
                  this.flingX = this.dragVelX;
               }
               break;
            case 3:
               this.state = 1;
               // Convert the touch point to fixed-point cube coordinates and round to the nearest hex.
               int localX = x - this.mapOriginX + this.scrollX;
               int localY = y - this.mapOriginY + this.scrollYPos;
               // Columns are 116 px apart and half-rows 64 px, so cubeX is the column and offset
               // is half of (z - y). Setting y and z around -x/2 keeps x + y + z = 0, all in
               // 16.16.
               int cubeX = (localX << 16) / 116;
               int offset = (localY << 16) / 128;
               int cubeY = -cubeX / 2 - offset;
               int cubeZ = -cubeX / 2 + offset;
               // Adding 32768 (one half) before flooring rounds each coordinate to the nearest
               // whole value. The results stay 16.16, which is why they are shifted by 16 below.
               int roundX = FixedMath.floor(32768 + cubeX);
               int roundZ = FixedMath.floor(32768 + cubeZ);
               int roundY = FixedMath.floor(32768 + cubeY);
               int sum = roundX + roundZ + roundY;
               // Rounding can break x + y + z = 0. The coordinate that moved furthest is then
               // recomputed from the other two. Example: localX 116, localY 0 gives x 1.0, y and z
               // -0.5; they round to 1, 0, 0 with sum 1, and z (an error of 0.5, winning the tie)
               // becomes -1.
               if (sum != 0) {
                  int diffX = FixedMath.abs(roundX - cubeX);
                  int diffZ = FixedMath.abs(roundZ - cubeZ);
                  int diffY = FixedMath.abs(roundY - cubeY);
                  if (diffX >= diffZ && diffX >= diffY) {
                     roundX -= sum;
                  } else if (diffZ >= diffX && diffZ >= diffY) {
                     roundZ -= sum;
                  } else {
                     roundY -= sum;
                  }
               }

               int column = roundX >> 16;
               // Converts cube coordinates to the row of an offset grid. Even columns add 1 before
               // halving. Example: localX 0, localY 128 gives x 0, y -1, z 1, so column 0 and row
               // (1 + 1 + 1) / 2 = 1.
               int row = ((roundZ >> 16) - (roundY >> 16) + (1 - column % 2)) / 2;
               int tileIndex = -1;
               if (column >= 0 && column < this.mapCols) {
                  if (row >= 0 && row < this.mapRows) {
                     tileIndex = row * this.mapCols + column;
                  }
               }

               if (tileIndex == -1) {
                  return;
               }

               GameStateCopy picked = this.tiles[tileIndex];
               // Cells with index -1 lie inside the rectangle but are not part of the board.
               if (picked.index == -1) {
                  return;
               }

               // Total health including the bonus decides whether a type 7 node may go onto an
               // occupied tile.
               int health = picked.health + picked.healthBonus;
               boolean isEmpty = picked.scene == null;
               boolean canPlace;
               // A node can be placed only if one is selected and its pool still has stock.
               if (this.selectedNode != null && this.nodeGraph.countOf(this.selectedNode) > 0) {
                  canPlace = true;
               } else {
                  canPlace = false;
               }

               boolean isSupportTarget;
               // A type 7 node may target an occupied tile whose total health is 1 or 2, even
               // without the focused-tile case below.
               if (canPlace && this.selectedNode.type == 7 && health > 0 && health <= 2) {
                  isSupportTarget = true;
               } else {
                  isSupportTarget = false;
               }

               boolean canReplace;
               // Re-tapping the tile already holding this turn's tentative placement swaps in a
               // different node. If the placed node is type 7, this is allowed only when the tile
               // was empty before or belonged to the side to move.
               if (tileIndex == this.focusedIndex && picked.scene != this.selectedNode && (picked.scene.type != 7 || this.savedTile.scene == null || this.savedTile.owner == this.actionStack.turn)) {
                  canReplace = true;
               } else {
                  canReplace = isSupportTarget;
               }

               // An occupied tile that cannot take the selected node opens its info panel instead.
               if (!isEmpty && !canReplace) {
                  this.showNodeInfo(picked.scene, picked.owner);
                  Util.playSound(175);
                  return;
               }

               if (canPlace) {
                  // Only one tentative placement is kept per turn. The previously focused tile is
                  // restored from savedTile before the new one is marked.
                  if (this.focusedIndex != -1) {
                     this.tiles[this.focusedIndex].copyFrom(this.savedTile);
                  }

                  this.showUndo = true;
                  this.focusedIndex = tileIndex;
                  // savedTile keeps the tile's state from before the placement, so that a
                  // re-placement or the hint can restore it.
                  this.savedTile.copyFrom(picked);
                  this.actionStack.setCell(picked, this.selectedNode, this.actionStack.turn);
                  Util.playSound(183);
                  // Only a placement on an empty tile closes the info panel; a replacement leaves
                  // it open.
                  if (isEmpty) {
                     this.clearSelection();
                  }
               }
               break;
            case 4:
               this.state = 1;
               if (frameCount - this.lastDragTick < 2) {
                  this.barFlingX = this.dragVelX;
               }
               break;
            case 5:
               this.state = 1;
               // Bar slots are 143 px wide starting 20 px from the left edge of the content. With
               // barScrollX 0, a tap at x 200 gives (200 - 20) / 143 = slot 1. The clamp keeps
               // taps past the last slot on it.
               int slot = MathUtil.clamp((this.barScrollX + x - 20) / 143, 0, this.nodeGraph.scenes.length - 1);
               Scene node = this.nodeGraph.scenes[slot];
               // A second tap on the selected slot opens its info panel; selecting another slot
               // only refreshes the panel if it was already open.
               if (this.selectedNode == node) {
                  this.showNodeInfo(this.selectedNode, this.currentPlayer);
               } else {
                  this.selectedNode = this.nodeGraph.scenes[slot];
                  if (this.infoVisible) {
                     this.showNodeInfo(this.selectedNode, this.currentPlayer);
                  }
               }

               Util.playSound(176);
         }
      }
   }

   /**
    * Commits the placement and, unless a follow-up placement is forced, clears the turn's UI and
    * enters state 6. From there update() plays back the solver's queue and then calls advanceTurn.
    * A null tile skips straight to that reset.
    */
   private void finishMove(GameStateCopy tile) {
      if (tile != null) {
         this.centerOn(tile);
         this.actionStack.placeTile(tile, true);
         int type = tile.scene.type;
         // A type 17 node forces a follow-up with node resource 9, but only while the pool still
         // holds one and the board has free space. The inFollowUp check stops a follow-up from
         // starting another.
         if (!this.inFollowUp && type == 17 && this.nodeGraph.countOf((Scene)ResourceList.retrieve(9)) > 0 && !this.actionStack.isBoardFilled()) {
            this.forceFollowUp((Scene)ResourceList.retrieve(9));
            this.pendingTile = null;
            return;
         }

         // Types 19 and 20 force a follow-up with node resource 12 or 13 respectively, again only
         // outside a follow-up and with free space left.
         if (!this.inFollowUp && (type == 19 || type == 20) && !this.actionStack.isBoardFilled()) {
            this.forceFollowUp((Scene)ResourceList.retrieve(type == 19 ? 12 : 13));
            this.pendingTile = null;
            return;
         }
      }

      this.inFollowUp = false;
      this.pendingTile = null;
      this.focusedIndex = -1;
      this.showUndo = false;
      this.turnReady = false;
      this.showHint = false;
      this.showPause = false;
      this.clearSelection();
      this.state = 6;
      this.stateTimer = 0;
   }

   /**
    * Scrolls only horizontally, and only when the tile is within 132 px of either screen edge. It
    * then centres the tile: with a 1280 px view, a tile at screen x 100 moves scrollX to tile.x -
    * 640, clamped.
    */
   private void centerOn(GameStateCopy tile) {
      int screenX = this.mapOriginX - this.scrollX + tile.x;
      if (screenX < 132 || screenX > this.viewWidth - 132) {
         this.scrollX = MathUtil.clamp(tile.x - this.viewWidth / 2, 0, this.maxScrollX);
      }

   }

   /**
    * Puts the solver into a forced placement of the given node and reopens idle input on the
    * solver's new pool. In single-player levels the computer, as player 1, places it at once.
    */
   private void forceFollowUp(Scene node) {
      this.actionStack.forceTile(node);
      this.barScrollX = 0;
      this.selectedNode = node;
      this.nodeGraph = this.actionStack.currentPool;
      // inFollowUp marks the forced follow-up placement, so finishMove will not chain another one
      // from it.
      this.inFollowUp = true;
      this.showUndo = true;
      this.focusedIndex = -1;
      this.state = 1;
      if (this.singlePlayer && this.currentPlayer == 1) {
         this.showUndo = false;
         this.chooseComputerMove();
      }

   }

   /**
    * Ends the match when evaluateResult is nonzero. Variant 2 levels with a following level show
    * the result directly, and all others run the unit count first. Otherwise it sets up a fresh
    * turn for the side the solver now reports.
    */
   private void advanceTurn() {
      int result = this.actionStack.evaluateResult();
      if (result != 0) {
         if (this.level.variant == 2) {
            if (LevelList.instance.hasNext()) {
               this.outcome = result;
               this.showResult(result);
               return;
            }

            this.beginProgress(result);
         } else {
            this.beginProgress(result);
         }
      } else {
         this.actionStack.beginTurn();
         this.nodeGraph = this.actionStack.currentPool;
         this.currentPlayer = this.actionStack.turn;
         this.turnReady = true;
         int nodeCount = this.nodeGraph.scenes.length;
         this.focusedIndex = -1;
         // Resetting savedTile means the first placement this turn restores an empty tile.
         this.savedTile.scene = null;
         this.savedTile.owner = 0;
         this.savedTile.health = 0;
         this.savedTile.lastTurn = 0;
         this.selectedNode = null;
         this.state = 1;
         this.barScrollX = 0;
         this.barFlingX = this.flingX = 0;
         // barContentWidth is the total bar length for the nodes available this turn.
         this.barContentWidth = 143 * nodeCount;
         // The bar scrolls only when its content plus 20 px is wider than the view. Example: 10
         // nodes in a 1280 px view give 1430 - 1280 + 20 = 170.
         this.maxBarScrollX = Math.max(0, this.barContentWidth - this.viewWidth + 20);
         this.showUndo = false;
         this.showPause = true;
         this.showHint = this.level.hintEnabled;
         // The hint button is held back for 90 frames after the turn starts.
         this.warnStartTick = frameCount + 90;
         // In single-player levels player 1 is the computer, so it moves without waiting for
         // input.
         if (this.singlePlayer && this.currentPlayer == 1) {
            this.chooseComputerMove();
         }

      }
   }

   /**
    * Prepares state 14, which walks the board and counts one unit every 10 frames while showing a
    * percentage. The text builder is created on first use only.
    */
   private void beginProgress(int result) {
      if (this.progressText == null) {
         this.progressText = Font3.getById(2).getGlyphs();
      }

      this.cursorIndex = 0;
      // Starting at 10 makes the first unit count on the very first frame of state 14, since
      // update() increments before testing against 10.
      this.timerCounter = 10;
      this.outcome = result;
      this.unitsOnBoard = 0;
      this.unitsCounted = 0;
      this.turnReady = false;
      this.showProgress = true;
      int tileCount = this.mapCols * this.mapRows;

      // unitsOnBoard counts every occupied playable tile. This is the denominator of the progress
      // percentage.
      for(int i = 0; i < tileCount; ++i) {
         GameStateCopy tile = this.tiles[i];
         if (tile.index != -1 && tile.scene != null) {
            ++this.unitsOnBoard;
         }
      }

      this.countedOwner = 0;
      // A result of 1 counts owner 0's units. Otherwise owner 1's units are counted in variant 3
      // and owner 0's in all other variants.
      if (result == 1) {
         Util.playSound(178);
         this.countColor = -1;
         this.countSpriteId = 17;
      } else {
         if (this.level.variant == 3) {
            this.countedOwner = 1;
         }

         this.countColor = -1;
         this.countSpriteId = 18;
      }

      this.state = 14;
      // The map is centred horizontally while the count runs.
      this.scrollX = this.maxScrollX / 2;
   }

   /**
    * Shows the end-of-match message and enters state 13, whose exit depends on level.variant and
    * outcome.
    */
   private void showResult(int result) {
      this.state = 13;
      if (this.level.variant == 3) {
         String[] lines;
         if (result == 1) {
            String title;
            // The count reaching exactly half of the occupied tiles is shown as a tie, e.g. 3 of
            // 6.
            if (this.unitsCounted * 2 == this.unitsOnBoard) {
               title = localize("Tied");
            } else {
               title = localize("Victory");
            }

            lines = pickLines(this.level.victoryTexts, 191);
            this.showMessage(lines, title, -4456704);
            Util.playSound(179);
         } else {
            this.showMessage(pickLines(this.level.defeatTexts, 190), localize("Victory"), Color.MAGENTA);
            Util.playSound(177);
         }
      } else if (result == 1) {
         // Variant 1 records the completed level and saves before the message appears.
         if (this.level.variant == 1) {
            HighScores.instance.onLevelComplete(this.level);
            GameApp.saveAll();
         }

         this.showMessage(this.level.victoryTexts, localize("Victory"), -4456704);
         Util.playSound(179);
      } else {
         String[] lines = pickLines(this.level.defeatTexts, 188);
         this.showMessage(lines, localize("Defeat"), Color.MAGENTA);
         Util.playSound(177);
      }

   }

   /**
    * Returns the given lines when there are any. Otherwise it puts one random tip from the given
    * tip list into sharedStrings, so a later call overwrites what an earlier caller received.
    */
   private static String[] pickLines(String[] lines, int tipListId) {
      if (lines == null || lines.length == 0) {
         TipList tips = (TipList)ResourceList.retrieve(tipListId);
         lines = sharedStrings;
         lines[0] = tips.pickRandom();
      }

      return lines;
   }

   /**
    * Places the computer's move and enters state 11, which waits 40 frames with flag 2 set on the
    * tile before finishMove commits it.
    */
   private void chooseComputerMove() {
      // The computer picks at random among its 1 to 3 best moves.
      int candidates = MathUtil.nextInRange(1, 3);
      GameStateCopy move = this.actionStack.findBestMove(candidates);
      GameStateCopy target = this.tiles[move.index];
      this.actionStack.setCell(target, move.scene, move.owner);
      Util.playSound(175);
      target.flags |= 2;
      this.focusedIndex = target.index;
      this.state = 11;
      this.stateTimer = 0;
      this.showHint = false;
      this.showPause = false;
   }

   /**
    * Hides the info panel and drops its touch region so taps reach the map again.
    */
   private void clearSelection() {
      this.infoVisible = false;
      this.selectionInfo.scene = null;
      this.touchPad.remove(6);
   }

   /**
    * Fills selectionInfo with the node's base stats (full health, no bonuses) for the given owner
    * and lays out the panel texts. It then sizes the panel and its touch region to match.
    */
   private void showNodeInfo(Scene node, int owner) {
      this.infoVisible = true;
      this.selectionInfo.scene = node;
      this.selectionInfo.owner = owner;
      this.selectionInfo.health = node.maxHealth;
      this.selectionInfo.healthBonus = 0;
      this.selectionInfo.attackBonus = 0;
      this.selectionInfo.combatFlags = 0;
      Font3 font = Font3.getById(4);
      PooledQuad panel = Assets.getImage(3);
      this.titleText.setColor(-96756);
      this.titleText.layout(node.name, 0);
      int type = node.type;
      String typeName = this.unitTable.nodeNames[type];
      String description = this.unitTable.nodeDescriptions[type];
      this.typeNameText.setColor(-7061760);
      this.typeNameText.layout(typeName, 0);
      // Wraps the description to the panel or screen width, whichever is smaller, minus 60 px of
      // margins.
      String wrapped = font.wrap(Math.min(this.viewWidth, panel.getWidth()) - 60, description);
      this.descriptionText.setColor(Color.BLACK);
      this.descriptionText.layout(wrapped, 0);
      // Panel height is the type line plus the description plus 216 px of fixed parts, and the
      // panel image is stretched vertically to fit.
      int panelHeight = this.typeNameText.getHeight() + 176 + this.descriptionText.getHeight() + 40;
      int imageHeight = panel.getHeight();
      // Horizontal scale is capped at 65536 (1.0), so the panel shrinks on narrow screens but
      // never widens.
      int scaleX = Math.min((this.viewWidth << 16) / panel.getWidth(), 65536);
      int scaleY = (panelHeight << 16) / imageHeight;
      this.panelMatrix.setScale(scaleX, scaleY);
      this.touchPad.remove(6);
      this.touchPad.addTop(6, 0, 80, this.viewWidth, panelHeight);
   }

   @Override
   public final void onStart() {
      String page;
      if (this.level.variant == 3) {
         page = "/game/duel";
      } else {
         page = "/game/campaign";
      }

      AnalyticsTracker.instance.trackPageView(page);
   }

   public final void restart() {
      this.load(this.level);
   }

   /**
    * Resets the screen for a level: solver board, map texture, scroll limits, touch regions and
    * the first state. Labels and fonts are built only on the first call. Later calls, including
    * restart, reuse them.
    */
   public final void load(LevelData level) {
      this.level = level;
      this.viewWidth = SceneManager.logicalWidth;
      this.viewHeight = SceneManager.logicalHeight;
      this.unitTable = Resources2.instance;
      this.hudHeight = Assets.getImage(2).getHeight();
      this.actionStack.setLevel(level);
      this.mapCols = this.actionStack.width;
      this.mapRows = this.actionStack.height;
      this.tiles = this.actionStack.cells;
      // The previous level's map texture is disposed before the new one is fetched.
      if (this.mapSprite != null) {
         this.mapSprite.dispose();
      }

      this.mapSprite = Assets.getTexture(level.mapTextureId);
      // Maps narrower than the view are centred; wider ones start at x 0 and scroll.
      this.mapOffsetX = Math.max((this.viewWidth - this.mapSprite.getWidth()) / 2, 0);
      this.menuSlot = 0;
      this.frameSprites[0] = Sprite.get(31);
      this.frameSprites[1] = Sprite.get(30);
      this.topBanner = Assets.getImage(0);
      this.leftIcon = Assets.getImage(17);
      this.rightIcon = Assets.getImage(18);
      // Grid extent in pixels from the 116 px column and 128 px row spacing, minus one cell. It is
      // used to centre the grid on the map and the initial view on the grid.
      int gridWidth = this.actionStack.width * 116 - 132;
      int gridHeight = this.actionStack.height * 128 - 128;
      this.mapOriginY = level.gridOffsetY;
      this.mapOriginX = this.mapOffsetX + level.gridOffsetX + (this.mapSprite.getWidth() - gridWidth) / 2;
      this.bottomBar = Assets.getImage(2);
      this.bottomBarHeight = this.bottomBar.getHeight();
      this.turnReady = false;
      this.nodeGraph = null;
      this.scrollX = 0;
      this.scrollYPos = 0;
      this.mapViewWidth = this.viewWidth;
      this.mapViewHeight = this.viewHeight - this.hudHeight;
      this.fadeOffset = 0;
      this.pulse = 0;
      this.maxScrollX = Math.max(this.mapSprite.getWidth() - this.viewWidth, 0);
      this.maxScrollYPos = Math.max(this.mapSprite.getHeight() - this.viewHeight, 0);
      // The first view is centred on the grid rather than on the map sprite.
      this.scrollX = MathUtil.clamp((gridWidth - this.mapViewWidth) / 2 + this.mapOriginX, 0, this.maxScrollX);
      this.scrollYPos = MathUtil.clamp(this.mapOriginY + (gridHeight - this.mapViewHeight) / 2, 0, this.maxScrollYPos);
      this.barScrollX = 0;
      if (this.unitLabels == null) {
         Font3 labelFont = Font3.getById(3);
         this.unitLabels = new TextBuilder[10];

         // Each label holds the decimal text of its index, so unitLabels[n] shows n.
         for(int i = 0; i < this.unitLabels.length; ++i) {
            TextBuilder label = labelFont.getGlyphs();
            this.scratchBuilder.clear();
            NumberUtils.appendInt(this.scratchBuilder, i);
            label.layout(this.scratchBuilder, 0);
            this.unitLabels[i] = label;
         }

         this.titleText = Font3.getById(1).getGlyphs();
         this.typeNameText = Font3.getById(4).getGlyphs();
         this.descriptionText = Font3.getById(4).getGlyphs();
         this.healthLabel = Font3.getById(4).getGlyphs();
         this.attackLabel = Font3.getById(4).getGlyphs();
         this.healthLabel.layout(localize("Health"), 0);
         this.healthLabel.setColor(-5076375);
         this.attackLabel.layout(localize("Attack"), 0);
         this.attackLabel.setColor(-5076375);
      }

      this.inFollowUp = false;
      this.pendingTile = null;
      this.effectCount = 0;
      // Every variant but 3 is played against the computer as player 1.
      this.singlePlayer = level.variant != 3;
      this.showUndo = false;
      this.showHint = false;
      this.showPause = false;
      this.showProgress = false;
      // Regions are rebuilt from scratch; the hint banner region exists only when the level
      // enables hints.
      this.touchPad.clear();
      if (level.hintEnabled) {
         int bannerWidth = this.topBanner.getWidth() + 16;
         int bannerHeight = this.topBanner.getHeight() + 16;
         this.touchPad.add(1, (this.viewWidth - bannerWidth) / 2, 0, bannerWidth, bannerHeight);
      }

      int leftWidth = this.leftIcon.getWidth() + 16;
      int leftHeight = this.leftIcon.getHeight() + 16;
      this.touchPad.add(2, 0, 0, leftWidth, leftHeight);
      int rightWidth = this.rightIcon.getWidth() + 16;
      int rightHeight = this.rightIcon.getHeight() + 16;
      this.touchPad.add(3, this.viewWidth - rightWidth, 0, rightWidth, rightHeight);
      int barHeight = this.bottomBar.getHeight();
      this.touchPad.add(5, 0, this.viewHeight - barHeight, this.viewWidth, barHeight);
      // Region 4 covers the whole screen and is registered after the buttons and the bar.
      this.touchPad.add(4, 0, 0, this.viewWidth, this.viewHeight);
      this.clearSelection();
      this.effectCount = 0;
      // ScorePopup renders through this screen's scratch builder.
      ScorePopup.textBuilder = this.scratchBuilder;
      this.stateTimer = 0;
      this.state = 0;
      this.overlayState = 0;
      // With intro texts the screen waits in state 12 until the message closes; otherwise state 0
      // waits 30 frames before the first turn.
      if (level.introTexts.length > 0) {
         this.showMessage(level.introTexts, "", 0);
         this.state = 12;
      }

   }

   @Override
   public final void update() {
      // Phase 1 lays out the next line and starts its fade-in. Once every line has been shown the
      // overlay closes.
      if (this.overlayState == 1) {
         if (this.messageIndex >= this.messageLines.length) {
            this.overlayState = 0;
         } else {
            int wrapWidth = Math.min(this.viewWidth, this.messageBox.getWidth()) - 60;
            String text = this.messageFont.wrap(wrapWidth, this.messageLines[this.messageIndex]);
            this.messageText.layout(text, 16);
            this.overlayTime = frameCount;
            this.overlayState = 3;
            ++this.messageIndex;
            // overlayStartTick is refreshed only when more than 50 frames have passed. Since
            // showMessage sets it 1000 frames back, the first line always refreshes it.
            if (frameCount - this.overlayStartTick > 50) {
               this.overlayStartTick = frameCount;
            }
         }
      }

      int count = this.effectCount;
      int kept = 0;

      // Steps each effect and packs the live ones forward in order; finished ones return to the
      // pool they came from.
      for(int i = 0; i < count; ++i) {
         Actor effect = this.effects[i];
         effect.step();
         if (effect.isAlive()) {
            this.effects[kept++] = effect;
         } else {
            effect.handler.recycle(effect);
         }
      }

      this.effectCount = kept;
      ++frameCount;
      switch(this.state) {
         case 0:
            ++this.stateTimer;
            if (this.stateTimer > 30) {
               this.advanceTurn();
            }
            break;
         case 1:
            // Scroll moves by the whole-pixel part of the fling, then the fling shrinks by at most
            // half a pixel per frame. Example: flingX 3.0 scrolls 3 px, then 2 px at 2.5, and so
            // on down to 0.
            this.scrollX = MathUtil.clamp(this.scrollX - (this.flingX >> 16), 0, this.maxScrollX);
            this.barScrollX = MathUtil.clamp(this.barScrollX - (this.barFlingX >> 16), 0, this.maxBarScrollX);
            this.barFlingX += MathUtil.clamp(-this.barFlingX, -32768, 32768);
            this.flingX += MathUtil.clamp(-this.flingX, -32768, 32768);
            break;
         case 6:
            ++this.stateTimer;
            if (this.stateTimer > 20) {
               this.state = 7;
               this.stateTimer = 0;
            }
            break;
         case 7: {
            // processQueue returning false means nothing is left to play, so the turn passes.
            // Otherwise flag 1 hides the moving unit from the grid pass in draw(), which draws it
            // separately in state 9.
            if (!this.actionStack.processQueue()) {
               this.advanceTurn();
               break;
            }

            GameStateCopy from = this.actionStack.moveFrom;
            from.flags |= 1;
            this.state = 9;
            this.stateTimer = 0;
            this.centerOn(from);
            break;
         }
         // Last step of each queued move: clear the flags, let the solver apply it, and go back to
         // state 7 for the next one.
         case 8: {
            GameStateCopy from = this.actionStack.moveFrom;
            GameStateCopy to = this.actionStack.moveTo;
            from.flags &= ~1;
            to.flags &= ~1;
            this.actionStack.resolveQueued();
            this.state = 7;
            break;
         }
         case 9: {
            // Wait until no attack animation is still playing.
            boolean animating = false;
            for(int i = 0; i < this.effectCount; ++i) {
               if (this.effects[i] instanceof AnimatedEffect) {
                  animating = true;
                  break;
               }
            }

            // Effects that are not AnimatedEffect instances do not delay the move.
            if (!animating) {
               ++this.stateTimer;
               if (this.stateTimer == 8) {
                  Util.playSound(180);
               }

               // After 24 frames the travel ends. The source shows again in the grid while the
               // target is hidden, so state 10 can draw it shaking. Any pending damage gets a hit
               // effect and a number popup at the target.
               if (this.stateTimer > 24) {
                  this.state = 10;
                  this.stateTimer = 0;
                  GameStateCopy from = this.actionStack.moveFrom;
                  GameStateCopy to = this.actionStack.moveTo;
                  from.flags &= ~1;
                  to.flags |= 1;
                  int value = to.pendingDamage;
                  if (value > 0) {
                     this.spawnEffect(to, 22, -1);
                     int popupX = this.mapOriginX - this.scrollX + to.x;
                     int popupY = this.mapOriginY - this.scrollYPos + to.y;
                     // Popups come from their own pool, and new ones are tied to it so they can be
                     // recycled later.
                     ScorePopup popup = (ScorePopup)this.popupPool.acquire();
                     if (popup == null) {
                        popup = new ScorePopup();
                        popup.handler = this.popupPool;
                     }

                     popup.show(value, popupX, popupY);
                     this.addEffect(popup);
                     Util.playSound(181);
                  }
               }
            }
            break;
         }
         case 10:
            ++this.stateTimer;
            if (this.stateTimer > 8) {
               this.actionStack.moveTo.flags &= ~1;
               this.state = 8;
               this.stateTimer = 0;
            }
            break;
         case 11:
            ++this.stateTimer;
            // After 40 frames the computer's placement is committed like a player's.
            if (this.stateTimer > 40) {
               GameStateCopy tile = this.tiles[this.focusedIndex];
               tile.flags &= ~2;
               this.finishMove(tile);
            }
            break;
         case 12:
            if (this.overlayState == 0) {
               this.touchPad.remove(7);
               this.state = 1;
               this.advanceTurn();
            }
            break;
         case 13:
            if (this.overlayState == 0) {
               this.touchPad.remove(7);
               this.state = 1;
               // In variant 2, a win moves to the next level and a loss reloads this one; other
               // variants leave to the target scene.
               if (this.level.variant == 2) {
                  if (this.outcome == 1) {
                     LevelList.instance.next();
                  } else {
                     this.load(this.level);
                  }
               } else {
                  GameApp.app.setScene(this.target);
               }
            }
            break;
         case 14:
            ++this.timerCounter;
            // One unit is counted every 10 frames. A counted unit always exists, so unitsOnBoard
            // is at least 1 when the percentage is taken.
            if (this.timerCounter >= 10) {
               this.timerCounter = 0;
               int tileCount = this.mapCols * this.mapRows;
               GameStateCopy tile;
               // Scans forward from cursorIndex for the next playable tile holding countedOwner's
               // unit, and shows the result once the scan passes the last tile.
               do {
                  if (this.cursorIndex >= tileCount) {
                     this.showResult(this.outcome);
                     return;
                  }

                  tile = this.tiles[this.cursorIndex++];
               } while (tile.index == -1 || tile.scene == null || tile.owner != this.countedOwner);

               this.spawnEffect(tile, this.countSpriteId, this.countColor);
               ++this.unitsCounted;
               this.scratchBuilder.clear();
               // The percentage is integer-truncated; 3 of 8 gives 300 / 8 = 37%.
               NumberUtils.appendInt(this.scratchBuilder, this.unitsCounted * 100 / this.unitsOnBoard);
               this.scratchBuilder.appendChar('%');
               this.progressText.layout(this.scratchBuilder, 0);
            }
            break;
         default:
            break;
      }
   }

   public final void playCaptureEffect(GameStateCopy tile) {
      // Owner 1 gets one sound and sprite pair; every other owner gets the other.
      if (tile.owner == 1) {
         Util.playSound(184);
         this.spawnEffect(tile, 24, -1);
      } else {
         Util.playSound(182);
         this.spawnEffect(tile, 23, -1);
      }

   }

   public final void playBuffEffect(GameStateCopy tile) {
      this.spawnEffect(tile, 21, -1);
      Util.playRandomSound(173, 2);
   }

   public final void playDebuffEffect(GameStateCopy tile) {
      this.spawnEffect(tile, 25, -1);
      Util.playRandomSound(185, 2);
   }

   /**
    * Paints the map, hex bases, units, moving or shaking units, effects, node bar, buttons, info
    * panel, message box and count text in that order, so later items cover earlier ones.
    */
   @Override
   public final void draw() {
      this.mapSprite.drawAligned(this.mapOffsetX - this.scrollX, 0 - this.scrollYPos, 0);
      Sprite hexSprite = Sprite.get(29);
      int tileIndex = 0;
      int offsetX = this.mapOriginX - this.scrollX;
      int offsetY = this.mapOriginY - this.scrollYPos;

      // The first pass draws the hex base of every playable cell, so units in the second pass
      // always sit on top of all bases.
      for(int row = 0; row < this.mapRows; ++row) {
         for(int column = 0; column < this.mapCols; ++column) {
            GameStateCopy tile = this.tiles[tileIndex++];
            if (tile.index != -1) {
               hexSprite.drawAt(tile.x + offsetX, tile.y + offsetY);
            }
         }
      }

      tileIndex = 0;

      for(int row = 0; row < this.mapRows; ++row) {
         for(int column = 0; column < this.mapCols; ++column) {
            // Compared before tileIndex is incremented, so it matches this cell.
            boolean focused = this.focusedIndex == tileIndex;
            GameStateCopy tile = this.tiles[tileIndex++];
            // Units with flag 1 are skipped here because states 9 and 10 draw them at animated
            // positions.
            if (tile.index != -1 && tile.scene != null && (tile.flags & 1) == 0) {
               this.drawTile(tile, focused, tile.x + offsetX, tile.y + offsetY);
            }
         }
      }

      if (this.state == 9) {
         GameStateCopy from = this.actionStack.moveFrom;
         GameStateCopy to = this.actionStack.moveTo;
         int fromX = from.x + offsetX;
         int fromY = from.y + offsetY;
         int toX = to.x + offsetX;
         int toY = offsetY + to.y;
         // The curve is sampled at the state's frame count, and half its first value is the blend
         // weight between source and target positions.
         int progress = ((InterpolatedCurve)ResourceList.retrieve(61)).sample(this.stateTimer)[0] / 2;
         this.drawTile(from, false, MathUtil.interpolate(fromX, toX, progress), MathUtil.interpolate(fromY, toY, progress));
      }

      if (this.state == 10) {
         GameStateCopy to = this.actionStack.moveTo;
         int toX = offsetX + to.x;
         int toY = offsetY + to.y;
         int[] shake = ((InterpolatedCurve)ResourceList.retrieve(62)).sample(this.stateTimer);
         // The curve gives 16.16 x and y offsets, shifted to whole pixels for the shake.
         this.drawTile(to, false, toX + (shake[0] >> 16), (shake[1] >> 16) + toY);
      }

      int count = this.effectCount;

      for(int i = 0; i < count; ++i) {
         this.effects[i].draw();
      }

      // The bar is shown in duels for both sides, but in single-player levels only on player 0's
      // turn.
      if (this.turnReady && this.nodeGraph != null && (this.level.variant == 3 || this.currentPlayer == 0)) {
         PooledQuad bar = this.bottomBar;
         // The background repeats every 858 px. Java's remainder keeps the start in (-858, 0], and
         // copies are added until the screen is covered. With barScrollX 0 and a 1280 px view,
         // copies go at -96 and 762.
         int barX = (-96 - this.barScrollX) % 858;
         bar.drawAligned(barX, this.viewHeight, 9);

         while (barX + 858 < this.viewWidth) {
            barX += 858;
            bar.drawAligned(barX, this.viewHeight, 9);
         }

         Sprite frameSprite = this.frameSprites[this.actionStack.turn];
         int slotY = this.viewHeight - 76;
         int[] counts = this.nodeGraph.counts;
         Scene[] nodes = this.nodeGraph.scenes;
         InterpolatedCurve pulseCurve = (InterpolatedCurve)ResourceList.retrieve(63);
         int pulseScale = pulseCurve.sample(frameCount % pulseCurve.getDuration())[0];
         int slotX = 91;

         for(int i = 0; i < nodes.length; ++i) {
            int screenX = slotX - this.barScrollX;
            // Slots outside the visible width (with a 70 px margin) are skipped.
            if (this.isOnScreenX(screenX)) {
               Scene node = nodes[i];
               int available = counts[i];
               int frame = 0;
               int scale = 65536;
               // The selected slot uses frame 1 and pulses with the shared curve.
               if (this.selectedNode == node) {
                  frame = 1;
                  scale = pulseScale;
               }

               this.drawMatrix.setUniformScale(scale);
               this.drawMatrix.setTranslation(screenX << 16, slotY << 16);
               frameSprite.setFrame(frame);
               frameSprite.draw(this.drawMatrix);
               // Nodes with no stock left are drawn tinted grey.
               int tint = available > 0 ? -1 : UrlUtil.replicateByte(128);
               Sprite nodeSprite = node.sprites[this.actionStack.turn];
               nodeSprite.setColor(tint);
               nodeSprite.draw(this.drawMatrix);
               this.drawNode(node, node.maxHealth, node.attack, this.drawMatrix, 0);
               TextBuilder countLabel = this.unitLabels[counts[i]];
               countLabel.setColor(Color.BLACK);
               countLabel.drawAligned(screenX - 66, this.viewHeight - 24, 24);
            }

            slotX += 143;
         }
      }

      if (this.showPause) {
         this.leftIcon.drawAligned(8, 8, 5);
      }

      if (this.showHint && frameCount > this.warnStartTick) {
         // The banner fades in over the first 30 frames after warnStartTick and stays opaque after
         // that.
         int alpha = UrlUtil.replicateByte(MathUtil.interpolateScaled(0, 255, Math.min(30, frameCount - this.warnStartTick), 30));
         this.topBanner.setColor(alpha);
         this.topBanner.drawAligned(this.viewWidth / 2, 8, 20);
      }

      if (this.showUndo) {
         this.rightIcon.drawAligned(this.viewWidth - 8, 8, 6);
      }

      if (this.infoVisible) {
         Scene node = this.selectionInfo.scene;
         // The panel shows selectionInfo's stats, which showNodeInfo set to base health and zero
         // bonuses.
         int health = this.selectionInfo.health + this.selectionInfo.healthBonus;
         int attack = node.attack + this.selectionInfo.attackBonus;
         PooledQuad panel = Assets.getImage(3);
         int panelX = Math.max((this.viewWidth - panel.getWidth()) / 2, 0);
         panel.setColor(-1);
         // Drawn at y 80 with panelMatrix, matching the region 6 rectangle that showNodeInfo
         // added.
         panel.drawAlignedTransformed(panelX, 80, 5, this.panelMatrix);
         int textX = panelX + 180;
         this.titleText.drawAligned(textX, 110, 5);
         int statsY = this.titleText.getHeight() + 110;
         int badgeY = statsY + this.healthLabel.getHeight() / 2;
         this.healthLabel.drawAligned(textX, statsY, 5);
         int firstBadgeX = this.healthLabel.getWidth() + 24 + textX;
         this.drawBadge(firstBadgeX, badgeY, 7, health, Color.GREEN);
         int attackLabelX = firstBadgeX + 32;
         this.attackLabel.drawAligned(attackLabelX, statsY, 5);
         this.drawBadge(attackLabelX + (this.attackLabel.getWidth() + 24), badgeY, 7, attack, Color.YELLOW);
         this.drawMatrix.setUniformScale(65536);
         this.drawMatrix.setTranslation(panelX + 92 << 16, 11272192);
         Sprite frameSprite = this.frameSprites[this.selectionInfo.owner];
         Sprite nodeSprite = node.sprites[this.selectionInfo.owner];
         frameSprite.draw(this.drawMatrix);
         nodeSprite.setColor(-1);
         nodeSprite.draw(this.drawMatrix);
         this.drawNode(node, health, attack, this.drawMatrix, 0);
         int descriptionX = panelX + 24;
         this.typeNameText.drawAligned(descriptionX, 256, 5);
         int descriptionY = this.typeNameText.getHeight() + 256;
         this.descriptionText.drawAligned(descriptionX, descriptionY, 5);
      }

      overlay: {
         if (this.overlayState != 0) {
            int alpha = 255;
            int elapsed = frameCount - this.overlayTime;
            // Overlay phases: 1 = next line, 2 = shown, 3 = fading in, 4 = fading out.
            switch(this.overlayState) {
               case 1:
                  break overlay;
               case 2:
                  if (elapsed >= 1000000) {
                     this.overlayTime = frameCount;
                     this.overlayState = 4;
                  }
                  break;
               // Fade-in and fade-out each take 8 frames. Fade-in leads to the hold phase, and
               // fade-out leads to phase 1 so update() shows the next line.
               case 3:
                  alpha = MathUtil.interpolateScaled(0, 255, elapsed, 8);
                  if (elapsed >= 8) {
                     this.overlayTime = frameCount;
                     this.overlayState = 2;
                  }
                  break;
               case 4:
                  alpha = MathUtil.interpolateScaled(255, 0, elapsed, 8);
                  if (elapsed >= 8) {
                     this.overlayTime = frameCount;
                     this.overlayState = 1;
                     break overlay;
                  }
                  break;
               default:
                  break;
            }

            boolean showSubtitle;
            // The coloured subtitle appears only with the first line of a message that has a
            // nonzero colour.
            if (this.messageColor != 0 && this.messageIndex == 1) {
               showSubtitle = true;
            } else {
               showSubtitle = false;
            }

            PooledQuad box = this.messageBox;
            int boxWidth = box.getWidth();
            int boxHeight = box.getHeight();
            int textHeight = this.messageText.getHeight();
            int subtitleHeight = this.messageSubtitle.getHeight();
            // Without a subtitle, a fixed 8 px stands in for its height, so padding becomes 2 px.
            if (!showSubtitle) {
               subtitleHeight = 8;
            }

            int padding = subtitleHeight / 4;
            // The box grows to fit its content but never drops below the image height. Example:
            // text 100 and subtitle 40 give padding 10 and height 170, if the image is shorter
            // than that.
            int height = Math.max(textHeight + subtitleHeight + padding * 3, boxHeight);
            int centerX = this.viewWidth / 2;
            // The box is anchored 10 px above the bottom edge.
            int centerY = this.viewHeight - 10 - height / 2;
            int scaleY = (height << 16) / boxHeight;
            int scaleX = Math.min((this.viewWidth << 16) / boxWidth, 65536);
            this.messageMatrix.setScale(scaleX, scaleY);
            box.setColor(UrlUtil.replicateByte(alpha));
            box.drawAlignedTransformed(centerX, centerY, 48, this.messageMatrix);
            int textY = centerY - textHeight / 2;
            if (showSubtitle) {
               int subtitleY = centerY - height / 2 + padding;
               // The subtitle takes its RGB from messageColor and its alpha from the current fade.
               int subtitleColor = UrlUtil.premultiplyAlpha(alpha << 24 | this.messageColor & 0xffffff, 0);
               this.messageSubtitle.setColor(subtitleColor);
               this.messageSubtitle.drawAligned(centerX, subtitleY, 20);
               textY = subtitleY + (subtitleHeight + padding);
            }

            this.messageText.setColor(alpha << 24);
            this.messageText.drawAligned(centerX, textY, 20);
         }
      }

      if (this.showProgress) {
         this.glowMatrix.setUniformScale(65536);
         // The count text pulses only while a message is showing over it.
         if (this.overlayState != 0) {
            InterpolatedCurve curve = (InterpolatedCurve)ResourceList.retrieve(60);
            int[] scale = curve.sample(frameCount % curve.getDuration());
            this.glowMatrix.setScale(scale[0], scale[0]);
         }

         this.progressText.drawAlignedTransformed(this.viewWidth / 2, 360, 24, this.glowMatrix);
      }

   }

   /**
    * Draws one unit only when x is horizontally on screen. The focused tile pulses with the shared
    * curve, and the solver's blocked mask dims the matching arrow icons.
    */
   private void drawTile(GameStateCopy tile, boolean focused, int x, int y) {
      if (this.isOnScreenX(x)) {
         int scale = 65536;
         int blockedMask = this.actionStack.getBlockedMask(tile);
         int frame;
         if (focused) {
            frame = 1;
            InterpolatedCurve curve = (InterpolatedCurve)ResourceList.retrieve(63);
            scale = curve.sample(frameCount % curve.getDuration())[0];
         } else {
            frame = 0;
         }

         this.drawMatrix.setUniformScale(scale);
         this.drawMatrix.setTranslation(x << 16, y << 16);
         Sprite frameSprite = this.frameSprites[tile.owner];
         frameSprite.setFrame(frame);
         frameSprite.draw(this.drawMatrix);
         Sprite nodeSprite = tile.scene.sprites[tile.owner];
         nodeSprite.setColor(-1);
         nodeSprite.draw(this.drawMatrix);
         // Health and attack shown include the tile's bonuses.
         int health = tile.health + tile.healthBonus;
         int attack = tile.attackBonus + tile.scene.attack;
         this.drawNode(tile.scene, health, attack, this.drawMatrix, blockedMask);
      }

   }

   private boolean isOnScreenX(int x) {
      return x >= -70 && x <= this.viewWidth + 70;
   }

   /**
    * Draws the unit's arrow icons and its health (left) and attack (right) labels relative to the
    * unit's matrix, so they follow its scale and position.
    */
   private void drawNode(Scene node, int health, int attack, AffineMatrix matrix, int blockedMask) {
      Sprite icons = Sprite.get(28);
      int flags = node.arrowMask;

      // The low 6 bits of the node's arrowMask each select an icon frame. Icons whose bit is in
      // blockedMask are dimmed.
      for(int bit = 0; bit < 6; ++bit) {
         int mask = 1 << bit;
         if ((flags & mask) != 0) {
            int tint = -1;
            if ((mask & blockedMask) != 0) {
               tint = UrlUtil.replicateByte(96);
            }

            icons.setColor(tint);
            icons.setFrame(bit);
            icons.draw(matrix);
         }
      }

      this.drawLabel(matrix, -48, 0, health, Color.GREEN);
      this.drawLabel(matrix, 46, 0, attack, Color.YELLOW);
   }

   private void drawLabel(AffineMatrix matrix, int offsetX, int offsetY, int value, int color) {
      // The label's x is the local offset mapped through the matrix, in 16.16. Its y is the matrix
      // translation alone.
      int x = matrix.mapX(offsetX << 16, 0);
      int y = matrix.translateY;
      TextBuilder label = this.unitLabels[value];
      label.setColor(color);
      // Subtracting half the label size in 16.16 centres it on the mapped point.
      int left = x - label.getWidth() * 65536 / 2;
      int top = y - label.getHeight() * 65536 / 2;
      this.labelMatrix.setTranslation(left, top);
      label.drawTransformed(this.labelMatrix);
   }

   /**
    * Draws a value over image 7, with the label 12 px above the given point.
    */
   private void drawBadge(int x, int y, int image, int value, int color) {
      Assets.getImage(7).drawAligned(x, y, 48);
      TextBuilder label = this.unitLabels[value];
      label.setColor(color);
      label.drawAligned(x, y - 12, 20);
   }

   /**
    * Places a pooled animation at the tile's screen position, computed from the scroll at the
    * moment it is spawned.
    */
   private void spawnEffect(GameStateCopy tile, int spriteId, int color) {
      int x = tile.x + (this.mapOriginX - this.scrollX);
      int y = tile.y + (this.mapOriginY - this.scrollYPos);
      AnimatedEffect effect = (AnimatedEffect)this.animationPool.acquire();
      if (effect == null) {
         effect = new AnimatedEffect();
         effect.handler = this.animationPool;
      }

      effect.playAt(x, y, spriteId, color);
      this.addEffect(effect);
   }

   private void addEffect(Actor effect) {
      // When all 16 slots are taken, the effect is not added.
      if (this.effectCount != 16) {
         effect.reset();
         this.effects[this.effectCount++] = effect;
      }

   }

   /**
    * Starts a message: it hides the turn UI and bar, and a full-screen region 7 sends every tap to
    * the overlay branch of onRelease. Phase 1 makes the next update() lay out the first line.
    */
   private void showMessage(String[] lines, String subtitle, int color) {
      this.showHint = false;
      this.showPause = false;
      this.turnReady = false;
      // Variant 2 hides the confirm button while a message is shown, so the message can only be
      // closed by fading it out.
      this.showUndo = this.level.variant != 2;
      // Fonts and builders for messages are created on the first message only.
      if (this.messageText == null) {
         this.messageFont = FontSelector.getFont(9);
         this.messageText = this.messageFont.getGlyphs();
         this.messageSubtitle = Font3.getById(1).getGlyphs();
      }

      this.messageColor = color;
      this.messageSubtitle.layout(subtitle, 0);
      this.messageBox = Assets.getImage(3);
      this.touchPad.remove(7);
      this.touchPad.add(7, 0, 0, this.viewWidth, this.viewHeight);
      this.messageLines = lines;
      this.messageIndex = 0;
      this.overlayState = 1;
      this.overlayStartTick = frameCount - 1000;
   }
}

/*
 * Runs a hex-grid tile battle. setLevel lays out cells from LevelData, and beginTurn switches the
 * side to play. A caller fills a cell with setCell and then calls placeTile, which queues attacks
 * between that cell and its enemy neighbours. The caller then alternates processQueue and
 * resolveQueued until processQueue returns false. updateCells recomputes the neighbour-based
 * bonuses after every change, and evaluateResult reports whether the board is decided.
 * findBestMove tries each available tile on each legal cell with effects silenced, scores every
 * result, restores the cells and the queue, and picks among the best-scoring candidates.
 */
package net.brinevio.everlands;

import mojo.Platform;
import mojo.ResourceList;

public final class BoardSolver {
   /**
    * Scratch effects that processQueue refills for each queued attack before reading them. Being
    * static, they are shared by every BoardSolver.
    */
   private static final Effect attackerEffect = new Effect();
   private static final Effect targetEffect = new Effect();
   /**
    * Output buffers of collectNeighbors, holding at most six entries. Each call overwrites them,
    * so callers read them before the next neighbour query.
    */
   private static final int[] neighborIndices = new int[6];
   private static final int[] neighborDirs = new int[6];
   // Per direction: column delta, row delta, and whether the row shifts on odd columns.
   private static final int[] NEIGHBOR_OFFSETS = new int[]{0, -1, 0, 1, -1, 1, 1, 0, 1, 0, 1, 0, -1, 0, 1, -1, -1, 1};
   /**
    * Board size in cells, copied from the level in setLevel.
    */
   int width;
   int height;
   /**
    * Row-major cells with index = column + row * width. A cell whose index field is -1 is blocked
    * and is skipped by every scan.
    */
   GameStateCopy[] cells;
   /**
    * Side to move, 0 or 1. It selects pools[turn] and owns placed tiles.
    */
   int turn;
   /**
    * Pool that findBestMove draws from. beginTurn sets it to pools[turn], and forceTile narrows it
    * to one scene.
    */
   TilePool currentPool;
   /**
    * Attacker and target of the hit that processQueue last returned; resolveQueued works on these
    * two cells.
    */
   GameStateCopy moveFrom;
   GameStateCopy moveTo;
   /**
    * Set only while findBestMove simulates, so that no MapScreen effects play for trial moves.
    */
   private boolean quiet;
   /**
    * Snapshot of every cell taken before each trial placement in findBestMove and copied back
    * afterwards.
    */
   private GameStateCopy[] cellsBackup;
   private int savedQueueSize;
   private int savedQueueHead;
   private LevelData level;
   private Resources2 tileTypes;
   private TilePool[] pools;
   private int playableCount;
   /**
    * Incremented by beginTurn. A cell whose lastTurn equals it was placed or reset this turn.
    */
   private int moveCounter;
   /**
    * Number of attacks resolved since the last placement. Type 5 healing in updateCells applies
    * only while it is 0.
    */
   private int resolvedCount;
   /**
    * FIFO attack queue in the 16-entry queue arrays. queueHead is the next entry to process and
    * queueSize the next free slot; both return to 0 once the queue drains.
    */
   private int queueSize;
   private int queueHead;
   /**
    * Copy of the live queue, saved and restored around each trial in findBestMove.
    */
   private final GameStateCopy[] backupFrom = new GameStateCopy[16];
   private final GameStateCopy[] backupTo = new GameStateCopy[16];
   private final int[] backupDir = new int[16];
   private final int[] backupFlags = new int[16];
   private final GameStateCopy[] queueFrom = new GameStateCopy[16];
   private final GameStateCopy[] queueTo = new GameStateCopy[16];
   private final int[] queueDir = new int[16];
   private final int[] queueFlags = new int[16];
   /**
    * Single instance returned by every findBestMove call; its scene, index and owner are
    * overwritten each time.
    */
   private GameStateCopy resultCell = new GameStateCopy();
   // Triples of (score, pool index, cell index) for the best candidate moves.
   private int[] bestScores = new int[9];
   /**
    * One-entry pool whose scene is set by forceTile.
    */
   private TilePool singleMovePool = new TilePool();

   public BoardSolver() {
      this.singleMovePool.scenes = new Scene[1];
      this.singleMovePool.counts = new int[1];
   }

   /**
    * Must run before any other call; it sizes and lays out cells, copies both tile pools, resets
    * moveCounter and decodes the starting tiles.
    */
   public final void setLevel(LevelData level) {
      this.level = level;
      TilePool primary = level.primaryTiles;
      TilePool secondary = level.secondaryTiles;
      // Board width and height come from boardWidth and boardHeight as read by LevelData.
      this.width = level.boardWidth;
      this.height = level.boardHeight;
      int total = this.width * this.height;
      // The cell array is kept when it is already large enough, so switching to a smaller level
      // reuses it and only the first total entries are touched.
      if(this.cells == null || this.cells.length < total) {
         this.cells = new GameStateCopy[total];

         for(int i = 0; i < total; ++i) {
            this.cells[i] = new GameStateCopy();
         }
      }

      for(int i = 0; i < total; ++i) {
         GameStateCopy cell = this.cells[i];
         int column = i % this.width;
         int row = i / this.width;
         // Every cell's index is restored here, because the tileData pass below sets blocked cells
         // to -1.
         cell.index = i;
         // Columns are 116 units apart horizontally.
         cell.x = column * 116;
         // Odd columns sit half a tile (64) lower, e.g. column 3, row 2 gives x 348 and y
         // 320.
         cell.y = (column & 1) * 128 / 2 + row * 128;
      }

      if(this.pools == null) {
         this.pools = new TilePool[2];
         this.pools[0] = new TilePool();
         this.pools[1] = new TilePool();
      }

      // Per-side copies of the level's pools. placeTile decrements counts in these copies and not
      // in level.primaryTiles or level.secondaryTiles.
      this.pools[0].copyFrom(primary);
      this.pools[1].copyFrom(secondary);
      this.tileTypes = Resources2.instance;
      this.moveCounter = 0;
      // Until beginTurn runs, currentPool is the level's own primary pool rather than a copy.
      this.currentPool = primary;
      // beginTurn flips turn before its first use, so the first turn played is firstPlayer & 1.
      this.turn = (level.firstPlayer & 1) ^ 1;
      // One byte per cell in row-major order. -1 marks a blocked cell and 0 an empty one. Any
      // other value v places tileTypes.scenes[(v >> 1) - 1] owned by v & 1; for example, 7 gives
      // scene 2 owned by player 1.
      byte[] data = level.tileData;
      int index = 0;

      for(int row = 0; row < this.height; ++row) {
         for(int column = 0; column < this.width; ++column) {
            GameStateCopy cell = this.cells[index];
            byte value = data[index];
            if(value == -1) {
               cell.index = -1;
               cell.scene = null;
            } else if(value == 0) {
               cell.scene = null;
            } else {
               // moveCounter is 0 here, so starting tiles get lastTurn 0.
               this.setCell(cell, this.tileTypes.scenes[(value >> 1) - 1], value & 1);
            }

            ++index;
         }
      }

      // playableCount is the number of playable cells; findBestMove divides by it, so a board
      // with no playable cells would throw there.
      int cellIndex = 0;
      int playable = 0;

      for(int row = 0; row < this.height; ++row) {
         for(int column = 0; column < this.width; ++column) {
            if(this.cells[cellIndex++].index != -1) {
               ++playable;
            }
         }
      }

      this.playableCount = playable;
   }

   /**
    * Opens a turn: clears the last move and the queue, flips the side, selects its pool and
    * recomputes cells, so type 3 tiles placed last turn now gain their bonus.
    */
   public final void beginTurn() {
      ++this.moveCounter;
      this.moveFrom = null;
      this.moveTo = null;
      this.queueSize = 0;
      this.queueHead = 0;
      this.turn ^= 1;
      this.currentPool = this.pools[this.turn];
      this.updateCells();
   }

   /**
    * Limits the next findBestMove to one copy of the given scene; the next beginTurn replaces this
    * pool.
    */
   public final void forceTile(Scene scene) {
      this.singleMovePool.scenes[0] = scene;
      this.singleMovePool.counts[0] = 1;
      this.currentPool = this.singleMovePool;
   }

   /**
    * Returns 0 while any playable cell is empty, 2 when player 0 owns less than winThreshold
    * percent of occupied cells or player 1 still owns any listed boss scene, otherwise 1.
    */
   public final int evaluateResult() {
      int result = 0;
      if(this.isBoardFilled()) {
         int owned = this.countOwned(0);
         // Integer percent of occupied cells held by player 0. For example, 3 against 7 gives 300
         // / 10 = 30, which loses against a winThreshold of 50.
         if(owned * 100 / (this.countOwned(1) + owned) < this.level.winThreshold) {
            result = 2;
         } else {
            short[] ids = this.level.bossIds;
            if(ids.length == 0) {
               result = 1;
            } else {
               int total = 0;

               // Each boss id is looked up through ResourceList and compared by reference with
               // cell scenes; any boss scene still held by player 1 means result 2.
               for(int i = 0; i < ids.length; ++i) {
                  Scene scene = (Scene)ResourceList.retrieve(ids[i]);
                  int index = 0;
                  int found = 0;

                  for(int row = 0; row < this.height; ++row) {
                     for(int column = 0; column < this.width; ++column) {
                        GameStateCopy cell = this.cells[index++];
                        if(cell.index != -1 && cell.scene == scene && cell.owner == 1) {
                           ++found;
                        }
                     }
                  }

                  total += found;
               }

               result = total == 0 ? 1 : 2;
            }
         }
      }

      return result;
   }

   /**
    * Only playable cells count; blocked cells never make the board unfilled.
    */
   public final boolean isBoardFilled() {
      int index = 0;

      for(int row = 0; row < this.height; ++row) {
         for(int column = 0; column < this.width; ++column) {
            GameStateCopy cell = this.cells[index++];
            if(cell.index != -1 && cell.scene == null) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Counts playable, occupied cells held by the given owner.
    */
   private int countOwned(int owner) {
      int index = 0;
      int count = 0;

      for(int row = 0; row < this.height; ++row) {
         for(int column = 0; column < this.width; ++column) {
            GameStateCopy cell = this.cells[index++];
            if(cell.index != -1 && cell.scene != null && cell.owner == owner) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Starts with all six direction bits and clears one for each neighbour that is empty, or that
    * is an enemy when either cell was placed this turn. Directions off the board or into blocked
    * cells stay set. For example, a single empty neighbour in direction 2 gives 63 & ~4 = 59.
    */
   public final int getBlockedMask(GameStateCopy cell) {
      int count = this.collectNeighbors(cell, neighborIndices, neighborDirs, false);
      int mask = 63;

      for(int i = 0; i < count; ++i) {
         int neighborIndex = neighborIndices[i];
         int dir = neighborDirs[i];
         GameStateCopy neighbor = this.cells[neighborIndex];
         if(neighbor.scene == null) {
            mask &= ~(1 << dir);
         }

         if(neighbor.owner != cell.owner && (neighbor.lastTurn == this.moveCounter || cell.lastTurn == this.moveCounter)) {
            mask &= ~(1 << dir);
         }
      }

      return mask;
   }

   /**
    * The cell must already hold its scene and owner, as set by setCell. When consume is true, one
    * copy of that scene is taken from the current side's pool if the pool lists it.
    */
   public final void placeTile(GameStateCopy cell, boolean consume) {
      cell.lastTurn = this.moveCounter;
      if(consume) {
         Scene scene = cell.scene;
         TilePool pool = this.pools[this.turn];
         int poolIndex = pool.indexOf(scene);
         if(poolIndex != -1) {
            pool.counts[poolIndex]--;
         }
      }

      // Resetting resolvedCount before updateCells lets type 5 neighbours heal during this
      // placement's update.
      this.resolvedCount = 0;
      this.updateCells();
      // Non-instant tiles queue incoming attacks before their own, so they take hits first;
      // instant tiles strike first, with flag 2 to play the debuff effect.
      if(!cell.instant) {
         this.propagateTo(cell, 0);
         this.propagateFrom(cell, 0);
      } else {
         this.propagateFrom(cell, 2);
         this.propagateTo(cell, 0);
      }

   }

   /**
    * Pops entries in order and skips any whose cells are empty, share an owner, or whose attacker
    * has changed owner since it was queued. It stops at the first entry that hits and leaves that
    * pair in moveFrom and moveTo for resolveQueued. Once the queue is empty it resets the queue
    * and returns false.
    */
   public final boolean processQueue() {
      while(this.queueHead < this.queueSize) {
         GameStateCopy attacker = this.queueFrom[this.queueHead];
         GameStateCopy target = this.queueTo[this.queueHead];
         int dir = this.queueDir[this.queueHead];
         int flags = this.queueFlags[this.queueHead];
         // Slots are cleared as they are consumed so they hold no cell references.
         this.queueFrom[this.queueHead] = null;
         this.queueTo[this.queueHead] = null;
         ++this.queueHead;
         boolean hit;
         if(target.scene != null && attacker.scene != null) {
            if(target.owner == attacker.owner) {
               hit = false;
            } else if(attacker.owner != (flags & 1)) {
               hit = false;
            } else {
               // Stored so that resolveQueued can see whether this was a conversion (bit 4).
               attacker.lastFlags = flags;
               // Conversion entries skip the damage calculation; resolveQueued switches the
               // target's owner instead.
               if((flags & 4) != 0) {
                  hit = true;
               } else {
                  Effect attackEffect = attackerEffect;
                  Effect defenseEffect = targetEffect;
                  int attackerType = attacker.scene.type;
                  int targetType = target.scene.type;
                  int attackerFlags;
                  int attackBonus;
                  switch(attackerType) {
                  // Type 15 gets +1 attack only against a target below full health; otherwise it
                  // falls through to no bonus.
                  case 15:
                     if(target.health + target.healthBonus < target.scene.maxHealth) {
                        attackerFlags = 1 << attackerType;
                        attackBonus = 1;
                        break;
                     }
                  default:
                     attackerFlags = 0;
                     attackBonus = 0;
                     break;
                  }

                  attackEffect.extraDamage = attackBonus;
                  attackEffect.reduction = 0;
                  attackEffect.cap = 0;
                  attackEffect.mask = 0;
                  attacker.combatFlags = attackerFlags;
                  int targetFlags;
                  int blockMask;
                  int blockCap;
                  int reduction;
                  // Defensive types: type 4 blocks every direction, up to 10000 times, only on its
                  // placement turn; type 6 cuts damage by 1; type 14 blocks attacks arriving from
                  // its arrowMask directions.
                  switch(targetType) {
                  case 4:
                     targetFlags = 1 << targetType;
                     if(this.moveCounter == target.lastTurn) {
                        blockMask = -1;
                        blockCap = 10000;
                        reduction = 0;
                        break;
                     }

                     blockMask = 0;
                     blockCap = 0;
                     reduction = 0;
                     break;
                  case 6:
                     targetFlags = 1 << targetType;
                     blockMask = 0;
                     blockCap = 0;
                     reduction = 1;
                     break;
                  case 14:
                     targetFlags = 1 << targetType;
                     blockMask = target.scene.arrowMask;
                     blockCap = 10000;
                     reduction = 0;
                     break;
                  default:
                     targetFlags = 0;
                     blockMask = 0;
                     blockCap = 0;
                     reduction = 0;
                     break;
                  }

                  defenseEffect.extraDamage = 0;
                  defenseEffect.reduction = reduction;
                  defenseEffect.cap = blockCap;
                  defenseEffect.mask = blockMask;
                  target.combatFlags = targetFlags;
                  // Type 12 gains +1 against a target whose total attack is exactly 1;
                  // defenseEffect.extraDamage is always 0 here.
                  if(attackerType == 12 && target.scene.attack + target.attackBonus + defenseEffect.extraDamage == 1) {
                     ++attackEffect.extraDamage;
                  }

                  // Bit 2 is set only for attacks from an instant tile's placement.
                  if((flags & 2) != 0 && !this.quiet) {
                     MapScreen.instance.playDebuffEffect(target);
                  }

                  if(attackerEffect.extraDamage > 0) {
                     this.notifyChanged(attacker);
                  }

                  if(targetEffect.extraDamage > 0 || targetEffect.reduction > 0) {
                     this.notifyChanged(target);
                  }

                  // Damage is the attacker's attack plus attackBonus plus its effect's
                  // extraDamage, minus the target's reduction, floored at 0.
                  int damage = Math.max(0, attacker.scene.attack + attacker.attackBonus + attackerEffect.extraDamage - targetEffect.reduction);
                  // A zero-damage attack still counts as a hit, so the pair is returned and
                  // resolved.
                  if(damage == 0) {
                     hit = true;
                  } else if((1 << (dir + 3) % 6 & targetEffect.mask) != 0 && target.uses < targetEffect.cap) {
                     ++target.uses;
                     this.notifyChanged(target);
                     hit = true;
                  } else {
                     target.lastTouch = this.moveCounter;
                     // Damage accumulates in pendingDamage and is applied to health only by
                     // resolveQueued.
                     target.pendingDamage = damage + target.pendingDamage;
                     hit = true;
                  }
               }
            }
         } else {
            hit = false;
         }

         if(hit) {
            this.moveFrom = attacker;
            this.moveTo = target;
            return true;
         }
      }

      this.moveFrom = null;
      this.moveTo = null;
      this.queueSize = 0;
      this.queueHead = 0;
      return false;
   }

   /**
    * Must follow a true processQueue; a cell whose health plus healthBonus drops to 0 or less is
    * cleared, even on a conversion.
    */
   public final void resolveQueued() {
      // Applies the damage accumulated by processQueue and clears it.
      int health = this.moveTo.health - this.moveTo.pendingDamage;
      this.moveTo.lastFlags = 0;
      this.moveTo.pendingDamage = 0;
      this.moveTo.health = health;
      if(health + this.moveTo.healthBonus <= 0) {
         this.clearCell(this.moveTo);
      } else if((this.moveFrom.lastFlags & 4) != 0) {
         if(!this.quiet) {
            MapScreen.instance.playCaptureEffect(this.moveTo);
         }

         this.moveTo.owner = this.moveFrom.owner;
      }

      // After the first resolution, type 5 neighbours stop healing; updateCells then refreshes
      // bonuses and may clear cells.
      ++this.resolvedCount;
      this.updateCells();
   }

   /**
    * Removable scenes leave an empty cell; others switch owner and come back at full health through
    * setCell.
    */
   private void clearCell(GameStateCopy cell) {
      if(!this.quiet) {
         MapScreen.instance.playCaptureEffect(cell);
      }

      if(cell.scene.removable) {
         cell.scene = null;
      } else {
         // owner ^ 1 gives the cell to the other side.
         this.setCell(cell, cell.scene, cell.owner ^ 1);
      }

   }

   /**
    * Resets all per-cell state to the scene's defaults. Setting lastTurn to moveCounter marks the
    * cell as placed this turn, which type 3, type 4 and getBlockedMask depend on.
    */
   public final void setCell(GameStateCopy cell, Scene scene, int owner) {
      cell.scene = scene;
      cell.owner = owner;
      cell.health = scene.maxHealth;
      cell.lastTurn = this.moveCounter;
      cell.flags = 0;
      cell.healthBonus = 0;
      cell.attackBonus = 0;
      cell.instant = false;
      cell.pendingDamage = 0;
      cell.lastTouch = 0;
      cell.uses = 0;
      cell.lastFlags = 0;
      cell.combatFlags = 0;
      cell.prevFlags = 0;
   }

   /**
    * Recomputes instant, healthBonus and attackBonus for each occupied cell from its own type and
    * its occupied neighbours. Each contributing type sets bit 1 << type in flags. When not quiet,
    * newly set bits trigger buff or debuff effects.
    */
   private void updateCells() {
      int index = 0;

      for(int row = 0; row < this.height; ++row) {
         for(int column = 0; column < this.width; ++column) {
            GameStateCopy cell = this.cells[index++];
            if(cell.index != -1 && cell.scene != null) {
               boolean instant = false;
               int seenTypes = 0;
               int support = 0;
               int attackBonus = 0;
               int flags = 0;
               Scene scene = cell.scene;
               int type = scene.type;
               switch(type) {
               case 1:
               case 10:
                  instant = true;
                  flags = 1 << type;
                  break;
               // Type 3 gets +2 attack from the turn after it was placed.
               case 3:
                  if(this.moveCounter > cell.lastTurn) {
                     attackBonus = 2;
                     // Type 9 gets +1 attack while damaged.
                     flags = 1 << type;
                  }
                  break;
               case 9:
                  if(cell.health < scene.maxHealth) {
                     attackBonus = 1;
                     flags = 1 << type;
                  }
                  break;
               case 18:
                  flags = 1 << type;
                  break;
               default:
                  break;
               }

               int count = this.collectNeighbors(cell, neighborIndices, neighborDirs, true);
               int pairCount = 0;

               for(int i = 0; i < count; ++i) {
                  GameStateCopy neighbor = this.cells[neighborIndices[i]];
                  int neighborType = neighbor.scene.type;
                  // seenTypes makes types 2, 8 and 13 count once per cell, however many such
                  // neighbours there are.
                  boolean seen = (1 << neighborType & seenTypes) != 0;
                  boolean friendly = cell.owner == neighbor.owner;
                  switch(neighborType) {
                  case 2:
                     // A friendly type 2 neighbour adds 1 to healthBonus.
                     if(friendly && !seen) {
                        seenTypes |= 1 << neighborType;
                        flags |= 1 << neighborType;
                        ++support;
                     }
                     break;
                  case 5:
                     // Type 5 heals friendly neighbors by 2, capped at maxHealth, only on its
                     // placement turn and before any attack has resolved.
                     if(friendly && this.moveCounter == neighbor.lastTurn && this.resolvedCount == 0) {
                        int healed = Math.min(cell.health + 2, scene.maxHealth);
                        if(cell.health != healed) {
                           cell.health = healed;
                           flags |= 1 << neighborType;
                        }
                     }
                     break;
                  case 8:
                     // A friendly type 8 neighbour adds 1 attack.
                     if(friendly && !seen) {
                        flags |= 1 << neighborType;
                        ++attackBonus;
                        seenTypes |= 1 << neighborType;
                     }
                     break;
                  case 11:
                     if(type == 11 && friendly) {
                        ++pairCount;
                        flags |= 1 << neighborType;
                     }
                     break;
                  case 13:
                     // An enemy type 13 neighbour sets bit 13, which reduces attack below and
                     // counts as a debuff.
                     if(!friendly && !seen) {
                        flags |= 1 << neighborType;
                        seenTypes |= 1 << neighborType;
                     }
                     break;
                  default:
                     break;
                  }
               }

               int bonus = Math.min(pairCount, 2) + attackBonus;
               // 0x2000 is bit 13. The penalty is taken only while total attack would stay at
               // least 1. Attack 1 with bonus 1 drops to bonus 0; attack 1 with bonus 0 is left
               // alone.
               if((flags & 0x2000) != 0 && cell.scene.attack + bonus > 1) {
                  --bonus;
               }

               if(!this.quiet) {
                  int previous = cell.prevFlags;
                  if(previous != flags) {
                     int changed = previous ^ flags;
                     // Bits that became set since the last update.
                     int added = changed ^ previous & changed;
                     int buffCount = 0;
                     int debuffCount = 0;

                     while(added != 0) {
                        int bit = Integer.numberOfTrailingZeros(added);
                        added &= ~(1 << bit);
                        // Bits 2, 3, 5, 8, 9 and 11 count as buffs and bit 13 as a debuff; other
                        // bits play nothing.
                        switch(bit) {
                        case 2:
                        case 3:
                        case 5:
                        case 8:
                        case 9:
                        case 11:
                           ++buffCount;
                           break;
                        case 13:
                           ++debuffCount;
                           break;
                        default:
                           break;
                        }
                     }

                     if(buffCount != 0) {
                        MapScreen.instance.playBuffEffect(cell);
                     }

                     if(debuffCount != 0) {
                        MapScreen.instance.playDebuffEffect(cell);
                     }
                  }
               }

               cell.instant = instant;
               cell.healthBonus = support;
               cell.attackBonus = bonus;
               // combatFlags from the last attack are cleared on each update.
               cell.combatFlags = 0;
               cell.prevFlags = flags;
               // A cell kept alive only by healthBonus is cleared here once that support is gone.
               if(cell.health + cell.healthBonus <= 0) {
                  this.clearCell(cell);
               }
            }
         }
      }

   }

   /**
    * Lists in-board, non-blocked neighbours in direction order 0 to 5, optionally only occupied
    * ones, and returns the count (at most 6).
    */
   private int collectNeighbors(GameStateCopy cell, int[] indices, int[] dirs, boolean occupiedOnly) {
      int count = 0;
      int index = cell.index;
      int column = index % this.width;
      int row = index / this.width;

      for(int dir = 0; dir < 6; ++dir) {
         int dx = NEIGHBOR_OFFSETS[dir * 3 + 0];
         int dy = NEIGHBOR_OFFSETS[dir * 3 + 1];
         int oddShift = NEIGHBOR_OFFSETS[dir * 3 + 2];
         int x = dx + column;
         // oddShift & column adds 1 on odd columns for shifting directions. For example, column 3,
         // row 2, direction 1 gives (4, 2), while column 2 gives (3, 1).
         int y = dy + row + (oddShift & column);
         if(x >= 0 && x < this.width && y >= 0 && y < this.height) {
            int neighborIndex = x + y * this.width;
            GameStateCopy neighbor = this.cells[neighborIndex];
            if(neighbor.index != -1 && (!occupiedOnly || neighbor.scene != null)) {
               indices[count] = neighborIndex;
               dirs[count] = dir;
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Queues this cell's attacks on enemy neighbours in its arrowMask directions, using the given
    * flags.
    */
   private boolean propagateFrom(GameStateCopy cell, int flags) {
      boolean piercing = cell.scene.type == 18;
      int arrowMask = cell.scene.arrowMask;
      int count = this.collectNeighbors(cell, neighborIndices, neighborDirs, true);
      boolean queued = false;

      for(int i = 0; i < count; ++i) {
         GameStateCopy neighbor = this.cells[neighborIndices[i]];
         if(neighbor.owner != cell.owner) {
            int dir = neighborDirs[i];
            // Type 18 converts an enemy type 22 neighbor in any direction, not only those in
            // arrowMask.
            boolean converts = piercing && neighbor.scene.type == 22;
            boolean inRange = (1 << dir & arrowMask) != 0;
            if(converts) {
               this.enqueue(cell, neighbor, dir, flags | 4);
               queued = true;
            } else if(inRange) {
               this.enqueue(cell, neighbor, dir, flags);
               queued = true;
            }
         }
      }

      return queued;
   }

   /**
    * Queues attacks on this cell from enemy neighbours that point at it. They use flags 0, so they
    * never play the debuff effect or convert.
    */
   private boolean propagateTo(GameStateCopy cell, int flags) {
      int count = this.collectNeighbors(cell, neighborIndices, neighborDirs, true);
      boolean queued = false;

      for(int i = 0; i < count; ++i) {
         GameStateCopy neighbor = this.cells[neighborIndices[i]];
         if(neighbor.owner != cell.owner) {
            // Direction from the neighbor back to this cell, checked against the neighbor's
            // arrowMask.
            int dir = (neighborDirs[i] + 3) % 6;
            if((neighbor.scene.arrowMask & 1 << dir) != 0) {
               this.enqueue(neighbor, cell, dir, 0);
               queued = true;
            }
         }
      }

      return queued;
   }

   /**
    * Bit 0 of the stored flags is the attacker's owner at enqueue time, which processQueue checks
    * later. Bit 1 requests the debuff effect and bit 4 a conversion.
    */
   private void enqueue(GameStateCopy from, GameStateCopy to, int dir, int flags) {
      this.queueFrom[this.queueSize] = from;
      this.queueTo[this.queueSize] = to;
      this.queueDir[this.queueSize] = dir;
      this.queueFlags[this.queueSize] = from.owner | flags;
      ++this.queueSize;
   }

   /**
    * Plays a buff effect on the cell unless simulating.
    */
   private void notifyChanged(GameStateCopy cell) {
      if(!this.quiet) {
         MapScreen.instance.playBuffEffect(cell);
      }

   }

   /**
    * Keeps the best candidates scores in bestScores, which has three slots. It returns resultCell
    * holding the chosen scene, cell index and current turn, and leaves the board, the queue and
    * the pool counts as they were.
    */
   public final GameStateCopy findBestMove(int candidates) {
      this.quiet = true;
      StrategySet rules;
      if(this.turn == 0) {
         rules = this.level.primaryRules;
      } else {
         rules = this.level.secondaryRules;
      }

      int emptyCount = 0;
      int index = 0;

      for(int row = 0; row < this.height; ++row) {
         for(int column = 0; column < this.width; ++column) {
            GameStateCopy cell = this.cells[index++];
            if(cell.index != -1 && cell.scene == null) {
               ++emptyCount;
            }
         }
      }

      ScoreWeights weights;
      // Fill percentage of the playable board. For example, 20 playable cells with 15 empty give
      // 25, and lowFill weights apply below rules.threshold.
      if((this.playableCount - emptyCount) * 100 / this.playableCount < rules.threshold) {
         weights = rules.lowFill;
      } else if(this.countOwned(this.turn) > this.countOwned(this.turn ^ 1)) {
         weights = rules.leading;
      } else {
         weights = rules.trailing;
      }

      int worstKept = Integer.MIN_VALUE;

      for(int i = 0; i < candidates; ++i) {
         this.bestScores[i * 3] = Integer.MIN_VALUE;
      }

      int found = 0;
      Scene[] scenes = this.currentPool.scenes;
      int[] counts = this.currentPool.counts;

      for(int sceneIndex = 0; sceneIndex < scenes.length; ++sceneIndex) {
         if(counts[sceneIndex] != 0) {
            Scene scene = scenes[sceneIndex];
            // Type 7 may also go on an occupied cell of either side whose total health is 1 or 2.
            boolean canReplace = scene.type == 7;
            int cellIndex = 0;

            for(int row = 0; row < this.height; ++row) {
               for(int column = 0; column < this.width; ++column) {
                  GameStateCopy cell = this.cells[cellIndex++];
                  boolean blocked = cell.index == -1;
                  boolean empty = cell.scene == null;
                  int health = cell.health + cell.healthBonus;
                  if(!blocked && (empty || canReplace && health > 0 && health <= 2)) {
                     int total = this.width * this.height;
                     if(this.cellsBackup == null || this.cellsBackup.length < total) {
                        this.cellsBackup = new GameStateCopy[total];

                        for(int i = 0; i < total; ++i) {
                           this.cellsBackup[i] = new GameStateCopy();
                        }
                     }

                     for(int i = 0; i < total; ++i) {
                        this.cellsBackup[i].copyFrom(this.cells[i]);
                     }

                     // The live queue is saved so that entries pending in the real game survive
                     // the trial.
                     int size = this.queueSize;
                     this.savedQueueSize = size;
                     this.savedQueueHead = this.queueHead;
                     Platform.copyArray(this.queueFrom, 0, this.backupFrom, 0, size);
                     Platform.copyArray(this.queueTo, 0, this.backupTo, 0, size);
                     Platform.copyArray(this.queueDir, 0, this.backupDir, 0, size);
                     Platform.copyArray(this.queueFlags, 0, this.backupFlags, 0, size);
                     this.resolvedCount = 0;
                     this.queueSize = 0;
                     this.queueHead = 0;
                     // The tile is placed without consuming a pool copy, and every queued attack
                     // is then resolved to its end.
                     this.setCell(cell, scene, this.turn);
                     this.placeTile(cell, false);

                     while(this.processQueue()) {
                        this.resolveQueued();
                     }

                     int ownScore = 0;
                     int otherScore = 0;
                     int scoreIndex = 0;

                     for(int scoreRow = 0; scoreRow < this.height; ++scoreRow) {
                        for(int scoreColumn = 0; scoreColumn < this.width; ++scoreColumn) {
                           GameStateCopy other = this.cells[scoreIndex++];
                           if(other.scene != null) {
                              if(other.owner == this.turn) {
                                 ownScore += this.scoreCell(other, weights);
                              } else {
                                 otherScore += this.scoreCell(other, weights);
                              }
                           }
                        }
                     }

                     // Sum of the mover's cell scores minus the opponent's.
                     int score = ownScore - otherScore;
                     int restoreCount = this.width * this.height;

                     for(int i = 0; i < restoreCount; ++i) {
                        this.cells[i].copyFrom(this.cellsBackup[i]);
                     }

                     int savedSize = this.savedQueueSize;
                     this.queueSize = savedSize;
                     this.queueHead = this.savedQueueHead;
                     Platform.copyArray(this.backupFrom, 0, this.queueFrom, 0, savedSize);
                     Platform.copyArray(this.backupTo, 0, this.queueTo, 0, savedSize);
                     Platform.copyArray(this.backupDir, 0, this.queueDir, 0, savedSize);
                     Platform.copyArray(this.backupFlags, 0, this.queueFlags, 0, savedSize);
                     // Replaces the lowest slot, the first one on ties. Empty slots hold
                     // MIN_VALUE, so slots fill in order 0, 1, 2 before any kept score is
                     // replaced, and worstKept stays MIN_VALUE until all are filled.
                     if(score > worstKept) {
                        ++found;
                        int slot = 0;
                        int lowest = Integer.MAX_VALUE;

                        for(int i = 0; i < candidates; ++i) {
                           int value = this.bestScores[i * 3];
                           if(value < lowest) {
                              slot = i;
                              lowest = value;
                           }
                        }

                        this.bestScores[slot * 3] = score;
                        this.bestScores[slot * 3 + 1] = sceneIndex;
                        this.bestScores[slot * 3 + 2] = cell.index;
                        worstKept = Integer.MAX_VALUE;

                        for(int i = 0; i < candidates; ++i) {
                           worstKept = Math.min(worstKept, this.bestScores[i * 3]);
                        }
                     }
                  }
               }
            }
         }
      }

      // Chooses among the filled slots only; with no legal move found, nextUpTo(-1) divides by
      // zero.
      int pick = MathUtil.nextUpTo(Math.min(found, candidates) - 1) * 3;
      // The stored scene index refers to the pool that was current during the search.
      this.resultCell.scene = scenes[this.bestScores[pick + 1]];
      this.resultCell.index = this.bestScores[pick + 2];
      this.resultCell.owner = this.turn;
      this.quiet = false;
      return this.resultCell;
   }

   /**
    * Score = base + perHealth * health + perAttack * attack + emptyBonus * open + neighborBonus *
    * reachable, plus specialBonus for types 19 and 20. For example, base 10, health 3 at 2, attack
    * 2 at 1, one open side at 3 and two reachable sides at 1 give 23.
    */
   private int scoreCell(GameStateCopy cell, ScoreWeights weights) {
      Scene scene = cell.scene;
      int health = cell.health + cell.healthBonus;
      int attack = scene.attack + cell.attackBonus;
      int type = cell.scene.type;
      int arrowMask = scene.arrowMask;
      int count = this.collectNeighbors(cell, neighborIndices, neighborDirs, false);
      int reachable = 0;
      int open = 0;

      for(int i = 0; i < count; ++i) {
         int neighborIndex = neighborIndices[i];
         int dir = neighborDirs[i];
         boolean empty = this.cells[neighborIndex].scene == null;
         // Only directions in the arrowMask that lead to playable cells count, and open ones are
         // those among them that are empty.
         if((1 << dir & arrowMask) != 0) {
            ++reachable;
            if(empty) {
               ++open;
            }
         }
      }

      int base = weights.base + weights.perHealth * health + weights.perAttack * attack;
      int withOpen = open * weights.emptyBonus + base;
      int score = reachable * weights.neighborBonus + withOpen;
      return type == 19 || type == 20 ? score + weights.specialBonus : score;
   }
}

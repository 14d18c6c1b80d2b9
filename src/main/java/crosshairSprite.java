/**
 * Runs an A* path search over a rectangular window of a larger byte map, where a cell is blocked
 * when its byte shares bits with blockedMask. init stores the costs and the map and allocates
 * 800-entry arrays, and it must run before findPath. The open set is a doubly linked list through
 * openPrev and openNext, sorted by g plus h and headed by openHead; an expanded cell is closed by
 * setting gCost to -1. On reaching the goal, the search follows cameFrom back and writes map
 * indices from goal to start into path, and pathLength is set to -1 when no path exists.
 */
class crosshairSprite extends Movable
{
  /**
   * Each direction is a (dx, dy) pair: 0 to 3 are the straight steps (0,-1), (0,1), (-1,0), (1,0),
   * and 4 to 7 are the diagonals (-1,-1), (1,-1), (-1,1), (1,1), so with directionCount 4 only
   * straight moves are used.
   */
  private static int[] NEIGHBOR_OFFSETS = { 0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1 };
  /**
   * The parent window cell of each cell, or -1 for none; the start cell keeps -1, and that ends
   * the path walk.
   */
  private short[] cameFrom;
  private short[] openPrev;
  private short[] openNext;
  /**
   * A value of -1 marks a closed cell; being a short, a cost above 32767 wraps.
   */
  private short[] gCost;
  private short[] hCost;
  private int straightCost;
  private int diagonalCost;
  private int turnCost;
  private int directionCount;
  private int mapWidth;
  private byte[] blockedMap;
  private int blockedMask;
  short[] path;
  private int pathLength;
  private int openHead;
  private boolean initialized = false;
  
  public crosshairSprite(){}
  
  public void init(int mapWidth, int mapHeight, byte[] blockedMap, int straightCost, int diagonalCost, int turnCost, int directionCount, int blockedMask)
  {
    // Every array is indexed by window cell, so windowWidth times windowHeight must not exceed
    // 800.
    int size = 800;
    ZombieCanvas.ensureReady();
    
    this.mapWidth = mapWidth;
    this.blockedMap = blockedMap;
    this.blockedMask = blockedMask;
    this.straightCost = straightCost;
    this.diagonalCost = diagonalCost;
    this.turnCost = turnCost;
    this.directionCount = directionCount;
    
    this.cameFrom = new short[size];
    this.openPrev = new short[size];
    this.openNext = new short[size];
    this.gCost = new short[size];
    this.hCost = new short[size];
    this.openHead = -1;
    this.path = new short[size];
    this.pathLength = -1;
    
    this.initialized = true;
  }
  
  public void findPath(int startCol, int startRow, int startHeading, int goalCol, int goalRow, int windowLeft, int windowTop, int windowWidth, int windowHeight)
  {
    if (!this.initialized) {}
    ZombieCanvas.ensureReady();
    int heading = startHeading;
    for (int index = 0; index < 800; index++)
    {
      this.cameFrom[index] = -1;
      this.openPrev[index] = -1;
      this.openNext[index] = -1;
      this.gCost[index] = 0;
      this.hCost[index] = 0;
      this.path[index] = 0;
    }
    this.openHead = -1;
    
    // The start cell is expanded first without ever entering the open list; removeOpen on it
    // changes nothing, since all of its links are -1, and its cost starts at 0.
    int cell = (startRow - windowTop) * windowWidth + (startCol - windowLeft);
    int goalX = goalCol - windowLeft;
    int goalY = goalRow - windowTop;
    int costOrParent;
    while (cell != -1)
    {
      removeOpen(cell);
      int cost = this.gCost[cell];
      this.gCost[cell] = -1;
      this.hCost[cell] = -1;
      int cellX;
      // Breaking here leaves cell set to the goal for the path walk below.
      if (((cellX = cell % windowWidth) == goalX) && (cell / windowWidth == goalY)) {
        break;
      }
      for (int dir = 0; dir < this.directionCount; dir++)
      {
        int nextX = cellX + NEIGHBOR_OFFSETS[(dir << 1)];
        int nextY = cell / windowWidth + NEIGHBOR_OFFSETS[((dir << 1) + 1)];
        if ((nextX >= 0) && (nextX < windowWidth) && (nextY >= 0) && (nextY < windowHeight))
        {
          int next = nextY * windowWidth + nextX;
          if (this.gCost[next] != -1)
          {
            costOrParent = this.straightCost;
            if (dir >= 4)
            {
              costOrParent = this.diagonalCost;
              int x = cell % windowWidth;
              int y = cell / windowWidth;
              // a diagonal step may not cut past a blocked corner
              if (dir == 4)
              {
                if (((this.blockedMap[((y + windowTop) * this.mapWidth + (x - 1 + windowLeft))] & this.blockedMask) != 0) || ((this.blockedMap[((y - 1 + windowTop) * this.mapWidth + (x + windowLeft))] & this.blockedMask) != 0)) {
                  continue;
                }
              }
              else if (dir == 5)
              {
                if (((this.blockedMap[((y + windowTop) * this.mapWidth + (x + 1 + windowLeft))] & this.blockedMask) != 0) || ((this.blockedMap[((y - 1 + windowTop) * this.mapWidth + (x + windowLeft))] & this.blockedMask) != 0)) {
                  continue;
                }
              }
              else if (dir == 6)
              {
                if (((this.blockedMap[((y + windowTop) * this.mapWidth + (x - 1 + windowLeft))] & this.blockedMask) != 0) || ((this.blockedMap[((y + 1 + windowTop) * this.mapWidth + (x + windowLeft))] & this.blockedMask) != 0)) {
                  continue;
                }
              }
              else if ((dir == 7) && (((this.blockedMap[((y + windowTop) * this.mapWidth + (x + 1 + windowLeft))] & this.blockedMask) != 0) || ((this.blockedMap[((y + 1 + windowTop) * this.mapWidth + (x + windowLeft))] & this.blockedMask) != 0))) {
                continue;
              }
            }
            if ((this.blockedMap[((nextY + windowTop) * this.mapWidth + (nextX + windowLeft))] & this.blockedMask) == 0)
            {
              // A step that differs from the current heading costs turnCost extra; with
              // straightCost 10 and turnCost 5, heading 3 and a step in direction 1 give cost + 10
              // + 5.
              int newCost = cost + costOrParent + (heading == dir ? 0 : this.turnCost);
              int dx = Math.abs(nextX - goalX);
              int dy = Math.abs(nextY - goalY);
              int estimate;
              // With straight moves only, the estimate is Manhattan distance; otherwise the
              // shorter axis is covered diagonally, so for dx 5, dy 2, diagonalCost 14 and
              // straightCost 10 it is 14*2 + 10*3 = 58.
              if (this.directionCount == 4) {
                estimate = this.straightCost * (dx + dy);
              } else if (dx > dy) {
                estimate = this.diagonalCost * dy + this.straightCost * (dx - dy);
              } else {
                estimate = this.diagonalCost * dx + this.straightCost * (dy - dx);
              }
              // Both links at -1 and the cell not being the head means it was never queued; closed
              // cells were already excluded by the -1 cost test.
              if ((this.openPrev[next] == -1) && (this.openNext[next] == -1) && (this.openHead != next))
              {
                this.cameFrom[next] = ((short)cell);
                this.gCost[next] = ((short)newCost);
                this.hCost[next] = ((short)estimate);
                insertOpen(next);
              }
              else if (this.gCost[next] > newCost)
              {
                this.cameFrom[next] = ((short)cell);
                this.gCost[next] = ((short)newCost);
                removeOpen(next);
                insertOpen(next);
              }
            }
          }
        }
      }
      // The heading for the next cell comes from how it moved from its parent, as the index of its
      // step in NEIGHBOR_OFFSETS: 3 is +x, 2 is -x, 1 is +y, 0 is -y (or none).
      if ((cell = this.openHead) != -1)
      {
        costOrParent = this.cameFrom[cell];
        if (cell % windowWidth != costOrParent % windowWidth)
        {
          if (cell % windowWidth > costOrParent % windowWidth) {
            heading = 3;
          } else {
            heading = 2;
          }
        }
        else if (cell / windowWidth > costOrParent / windowWidth) {
          heading = 1;
        } else {
          heading = 0;
        }
      }
    }
    // The open list emptied without reaching the goal.
    if (cell == -1)
    {
      this.pathLength = -1;
      return;
    }
    this.pathLength = 0;
    // Walking back from goal to start, a three-cell path stores goal, middle and start in
    // path[0..2], and pathLength ends at 2, the index of the start entry.
    while (cell != -1)
    {
      int mapX = cell % windowWidth + windowLeft;
      int mapY = cell / windowWidth + windowTop;
      this.path[(this.pathLength++)] = ((short)(mapY * this.mapWidth + mapX));
      cell = this.cameFrom[cell];
    }
    this.pathLength -= 1;
  }
  
  /**
   * A linear walk inserts the cell before the first entry with a strictly greater g plus h, so
   * among equal scores the earlier-queued cell is expanded first; the new cell's links are
   * expected to be -1 already.
   */
  private void insertOpen(int cell)
  {
    if (this.openHead == -1)
    {
      this.openHead = cell;
      return;
    }
    int cost = this.gCost[cell] + this.hCost[cell];
    for (int other = this.openHead; other != -1; other = this.openNext[other]) {
      if (cost < this.gCost[other] + this.hCost[other])
      {
        if (this.openPrev[other] == -1)
        {
          this.openHead = cell;
        }
        else
        {
          this.openNext[this.openPrev[other]] = ((short)cell);
        }
        this.openPrev[cell] = this.openPrev[other];
        this.openNext[cell] = ((short)other);
        this.openPrev[other] = ((short)cell);
        return;
      }
      if (this.openNext[other] == -1)
      {
        this.openNext[other] = ((short)cell);
        this.openPrev[cell] = ((short)other);
        return;
      }
    }
  }
  
  /**
   * A cell that is neither linked nor the head leaves the list unchanged, and both of its links
   * are reset to -1 so later membership tests see it as unqueued.
   */
  private void removeOpen(int cell)
  {
    if (this.openNext[cell] != -1)
    {
      this.openPrev[this.openNext[cell]] = this.openPrev[cell];
    }
    if (this.openHead == cell) {
      this.openHead = this.openNext[cell];
    } else if (this.openPrev[cell] != -1) {
      this.openNext[this.openPrev[cell]] = this.openNext[cell];
    }
    this.openPrev[cell] = -1;
    this.openNext[cell] = -1;
  }
}

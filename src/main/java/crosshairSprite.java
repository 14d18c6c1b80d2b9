class crosshairSprite extends Movable
{
  /**
   * Pairs of x and y steps: four straight directions first, then four diagonals at index 4 and up.
   */
  private static int[] NEIGHBOR_OFFSETS = { 0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1 };
  private short[] cameFrom;
  private short[] openPrev;
  private short[] openNext;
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
  
  public void init(int paramInt1, int paramInt2, byte[] paramArrayOfByte, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    // Every search array holds 800 cells, so the search window's width times height must not
    // exceed 800.
    int i = 800;
    ZombieCanvas.ensureReady();
    
    this.mapWidth = paramInt1;
    this.blockedMap = paramArrayOfByte;
    this.blockedMask = paramInt7;
    this.straightCost = paramInt3;
    this.diagonalCost = paramInt4;
    this.turnCost = paramInt5;
    this.directionCount = paramInt6;
    
    this.cameFrom = new short[i];
    this.openPrev = new short[i];
    this.openNext = new short[i];
    this.gCost = new short[i];
    this.hCost = new short[i];
    this.openHead = -1;
    this.path = new short[i];
    this.pathLength = -1;
    
    this.initialized = true;
  }
  
  /**
   * A* search in a window of the map; start and goal are map coordinates, the last four values
   * give the window origin and size, and the third is the starting heading.
   */
  public void findPath(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9)
  {
    if (!this.initialized) {}
    ZombieCanvas.ensureReady();
    int i = paramInt3;
    for (int j = 0; j < 800; j++)
    {
      this.cameFrom[j] = -1;
      this.openPrev[j] = -1;
      this.openNext[j] = -1;
      this.gCost[j] = 0;
      this.hCost[j] = 0;
      this.path[j] = 0;
    }
    this.openHead = -1;
    
    // Index of the start cell within the window, row-major.
    int j = (paramInt2 - paramInt7) * paramInt8 + (paramInt1 - paramInt6);
    int k = paramInt4 - paramInt6;
    int m = paramInt5 - paramInt7;
    int i1;
    while (j != -1)
    {
      removeOpen(j);
      int n = this.gCost[j];
      // A gCost of -1 marks a closed cell that is never reopened.
      this.gCost[j] = -1;
      this.hCost[j] = -1;
      int i2;
      if (((i2 = j % paramInt8) == k) && (j / paramInt8 == m)) {
        break;
      }
      for (int i3 = 0; i3 < this.directionCount; i3++)
      {
        // Neighbours outside the window are skipped, though the corner checks below can read map
        // cells one step outside it.
        int i4 = i2 + NEIGHBOR_OFFSETS[(i3 << 1)];
        int i5 = j / paramInt8 + NEIGHBOR_OFFSETS[((i3 << 1) + 1)];
        if ((i4 >= 0) && (i4 < paramInt8) && (i5 >= 0) && (i5 < paramInt9))
        {
          int i6 = i5 * paramInt8 + i4;
          if (this.gCost[i6] != -1)
          {
            i1 = this.straightCost;
            if (i3 >= 4)
            {
              i1 = this.diagonalCost;
              int i7 = j % paramInt8;
              int i8 = j / paramInt8;
              // a diagonal step may not cut past a blocked corner
              if (i3 == 4)
              {
                if (((this.blockedMap[((i8 + paramInt7) * this.mapWidth + (i7 - 1 + paramInt6))] & this.blockedMask) != 0) || ((this.blockedMap[((i8 - 1 + paramInt7) * this.mapWidth + (i7 + paramInt6))] & this.blockedMask) != 0)) {
                  continue;
                }
              }
              else if (i3 == 5)
              {
                if (((this.blockedMap[((i8 + paramInt7) * this.mapWidth + (i7 + 1 + paramInt6))] & this.blockedMask) != 0) || ((this.blockedMap[((i8 - 1 + paramInt7) * this.mapWidth + (i7 + paramInt6))] & this.blockedMask) != 0)) {
                  continue;
                }
              }
              else if (i3 == 6)
              {
                if (((this.blockedMap[((i8 + paramInt7) * this.mapWidth + (i7 - 1 + paramInt6))] & this.blockedMask) != 0) || ((this.blockedMap[((i8 + 1 + paramInt7) * this.mapWidth + (i7 + paramInt6))] & this.blockedMask) != 0)) {
                  continue;
                }
              }
              else if ((i3 == 7) && (((this.blockedMap[((i8 + paramInt7) * this.mapWidth + (i7 + 1 + paramInt6))] & this.blockedMask) != 0) || ((this.blockedMap[((i8 + 1 + paramInt7) * this.mapWidth + (i7 + paramInt6))] & this.blockedMask) != 0))) {
                continue;
              }
            }
            if ((this.blockedMap[((i5 + paramInt7) * this.mapWidth + (i4 + paramInt6))] & this.blockedMask) == 0)
            {
              // Changing heading adds turnCost; cost sums are cast to short, so large maps with
              // high costs can wrap.
              int i7 = n + i1 + (i == i3 ? 0 : this.turnCost);
              int i8 = Math.abs(i4 - k);
              int i9 = Math.abs(i5 - m);
              int i10;
              // Four-way movement uses Manhattan distance; eight-way uses diagonal distance, such
              // as dx 5 and dy 2 giving 2 diagonals plus 3 straights.
              if (this.directionCount == 4) {
                i10 = this.straightCost * (i8 + i9);
              } else if (i8 > i9) {
                i10 = this.diagonalCost * i9 + this.straightCost * (i8 - i9);
              } else {
                i10 = this.diagonalCost * i8 + this.straightCost * (i9 - i8);
              }
              // A cell with no links that is not the head is not in the open list yet.
              if ((this.openPrev[i6] == -1) && (this.openNext[i6] == -1) && (this.openHead != i6))
              {
                this.cameFrom[i6] = ((short)j);
                this.gCost[i6] = ((short)i7);
                this.hCost[i6] = ((short)i10);
                insertOpen(i6);
              }
              else if (this.gCost[i6] > i7)
              {
                this.cameFrom[i6] = ((short)j);
                this.gCost[i6] = ((short)i7);
                // Remove and reinsert keeps the open list sorted after the cost drops.
                removeOpen(i6);
                insertOpen(i6);
              }
            }
          }
        }
      }
      // The heading for the next cell comes from how it moved from its parent, as the index of its
      // step in NEIGHBOR_OFFSETS: 3 is +x, 2 is -x, 1 is +y, 0 is -y (or none).
      if ((j = this.openHead) != -1)
      {
        i1 = this.cameFrom[j];
        if (j % paramInt8 != i1 % paramInt8)
        {
          if (j % paramInt8 > i1 % paramInt8) {
            i = 3;
          } else {
            i = 2;
          }
        }
        else if (j / paramInt8 > i1 / paramInt8) {
          i = 1;
        } else {
          i = 0;
        }
      }
    }
    // An empty open list before reaching the goal means no path, shown as length -1.
    if (j == -1)
    {
      this.pathLength = -1;
      return;
    }
    this.pathLength = 0;
    while (j != -1)
    {
      int i9 = j % paramInt8 + paramInt6;
      int i10 = j / paramInt8 + paramInt7;
      // The path is stored goal-first as map indices, back to the start.
      this.path[(this.pathLength++)] = ((short)(i10 * this.mapWidth + i9));
      j = this.cameFrom[j];
    }
    // The final count excludes the start cell.
    this.pathLength -= 1;
  }
  
  /**
   * Keeps the open list in ascending g+h order; a tie goes after existing equal entries.
   */
  private void insertOpen(int paramInt)
  {
    if (this.openHead == -1)
    {
      this.openHead = paramInt;
      return;
    }
    int i = this.gCost[paramInt] + this.hCost[paramInt];
    for (int j = this.openHead; j != -1; j = this.openNext[j]) {
      if (i < this.gCost[j] + this.hCost[j])
      {
        if (this.openPrev[j] == -1)
        {
          this.openHead = paramInt;
        }
        else
        {
          this.openNext[this.openPrev[j]] = ((short)paramInt);
        }
        this.openPrev[paramInt] = this.openPrev[j];
        this.openNext[paramInt] = ((short)j);
        this.openPrev[j] = ((short)paramInt);
        return;
      }
      if (this.openNext[j] == -1)
      {
        this.openNext[j] = ((short)paramInt);
        this.openPrev[paramInt] = ((short)j);
        return;
      }
    }
  }
  
  private void removeOpen(int paramInt)
  {
    if (this.openNext[paramInt] != -1)
    {
      this.openPrev[this.openNext[paramInt]] = this.openPrev[paramInt];
    }
    if (this.openHead == paramInt) {
      this.openHead = this.openNext[paramInt];
    } else if (this.openPrev[paramInt] != -1) {
      this.openNext[this.openPrev[paramInt]] = this.openNext[paramInt];
    }
    this.openPrev[paramInt] = -1;
    this.openNext[paramInt] = -1;
  }
}

/*
 * Stores a record made of eight buckets of int arrays and three flags unpacked from one byte. The
 * flags decide through isVisibleIn whether a level flag, indexed by zoneCount, controls
 * visibility.
 */
import java.util.Vector;

public final class Command {

  public boolean blocking = false;

  public boolean culling = false;

  public boolean hidden = false;

  public int layerIndex;

  public int zoneCount;

  public Vector[] buckets;

  public Command() {
    // Creating all eight buckets here means indices 0 to 7 never reach a null Vector.
    buckets = new Vector[8];
    buckets[0] = new Vector();
    buckets[1] = new Vector();
    buckets[2] = new Vector();
    buckets[3] = new Vector();
    buckets[4] = new Vector();
    buckets[5] = new Vector();
    buckets[6] = new Vector();
    buckets[7] = new Vector();
  }

  public final boolean isVisibleIn(LevelManager level) {
    // Only culling without hidden consults the level. For example, flags 2 gives culling true and
    // hidden false, so the result is level.getFlag(zoneCount), while flags 6 returns true.
    if (culling & !hidden) {
      return level.getFlag(zoneCount);
    }
    return true;
  }

  public final void add(int bucket, int[] values) {
    buckets[bucket].addElement(values);
  }

  public final int[] get(int bucket, int index) {
    return (int[]) buckets[bucket].elementAt(index);
  }

  public final int bucketSize(int bucket) { return buckets[bucket].size(); }

  /**
   * The copy is shallow: the new Vector holds the same int arrays, so writing into a returned
   * array changes the bucket's contents.
   */
  public final Vector copyBucket(int bucket) {
    Vector vector = new Vector();
    for (int i = 0; i < buckets[bucket].size(); i++) {
      vector.addElement(buckets[bucket].elementAt(i));
    }
    return vector;
  }

  public final void setFlags(byte flags) {
    if ((flags & 1) != 0) {
      blocking = true;
    } else {
      blocking = false;
    }
    if ((flags & 2) != 0) {
      culling = true;
    } else {
      culling = false;
    }
    if ((flags & 4) != 0) {
      hidden = true;
    } else {
      hidden = false;
    }
  }
}

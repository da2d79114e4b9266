package ai;

/** Holds a short value; the two byte arguments are not stored. */
public final class ShortValue {
   public short value;

   public ShortValue(int value, byte unitId, byte groupId) {
      // The cast keeps only the low 16 bits, so 70000 is stored as 4464.
      this.value = (short)value;
   }
}

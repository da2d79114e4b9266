package vm.registers;

/**
 * The register file is an array of register vectors. Each vector is an
 * int[], short[] or Object[] array whose length and element type are fixed
 * at construction.
 */
public final class RegisterFile {

    private Object[] registers;
    private short[] sizes;

    /**
     * @param regDims  length of each register vector
     * @param regTypes element type of each vector: 1 = int, 2 = short, 0 = Object
     */
    public RegisterFile(short[] regDims, byte[] regTypes) {
        // One slot per regDims entry. regTypes must be no longer than regDims, and slots past its
        // length stay null.
        registers = new Object[regDims.length];

        // Read only during allocation below, so later edits to the caller's array never resize a
        // vector.
        sizes = regDims;

        // A negative length throws NegativeArraySizeException.
        for (int i=0; i<regTypes.length; i++) {
            if (regTypes[i] == 1) {
                registers[i] = new int[sizes[i]];
            }
            else if (regTypes[i] == 2) {
                registers[i] = new short[sizes[i]];
            }
            else if (regTypes[i] == 0) { // object registers
                registers[i] = new Object[sizes[i]];
            }
            else {
                // Any other type code aborts construction.
                throw new RuntimeException("not supported register type");
            }
        }
    }

    /**
     * Accessors throw ClassCastException when the slot holds another element type, and
     * ArrayIndexOutOfBoundsException for a bad index.
     */
    public final void setInt(int register, int index, int value) {
        ((int[])registers[register])[index] = value;
    }

    public final void setShort(int register, int index, short value) {
        ((short[])registers[register])[index] = value;
    }

    public final void setObject(int register, int index, Object value) {
        ((Object[])registers[register])[index] = value;
    }

    public final short getShort(int register, int index) {
        return ((short[])registers[register])[index];
    }

    public final int getInt(int register, int index) {
        return ((int[])registers[register])[index];
    }

    public final Object getObject(int register, int index) {
        return ((Object[])registers[register])[index];
    }

    public final Object getRegister(int register) {
        return registers[register];
    }
}

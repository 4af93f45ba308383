package MILE;

/**
 * Fixed record with a 7-byte neighbors array; capacity is final, so its length is always 7.
 */
class Record {
    final int capacity = 7;
    int start;
    int end;
    int depth;
    int area = 0;
    byte[] neighbors = new byte[capacity];
    byte state = 0;
}

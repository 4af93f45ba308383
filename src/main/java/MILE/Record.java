package MILE;

/**
 * Fixed record with a 7-byte payload; capacity is final, so payload length is always 7.
 */
class Record {
    final int capacity = 7;
    int id;
    int length;
    int status;
    int position = 0;
    byte[] payload = new byte[capacity];
    byte checksum = 0;
}

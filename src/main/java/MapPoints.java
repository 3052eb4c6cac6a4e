/**
 * Interface field is implicitly final; the array's elements remain writable.
 */
interface MapPoints {
    int[] values = {
        0x53, 0xBE, 0xE6, 0x55,
        0xAA, 0x5A
    };
}

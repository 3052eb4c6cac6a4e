/**
 * Level map markers in px: x, y for each level group (Game.levelGroups) in turn.
 */
interface MapPoints {
    int[] values = {
        0x53, 0xBE, 0xE6, 0x55,
        0xAA, 0x5A
    };
}

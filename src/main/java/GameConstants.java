/**
 * Holds two constant int tables: four level sizes and eight pair offsets.
 */
public interface GameConstants {
	int[] levelSizes = new int[] { 10, 12, 14, 15 };

	int[] pairOffsets = new int[] {  2,  0, 6,  0, 8,-10, 15,-20 };
}

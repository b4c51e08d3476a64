package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The level map. The static part holds the grid of the loaded /m_date/p<id>.DAT (big-endian):
 * short cols; short rows; byte coll[cols*rows]; short gfx[cols*rows], both row-major.
 * Collision codes: 0 air, 3 solid, 4/5 platforms. gfx: -1 nothing, 0..0x0FFF cell n of the
 * stage tile sheet, 0x1000+n cell n of the common sheet (drawn by TileMap).
 */
public final class Screen {

    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int tileSize = 16;
    public static int mapCols;
    public static int mapRows;
    public static byte[] coll;
    public static short[] gfx;
    // sprites are not drawn while set (the transition to the loader sets it)
    public static boolean halted;
    // set when a level is entered; cleared by a load or reset
    public static boolean redraw;

    /**
     * On any failure the map is left empty. Nothing is thrown.
     */
    public static void openFile(String path) {
        // The map is cleared before anything is read, so a missing or unreadable file leaves it
        // empty rather than holding the previous level.
        mapCols = mapRows = 0;
        coll = null;
        gfx = null;
        halted = false;
        redraw = false;
        InputStream in = Screen.class.getResourceAsStream(path);
        if (in == null) {
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(in);
            int cols = dis.readShort();
            int rows = dis.readShort();
            byte[] c = new byte[cols * rows];
            short[] g = new short[cols * rows];
            dis.readFully(c);
            for (int i = 0; i < g.length; i++) {
                g[i] = dis.readShort();
            }
            // The fields are assigned only after the whole file has been read, so a short file
            // never leaves the map half-loaded.
            coll = c;
            gfx = g;
            mapCols = cols;
            mapRows = rows;
        } catch (IOException e) {
        }
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Columns outside the map read as solid wall (3), rows above or below it as air (0).
     * With no map loaded (level 100) every cell is air.
     */
    public static byte tileAt(int col, int row) {
        // Rows are checked before columns, so a cell both above and beside the map reads as air,
        // not wall.
        if (coll == null || row < 0 || row >= mapRows) {
            return 0;
        }
        if (col < 0 || col >= mapCols) {
            return 3;
        }
        return coll[row * mapCols + col];
    }

    /** False once the row lies below the map, i.e. the actor fell out of it. */
    public static boolean isRowInMap(int row) {
        // With no map loaded every row counts as inside, so nothing can fall out.
        return coll == null || row < mapRows;
    }

    public static boolean hasFloor(int row) {
        return coll == null || row < mapRows;
    }

    public static boolean hasWall(int col) {
        // With no map loaded, mapCols is 0 and this is always false.
        return col >= 0 && col < mapCols;
    }
}

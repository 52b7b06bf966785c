package net.bravovan.velo.client.cosmetics.wings;

/**
 * Per-cell tables for {@link ChainWings}, one row per CELL-pixel grid row from (CX0, CY0): INNER and
 * CHROME flag a cell with '1', EDGE gives each cell's rim darkness as a digit 0-9.
 *
 * <p>The wing's own cell art is not part of this source tree; the tables are empty, so no cell is
 * inner or chrome and every vertex has edge 0 until the art's tables are added.
 */
final class ChainWingsCells {
    /**
     * An empty table leaves every cell not inner; each string is one grid row with one character
     * per cell.
     */
    static final String[] INNER = {};
    static final String[] CHROME = {};
    /**
     * Digits 0-9 only, one per cell, with rows in the same order as INNER and CHROME.
     */
    static final String[] EDGE = {};

    private ChainWingsCells() {}
}

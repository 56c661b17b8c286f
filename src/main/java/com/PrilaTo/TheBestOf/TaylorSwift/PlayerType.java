/*
 * A plain enum with no fields; code tells the kinds apart only by comparing constants.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

/** How the player treats its tracks: as a stream, or as podcast episodes that keep their place. */
enum PlayerType {
    STREAM, PODCAST
}

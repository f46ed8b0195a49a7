package com.jalsalix.ardila.offline.galerindro.inc;

/**
 * How the player gets its audio: STREAM plays each track from where it is.
 */
enum PlayerType {
    STREAM
}

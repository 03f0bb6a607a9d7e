/*
 * Stand-in for librorrgame.so, the game module that the loader opens. The game itself is not
 * rebuilt: this library only has to exist and load.
 */

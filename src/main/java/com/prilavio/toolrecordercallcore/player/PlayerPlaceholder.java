/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.prilavio.toolrecordercallcore.player;

class PlayerPlaceholder {}

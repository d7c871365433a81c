/*
 * Holds a width and height, compared by value in the tests.
 */
package com.otaliastudios.cameraview.size

data class Size(val width: Int, val height: Int)

/*
 * Four alignment constants; DEFAULT is declared first, giving it ordinal zero.
 */
package com.otaliastudios.cameraview.entity

/**
 * gravity紧靠边缘的方式
 *
 */
enum class MarkGravity {
    DEFAULT,
    LEFT,
    RIGHT,
    CENTER
}

/*
 * Two slide directions; their declaration order fixes the results of ordinal() and values().
 */
package com.mivorio.dev86290.app235905;

/**
 * Where SlideInBanner moves a shown banner once it has been on screen for a while.
 */
enum SlideDirection {
    UP,
    DOWN
}

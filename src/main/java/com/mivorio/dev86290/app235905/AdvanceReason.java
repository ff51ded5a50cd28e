/*
 * Lists the reasons a playlist may advance; only MANUAL is defined here.
 */
package com.mivorio.dev86290.app235905;

/**
 * Why a playlist moves to its next track; MANUAL is a user's skip.
 */
enum AdvanceReason {
    MANUAL
}

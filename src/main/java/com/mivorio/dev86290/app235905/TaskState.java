/*
 * Five states for a playlist task; their declaration order fixes ordinal().
 */
package com.mivorio.dev86290.app235905;

/**
 * States of a playlist read, write or expansion.
 */
enum TaskState {
    PENDING,
    RUNNING,
    DONE,
    ERROR,
    CANCELLED
}

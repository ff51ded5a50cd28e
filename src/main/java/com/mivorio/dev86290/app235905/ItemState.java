/*
 * Named states for loading, expanding and saving, each with done, cancelled and error forms, plus
 * freshness and unknown.
 */
package com.mivorio.dev86290.app235905;

public enum ItemState
{
  LOADING, FRESH, STALE, NOT_FOUND, EXPANDING, EXPANDED, SAVING, SAVED, CANCELLED_LOADING, CANCELLED_EXPANDING, CANCELLED_SAVING, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, UNKNOWN;
}

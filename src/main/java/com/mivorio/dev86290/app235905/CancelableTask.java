/*
 * A marker subtype of Cancelable that declares no methods of its own.
 */
package com.mivorio.dev86290.app235905;

public interface CancelableTask extends Cancelable {}

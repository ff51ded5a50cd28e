/*
 * A contract to start a task with execute and then poll isFinished for completion.
 */
package com.mivorio.dev86290.app235905;

public interface TaskController {
    void execute();

    boolean isFinished();
}

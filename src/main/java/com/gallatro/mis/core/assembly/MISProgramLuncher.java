/*
 * Interface for a launchable program with a single no-argument start method.
 */
package com.gallatro.mis.core.assembly;

public interface MISProgramLuncher {
    void start();
}

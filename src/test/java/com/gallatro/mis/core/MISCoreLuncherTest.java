/*
 * Checks that the launcher starts only classes marked with the application-entry annotation, in
 * the order run is called, and that it creates its cache directory. Each program appends its name
 * to a shared static string, so the string records which start methods ran.
 */
package com.gallatro.mis.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallatro.mis.core.annotaion.MISApplicationEnter;
import com.gallatro.mis.core.assembly.MISProgramLuncher;
import com.gallatro.mis.core.model.MISApplicationType;

import java.io.File;

import org.junit.Test;

public class MISCoreLuncherTest {
    /**
     * Static because the launcher creates its own instances of these classes.
     */
    static String started = "";

    @MISApplicationEnter(applicationType = MISApplicationType.CLIENT)
    public static class ClientProgram implements MISProgramLuncher {
        public void start() {
            started += "client ";
        }
    }

    @MISApplicationEnter(applicationType = MISApplicationType.SERVER)
    public static class ServerProgram implements MISProgramLuncher {
        public void start() {
            started += "server ";
        }
    }

    public static class PlainProgram implements MISProgramLuncher {
        public void start() {
            started += "plain ";
        }
    }

    @Test
    public void startsByApplicationType() {
        File cache = new File(MISCoreLuncher.CACHE_DIR_PATH);
        // Removing the directory first makes the last assertion show that a run recreated it.
        cache.delete(); // only when empty
        MISCoreLuncher.run(ServerProgram.class);
        // PlainProgram lacks the annotation, so nothing is appended.
        MISCoreLuncher.run(PlainProgram.class);
        assertEquals("server ", started);
        MISCoreLuncher.run(ClientProgram.class);
        assertEquals("server client ", started);
        // The cache directory must exist once a program has been run.
        assertTrue(cache.isDirectory());
    }
}

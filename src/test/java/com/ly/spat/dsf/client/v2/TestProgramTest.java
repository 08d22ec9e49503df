/*
 * Runs Test's main in a separate JVM with this test's classpath and a hosts file taken from
 * stubs/. It then checks that the child ends within 30 seconds and prints exactly ten
 * control-center IP picks.
 */
package com.ly.spat.dsf.client.v2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TestProgramTest {

    @org.junit.jupiter.api.Test
    void mainPrintsTenControlCenterPicksAndEnds() throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=stubs/hosts", "-cp", System.getProperty("java.class.path"), Test.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        if (!ended) {
            // The child is killed before the assertion fails, so a hung main does not outlive the
            // test.
            process.destroyForcibly();
        }
        assertTrue(ended, "Test's main did not end");
        List<String> lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .lines().collect(Collectors.toList());

        assertEquals(10, lines.size());
        for (String line : lines) {
            assertTrue(line.matches("\\{CONTROL_CENTER_IP=127\\.0\\.0\\.[123]}"), line);
        }
    }
}

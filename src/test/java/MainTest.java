/*
 * Tests Main by running it as a separate JVM whose argv[0] is a chosen name, inside a fresh
 * temporary install folder, and then checking exit code, files and output. The start helper
 * launches every child process, runMain adds the java command and records the merged output in a
 * field, and file stages inputs. Every test expects exit code 255.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs Main as the user does: from an install folder, with stubs/ and . first on PATH. */
public class MainTest {
    /**
     * Gives each test a new empty folder that serves as the working directory of every started
     * process.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds stdout and stderr of the latest runMain call, so a test can inspect it afterwards.
     */
    private String output;

    /** Starts cmd with argv[0] set to name, in the install folder. */
    private Process start(String name, String... cmd) throws Exception {
        // bash puts name in $0 and cmd in $@, and exec -a replaces itself with cmd, using name as
        // its argv[0].
        List<String> c = new ArrayList<>(Arrays.asList("bash", "-c", "exec -a \"$0\" \"$@\"", name));
        c.addAll(Arrays.asList(cmd));
        ProcessBuilder pb = new ProcessBuilder(c).directory(tmp.getRoot()).redirectErrorStream(true);
        // stubs comes first, then "." (the install folder, the working directory), then the
        // inherited PATH.
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + ":.:" + System.getenv("PATH"));
        return pb.start();
    }

    private int runMain(String name) throws Exception {
        Process p = start(name, System.getProperty("java.home") + "/bin/java", "-cp",
                new File("target/classes").getAbsolutePath(), "Main");
        // Output is read to the end before waitFor, so a full pipe cannot block the child.
        output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    /**
     * On Unix the backslashes are ordinary characters, so a name like jre\bin\_gdx.jar makes one
     * file directly in the root.
     */
    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    @Test
    public void endsOtherBundledProcessesButItself() throws Exception {
        String bundled = tmp.getRoot() + "/jre/bin/javaw.exe";
        Process target = start(bundled, "sleep", "60");
        Process other = start(tmp.getRoot() + "/other/javaw.exe", "sleep", "60");
        try {
            // Gives both sleep processes time to start before Main looks for them.
            Thread.sleep(500);
            assertEquals(255, runMain(bundled));
            assertTrue(target.waitFor(5, TimeUnit.SECONDS));
            assertTrue(other.isAlive());
        } finally {
            target.destroyForcibly();
            other.destroyForcibly();
        }
    }

    @Test
    public void installsStagedFilesAndLaunches() throws Exception {
        // The staged script appends one "run" line per launch, so the later check expects exactly
        // one launch.
        file("jre\\bin\\_NinjaReBorn.exe", "#!/bin/sh\necho run >> launched\n").setExecutable(true);
        file("jre\\bin\\_gdx.jar", "jar");
        file("jre\\bin\\_core.betdz", "core");
        assertEquals(255, runMain("java"));
        assertEquals("jar", Files.readString(new File(tmp.getRoot(), "lib\\gdx.jar").toPath()));
        assertEquals("core", Files.readString(new File(tmp.getRoot(), "lib\\core.beatdz").toPath()));
        assertTrue(new File(tmp.getRoot(), "NinjaReBorn.exe").exists());
        assertFalse(new File(tmp.getRoot(), "jre\\bin\\_NinjaReBorn.exe").exists());
        assertEquals("run\n", Files.readString(new File(tmp.getRoot(), "launched").toPath()));
    }

    @Test
    public void exitsWhenNothingIsStaged() throws Exception {
        assertEquals(255, runMain("java"));
        // Main must not create anything when nothing is staged.
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void reportsFailedLaunch() throws Exception {
        File jar = file("jre\\bin\\_gdx.jar", "jar");
        assertEquals(255, runMain("java"));
        assertFalse(jar.exists());
        assertTrue(new File(tmp.getRoot(), "lib\\gdx.jar").exists());
        // With no staged executable, the jar is still moved and the output starts with this text.
        assertTrue(output.startsWith("XEM CODE"));
    }
}

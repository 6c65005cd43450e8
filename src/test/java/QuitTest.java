import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Record stores are files under a home of this test's own, so a second JVM can read them. */
public class QuitTest extends Phone
{
    static File home;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
        System.setProperty("user.home", home.getPath());
        start("file");
    }

    @Test
    public void quitSavesThePlaceAndTheNextStartReopensIt() throws Exception
    {
        toFirstDocument();
        follow(2);
        tap(GameCanvas.KEY_NUM9);
        // the link above is out of view, so up scrolls 3 px back over a row boundary
        tap(UP);
        assertEquals(20, GameCanvas._VisibleItemFrames[0]);
        assertEquals(-7, GameCanvas._StartItem);
        command(4);
        command(7);
        waitFor("PP", () -> new File(home, ".microemulator/suite-null/PP.rs").exists());
        Process next = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
            "-Duser.home=" + home, "-Djava.awt.headless=true", "QuitTest").redirectErrorStream(true).start();
        String out = new String(next.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        next.waitFor();
        assertEquals("PLACE 2 20 -7 RECENT 1 2", out.substring(out.indexOf("PLACE")).trim());
    }

    /** The next start: prints the place and the recent list it opened with. */
    public static void main(String args[]) throws Exception
    {
        start("file");
        waitFor("a document", () -> GameCanvas._ScreenId == 200);
        settle();
        System.out.println("PLACE " + GameCanvas._DocCurrent + " " + GameCanvas._VisibleItemFrames[0] + " "
            + GameCanvas._StartItem + " RECENT " + GameCanvas._RecentCount + " " + GameCanvas._RecentItems[0]);
        System.exit(0);
    }
}
